package ru.telronor.bclient.ed101.actions;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Действие для открытия списка документов
 *  <b>без</b> колонки "статус документа".
 */
public class DocListNoStatusAction extends DocListAction {
    /**
     * Must be unique, because it is also the model's registration key.
     */
    private static final String ID = "ru.telronor.bclient.ed101.actions.DocListNoStatusAction";

    public DocListNoStatusAction(IWorkbenchWindow window) {
        super(ID, window, false);
    }
}
