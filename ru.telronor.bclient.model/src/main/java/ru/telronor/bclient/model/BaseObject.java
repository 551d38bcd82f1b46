package ru.telronor.bclient.model;

import java.io.Serializable;

/**
 * Base of the stored documents and dictionary entries: the object id (oid), null until the object
 * is saved or given one.
 */
public class BaseObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oid;

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	/**
	 * Название вида документа для списков; null, если класс его не задаёт.
	 */
	public String getTypeName() {
		return null;
	}

	public String toString() {
		return "oid=" + oid;
	}
}
