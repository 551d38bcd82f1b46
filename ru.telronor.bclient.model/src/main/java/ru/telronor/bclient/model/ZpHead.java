/*
 * A header of eight string fields, all null until set. ZpDoc.isMatchSubstring calls toUpperCase on
 * every getter's result, so a header searched there needs all eight set to non-null values.
 */
package ru.telronor.bclient.model;

public class ZpHead {

	private String organization;
	private String period;
	private String docNumbers;
	private String fioBoss;
	private String fioGlavBuh;
	private String fioSender;
	private String numDateDoverennost;
	/**
	 * Kept as text with no date parsing, so it is searched like any other field.
	 */
	private String datePP;
	
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getDocNumbers() {
		return docNumbers;
	}
	public void setDocNumbers(String docNumbers) {
		this.docNumbers = docNumbers;
	}
	public String getFioBoss() {
		return fioBoss;
	}
	public void setFioBoss(String fioBoss) {
		this.fioBoss = fioBoss;
	}
	public String getFioGlavBuh() {
		return fioGlavBuh;
	}
	public void setFioGlavBuh(String fioGlavBuh) {
		this.fioGlavBuh = fioGlavBuh;
	}
	public String getFioSender() {
		return fioSender;
	}
	public void setFioSender(String fioSender) {
		this.fioSender = fioSender;
	}
	public String getNumDateDoverennost() {
		return numDateDoverennost;
	}
	public void setNumDateDoverennost(String numDateDoverennost) {
		this.numDateDoverennost = numDateDoverennost;
	}
	public String getDatePP() {
		return datePP;
	}
	public void setDatePP(String datePP) {
		this.datePP = datePP;
	}
	
	
}
