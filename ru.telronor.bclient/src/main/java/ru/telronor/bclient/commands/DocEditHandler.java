/*
 * Opens the selected document of the active editor for editing by calling editSelectedDoc(false)
 * on it as an IDocListPart. Any exception is passed to ExceptionHandler and the command returns 1;
 * success returns 0.
 */
package ru.telronor.bclient.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;

   public class DocEditHandler extends AbstractHandler
   {
       public Object execute(ExecutionEvent event) throws ExecutionException
       {
           // The cast requires the active editor to implement IDocListPart.
           IDocListPart docListPart=(IDocListPart)HandlerUtil.getActiveEditorChecked(event);
           if (docListPart == null) {
               return null;
           }
           
           try
           {
               docListPart.editSelectedDoc(false);
           }
           catch(Exception e)
           {
               ExceptionHandler.handleException(e);
               return new Integer(1);
           }
           return new Integer(0);
       }
   }
