/*
 * Pairs a dictionary field description with its string value for one statement. statmentOid is
 * transient, so serialization keeps the field definition and value but not the owning statement
 * oid.
 */
package ru.telronor.bclient.model;

import java.io.Serializable;

public class StatementField implements Serializable {

	private static final long serialVersionUID = 1L;
	private transient String statmentOid;
	private StatementDicField dicField;
	private String fieldValue;

	public String getStatmentOid() {
		return statmentOid;
	}

	public void setStatmentOid(String statmentOid) {
		this.statmentOid = statmentOid;
	}

	public StatementDicField getDicField() {
		return dicField;
	}

	public void setDicField(StatementDicField dicField) {
		this.dicField = dicField;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
	
}
