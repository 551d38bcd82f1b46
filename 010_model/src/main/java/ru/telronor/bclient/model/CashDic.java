package ru.telronor.bclient.model;

import java.util.List;

/**
 * Вид заявки на наличные (справочник CASH_DIC) с его полями.
 */
public class CashDic {

	private int id;
	private String name;
	private boolean active;
	private List<CashDicField> fields;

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

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFields(List<CashDicField> fields) {
		this.fields = fields;
	}
}
