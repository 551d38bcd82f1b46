/*
 * Plain holder of the bank's completion record for one document. The provider stores it under the
 * client's document oid, and it may be saved both before and after a completion time is known.
 */
package ru.telronor.bclient.model;

import java.util.Date;

/**
 * Сведения банка о завершении обработки документа (таблица DocCompleteInfo).
 */
public class DocCompleteInfo {

	private String bankOid; // Идентификатор документа в банке
	/**
	 * Null until the bank has finished the document; a record saved without it reads back with
	 * null.
	 */
	private Date completeTime; // Время завершения обработки
	private String operatorName;
	/**
	 * A primitive, so it is 0 when never set.
	 */
	private int operatorCode;
	private String signature; // Подпись банка

	public String getBankOid() {
		return bankOid;
	}

	public void setBankOid(String bankOid) {
		this.bankOid = bankOid;
	}

	public Date getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public int getOperatorCode() {
		return operatorCode;
	}

	public void setOperatorCode(int operatorCode) {
		this.operatorCode = operatorCode;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
