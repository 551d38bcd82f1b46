package ru.telronor.bclient.model;

import java.util.Date;

/**
 * Общая часть писем, заявлений, заявок на наличные и заявлений на кредит: статус, комментарий
 * банка, счёт, время отправки, подпись и сведения о завершении обработки. The transient fields are
 * left out of the serialized (signed) form. Every new document starts unverified.
 */
public abstract class StatusDoc extends BaseObject implements IPersistentObject, ISignableDoc, IStatusDoc,
		IVerifiedDoc, ISendingDoc {

	private static final long serialVersionUID = 1L;

	private String status = "";
	private String comment = "";
	private String account;
	private transient Date sentTime;
	private transient Sign sign;
	private transient DocCompleteInfo docCompleteInfo;
	private transient VerificationStatus verificationStatus = VerificationStatus.NOT_VERIFIED;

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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Date getSentTime() {
		return sentTime;
	}

	public void setSentTime(Date sentTime) {
		this.sentTime = sentTime;
	}

	public Sign getSign() {
		return sign;
	}

	public void setSign(Sign sign) {
		this.sign = sign;
	}

	public DocCompleteInfo getDocCompleteInfo() {
		return docCompleteInfo;
	}

	public void setDocCompleteInfo(DocCompleteInfo info) {
		this.docCompleteInfo = info;
	}

	public VerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	public void setVerificationStatus(VerificationStatus verificationStatus) {
		this.verificationStatus = verificationStatus;
	}
}
