package ru.telronor.bclient.editors;

/** Вход справочника плательщиков (один на окно). */
public class PayersDictEditorInput extends SimpleEditorInput {
	public PayersDictEditorInput() {
		super("", "Справочник плательщиков");
	}
}
