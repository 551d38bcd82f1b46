/*
 * A statement whose kind comes from the statement dictionary, with its creation date and field
 * values. Status, comment, account, signature and completion info are inherited from StatusDoc.
 */
package ru.telronor.bclient.model;

import java.util.Date;
import java.util.List;

/**
 * Заявление (заявка) по справочнику заявлений: вид из справочника и значения его полей.
 */
public class Statement extends StatusDoc {

	private static final long serialVersionUID = 1L;

	private StatementDic statementDic;
	private Date created; // Дата документа
	/**
	 * Stored as given, not copied, so the caller's list is shared.
	 */
	private List<StatementField> fields;

	public StatementDic getStatementDic() {
		return statementDic;
	}

	public void setStatementDic(StatementDic statementDic) {
		this.statementDic = statementDic;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public List<StatementField> getFields() {
		return fields;
	}

	public void setFields(List<StatementField> fields) {
		this.fields = fields;
	}
}
