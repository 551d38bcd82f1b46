/*
 * Single callback that receives status message text; IExchange adds and removes these listeners.
 */
package ru.telronor.bclient.net;

public interface IExchangeStatusListener {
	void changeStatusMessage(String message);
}
