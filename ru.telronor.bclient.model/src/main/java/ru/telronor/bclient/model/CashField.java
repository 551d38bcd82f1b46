package ru.telronor.bclient.model;

import java.io.Serializable;

public class CashField implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The cash order's oid is transient; serialization carries only the dictionary field, which keeps
	 * just its id, and the value.
	 */
	private transient String cashOid;
	private CashDicField dicField;
	private String fieldValue;
	
	public String getCashOid() {
		return cashOid;
	}
	public void setCashOid(String cashOid) {
		this.cashOid = cashOid;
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
