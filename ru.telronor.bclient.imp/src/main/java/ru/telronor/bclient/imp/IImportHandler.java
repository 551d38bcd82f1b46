package ru.telronor.bclient.imp;

import java.util.Collection;

/**
 * Обработчики импорта/экспорта.
 * 
 */
public interface IImportHandler {

	/**
	 * Задать ошибку
	 * 
	 * @param ex
	 */
	void setError(ImportException ex);

	/**
	 * Импортировать
	 * 
	 * @param docs
	 *            документы
	 */
	void importDocs(Collection<Object> docs);
}
