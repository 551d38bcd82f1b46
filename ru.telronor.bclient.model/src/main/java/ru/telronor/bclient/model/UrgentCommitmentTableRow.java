/*
 * Holds one row of a table for a credit as plain strings: row number, pay date, sum, percent and
 * total, keyed by a credit id. Nothing is parsed or checked, so values keep whatever text the
 * caller supplied.
 */
package ru.telronor.bclient.model;

public class UrgentCommitmentTableRow {
	
	String creditId;
	String agreementNumber;
	String rowNumber;
	String payDate;
	String sum;
	String percent;
	String total;
	
	/**
	 * The first argument becomes creditId, and the parameter order differs from the field order,
	 * so callers must pass values by position as listed here.
	 */
	public UrgentCommitmentTableRow(String id, String rowNumber, String payDate, String sum, String percent, String total) {
		this.creditId = id;
		this.rowNumber = rowNumber;
		this.payDate = payDate;
		this.sum = sum;
		this.percent = percent;
		this.total = total;
	}
	
	
	public String getRowNumber() {
		return rowNumber;
	}
	public void setRowNumber(String rowNumber) {
		this.rowNumber = rowNumber;
	}
	public String getPayDate() {
		return payDate;
	}
	public void setPayDate(String payDate) {
		this.payDate = payDate;
	}
	public String getSum() {
		return sum;
	}
	public void setSum(String sum) {
		this.sum = sum;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getCreditId() {
		return creditId;
	}
	public void setCreditId(String creditId) {
		this.creditId = creditId;
	}
	
	
	
	

}
