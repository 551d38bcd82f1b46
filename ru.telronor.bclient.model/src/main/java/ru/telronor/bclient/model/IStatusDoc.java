/*
 * Contract for documents with a status string, comment and completion info. The constants are the
 * status texts defined for documents, but setStatus takes any string, not only these. Callers
 * compare status values as plain text, and EdComplete holds an empty string until one is set.
 */
package ru.telronor.bclient.model;

public interface IStatusDoc {
	
	public static final String DocNewStatus = "новый";
	public static final String DocSignedStatus = "подписан";
	public static final String DocDeliveredStatus = "доставлен";
	public static final String DocReadStatus = "прочитан";
	public static final String DocUnReadStatus = "принято";
	public static final String DocProcessingStatus = "на исполнении";
	public static final String DocCompleteStatus = "исполнен";
	public static final String DocRejectedStatus = "отвергнут";
	public static final String DocNotFoundStatus = "не найден";
	public static final String DocConfirmRequireStatus = "требует подтверждения";
	
	public abstract String getStatus();
	
	public abstract void setStatus(String status);
	
	public abstract String getComment();
	
	public abstract void setComment(String comment);
	
	public abstract DocCompleteInfo getDocCompleteInfo();
	
	public abstract void setDocCompleteInfo(DocCompleteInfo info);


}
