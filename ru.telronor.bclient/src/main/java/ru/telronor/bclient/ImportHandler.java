/*
 * Takes documents produced by an import and opens them, wrapped in an ImportEditorInput, in the
 * "ru.telronor.bclient.editors.ImportEditor" editor on the active workbench page. Import errors
 * and editor-opening failures both go to ExceptionHandler.
 */
package ru.telronor.bclient;

import java.util.Collection;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.editors.ImportEditorInput;
import ru.telronor.bclient.imp.IImportHandler;
import ru.telronor.bclient.imp.ImportException;

public class ImportHandler implements IImportHandler
{
	public void importDocs(Collection<Object> docs)
	{
		// Must run on the UI thread with an active window; otherwise window is null and the next
		// line throws NullPointerException.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IEditorInput input = new ImportEditorInput(docs);
		try
		{
			page.openEditor(input, "ru.telronor.bclient.editors.ImportEditor");
		}
		catch (PartInitException e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public void setError(ImportException exception)
	{
		ExceptionHandler.handleException(exception);
	}
}
