/*
 * Models a payment order on top of the payer, payee, sum and status data inherited from
 * EdComplete. It adds purpose text, priority, koduin, departmental info and a packet oid.
 * sentTime, statusTime, typeDoc, otherPayer, codePurpose, keyOwnerName and packetHash are
 * transient, so Java serialization skips them and they come back as null or zero. setPurpose
 * normalizes the text before storing it, and getDescription returns that same stored purpose.
 */
package ru.telronor.bclient.model;

import java.util.Date;

public class Ed101 extends EdComplete implements IPersistentObject, Cloneable, IPackedObject, IDocWithDescription, ISendingDoc { 

	private static final long serialVersionUID = 1L;
	
	private static final String typeName = "Платежное поручение";
	
	private String purpose = "";
	public String getKoduin() {
		return koduin;
	}

	public void setKoduin(String koduin) {
		this.koduin = koduin;
	}

	/**
	 * Created eagerly, so getDepartmentalInfo returns non-null unless the setter is given null.
	 */
	private  DepartmentalInfo departmentalInfo = new DepartmentalInfo();
	private int priority = 0;
	private String koduin;
	
	private String poid;
	private transient int typeDoc;
	private transient int otherPayer;
	
	private transient Date sentTime;
	
	private transient Date statusTime;
	
	private transient String codePurpose;
	
	private transient String keyOwnerName;
	public void setKeyOwnerName(String name){
		keyOwnerName = name;
	}
	
	public String getKeyOwnerName(){
		return keyOwnerName;
	}
	
	/**
	 * Priority codes one to five as text; the int priority field defaults to zero and is stored
	 * unchecked against this array.
	 */
	public static final String[] PriorityCodesStr = {"1", "2", "3", "4", "5"};

	
	public String getTypeName() {
		return typeName;
	}

	public Ed101(){
		super();
		
	}

	/**
	 * A null argument throws NullPointerException at replaceAll and leaves the old purpose in
	 * place. Because removed breaks are not replaced by spaces, "Оплата\r\n№ 5" becomes "ОплатаN
	 * 5".
	 */
	public void setPurpose(String purpose) {
		// strip line breaks and tabs, replace the number sign with "N"
		purpose = purpose.replaceAll("\\r|\\n|\\t", "");
		purpose = purpose.replace("№", "N");
		this.purpose = purpose;
	}

	public String getPurpose() {
		return purpose;
	}

	
	public void setDepartmentalInfo(
			DepartmentalInfo departmentalInfo) {
		this.departmentalInfo = departmentalInfo;
	}

	public DepartmentalInfo getDepartmentalInfo() {
		return departmentalInfo;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}


	/**
	 * Appends these fields after EdComplete.toString(). A null departmentalInfo prints as an empty
	 * string, while a null purpose, koduin or owner prints as null.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName());
		sb.append(": ");
		sb.append(super.toString());
		sb.append(", purpose=" + purpose);
		sb.append(", priority=" + priority);
		sb.append(", koduin=" + koduin);
		sb.append(", departmentalInfo=" + ((departmentalInfo != null)? departmentalInfo.toString(): ""));
		sb.append(", owner=" + keyOwnerName);
		
		return sb.toString();
	}


	@Override
	public String getPacketOid() {
		return poid;
	}


	@Override
	public void setPacketOid(String poid) {
		this.poid = poid;
		
	}


	@Override
	public String getObjectTypeId() {
		return "ed101";
	}

	public String getDescription() {
		return purpose;
	}	
	
	
	@Override 
	public Date getSentTime() {
		return sentTime;
	}


	@Override
	public void setSentTime(Date time) {
		sentTime = time;
	}
	
	public Date getStatusTime() {
		return statusTime;
	}
	
	public void setStatusTime(Date statusTime) {
		this.statusTime = statusTime;
	}

	private transient String packetHash;

	public String getPacketHash() {
		return packetHash;
	}
	
	public void setPacketHash(String packetHash) {
		this.packetHash=packetHash;
	}

	public int getTypeDoc() {
		return typeDoc;
	}

	public void setTypeDoc(int typeDoc) {
		this.typeDoc = typeDoc;
	}

	public int getOtherPayer() {
		return otherPayer;
	}

	public void setOtherPayer(int otherPayer) {
		this.otherPayer = otherPayer;
	}

	public String getCodePurpose() {
		return codePurpose;
	}

	public void setCodePurpose(String codePurpose) {
		this.codePurpose = codePurpose;
	}
	
}
