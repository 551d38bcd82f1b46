/*
 * Manages one embedded Derby database for the process. A lazily created single instance holds the
 * path given to setDbPath and one shared Connection, which connect() opens on first use and
 * disconnect() closes before shutting the engine down. createDatabaseAtPath builds a database from
 * scratch: it deletes any existing directory, runs the bundled creation script and shuts Derby
 * down. Schema upgrades are numbered scripts: getNextUpdateSeqNo reads the stored version from
 * SYSPARAMS, and doDbUpdate applies one script per call and returns the next number to try. Those
 * methods and backUpDatabase work on the shared connection, so connect() must have succeeded
 * first.
 */
package ru.telronor.bclient.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

import ru.telronor.bclient.common.Utils;

/**
 * Работа с базой данных Derby
 *
 */
public class Database {
	
	// Версия БД
	private final static String DBVER = "DBVER"; 
	
	/**
	 * Per-instance logger, used by disconnect for unexpected shutdown errors and by
	 * backUpDatabase.
	 */
	private Log log = LogFactory.getLog(Database.class);
	
	/**
	 * Нормальное закрытие БД Derby клиента (код ошибки)
	 */
	private static final String XJ015 = "XJ015";
	/**
	 * Пароль по умолчанию
	 */
	private static final String DB_PASS = "sakey";
	/**
	 * Пользователь по умолчанию
	 */
	private static final String DB_USER = "sa";
	/**
	 * Сообщение об ошибке получения ресурса
	 */
	private static final String RESOURCE_NOT_FOUND = "Ресурс не найден: %s";
	/**
	 * Каталог ресурсов с SQL
	 */
	private static final String RESOURCE_CATALOG = "db/";
    /**
     * Класс драйвера Derby 
     */
    private static final String driverName = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * Протокол подключения к локальной БД Derby
     */
    private static final String protocol = "jdbc:derby:";
    /**
     * Экземпляр синглтона
     */
    private static Database instance = null;
    /**
     * Текущее соединение с БД
     */
    private Connection connection = null;
    /**
     * Путь к файлу Derby
     */
    private String dbPath;
    
    /**
     * Конструктор
     */
    private Database() {
    	
    }
    
    /**
     * Доступ к синглтону
     * @return экземпляр
     */
    public static Database getDatabase() {
        // Created on the first call and returned unchanged by every later call.
        if(instance == null) {
        	instance = new Database();
        }
        return instance;
    }
    
