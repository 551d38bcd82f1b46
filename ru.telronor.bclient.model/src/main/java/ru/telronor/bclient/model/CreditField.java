/*
 * Holds one value of a credit field, linked to its dictionary definition and to the oid of the
 * credit record it belongs to.
 */
package ru.telronor.bclient.model;

import java.io.Serializable;

public class CreditField implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so serialization keeps only the dictionary field and the value, and the oid is
	 * null after deserialization.
	 */
	private transient String creditOid;
	private CreditDicField dicField;
	private String fieldValue;

	public CreditField() {
		super();
	}

	public CreditField(String f_creditOid, String fieldValue, CreditDicField dicField) {
		this.creditOid = f_creditOid;
		this.dicField = dicField;
		this.fieldValue = fieldValue;
	}

	@Override
	public String toString() {
		// For example, a dicField with id 5 and value abc give "CreditField [, dicField=5,
		// fieldValue=abc]"; dicField must be non-null here.
		StringBuilder sb = new StringBuilder();
		sb.append("CreditField [");
		sb.append(", dicField=").append(dicField.getId());
		sb.append(", fieldValue=").append(fieldValue).append("]");
		return sb.toString();
	}

	public String getCreditOid() {
		return creditOid;
	}

	public void setCreditOid(String creditOid) {
		this.creditOid = creditOid;
	}

	public CreditDicField getDicField() {
		return dicField;
	}

	public void setDicField(CreditDicField dicField) {
		this.dicField = dicField;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
