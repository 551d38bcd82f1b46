/*
 * Snapshot of an account balance: the account, date, previous work date, incoming and outgoing
 * sums, debit and credit turnover, blocked amounts, a stop flag and a tm timestamp. Every value is
 * set through a plain setter with no checks between fields. Nothing here derives outSum from inSum
 * and the turnovers; each number is whatever the caller stored.
 */
package ru.telronor.bclient.model;

import java.util.Date;

import ru.telronor.bclient.common.Utils;

public class Saldo {
	private String account;
	private Date date;
	private Date prevWorkDate;
	private double inSum;
	private double outSum;
	private double debitTurn;
	private double creditTurn;
	private Date tm;
	private double sumBlock;
	private boolean isStop;
	private double summaBlockedByCreditUser;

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

	public Date getPrevWorkDate() {
		return prevWorkDate;
	}

	public void setPrevWorkDate(Date prevWorkDate) {
		this.prevWorkDate = prevWorkDate;
	}

	public double getInSum() {
		return inSum;
	}

	public void setInSum(double inSum) {
		this.inSum = inSum;
	}

	public double getOutSum() {
		return outSum;
	}

	public void setOutSum(double outSum) {
		this.outSum = outSum;
	}

	public double getDebitTurn() {
		return debitTurn;
	}

	public void setDebitTurn(double debitTurn) {
		this.debitTurn = debitTurn;
	}

	public double getCreditTurn() {
		return creditTurn;
	}

	public void setCreditTurn(double creditTurn) {
		this.creditTurn = creditTurn;
	}

	public Date getTm() {
		return tm;
	}

	public void setTm(Date tm) {
		this.tm = tm;
	}

	public double getSumBlock() {
		return sumBlock;
	}

	public void setSumBlock(double sumBlock) {
		this.sumBlock = sumBlock;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public double getSummaBlockedByCreditUser() {
		return summaBlockedByCreditUser;
	}

	public void setSummaBlockedByCreditUser(double summaBlockedByCreditUser) {
		this.summaBlockedByCreditUser = summaBlockedByCreditUser;
	}

	/**
	 * The class name is followed directly by "Saldo Account:" with no separator, for example
	 * "ru.telronor.bclient.model.SaldoSaldo Account: ...". account, date and tm pass through
	 * Utils.safeString and Utils.safeDate, and no sums are printed.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName());
		sb.append("Saldo Account: " + Utils.safeString(account));
		sb.append(", Date: " + Utils.safeDate(date));
		sb.append(", Tm: " + Utils.safeDate(tm));
		return sb.toString();
	}
}