    /**
     * Возвращает соединение с БД (если есть)
     * @return соединение
     */
    public Connection getConnection() {
    	// Null until connect() or connect(String) succeeds, and null again after disconnect() or
    	// testConnect clears it.
    	return connection;
    }

    
    /**
     * Создание локальной БД Derby
     * @param path путь
     */
    public static void createDatabaseAtPath(String path) throws DatabaseException {
    	// Every failure below is wrapped into one DatabaseException by the outer catch, including
    	// a missing script and a non-normal shutdown.
    	try {
	    	File file = new File(path);
			// An existing database at the path is removed, so the create=true connection below
			// builds a fresh one instead of opening the old one.
			if(file.exists()) {
				// A Derby database is a directory, so its files go first, deepest first.
				try (Stream<java.nio.file.Path> tree = Files.walk(file.toPath())) {
					tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
	    	// Loading the embedded driver class registers it with DriverManager before the first
	    	// getConnection.
	    	Class.forName(driverName).newInstance();
	    	Connection conn = null;
	        Properties props = new Properties();
	        props.put("user", DB_USER);
	        props.put("password", DB_PASS);
	    	// create=true makes Derby create the database if it is absent, e.g. path "/data/bc"
	    	// gives "jdbc:derby:/data/bc;create=true".
	    	conn = DriverManager.getConnection(protocol + path + ";create=true", props);
	    	try {
	
    		String ID = RESOURCE_CATALOG + "createdb_derby.sql";
    		// The creation script is read from this plugin's bundle under db/; the false argument
    		// asks FileLocator not to substitute path variables.
    		java.io.InputStream stream = FileLocator.openStream(Activator.getDefault().getBundle(), new Path(ID), false); 
    		if(stream == null) {
    			throw new Exception(String.format(RESOURCE_NOT_FOUND, ID));
    		}
    		try {
    			String script = Utils.readerToString(new InputStreamReader(stream));
    			// The script is cut at every semicolon and each piece becomes one batch entry, so
    			// a semicolon inside a string literal or a comment would split a statement.
    			String[] sqls = script.split(";");
    			Statement stmt = conn.createStatement();
    			try {
    				for(String sql: sqls) {
    					stmt.addBatch(sql);
    				}
    				stmt.executeBatch();
    			} finally {
    				stmt.close();
    			}
    		} finally {
    			stream.close();
    		}
	    	} catch(Exception e) {
	    		// On failure the connection is closed and the engine shut down before the original
	    		// error is rethrown; the SQLException that Derby raises on shutdown is swallowed
	    		// here.
	    		try {
	    			conn.close();
	    			DriverManager.getConnection("jdbc:derby:;shutdown=true");
	    		} catch(SQLException se) {
	    		}
	    		throw e;
	    	}
	    	
	    	try {
				// Derby reports a successful shutdown of the whole engine by throwing SQLException
				// with state XJ015 and code 50000. Only that exact pair counts as normal; any
				// other error is rethrown and then wrapped by the outer catch.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch(SQLException se) {
				// Нормальное сообщение о закрытии БД
				if(se.getErrorCode() == 50000 && XJ015.equals(se.getSQLState())) {
			        System.out.println("Derby shut down normally");
				} else {
					throw se;
				}
			}
    	
    	} catch(Exception e) {
    		throw new DatabaseException(String.format("Не удалось создать БД: %s", e.getMessage()), e);
    	}
    }
    
    /** 
     * Подключение к БД
     */
    private Connection connect(String path) throws DatabaseException {
    	try {
    		// A driver load failure is reported separately from a connection failure, so the two
    		// messages tell them apart.
    		Class.forName(driverName).newInstance();
    	} catch(Exception e) {
    		throw new DatabaseException("Ошибка загрузки драйвера БД", e);
    	}
    	try {
	    	Properties props = new Properties();
	    	props.put("user", DB_USER);
	        props.put("password", DB_PASS);
	    	// There is no create=true here, so a missing database fails instead of being created.
	    	// On success the new connection replaces the shared field that connect() and the
	    	// update methods use.
	    	connection = DriverManager.getConnection(protocol + path, props);
    	} catch(SQLException e) {
    		throw new DatabaseException("Ошибка при подключении к БД: " + e.getMessage(), e);
    	}
    	return connection;
    }
    
    /** 
     * Подключение к БД
     */
    public Connection connect() throws DatabaseException {
    	// An open connection is reused, so repeated calls do not open new ones.
    	if (connection != null) {
    		return connection;
    	}
    	
    	// Uses the path from setDbPath; if it was never set, the URL ends in "null".
    	return connect(dbPath);
    }

    
    /**
     * Проверка связи с БД Derby
     * @param path путь к БД
     */
    public void testConnect(String path) throws DatabaseException {
    	// connect(path) also stores the connection in the shared field, so the field is cleared
    	// below to keep a test from leaving an open connection behind.
    	Connection conn = connect(path);
    	try {
    		if(conn != null) {
    			conn.close();
    			conn = null;
    			connection = null;
		        // Shuts down only the named database. Derby signals success with an SQLException,
		        // and the empty catch ignores that one and any other SQLException alike.
		        DriverManager.getConnection(String.format("jdbc:derby:%s;shutdown=true", path));
    		}
    	} catch(SQLException e) {
    	}
    }
    
    /**	
     * Отключение от БД
     */
    public void disconnect() throws DatabaseException {
    	// Does nothing when no connection is open.
    	if(connection != null) {
    		try {
		        connection.close();
		        // The field is cleared before the shutdown call, so a later connect() opens a new
		        // connection even if the shutdown throws.
		        connection = null;
		        DriverManager.getConnection("jdbc:derby:;shutdown=true");
    		} catch(SQLException se) {
    			// The normal XJ015/50000 shutdown signal only prints a line; other SQL errors are
    			// logged as warnings and not thrown.
    			if(se.getErrorCode() == 50000 && XJ015.equals(se.getSQLState())) {
			        System.out.println("Derby shut down normally");
    			} else {
    				log.warn("Ошибка при закрытии соединения к БД");
    				log.warn(se);
    			}
    		}
    	}
    }
    
    /**
     * Класс драйвера БД
     */
    public String getDriverName() {
    	return driverName;
    }
    
    // Путь к файлу Derby
	public String getDbPath() {
		return dbPath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}

	/**
     * Получение следующего номера обновления БД
     * @return следующий номер обновления
     */
    public int getNextUpdateSeqNo() throws DatabaseException {
    	// With no SYSPARAMS table it returns 1. With a DBVER row holding "3" it returns 4. With
    	// the table present but no DBVER row, it stores "1" and returns 2.
    	try {
    	
			// Derby keeps unquoted table names in upper case in its catalog, so the name is
			// upper-cased before it is compared with SYSPARAMS.
			PreparedStatement ps = connection.prepareStatement("select count(*) from sys.systables where upper(tablename) = ?");
			boolean isSysParamsTableExist;

			try {
				ps.setString(1, "SYSPARAMS");
				ResultSet rs = ps.executeQuery();
				try {
					rs.next();
					isSysParamsTableExist = rs.getInt(1) > 0;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			
			if(!isSysParamsTableExist) {
				return 1;
			}
			
			ps = connection.prepareStatement("select VALUE from SYSPARAMS where NAME=?");
			try {
				ps.setString(1, DBVER);
				ResultSet rs = ps.executeQuery();
				try {
					if(rs.next()) {
						// Integer.decode also accepts hex and leading-zero octal, e.g. "0x10"
						// gives 16. A non-numeric value throws NumberFormatException, which is not
						// wrapped in DatabaseException.
						int ver = Integer.decode(rs.getString(1));
						ver++;
						return ver; 
					} else {
						// A table without a version row is treated as being at version 1, so
						// control falls through to return 2.
						PreparedStatement ins = connection.prepareStatement("insert into SYSPARAMS (NAME, VALUE) values (?,?)");
						try {
							ins.setString(1, DBVER);
							ins.setString(2, "1");
							ins.execute();
						} finally {
							ins.close();
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			return 2;
            
    	} catch(SQLException e) {
    		throw new DatabaseException("Ошибка определения номера обновления БД", e);
    	}
    }
    
    /**
     * Выполнение обновления БД
     * @param updno след. номер для попытки установить обновление по номуру
     * @param ignoreErrors пропускать ошибки SQL (тогда возвращается -1)
     * @return следующий номер обновления, 0 если обновление не найдено, -1 при пропущенной ошибке
     * @throws DatabaseException ошибка SQL, если ошибки не пропускаются
     */
    public int doDbUpdate(int updno, boolean ignoreErrors) throws DatabaseException {
    	// A value of 0 or less, which this method itself returns to signal an end or a skipped
    	// error, stops an update loop at once.
    	if(updno <= 0) return 0;
    	
    	// Scripts are looked up by bare number with no extension, e.g. updno 3 gives
    	// "db/updates/3".
    	String ID = RESOURCE_CATALOG + "updates/" + String.valueOf(updno);
    	try {
    		java.io.InputStream stream = FileLocator.openStream(Activator.getDefault().getBundle(), new Path(ID), false);
  			if(stream == null) {
  				// A missing script means there is no update with this number, returned as 0.
  				return 0;
  			}
  			try {
  				String script = Utils.readerToString(new InputStreamReader(stream));
  				String[] sqls = script.split(";");
  				Statement stmt = connection.createStatement();
  				try {
  					for(String sql: sqls) {
  						stmt.addBatch(sql);
  					}
  					stmt.executeBatch();
  				} finally {
  					stmt.close();
  				}
  				// Success returns the next number, e.g. 3 gives 4, so a caller can loop until it
  				// gets 0 or -1.
  				updno++;
  				return updno;
  			} catch(SQLException e) {
  				if(ignoreErrors)
  				{
  					// With ignoreErrors, any SQL error in this script returns -1 instead of
  					// throwing.
  					return -1;
  				}
  				throw new DatabaseException(String.format("Ошибка установки обновления БД (%d)", updno), e);
  			} finally {
	  			stream.close();
  			}
		} catch (IOException e) {
			// A failure to open, read or close the script stream is treated like a missing script
			// and returns 0.
			return 0;
		} 
    }
    
    
    // Бекап БД Derby	
	public void backUpDatabase(String backupdirectory) throws DatabaseException {

		try {
			// The Derby system procedure copies the live database into the given directory over
			// the shared connection.
			CallableStatement cs = connection
					.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");

			try {
				cs.setString(1, backupdirectory);

				cs.execute();
			} finally {
				cs.close();
			}

			log.info("backed up database to " + backupdirectory);
		} catch (SQLException e) {
			// The message is logged before wrapping, so the failure is recorded even if the caller
			// discards the exception.
			log.error(e.getMessage());
			throw new DatabaseException("Ошибка создания резервной копии базы",
					e);
		}
	}
}
