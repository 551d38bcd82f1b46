/*
 * Reports an exception to the log and to the user. The exception's message and its cause are
 * written through commons-logging. A MultiStatus is then built under the plugin id of the
 * application registered in Globals, with one child Status for the cause. It is shown in a JFace
 * ErrorDialog on the workbench display. Globals.setApplication must have run first, because its
 * plugin id is read without a null check.
 */
package ru.telronor.bclient.common;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ExceptionHandler
{
	private static final String ERROR_OCCUR = "Произошла ошибка";
	
	private static Log log = LogFactory.getLog( ExceptionHandler.class );
	
	public static boolean handleException( Exception exception )
	{
		exception.printStackTrace();
		log.error( exception );
		// Messages are logged separately because log.error(exception) does not print the stack
		// trace, so the text is recorded explicitly.
		if ( exception.getMessage() != null ) {
			log.error(exception.getMessage());
		}
		if ( exception.getCause() != null && exception.getCause().getMessage() != null ) {
			log.error( String.format( "Причина: %s: %s", exception.getCause(), exception.getCause().getMessage() ) );
		}
		
		String PID = Globals.getApplication().getApplicationPluginId();
		final MultiStatus info = new MultiStatus( PID, 1, Utils.safeString(exception.getMessage()), null);
		Throwable cause = null;
		
		// An InvocationTargetException carries the real failure as its target exception, so that
		// is reported instead of getCause().
		if ( exception instanceof InvocationTargetException ) {
			cause = ((InvocationTargetException)exception).getTargetException();
		} else {
			cause = exception.getCause();
		}
		if ( cause != null ) {
			log.error( "Причина: " + cause.getClass().getName() );
			log.error( cause.getMessage() );
			info.add( new Status( Status.ERROR, PID, 1, Utils.safeString(cause.getMessage()), null )); 
		} else {
			// Without a cause, the dialog still gets one child so its details area is never empty;
			// the text means "no details".
			info.add( new Status( Status.ERROR, PID, 1, "(Нет подробностей)", null ));
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();

		// Display.getCurrent() equals the workbench display only on the UI thread. Other threads
		// must go through syncExec, which blocks them until the dialog is dismissed.
		if( display == Display.getCurrent() ) {
			ErrorDialog.openError( display.getActiveShell(), "Ошибка", ERROR_OCCUR, info );
		} else {
			display.syncExec(new Runnable() {
				public void run() {
					ErrorDialog.openError( display.getActiveShell(), "Ошибка", ERROR_OCCUR, info );
				}
			});
		}
		// Always returns true once the dialog has closed.
		return true;
	}
	
}
