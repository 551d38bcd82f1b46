/*
 * Checked exception for configuration errors; keeps the message and the underlying cause.
 */
package ru.telronor.bclient.common;

final public class ConfigurationException extends ApplicationException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable sourceException)
	{
		super(message, sourceException);
	}
}
