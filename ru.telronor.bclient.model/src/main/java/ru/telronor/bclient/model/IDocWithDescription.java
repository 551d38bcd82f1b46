/*
 * Contract for documents that expose a text description.
 */
package ru.telronor.bclient.model;

public interface IDocWithDescription {
	
	public abstract String getDescription();

}
