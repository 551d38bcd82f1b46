package ru.telronor.bclient.editors;

import java.util.Date;

/**
 * Вход списка зарплатных ведомостей: рабочие (withStatus) или завершенные; по одному редактору
 * на каждый вид.
 */
public class ZpEditorInput extends SimpleEditorInput {
	private final boolean withStatus;

	public ZpEditorInput(Date dateFrom, Date dateTo, boolean withStatus) {
		super(String.valueOf(withStatus), "Зарплатные ведомости");
		this.withStatus = withStatus;
	}

	public boolean isWithStatus() {
		return withStatus;
	}
}
