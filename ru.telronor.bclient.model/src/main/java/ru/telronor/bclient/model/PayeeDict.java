/*
 * Correspondent dictionary entry built on BaseObject, holding a customer, default purpose text,
 * departmental info and a comment. Unlike Ed101, setPurpose stores the text unchanged.
 * getDescription returns a fixed label rather than any entry data.
 */
package ru.telronor.bclient.model;


public class PayeeDict extends BaseObject  implements IBankDict {
	
	private static final long serialVersionUID = 1L;
	
	private Customer customer = new Customer();
	private String purpose = "";
	private DepartmentalInfo departamentalInfo;
	private String comment = "";
	
	public PayeeDict(){
		super();
		// Created in the constructor, so a fresh entry starts with non-null departmental info.
		departamentalInfo = new DepartmentalInfo();
	}

	public String getDescription() {
		return "Справочник корреспондентов";
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DepartmentalInfo getDepartamentalInfo() {
		return departamentalInfo;
	}

	public void setDepartamentalInfo(DepartmentalInfo departamentalInfo) {
		this.departamentalInfo = departamentalInfo;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}}
