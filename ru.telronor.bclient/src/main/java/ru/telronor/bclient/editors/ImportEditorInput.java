package ru.telronor.bclient.editors;

import java.util.Collection;

/**
 * Вход экрана импорта (один на окно): документы для показа, null - редактор сам читает файл.
 */
public class ImportEditorInput extends SimpleEditorInput {
	private final Collection<Object> docs;

	public ImportEditorInput(Collection<Object> docs) {
		super("", "Импорт документов");
		this.docs = docs;
	}

	public Collection<Object> getDocs() {
		return docs;
	}
}
