/*
 * Editor input for the correspondents directory; equality comes from filter and title.
 */
package ru.telronor.bclient.editors;

/** Вход редактора: справочник корреспондентов. */
public class PayeeDictEditorInput extends SimpleEditorInput {
	public PayeeDictEditorInput(String filter, String name) {
		super(filter, name);
	}
}
