package ru.telronor.bclient.model;

/**
 * Получатель зарплаты в зарплатной ведомости (ZpDoc с oid oidDoc).
 */
public class ZpRecepient extends BaseObject implements IVerifiedDoc {

	private static final long serialVersionUID = 1L;
	/**
	 * Left out of the serialized form; NOT_VERIFIED applies only to newly constructed objects.
	 */
	private transient VerificationStatus verificationStatus = VerificationStatus.NOT_VERIFIED;

	private int number; // Номер в ведомости
	private Account personalAcc;
	private double sum;
	private String lastName;
	private String firstName;
	private String middleName;
	private String oidDoc; // oid ведомости

	/**
	 * Null or empty search text matches nothing. Otherwise the text is looked for, ignoring case,
	 * in the last, first and middle names and in the account number; unset values are skipped.
	 */
	public boolean isMatchSubstring(String searchSubstring) {
		if (searchSubstring == null || searchSubstring.isEmpty()) return false;
		String searchStr = searchSubstring.toUpperCase();
		String acc = personalAcc != null ? personalAcc.getNumber() : null;
		for (String s : new String[] {lastName, firstName, middleName, acc}) {
			if (s != null && s.toUpperCase().indexOf(searchStr) != -1) return true;
		}
		return false;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public Account getPersonalAcc() {
		return personalAcc;
	}

	public void setPersonalAcc(Account personalAcc) {
		this.personalAcc = personalAcc;
	}

	public double getSum() {
		return sum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getOidDoc() {
		return oidDoc;
	}

	public void setOidDoc(String oidDoc) {
		this.oidDoc = oidDoc;
	}

	@Override
	public VerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	@Override
	public void setVerificationStatus(VerificationStatus status) {
		this.verificationStatus = status;
	}
}
