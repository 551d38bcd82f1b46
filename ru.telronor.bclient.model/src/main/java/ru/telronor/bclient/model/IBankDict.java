/*
 * Contract for a dictionary type that returns a text description.
 */
package ru.telronor.bclient.model;

public interface IBankDict {

	public abstract String getDescription();

}
