/*
 * A signable document made of a ZpHead header and a list of ZpRecepient entries, also carrying a
 * send time, a status string, a comment, completion info and a verification status.
 * isMatchSubstring gives a case-insensitive text search over the header fields. Recipients must be
 * given as a list through setRecepients before addRecepient can append to it.
 */
package ru.telronor.bclient.model;

import java.util.ArrayList;
import java.util.Date;

public class ZpDoc extends BaseObject implements IPersistentObject, ISignableDoc,
		IStatusDoc, IVerifiedDoc {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so serialization leaves it out; a new instance starts as NOT_VERIFIED.
	 */
	private transient VerificationStatus verificationStatus = VerificationStatus.NOT_VERIFIED;
	
	/**
	 * Holds epoch milliseconds as a decimal string, written only by setDt; for example new
	 * Date(1000) gives "1000". Passing null to setDt throws NullPointerException.
	 */
	private String dt;
	private Date sentTime;
	private String status;
	private Sign sign;
	private String comment;
	private DocCompleteInfo info;
	
	/**
	 * Uppercases the query once and each header field in turn, returning true at the first field
	 * that contains it, so "abc" matches "xABCy". It returns false for a null or empty query or a
	 * null head, and a null field inside the head throws NullPointerException.
	 */
	public boolean isMatchSubstring(String searchSubstring) {
		if (searchSubstring == null || searchSubstring.isEmpty()) return false;
		String searchStr = searchSubstring.toUpperCase();
		if (head != null && head.getDatePP().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getDocNumbers().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getFioBoss().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getFioGlavBuh().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getFioSender().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getNumDateDoverennost().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getOrganization().toUpperCase().indexOf(searchStr) != -1) return true;
		if (head != null && head.getPeriod().toUpperCase().indexOf(searchStr) != -1) return true;
		return false;
	}
	
	public Date getSentTime() {
		return sentTime;
	}

	public void setSentTime(Date sentTime) {
		this.sentTime = sentTime;
	}

	public String getDt() {
		return dt;
	}

	public void setDt(Date dt) {
		this.dt = Long.toString(dt.getTime());
	}

	public ZpHead getHead() {
		return head;
	}

	public void setHead(ZpHead head) {
		this.head = head;
	}

	public void setRecepients(ArrayList<ZpRecepient> r) {
		recepients = r;
	}
	
	/**
	 * recepients starts null, so calling this before setRecepients throws NullPointerException.
	 */
	public void addRecepient(ZpRecepient r) {
		recepients.add(r);
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller alter this document.
	 */
	public ArrayList<ZpRecepient> getRecepients() {
		return recepients;
	}

	private ZpHead head;
	private ArrayList<ZpRecepient> recepients;

	@Override
	public VerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	@Override
	public void setVerificationStatus(VerificationStatus status) {
		this.verificationStatus = status;
	}

	@Override
	public Sign getSign() {
		return sign;
	}

	@Override
	public void setSign(Sign sign) {
		this.sign = sign;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public DocCompleteInfo getDocCompleteInfo() {
		return info;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
		
	}

	@Override
	public void setDocCompleteInfo(DocCompleteInfo info) {
		this.info = info;
		
	}

}
