/*
 * Exposes the item currently selected in a list, as a plain Object.
 */
package ru.telronor.bclient;

public interface ILetListPart
{
	public Object getSelectedLet();
}
