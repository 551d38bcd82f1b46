package ru.telronor.bclient.net;

import java.util.Date;

/**
 * Пакет документов на сервере банка: идентификатор, статус обработки (см. PacketStatus),
 * комментарий и время присвоения статуса.
 */
public class Packet {
	private String oid;
	private int status;
	private String comment;
	private Date tm;

	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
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
}
