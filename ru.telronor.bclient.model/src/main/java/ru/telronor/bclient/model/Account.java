package ru.telronor.bclient.model;

/**
 * Банковский счёт, задаётся номером.
 *
 * @see Bank
 * @see Customer
 */
public class Account {
	private String number; // Номер счёта

	public Account(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * The account prints as its number.
	 */
	public String toString() {
		return number;
	}
}
