/*
 * Describes one field of a statement dictionary: its id, owning dictionary id, type, name, length,
 * and active and optional flags. Only id is serialized. Every other field is transient, so after
 * Java deserialization those fields hold zero, null or false.
 */
package ru.telronor.bclient.model;

import java.io.Serializable;

public class StatementDicField implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int id;
	private transient int statementDicId;	
	private transient String fieldType;
	private transient String fieldName;
	/**
	 * Held as a short, so lengths above 32767 do not fit.
	 */
	private transient short fieldLenght;
	private transient boolean active;
	private transient boolean optional;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStatementDicId() {
		return statementDicId;
	}

	public void setStatementDicId(int statementId) {
		this.statementDicId = statementId;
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
