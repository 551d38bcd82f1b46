/*
 * Bank dictionary entry: a Bank with an active flag and a modification date, which toBank reduces
 * to a plain Bank.
 */
package ru.telronor.bclient.model;

import java.util.Date;

public class BanksDict extends Bank implements IBankDict {
	private static final long serialVersionUID = 1L;

	private boolean active;
	private Date modified;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String getDescription() {
		return "Справочник банков";
	}

	/**
	 * Builds a separate Bank whose correspondent account is a new Account made from the number
	 * alone; it needs a non-null corr account.
	 */
	public Bank toBank() {
		Bank bank = new Bank();
		bank.setBic(getBic());
		bank.setName(getName());
		bank.setCorrAccount(new Account(getCorrAccount().getNumber()));

		return bank;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
