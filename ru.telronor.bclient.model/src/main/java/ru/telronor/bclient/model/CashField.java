package ru.telronor.bclient.model;

import java.io.Serializable;

public class CashField implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The statement oid is transient; serialization carries only the dictionary field, which keeps
	 * just its id, and the value.
	 */
	private transient String statmentOid;
	private CashDicField dicField;
	private String fieldValue;
	
	public String getStatmentOid() {
		return statmentOid;
	}
	public void setStatmentOid(String statmentOid) {
		this.statmentOid = statmentOid;
	}
	public CashDicField getDicField() {
		return dicField;
	}
	public void setDicField(CashDicField dicField) {
		this.dicField = dicField;
	}
	public String getFieldValue() {
		return fieldValue;
	}
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
