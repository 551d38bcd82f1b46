/*
 * A fixed set of four statuses with codes 0 to 3. The private constructor means only these
 * constants exist, so statuses can be compared by reference as well as by code.
 */
package ru.telronor.bclient.model;

public class VerificationStatus {
	private int code;
	private VerificationStatus(int code) {
		this.code = code;
	}
	public static final VerificationStatus NOT_VERIFIED = new VerificationStatus(0);
	public static final VerificationStatus WARN = new VerificationStatus(1);
	public static final VerificationStatus ERROR = new VerificationStatus(2);
	public static final VerificationStatus OK = new VerificationStatus(3);
	/**
	 * FIRST_STATUS and LAST_STATUS alias the lowest and highest codes, and statuses lists all four
	 * in code order, so statuses[i].getCode() equals i.
	 */
	public static final VerificationStatus FIRST_STATUS = VerificationStatus.NOT_VERIFIED;
	public static final VerificationStatus LAST_STATUS = VerificationStatus.OK;
	public static final VerificationStatus[] statuses = {NOT_VERIFIED, WARN, ERROR, OK};
	public int getCode() {
		return code;
	}
}
