/*
 * Carries one signature over a document: the document oid, owner, signing time and raw signature
 * bytes, all kept by Java serialization. algName and keyOwnerName are transient and are skipped.
 * The four-argument constructor fills every serialized field, while the no-argument one leaves
 * them null for the setters.
 */
package ru.telronor.bclient.model;

import java.io.Serializable;
import java.util.Date;

public class Sign implements Serializable {

	private static final long serialVersionUID = 1L;

	private String docOid;
	private String owner;
	private Date signed;
	private byte[] signature;
	private transient String algName;
	
	private transient String keyOwnerName;
	public void setKeyOwnerName(String name){
		keyOwnerName = name;
	}
	
	public String getKeyOwnerName(){
		return keyOwnerName;
	}
	

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public Sign() {
		super();
	}

	public Sign(String docOid, String owner, Date signed, byte[] signature) {
		super();
		this.docOid = docOid;
		this.owner = owner;
		this.signed = signed;
		this.signature = signature;
	}

	public String getDocOid() {
		return docOid;
	}
	
	public void setDocOid(String docOid) {
		this.docOid = docOid;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getSigned() {
		return signed;
	}

	public String getAlgName() {
		return algName;
	}

	public void setAlgName(String algName) {
		this.algName = algName;
	}

	public void setSigned(Date signed) {
		this.signed = signed;
	}
	
    /**
     * Prints the oid, owner, key owner name and time, leaving out the signature bytes and
     * algorithm; String.format prints null values as null.
     */
    public String toString() {
    	return String.format("Подпись: Документ: %s, Владелец: '%s/%s', Время: %s", docOid, owner, keyOwnerName,
    			signed);
    }

}
