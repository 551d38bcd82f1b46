package ru.telronor.bclient.model;

/**
 * Вид заявки на наличные (справочник CASH_DIC) с его полями.
 */
public class CashDic extends TypeDic<CashDicField> {
}
