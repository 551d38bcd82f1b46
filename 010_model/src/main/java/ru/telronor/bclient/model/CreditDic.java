package ru.telronor.bclient.model;

import java.util.List;

/**
 * Вид заявления на кредит (справочник CREDIT_DIC) с его полями.
 */
public class CreditDic {

	private int id;
	private String name;
	private boolean active;
	private List<CreditDicField> fields;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFields(List<CreditDicField> fields) {
		this.fields = fields;
	}
}
