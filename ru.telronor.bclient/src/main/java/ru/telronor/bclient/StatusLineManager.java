/*
 * Shows in the editor's status line how many documents are selected and their summed amount,
 * formatted with the application's decimal format. A null list, action bars or status line manager
 * makes it return without a message.
 */
package ru.telronor.bclient;

import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;

import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.model.IDocWithSum;

/** Класс, поддерживающий строку состояния осмыленно */ 
public class StatusLineManager {

	/** Вывод суммарной информации по списку документов */
	public static void statusDocWithSum(IEditorSite editorSite, List<IDocWithSum> docList) 
	{
		if (docList == null) return;

		IActionBars ab = editorSite.getActionBars();
		if (ab == null) return;
		IStatusLineManager slm = ab.getStatusLineManager();
		if (slm == null) return;
		
		double total = 0;
		// Sums getSum of each document as a double; an empty list shows zero documents and a zero
		// total.
		for (IDocWithSum doc : docList) {
			total += doc.getSum();
		}
		DecimalFormat decFmt = ((Application) Globals.getApplication()).getDecFmt();
		slm.setMessage(String.format("Выбрано документов %d на сумму %s", docList.size(), decFmt.format(total)));
	}
	
	
}
