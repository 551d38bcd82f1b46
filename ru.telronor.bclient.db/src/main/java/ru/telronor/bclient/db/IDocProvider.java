package ru.telronor.bclient.db;

import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.IStatusDoc;

/**
 * Интерфейс к провайдеру БД для выполнения методов, специфичных для операций с документами
 *
 */
public interface IDocProvider {

	/**
	 * Возвращает документы для отправки
	 * @return документы для отправки
	 * @throws DatabaseException
	 */
	public abstract Iterable<BaseObject> getDocsToSend() throws DatabaseException;
	
	/**
	 * Возвращает неполные документы
	 * @return список неполных документов
	 * @see IStatusDoc
	 */
	public abstract Iterable<IStatusDoc> getIncompleteDocs() throws DatabaseException;
	
}
