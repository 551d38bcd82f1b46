package ru.telronor.bclient.model;

import java.util.Date;

/**
 * Статус документа, полученный от банка: при отправке документа (с идентификатором пакета), при
 * запросе статуса и при подтверждении документов кодом.
 */
public class DocStatus {

	private String senderDocOid; // oid документа у клиента
	private String status;
	private String comment;
	private Date tm; // Время присвоения статуса
	private String packOid; // Идентификатор пакета, в котором принят документ

	public String getSenderDocOid() {
		return senderDocOid;
	}

	public void setSenderDocOid(String senderDocOid) {
		this.senderDocOid = senderDocOid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getTm() {
		return tm;
	}

	public void setTm(Date tm) {
		this.tm = tm;
	}

	public String getPackOid() {
		return packOid;
	}

	public void setPackOid(String packOid) {
		this.packOid = packOid;
	}
}
