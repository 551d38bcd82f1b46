/*
 * Callback told which document-type group and entry changed.
 */
package ru.telronor.bclient.model;

public interface IDocTypesListener {

	public abstract void docTypesChanged(DocTypesGroup group, DocTypesEntry entry);
	
}
