package ru.telronor.bclient.model;

/**
 * Плательщик из справочника плательщиков (клиент банка). All text fields start empty and the bank
 * and account start blank, so a new payer can be shown in a dialog at once.
 */
public class Payer extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String inn = "";
	private String kpp = "";
	private String subject = ""; // Регион
	private String state = ""; // Населённый пункт
	private String email = "";
	private String telnumber = "";
	private Bank bank = new Bank();
	private Account account = new Account("");
	private boolean defaultPayer; // Плательщик по умолчанию
	private boolean indPred; // Индивидуальный предприниматель
	private String keyOwnerName = ""; // Владелец ключа
	private String keyOwnerPost = ""; // Должность владельца ключа

	/**
	 * Плательщик как реквизиты документа. The customer shares this payer's bank and account
	 * objects.
	 */
	public Customer toCustomer() {
		Customer customer = new Customer();
		customer.setName(name);
		customer.setInn(inn);
		customer.setKpp(kpp);
		customer.setBank(bank);
		customer.setPersonalAcc(account);
		return customer;
	}

	/**
	 * Payers with the same non-null oid are the same dictionary entry, so a list reloaded from the
	 * database can select again the payer picked before. Without an oid only the object itself is
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		return obj instanceof Payer && getOid() != null && getOid().equals(((Payer) obj).getOid());
	}

	public int hashCode() {
		return getOid() == null ? 0 : getOid().hashCode();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInn() {
		return inn;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	public String getKpp() {
		return kpp;
	}

	public void setKpp(String kpp) {
		this.kpp = kpp;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelnumber() {
		return telnumber;
	}

	public void setTelnumber(String telnumber) {
		this.telnumber = telnumber;
	}

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public boolean isDefaultPayer() {
		return defaultPayer;
	}

	public void setDefaultPayer(boolean defaultPayer) {
		this.defaultPayer = defaultPayer;
	}

	public boolean isIndPred() {
		return indPred;
	}

	public void setIndPred(boolean indPred) {
		this.indPred = indPred;
	}

	public String getKeyOwnerName() {
		return keyOwnerName;
	}

	public void setKeyOwnerName(String keyOwnerName) {
		this.keyOwnerName = keyOwnerName;
	}

	public String getKeyOwnerPost() {
		return keyOwnerPost;
	}

	public void setKeyOwnerPost(String keyOwnerPost) {
		this.keyOwnerPost = keyOwnerPost;
	}
}
