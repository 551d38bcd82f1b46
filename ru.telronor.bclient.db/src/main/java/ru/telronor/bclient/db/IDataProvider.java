package ru.telronor.bclient.db;

/**
 * Провайдер данных документа (справочника), регистрируемый в DocMetadata
 */
public interface IDataProvider {

	/** Загрузка списка объектов; refetch - перечитать из БД */
	Object[] populate(boolean refetch) throws DatabaseException;

	/** Сохранение объекта, возвращает oid (или null) */
	String save(Object obj) throws DatabaseException;

	void delete(Object obj) throws DatabaseException;

	/** Есть ли в БД объект с указанными ключевыми значениями */
	boolean isStored(Object[] keyValues) throws DatabaseException;

	/** Сохранение только статуса документа */
	String saveStatus(Object obj) throws DatabaseException;

	/** Освобождение ресурсов провайдера */
	void close();
}
