package ru.telronor.bclient.model;

import java.util.Date;

/**
 * Письмо (сообщение) в банк или из банка, возможно с прикреплённым файлом.
 */
public class Letter extends StatusDoc implements IStatusLet {

	private static final long serialVersionUID = 1L;

	private String letDate; // Дата письма: миллисекунды от начала эпохи в виде текста
	private String subject;
	private String body;
	private String recipient;
	private int inout; // 0 - исходящее, 1 - входящее, 2 - служебное исходящее
	private String idABS; // Идентификатор письма в банке
	private String sendFileName;
	private String pathSendFile;
	private String hashFile; // MD5 прикреплённого файла

	public String getLetDate() {
		return letDate;
	}

	/**
	 * Stores epoch milliseconds as a decimal string, as ZpDoc.setDt does: new Date(1000) becomes
	 * "1000". A null argument throws.
	 */
	public void setLetDate(Date letDate) {
		this.letDate = Long.toString(letDate.getTime());
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public int getInout() {
		return inout;
	}

	public void setInout(int inout) {
		this.inout = inout;
	}

	public String getIdABS() {
		return idABS;
	}

	public void setIdABS(String idABS) {
		this.idABS = idABS;
	}

	public String getSendFileName() {
		return sendFileName;
	}

	public void setSendFileName(String sendFileName) {
		this.sendFileName = sendFileName;
	}

	public String getPathSendFile() {
		return pathSendFile;
	}

	public void setPathSendFile(String pathSendFile) {
		this.pathSendFile = pathSendFile;
	}

	public String getHashFile() {
		return hashFile;
	}

	public void setHashFile(String hashFile) {
		this.hashFile = hashFile;
	}
}
