/*
 * Keeps signed documents as XML files named by object id in one directory. storeBaseObject
 * serializes with the shared XStream, overwrites any file of that id and returns its path;
 * readBaseObjectToByteArray returns that file's raw bytes and removeBaseObjectFromStore deletes
 * it. Paths are plain concatenation of storePath and id, so storePath needs a trailing separator.
 */
package ru.telronor.bclient;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.common.lib.XStreamLoad;
import ru.telronor.bclient.model.BaseObject;

/** Хранилище подписанных документов */
public class SignDocStore {

	private static final String ERROR_READ = "Ошибка чтения документа из хранилища подписанных документов";
	private String storePath;

	public SignDocStore(String storePath)
	{
		this.storePath = storePath;
	}

	/** Сохранение документа в хранилище, возврат полного пути сохраненного документа */
	public String storeBaseObject(BaseObject doc) throws ApplicationException
	{
		XStream xs = XStreamLoad.getStream();
		String xmlDoc = xs.toXML(doc);
		// Creates the directory chain when absent; an existing directory is left as is.
		new File(storePath).mkdirs();
		String fn = storePath + doc.getOid();
		// Any older file for the same id is removed first; any failure while opening or writing,
		// not only IOException, is wrapped in ApplicationException.
		new File(fn).delete();
		try {
			BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream(fn) );
			try {
				os.write(xmlDoc.getBytes("UTF-8"));
			} finally {
				// Closing in finally releases the file even when writing fails.
				os.close();
			}
		} catch (Exception e) { 
			throw new ApplicationException("Ошибка сохранения документа в хранилище подписанных документов", e); 
		}
		return fn;
	}
	
	/** Чтение документа хранилища в виде последовательности байт */
	public byte[] readBaseObjectToByteArray(String oid) throws ApplicationException
	{
		String fn = storePath + oid;
		try {
			return Utils.getBytesFromFile(new File(fn));
		} catch( IOException e) {
			throw new ApplicationException(ERROR_READ, e);
		}
	}
	
	/** Удаление документа из хранилища */
	public void removeBaseObjectFromStore(String oid)
	{
		// The result of delete is not checked, so a missing file passes silently.
		new File(storePath + oid).delete();
	}
	
}
