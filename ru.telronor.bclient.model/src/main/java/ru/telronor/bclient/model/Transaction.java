/*
 * Holds one payment between a payer and a payee: amount, purpose, priority, a type code, dates and
 * departmental info. The sum is exposed raw and, through the IDocWithSum methods, as a
 * bank-formatted string and in words, both computed from the current value on each call. The
 * constructor gives most reference fields empty objects or empty strings, but codePurpose stays
 * null until setCodePurpose is called.
 */
package ru.telronor.bclient.model;

import java.util.Date;

import ru.telronor.bclient.common.Utils;

public class Transaction implements IDocWithSum {

	private Date opDate = new Date(0);
	private int docTypeCode = 0;
	private AccDoc accDoc;
	private Customer payer;
	private Customer payee;
	private double sum;
	private String purpose;
	private int priority;
	private String koduin;
	private DepartmentalInfo departmentalInfo; // информация о бюджетном платеже
	/**
	 * Starts as the very same Date instance as opDate (epoch zero). Mutating that Date in place
	 * changes both values until either setter assigns a new object.
	 */
	private Date deliveryDate = opDate;
	private String codePurpose;

	/**
	 * Transient, so serialization leaves it out; it is only carried in memory and shown by
	 * toString.
	 */
	private transient String keyOwnerName;
	
	public void setKeyOwnerName(String keyOwnerName) {
		this.keyOwnerName = keyOwnerName;
	}
	public String getKeyOwnerName() {
		return this.keyOwnerName;
	}
	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	
	/**
	 * Builds fresh AccDoc, Customer and DepartmentalInfo objects so their getters return non-null
	 * values on a new instance; sum and priority are zero.
	 */
	public Transaction() {
		accDoc = new AccDoc();
		payer = new Customer();
		payee = new Customer();
		sum = 0;
		purpose = "";
		priority = 0;
		departmentalInfo = new DepartmentalInfo();
		koduin = "";
		keyOwnerName = "";
	}

	public Date getOpDate() {
		return opDate;
	}

	public void setOpDate(Date opDate) {
		this.opDate = opDate;
	}

	public int getDocTypeCode() {
		return docTypeCode;
	}

	public void setDocTypeCode(int docTypeCode) {
		this.docTypeCode = docTypeCode;
	}

	public AccDoc getAccDoc() {
		return accDoc;
	}

	public void setAccDoc(AccDoc accDoc) {
		this.accDoc = accDoc;
	}

	public Customer getPayer() {
		return payer;
	}

	public void setPayer(Customer payer) {
		this.payer = payer;
	}

	public Customer getPayee() {
		return payee;
	}

	public void setPayee(Customer payee) {
		this.payee = payee;
	}

	@Override
	public double getSum() {
		return sum;
	}

	@Override
	public void setSum(double sum) {
		this.sum = sum;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getKoduin() {
		return koduin;
	}

	public void setKoduin(String koduin) {
		this.koduin = koduin;
	}

	public DepartmentalInfo getDepartmentalInfo() {
		return departmentalInfo;
	}

	public void setDepartmentalInfo(DepartmentalInfo departInfo) {
		this.departmentalInfo = departInfo;
	}
	
	@Override
	public String getBankSumStr() {
		// Delegates to Utils with the current sum, so the text follows every setSum with nothing
		// cached.
		return Utils.getBankSumStr(sum);
	}

	@Override
	public String getSpellSum() {
		return Utils.spellSum(sum);
	}
	
	public String getCodePurpose() {
		return codePurpose;
	}
	public void setCodePurpose(String code) {
		codePurpose = code;
	}

	@Override
	public String toString() {
		// The class name appears twice, because Object.toString adds it again with a hash. Payer,
		// payee, sum and the dates are not printed, and a null departmentalInfo prints as an empty
		// value.
		StringBuilder b = new StringBuilder(getClass().getName());
		b.append(": ");
		b.append(super.toString());
		b.append(", purpose=" + purpose); 
		b.append(", priority=" + priority); 
		b.append(", koduin=" + koduin); 
		b.append(", departmentalInfo=" + (departmentalInfo != null ? departmentalInfo.toString() : "")); 
		b.append(", owner=" + keyOwnerName); 
		return b.toString();
	}
	
}
