package ru.telronor.bclient.ed101.actions;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Действие для открытия списка документов
 *  <b>с</b> колонкой "статус документа".
 */

public class DocListWithStatusAction extends DocListAction {
    /**
     * Must be unique, because it is also the model's registration key.
     */
    private static final String ID = "ru.telronor.bclient.ed101.actions.DocListWithStatusAction";
    public DocListWithStatusAction(IWorkbenchWindow window) {
        super(ID, window, true);
    }
}
