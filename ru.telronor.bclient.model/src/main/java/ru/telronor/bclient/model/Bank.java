package ru.telronor.bclient.model;

/**
 * Данный класс описывает банк, в котором открыт счёт получателя или
 * счёт плательщика
 * </p>
 * Используется в полях {@link Ed101Fields#PayerBank Ed101Fields
 * .PayerBank}, {@link Ed101Fields#RecBank Ed101Fields.RecBank}, {@link
 * Ed101Fields#PayerAcc Ed101Fields.PayerAcc},
 * {@link Ed101Fields#PayerCorrAcc Ed101Fields.PayerCorrAcc} и
 * {@link Ed101Fields#RecCorrAcc Ed101Fields.RecCorrAcc}.
 *
 * @see Account
 * @see Ed101Fields
 */
public class Bank {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fields start as 0, an empty name and an account with an empty number, so getters return
	 * non-null values until a setter is given null.
	 */
	private long bic = 0; // Идентификатор банка
	private String name = ""; // Наименование банка
	private Account corrAccount = new Account(""); // Корреспондентский счёт для РКЦ или БИК банка
	
	/**
	 * Установка идентификатора банка
	 * */
	public void setBic(long bic) {
		this.bic = bic;
	}

	/**
	 * Получение идентификатора банка
	 * */
	public long getBic() {
		return this.bic;	
	}
	
	/**
	 * Установка наименования банка
	 * */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Получение наименования банка
	 * */
	public String getName() {
		return this.name;
	}

	
	/**
	 * Установка корреспондентского счёта банка
	 * */
	public void setCorrAccount(Account acc) {
		// Accepts null; toString then prints an empty corr account instead of throwing.
		this.corrAccount = acc;
	}
	
	/**
	 * Получение корреспондентского счёта банка
	 * */
	public Account getCorrAccount() {
		return this.corrAccount;
	}

	
	/**
	 * Получение строкового представления полей (для дебага)
	 */
	public String toString() {
		// For a fresh object the output starts with "ru.telronor.bclient.model.Bank: Bic:0, Name:,
		// CorrAccount: ".
		StringBuilder text = new StringBuilder(this.getClass().getName());
		text.append(": Bic:");
		text.append(Long.valueOf(this.bic).toString());
		text.append(", Name:");
		text.append(this.name);
		text.append(", CorrAccount: ");		
		text.append((this.corrAccount != null ? this.corrAccount.toString() : ""));
		return text.toString();
	}

}
