package ru.telronor.bclient.imp;

import java.util.Date;

import ru.telronor.bclient.model.Extract;

/**
 * Обработчики импорта/экспорта.
 * 
 */
public interface IExportHandler {

	/**
	 * Задать ошибку экепорта
	 * 
	 * @param ex
	 *            ошибка
	 */
	void setError(Exception ex);

	/**
	 * Экепортировать документы
	 * 
	 * @param startDate
	 *            дата начала
	 * @param endDate
	 *            а дата окончания
	 * @param data
	 *            параметры
	 * @return массив документов
	 */
	Extract[] exportDocs(Date startDate, Date endDate, String data);
}
