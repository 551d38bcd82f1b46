/*
 * A mutable user record: an oid string, an int active flag, a modification date and a password
 * string, all passed through setters unchanged with null or zero defaults.
 */
package ru.telronor.bclient.model;

import java.util.Date;

public class User {

	private String oid;
	private int active;
	private Date modify;
	private String passMd5;
	
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public Date getModify() {
		return modify;
	}
	public void setModify(Date modify) {
		this.modify = modify;
	}
	public String getPassMd5() {
		return passMd5;
	}
	public void setPassMd5(String passMd5) {
		this.passMd5 = passMd5;
	}
	
	
	
}
