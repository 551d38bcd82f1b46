package ru.telronor.bclient.editors;

/** Вход редактора выписок (один на окно). */
public class ExtractEditorInput extends SimpleEditorInput {
	public ExtractEditorInput() {
		super("", "Выписки");
	}
}
