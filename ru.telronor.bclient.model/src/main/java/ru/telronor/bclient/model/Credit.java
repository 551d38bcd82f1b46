package ru.telronor.bclient.model;

import java.util.Date;
import java.util.List;

/**
 * Заявление на получение кредита по справочнику заявлений: вид из справочника и значения его полей.
 */
public class Credit extends StatusDoc {

	private static final long serialVersionUID = 1L;

	private CreditDic creditDic;
	private Date created; // Дата документа
	private List<CreditField> fields;

	public CreditDic getCreditDic() {
		return creditDic;
	}

	public void setCreditDic(CreditDic creditDic) {
		this.creditDic = creditDic;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public List<CreditField> getFields() {
		return fields;
	}

	public void setFields(List<CreditField> fields) {
		this.fields = fields;
	}
}
