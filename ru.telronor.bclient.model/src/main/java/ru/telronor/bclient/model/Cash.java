package ru.telronor.bclient.model;

import java.util.Date;
import java.util.List;

/**
 * Заявка на наличные по справочнику заявок: вид из справочника и значения его полей.
 */
public class Cash extends StatusDoc {

	private static final long serialVersionUID = 1L;

	private CashDic cashDic;
	private Date created; // Дата документа
	private List<CashField> fields;

	public CashDic getCashDic() {
		return cashDic;
	}

	public void setCashDic(CashDic cashDic) {
		this.cashDic = cashDic;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public List<CashField> getFields() {
		return fields;
	}

	public void setFields(List<CashField> fields) {
		this.fields = fields;
	}
}
