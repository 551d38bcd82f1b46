/*
 * Holds one credit dictionary field definition (id, dictionary id, type, name, length, active and
 * optional flags) behind plain getters and setters. After deserialization only the id keeps its
 * sent value.
 */
package ru.telronor.bclient.model;

import java.io.Serializable;

public class CreditDicField implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set from f_id by the full constructor; setId overwrites it with no check on zero or
	 * duplicates.
	 */
	private int id;
	/**
	 * Only id is serialized; every other field is transient and reads back as 0, null or false.
	 */
	private transient int creditDicId;
	private transient String fieldType;
	private transient String fieldName;
	private transient short fieldLenght;
	private transient boolean active;
	private transient boolean optional;

	/**
	 * Narrows length to short, so 40000 becomes -25536. Objects built here start both active and
	 * optional.
	 */
	public CreditDicField(int f_id, int creditDicId, String type, String name, int length) {
		this.id = f_id;
		this.creditDicId = creditDicId;
		this.fieldType = type;
		this.fieldName = name;
		this.fieldLenght = (short) length;
		this.active = true;
		this.optional = true;
	}

	/**
	 * Leaves every field at its default: 0, null or false.
	 */
	public CreditDicField() {
		super();
	}

	@Override
	public String toString() {
		// Prints transient fields too, so a deserialized object shows active=false, fieldLenght=0
		// and fieldName=null beside its real id.
		return "CreditDicField [active=" + active + ", fieldLenght=" + fieldLenght + ", fieldName=" + fieldName
				+ ", fieldType=" + fieldType + ", id=" + id + ", optional=" + optional + ", creditDicId="
				+ creditDicId + "]";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCreditDicId() {
		return creditDicId;
	}

	public void setCreditDicId(int creditDicId) {
		this.creditDicId = creditDicId;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public short getFieldLenght() {
		return fieldLenght;
	}

	/**
	 * Takes a short directly, so unlike the constructor no narrowing happens here.
	 */
	public void setFieldLenght(short fieldLenght) {
		this.fieldLenght = fieldLenght;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}
}
