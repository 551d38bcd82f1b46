/*
 * Base for actions that open the payment document list editor; the subclass fixes the ID and
 * whether the status column is shown. The constructor registers each action with DocTypeModel
 * under its ID. run builds a date window from six months before today to six months after it. It
 * then activates an editor already open for an equal input, or opens a new DocListEditor.
 */
package ru.telronor.bclient.ed101.actions;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.ed101.editors.DocListEditor;
import ru.telronor.bclient.ed101.editors.DocListInput;
import ru.telronor.bclient.model.DocTypeModel;

/**
 * Базовый класс действий, связанных с открытием
 *  списка документов.
 */
public abstract class DocListAction extends Action implements ActionFactory.IWorkbenchAction {
	
    private final IWorkbenchWindow window;
    private final boolean withStatus;
	
    public DocListAction(String ID, IWorkbenchWindow window, boolean withStatus) {
        this.window = window;
        this.withStatus = withStatus;
        setId(ID);
        setText("Список документов");
        setToolTipText("Список платежных документов.");
        // Registers this instance in the shared model under its ID, so each constructed action
        // becomes reachable from there.
        DocTypeModel.getModel().registerAction(ID, this);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void run() {
        IWorkbenchPage page = window.getActivePage();
        try {
            // Worked example: on 15 March the calendar moves to 15 September for the end date.
            // Subtracting 12 months then gives 15 September of the previous year, which is six
            // months before today, as the start date.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 6);
            Date endDate = calendar.getTime();
            calendar.add(Calendar.MONTH, -12);
            Date startDate = calendar.getTime();
            DocListInput input = new DocListInput(startDate, endDate, withStatus);
            // Reuses an open editor with an equal input instead of opening a duplicate.
            IEditorPart part = page.findEditor(input);
            if (part != null)
                page.activate(part);
            else
                page.openEditor(input, DocListEditor.ID);
        } catch (PartInitException e) {
            // Reached when opening the editor fails; the error is reported and no editor is shown.
            ExceptionHandler.handleException(e);
        }
    }
}
