package ru.telronor.bclient.model;

/**
 * Вид заявления (справочник STATEMENT_DIC) с его полями.
 */
public class StatementDic extends TypeDic<StatementDicField> {
}
