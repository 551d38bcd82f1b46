package ru.telronor.bclient.model;

import java.util.List;

/**
 * Вид документа из справочника видов (заявления, заявки на наличные, заявки на кредит) с его полями.
 */
public abstract class TypeDic<F> {

	private int id;
	private String name;
	protected boolean active;
	private List<F> fields;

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

	public void setFields(List<F> fields) {
		this.fields = fields;
	}
}
