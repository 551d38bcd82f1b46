/*
 * Contract for documents that hold a single Sign object.
 */
package ru.telronor.bclient.model;

public interface ISignableDoc {

	public abstract Sign getSign();

	public abstract void setSign(Sign sign);

}
