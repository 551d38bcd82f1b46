/*
 * Contract for documents that record the time they were sent.
 */
package ru.telronor.bclient.model;

import java.util.Date;

public interface ISendingDoc {
	
	public abstract Date getSentTime();
	
	public abstract void setSentTime(Date time);
	
}
