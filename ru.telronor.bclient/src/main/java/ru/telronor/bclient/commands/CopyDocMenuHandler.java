/*
 * Makes a copy of the first selected persistent document after the user agrees, but only when the
 * data provider for that document's class can produce copies. The copy is saved through the same
 * provider, and its description is shown to the user. The early exits return codes 1 to 5; every
 * other path, including a failed copy, returns 0.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.db.IDocCopyProvider;
import ru.telronor.bclient.model.IPersistentObject;

/**
 * 
 * Обработчик нажатия кнопки "Создать копию документа"
 * 
 */
public class CopyDocMenuHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		if (window == null) {
			return new Integer(1);
		}

		ISelection sel = HandlerUtil.getCurrentSelectionChecked(event);
		
		if (sel == null) {
			return new Integer(2);
		}
		
		if (!(sel instanceof IStructuredSelection) || sel.isEmpty()) {
			return new Integer(3);			
		}
		
		// Only the first element is used, so a multiple selection copies one document.
		Object obj = ((IStructuredSelection)sel).getFirstElement();
		
		if (obj==null || !(obj instanceof IPersistentObject)) {
			return new Integer(4);
		}
		
		Application app = (Application)Globals.getApplication();
		IDataProvider provider = app.getDocMetadata().getDataProvider(obj.getClass());
		
		// A null provider also fails this test and returns 5.
		if (!(provider instanceof IDocCopyProvider)) {
			// Этот провайдер не поддерживает такой функционал
			return new Integer(5);
		}
		
		if (MessageDialog.openConfirm(window.getShell(), 
				"Требуется подтверждение", "Сделать копию документа ?")) {			
			IDocCopyProvider copyProvider = (IDocCopyProvider) app.getDocMetadata().getDataProvider(obj.getClass());
						
			try {
				IDocCopyProvider.DuplicateDocWrapper copy = copyProvider.getDocCopy(obj);
				
				// When the provider returns no copy, nothing is saved and no message is shown.
				if (copy != null) {
					provider.save(copy.getDoc());
					MessageDialog.openInformation(window.getShell(), "Информация", 
							String.format("Копия документа успешно создана.\n%s", copy.getDocDescription()));
				}
			} catch(Exception e) {
				// Errors from making or saving the copy go to the shared handler, and execution
				// still returns 0.
				ExceptionHandler.handleException(e);
			}
		}
		
		return new Integer(0);
	}
}
