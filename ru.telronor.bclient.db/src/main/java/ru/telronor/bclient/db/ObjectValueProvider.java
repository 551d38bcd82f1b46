/*
 * Reads and writes rows of the objects table as ObjectValue beans. Each row holds its own oid, an
 * owner oid (obj_oid), a name and a value. A single lazily created instance borrows the shared
 * Database connection through the inherited checkConnection, which every query method calls first,
 * so callers never connect explicitly. save inserts with a freshly generated oid when no row has
 * the object's oid, and updates that row otherwise. prepareAndSave first finds a row with the same
 * owner and name, so saving a repeated name updates that row instead of adding another.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.model.ObjectValue;
import ru.telronor.bclient.model.OidGenerator;

/**
 * Работа с таблицей базы данных
 *
 */

public class ObjectValueProvider extends GenericProvider {

	/**
	 * Created on the first getProvider call and shared afterwards.
	 */
	private static ObjectValueProvider instance;

	/**
	 * Конструктор недоступен
	 */
	private ObjectValueProvider() {
	}

	/**
	 * Единая точка доступа к классу
	 * 
	 * @return провайдер
	 */
	public static ObjectValueProvider getProvider() {
		if (instance == null) {
			instance = new ObjectValueProvider();
		}
		return instance;
	}

	// Реализация метода IDataProvider
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {

		// Takes the Database's open connection, or opens one through Database.connect() if none
		// exists.
		checkConnection();
		
		List<ObjectValue> objects = new ArrayList<ObjectValue>();
		
		try {
			PreparedStatement ps = conn
					.prepareStatement("select oid, obj_oid, name, value from objects");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {

				int i = 1;
				ObjectValue objectValue = new ObjectValue();
				objectValue.setOid(rs.getString(i++));
				objectValue.setObjOid(rs.getString(i++));
				objectValue.setName(rs.getString(i++));
				objectValue.setValue(rs.getString(i++));
				objects.add(objectValue);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		// An empty table yields an empty array; each element is an ObjectValue.
		return objects.toArray();
	}

	/**
	 * A null or non-ObjectValue argument fails an Eclipse Assert, which is a runtime exception
	 * rather than DatabaseException. Always returns null.
	 */
	@Override
	public String save(Object obj) throws DatabaseException {
		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof ObjectValue);

		checkConnection();
		
		ObjectValue object = (ObjectValue) obj;
		try {
			PreparedStatement ps = conn
					.prepareStatement("select obj_oid from objects where oid=?");
			ps.setString(1, object.getOid());
			ResultSet rs = ps.executeQuery();
			// A row counts as new when no row has its oid; a null oid matches no row under SQL
			// equality, so it also counts as new.
			boolean isNew = !rs.next();
			rs.close();
			ps.close();
			int i = 1;
			if (isNew) {
				// The generated oid is written back into the passed object, so the caller sees the
				// key it was stored under.
				object.setOid(OidGenerator.generate());
				ps = conn.prepareStatement("insert into objects (oid, obj_oid, name, value) values (?,?,?,?)");
				ps.setString(i++, object.getOid());
			} else {
				ps = conn.prepareStatement("update objects set obj_oid=?, name=?, value=? where oid=?");
			}
			
			// Parameter positions shift with the branch: an insert binds oid=1, obj_oid=2, name=3,
			// value=4, while an update binds obj_oid=1, name=2, value=3 and the WHERE oid=4.
			ps.setString(i++, object.getObjOid());
			ps.setString(i++, object.getName());
			ps.setString(i++, object.getValue());

			if(!isNew) {
				ps.setString(i++, object.getOid());
			}
			
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", e);
		}
		return null;
	}

	// Получение всех записей таблицы имен и значений
	public Object[] getValues() throws DatabaseException {

		// Runs the same query as populate and returns the same result.
		checkConnection();
		
		List<ObjectValue> objects = new ArrayList<ObjectValue>();

		try {
			PreparedStatement ps = conn
					.prepareStatement("select oid, obj_oid, name, value from objects");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {

				int i = 1;
				ObjectValue objectValue = new ObjectValue();
				objectValue.setOid(rs.getString(i++));
				objectValue.setObjOid(rs.getString(i++));
				objectValue.setName(rs.getString(i++));
				objectValue.setValue(rs.getString(i++));
				objects.add(objectValue);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return objects.toArray();
	}

	// Проверка на наличие записи в таблице по obj_oid объекта
	@Override
	public boolean isStored(Object[] keyValues) throws DatabaseException {
		// Takes exactly one key, a String owner oid, and returns true when at least one row
		// belongs to that owner.
		Assert.isNotNull(keyValues);
		Assert.isLegal(keyValues.length == 1);
		if (keyValues.length == 1) {
			Assert.isLegal(keyValues[0] instanceof String);
		}
		checkConnection();
		StringBuilder sb = new StringBuilder("select oid from objects where obj_oid=?");

		try {
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ps.setString(1, (String)keyValues[0]);

			ResultSet rs = ps.executeQuery();
			boolean result = rs.next();

			rs.close();
			ps.close();
			return result;
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
	}

	public void prepareAndSave(Object obj) throws DatabaseException {

		Assert.isNotNull(obj);
		Assert.isLegal(obj instanceof ObjectValue);

		// For example, if owner "A" already has a row named "color" with oid "X", the object takes
		// oid "X" and save updates that row. With no match, save runs with the object's own oid.
		List<String> list = isStored2((ObjectValue) obj);
			if (list.size() == 0) {
			save(obj);
			//обновляет запись в БД, даже если у нее есть неуникальные обекты внутри
		} else if (list.size() >= 1) {
			ObjectValue object = (ObjectValue) obj;
			object.setOid(list.get(0));
			save(object);
		} 
	}

	// Поиск oid записи объекта с совпадающим именем
	private List<String> isStored2(ObjectValue object) throws DatabaseException {
		
		checkConnection();
		
		List<String> objects = new ArrayList<String>();
		
		StringBuilder sb = new StringBuilder("select oid from objects where obj_oid=? and name=?");

		try {
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ps.setString(1, object.getObjOid());
			ps.setString(2, object.getName());
			ResultSet rs = ps.executeQuery();			
			
				// Only the first matching row is read, so the list holds at most one oid.
				if(rs.next()) {
					int i=1;
					String objectValue = rs.getString(i++);
					objects.add(objectValue);}
					
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return objects;
	}
	
	//получение всех записей таблицы по oid (obj) объекта
	public Object[] getValueByObjOid(Object objOid) throws DatabaseException {
		
		checkConnection();
		
		List<ObjectValue> objects = new ArrayList<ObjectValue>();
		
		try {
			PreparedStatement ps = conn
					.prepareStatement("select oid, obj_oid, name, value from objects where obj_oid=?");
			// The owner oid is cast to String, so a non-String argument throws ClassCastException
			// before the query runs.
			ps.setString(1, (String)objOid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {

				int i = 1;
				ObjectValue objectValue = new ObjectValue();
				objectValue.setOid(rs.getString(i++));
				objectValue.setObjOid(rs.getString(i++));
				objectValue.setName(rs.getString(i++));
				objectValue.setValue(rs.getString(i++));
				objects.add(objectValue);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return objects.toArray();
	}
	
	//Поиск в provider по oid (obj) и name объекта
	public Object getValueByObjOidAndName(Object objOid, Object name) throws DatabaseException {
		
		checkConnection();
		
		// When nothing matches, a blank ObjectValue is returned rather than null; when several
		// rows match, the first one is used.
		ObjectValue object = new ObjectValue();
		
		try {
			PreparedStatement ps = conn
					.prepareStatement("select oid, obj_oid, name, value from objects where obj_oid=? and name=?");
			ps.setString(1, (String)objOid);
			ps.setString(2, (String)name);
			
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {

				int i = 1;
				object.setOid(rs.getString(i++));
				object.setObjOid(rs.getString(i++));
				object.setName(rs.getString(i++));
				object.setValue(rs.getString(i++));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка получения данных", e);
		}
		return object;
	}

	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		// Returns null without touching the database.
		return null;
	}
}
