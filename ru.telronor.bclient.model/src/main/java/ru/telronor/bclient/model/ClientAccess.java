/*
 * Holds one int access value for each client area (ed101, extract, message, spr and zpDoc), each 0
 * until a setter changes it.
 */
package ru.telronor.bclient.model;

public class ClientAccess {
	/**
	 * No range is checked: any int passed to a setter is stored and returned unchanged by the
	 * matching getter.
	 */
	private int ed101Access = 0;
	private int extractAccess = 0; 
	private int messageAccess = 0;
	private int sprAccess = 0; 
	private int zpDocAccess = 0;
	
	public int getEd101Access() {
		return ed101Access;
	}
	public void setEd101Access(int ed101Access) {
		this.ed101Access = ed101Access;
	}
	public int getExtractAccess() {
		return extractAccess;
	}
	public void setExtractAccess(int extractAccess) {
		this.extractAccess = extractAccess;
	}
	public int getMessageAccess() {
		return messageAccess;
	}
	public void setMessageAccess(int messageAccess) {
		this.messageAccess = messageAccess;
	}
	public int getSprAccess() {
		return sprAccess;
	}
	public void setSprAccess(int sprAccess) {
		this.sprAccess = sprAccess;
	}
	public int getZpDocAccess() {
		return zpDocAccess;
	}
	public void setZpDocAccess(int zpDocAccess) {
		this.zpDocAccess = zpDocAccess;
	}
}
