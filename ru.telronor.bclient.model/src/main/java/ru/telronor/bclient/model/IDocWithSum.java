/*
 * Contract for documents holding a sum with bank-formatted and spelled-out forms.
 */
package ru.telronor.bclient.model;

public interface IDocWithSum {
	public abstract void setSum(double sum);
	public abstract double getSum();
	public abstract String getBankSumStr();
	public abstract String getSpellSum();

}
