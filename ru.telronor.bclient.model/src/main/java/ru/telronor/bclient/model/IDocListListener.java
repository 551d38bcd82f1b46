/*
 * Callback given the document class whose list has changed.
 */
package ru.telronor.bclient.model;

public interface IDocListListener {
	public void docListChanged(Class docClass);
}
