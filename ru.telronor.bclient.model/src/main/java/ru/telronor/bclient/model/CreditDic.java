package ru.telronor.bclient.model;

/**
 * Вид заявления на кредит (справочник CREDIT_DIC) с его полями.
 */
public class CreditDic extends TypeDic<CreditDicField> {

	public boolean isActive() {
		return active;
	}
}
