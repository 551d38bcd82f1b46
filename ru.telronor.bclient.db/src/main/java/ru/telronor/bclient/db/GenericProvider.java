package ru.telronor.bclient.db;

import java.sql.Connection;

import org.eclipse.core.runtime.ListenerList;

import ru.telronor.bclient.model.IDocListListener;

/**
 * Базовый класс провайдера БД
 *
 */
public abstract class GenericProvider implements IDataProvider {

	/**
	 * Список слушателей изменения документов
	 */
	private ListenerList listeners = null;
	
	/**
	 * Текущее соединение
	 */
	protected Connection conn = null;

	@Override
	public void close() {
		// Only drops this provider's reference. The connection stays open in Database, and
		// checkConnection picks it up again.
		conn = null;
	}

	/**
	 * Обеспечение наличия соединения
	 * @throws DatabaseException
	 */
	protected void checkConnection() throws DatabaseException {
		// Prefers the connection Database already holds and opens one only when there is none.
		if (conn == null) {
			Database db = Database.getDatabase();
			conn = db.getConnection();
			if(conn == null) {
				conn = db.connect();
			}
		}
	}

	@Override
	public String save(Object obj) throws DatabaseException {
		return null;
	};

	@Override
	public void delete(Object obj) throws DatabaseException {
	};

	@Override
	public boolean isStored(Object[] keyValues) throws DatabaseException {
		throw new DatabaseException("Операция не реализована", null);
	};

	/**
	 * Добавление слушателя изменения документов
	 * 
	 * @param listener
	 *            ссылка
	 */
	public void addDocChangeListener(IDocListListener listener) {
		if(listeners == null) {
			listeners = new ListenerList();
		}
		listeners.add(listener);
	}

	/**
	 * Удаление слушателя документов
	 * 
	 * @param listener
	 *            ссылка
	 */
	public void removeDocChangeListener(IDocListListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			if(listeners.isEmpty())
			{
				// The list is dropped when it becomes empty, so fireDocListChanged returns at
				// once.
				listeners = null;
			}
		}
	}
	
	/**
	 * Оповещение слушателей об изменении списка документов
	 * @param clazz класс изменившихся документов
	 */
	public void fireDocListChanged(Class clazz) {
		if(listeners == null) {
			return;
		}
		// getListeners returns a snapshot, so a listener may remove itself during notification.
		Object rls[] = listeners.getListeners();
		for(int i = 0; i < rls.length; i++) {
			IDocListListener listener = (IDocListListener)rls[i]; 
			listener.docListChanged(clazz);
		}
	}

}
