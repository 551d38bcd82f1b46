/*
 * Status, comment and completion-info contract for letters, mirroring IStatusDoc with fewer status
 * texts. Several of these share exact strings with IStatusDoc constants, so a status value alone
 * cannot tell the two sets apart.
 */
package ru.telronor.bclient.model;

public interface IStatusLet {
	
	public static final String LetNewStatus = "новый";
	public static final String LetDeliveredStatus = "доставлен";
	public static final String LetReadedStatus = "прочитан";
	public static final String LetRejectedStatus = "отвергнут";
	public static final String LetNotFoundStatus = "не найден";
	
	public abstract String getStatus();
	
	public abstract void setStatus(String status);
	
	public abstract String getComment();
	
	public abstract void setComment(String comment);
	
	public abstract DocCompleteInfo getDocCompleteInfo();
	
	public abstract void setDocCompleteInfo(DocCompleteInfo docCompleteInfo);


}
