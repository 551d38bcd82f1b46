/*
 * Plain holder for one bank of a dictionary update, set and read field by field with no checks or
 * conversions.
 */
package ru.telronor.bclient.model;

import java.util.Date;

/**
 * One bank of a banks dictionary update received from the server.
 */
public class BankLoad {

	private long bic;
	/**
	 * Kept as a plain string, whereas BanksDict holds its correspondent account as an Account.
	 */
	private String corrAccount;
	private String name;
	private boolean active;
	private Date modified;

	public long getBic() {
		return bic;
	}

	public void setBic(long bic) {
		this.bic = bic;
	}

	public String getCorrAccount() {
		return corrAccount;
	}

	public void setCorrAccount(String corrAccount) {
		this.corrAccount = corrAccount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
