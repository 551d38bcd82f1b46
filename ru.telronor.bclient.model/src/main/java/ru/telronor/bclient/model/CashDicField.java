/*
 * Describes one field of a cash dictionary: the owning dictionary id, the field type, name and
 * length, and the active and optional flags.
 */
package ru.telronor.bclient.model;

import java.io.Serializable;

public class CashDicField implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only the id survives Java serialization. Every other field is transient, so a deserialized
	 * copy has cashDicId 0, a null type and name, fieldLenght 0 and both flags false, leaving the
	 * id as the only link back to the full definition.
	 */
	private int id;
	private transient int cashDicId;
	private transient String fieldType;
	private transient String fieldName;
	private transient short fieldLenght;
	private transient boolean active;
	private transient boolean optional;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getCashDicId() {
		return cashDicId;
	}
	public void setCashDicId(int cashId) {
		this.cashDicId = cashId;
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
