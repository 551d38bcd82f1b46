/*
 * Confirms before quitting the workbench. It first asks Ed101Provider for the number of signed but
 * unsent documents, so the prompt can warn about them. The quit action runs only after the user
 * agrees.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.ed101.db.Ed101Provider;

/**
 * Обработчик команды Выход
 * 
 *
 */
public class QuitMenuHandler extends AbstractHandler {	
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		// The quit action is created up front but runs only on a confirmed answer.
		ActionFactory.IWorkbenchAction quitAction = ActionFactory.QUIT.create(HandlerUtil.getActiveWorkbenchWindowChecked(event));
		
		int sCount = 0;
		try {
			sCount = Ed101Provider.getProvider().getSignedEd101();			
		} catch (Exception e) {
			// the count stays 0 if it cannot be read
		}
		
		boolean answer = true;
		if(sCount>0){
			answer = MessageDialog.openConfirm(window.getShell(), "Внимание", 
					"Внимание, у вас "+ sCount + " подписанных, но не отправленных документов.\nВы действительно хотите завершить работу в программе?");
			// With sCount 3, confirming shows a second warning repeating the 3, and quitting
			// starts only after that warning closes. Cancelling skips both the warning and the
			// quit.
			if(answer){
				MessageDialog.openWarning(window.getShell(), "Внимание", 
						"Внимание, у вас "+ sCount + " подписанных, но не отправленных документов.");
			}
			if(answer){
				quitAction.run();
			}
		} else {
			
			// With no signed documents, or a failed count, a plain confirmation is shown instead.
			answer = MessageDialog.openConfirm(window.getShell(), "Требуется подтверждение", 
					"Вы действительно хотите завершить работу в программе?");
			
			if (answer) {
				quitAction.run();
			}
		}
		
		return null;
	}
}
