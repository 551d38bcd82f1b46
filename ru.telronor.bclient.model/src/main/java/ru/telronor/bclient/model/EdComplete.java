/*
 * Base class for bank documents that carry an accounting record, payer and payee, payment kind,
 * sum, status text and comment. It implements the signing, status, sum and verification interfaces
 * through plain fields with no validation. sign, docCompleteInfo and verificationStatus are
 * transient, so Java serialization skips them.
 */
package ru.telronor.bclient.model;

import ru.telronor.bclient.common.Utils;

public class EdComplete  extends BaseObject implements ISignableDoc, IStatusDoc, IDocWithSum, IVerifiedDoc {
	
	private static final long serialVersionUID = 1L;
	
	private AccDoc 	accDoc = new AccDoc();
	private Customer payer = new Customer();
	private Customer payee = new Customer();
	private int paytKind = 0;
	private double sum = 0;
	
	private String status = "";
	
	private transient Sign	sign;
	private transient DocCompleteInfo docCompleteInfo;
	private transient VerificationStatus verificationStatus;
	
	private String comment = "";
	
	/**
	 * Payment kind labels; index 0 is blank. paytKind is stored unchecked, so values outside 0 to
	 * 4 are accepted.
	 */
	public final static String[] DocPayKindStr = {" ", "Почтой", "Телеграфом", "Электронно", "Срочно"};

	public EdComplete(){
		super();
		// New documents start as NOT_VERIFIED; setVerificationStatus may replace this with any
		// value, including null.
		verificationStatus = VerificationStatus.NOT_VERIFIED;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setAccDoc(AccDoc accDoc) {
		this.accDoc = accDoc;
	}

	public AccDoc getAccDoc() {
		return accDoc;
	}

	public void setPayer(Customer payer) {
		this.payer = payer;
	}

	public Customer getPayer() {
		return payer;
	}

	public void setPayee(Customer payee) {
		this.payee = payee;
	}

	public Customer getPayee() {
		return payee;
	}

	public void setPaytKind(int paytKind) {
		this.paytKind = paytKind;
	}

	public int getPaytKind() {
		return paytKind;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public double getSum() {
		return sum;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName());
		sb.append(": ");
		sb.append(super.toString());
		sb.append(", sum=" + sum);
		sb.append(", accDoc=" + ((accDoc != null)? accDoc.toString(): ""));
		sb.append(", payer=" + ((payer != null)? payer.toString(): ""));
		sb.append(", payee=" + ((payee != null)? payee.toString(): ""));
		sb.append(", paytKind=" + paytKind);
		// Reports only whether a signature is attached, not its content.
		sb.append(", " + ((sign != null)? "signed" : "non-signed"));
		
		return sb.toString();
	}



	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	
	/**
	 * Both formatted forms are rebuilt by Utils from the current sum on each call, so they follow
	 * setSum without caching.
	 */
	public String getBankSumStr(){
		return Utils.getBankSumStr(sum);
	}
	
	public String getSpellSum(){
		return Utils.spellSum(sum);
	}

	public Sign getSign() {
		return sign;
	}	

    public void setSign(Sign sign) {
    	this.sign = sign;
    }

	
	@Override
	public DocCompleteInfo getDocCompleteInfo() {
		return docCompleteInfo;
	}

	@Override
	public void setDocCompleteInfo(DocCompleteInfo info) {
		docCompleteInfo = info;
	}

	@Override
	public VerificationStatus getVerificationStatus() {
		return verificationStatus;
	}

	@Override
	public void setVerificationStatus(VerificationStatus verificationStatus) {
		this.verificationStatus = verificationStatus;
	}

}
