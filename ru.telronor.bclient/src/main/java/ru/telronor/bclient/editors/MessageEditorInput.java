package ru.telronor.bclient.editors;

/** Вход редактора: списки сообщений, заявлений, заявок на кассу и кредит (заголовок различает списки). */
public class MessageEditorInput extends SimpleEditorInput {
	public MessageEditorInput(String filter, String name) {
		super(filter, name);
	}
}
