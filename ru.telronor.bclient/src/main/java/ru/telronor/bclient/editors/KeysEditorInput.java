package ru.telronor.bclient.editors;

/** Вход редактора: редактор ключей. */
public class KeysEditorInput extends SimpleEditorInput {
	public KeysEditorInput(String filter, String name) {
		super(filter, name);
	}
}
