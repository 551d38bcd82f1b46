package ru.telronor.bclient.editors;

/** Вход справочника банков: строка фильтра и заголовок. */
public class BanksDictEditorInput extends SimpleEditorInput {
	public BanksDictEditorInput(String filter, String name) {
		super(filter, name);
	}

	public String getFilterString() {
		return filter;
	}
}
