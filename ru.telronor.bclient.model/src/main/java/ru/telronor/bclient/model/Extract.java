/*
 * Holds one account's extract for a date: the balances and turnovers (Saldo) and that day's
 * transactions. Plain getters and setters, with no checks.
 */
package ru.telronor.bclient.model;

import java.util.Date;

/**
 * Выписка по счёту за дату: остатки и обороты (Saldo) и проводки за день.
 */
public class Extract {

	private String account;
	private Date date;
	private Saldo saldo;
	/**
	 * The array itself is stored and returned, not copied, so a caller that changes it changes
	 * this extract.
	 */
	private Transaction[] transactions;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Saldo getSaldo() {
		return saldo;
	}

	public void setSaldo(Saldo saldo) {
		this.saldo = saldo;
	}

	public Transaction[] getTransactions() {
		return transactions;
	}

	public void setTransactions(Transaction[] transactions) {
		this.transactions = transactions;
	}
}
