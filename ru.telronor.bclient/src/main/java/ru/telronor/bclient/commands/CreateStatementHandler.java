/*
 * Creates a new statement through two dialogs: the user picks a statement type from the dictionary
 * entries loaded by StatementDicProvider, a blank Statement is built with one StatementField per
 * field of that type, and StatementDialog edits it before StatementProvider saves it. Each step
 * runs only if the previous one produced data or was confirmed, so cancelling either dialog ends
 * the command without saving. Database errors from loading or saving go to ExceptionHandler.
 */
package ru.telronor.bclient.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.StatementDicProvider;
import ru.telronor.bclient.db.StatementProvider;
import ru.telronor.bclient.dialogs.StatementDialog;
import ru.telronor.bclient.dialogs.StatementTypeSelectedDialog;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementDic;
import ru.telronor.bclient.model.StatementDicField;
import ru.telronor.bclient.model.StatementField;

public class CreateStatementHandler extends AbstractHandler {


    public CreateStatementHandler() {
    }
    


    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window=HandlerUtil.getActiveWorkbenchWindowChecked(event);
        StatementProvider statementProvider=StatementProvider.getProvider();
        StatementDicProvider statementDicProvider=StatementDicProvider.getProvider();
       
        try {
            // A null or empty list of statement types ends the command silently, before any dialog
            // opens.
            Object[] statementsDics=statementDicProvider.populate(true);
            if(statementsDics!=null && statementsDics.length>0)
            {
            StatementTypeSelectedDialog dlg=new StatementTypeSelectedDialog(window.getShell(), statementsDics);
            if(dlg.open()==Window.OK)
            {
                Object obj=dlg.getSelectedStatement();
                if(obj!=null)
                {
                    Statement statement=new Statement();
                    // The selected object is used only for its id. The dictionary entry is fetched
                    // again by that id, and its id then drives the field lookup below.
                    statement.setStatementDic(statementDicProvider.getStatementDicById(((StatementDic)obj).getId()));
                    List<StatementDicField> dicFields=statementDicProvider.populateFields(statement.getStatementDic().getId());
                    if(dicFields!=null)
                    {
                        List<StatementField> fields=new ArrayList<StatementField>();
                        for(StatementDicField dicField:dicFields)
                        {
                            StatementField field=new StatementField();
                            // Each field is linked to the statement through the oid the fresh
                            // Statement reports at this point, before it has been saved.
                            field.setStatmentOid(statement.getOid());
                            field.setDicField(dicField);
                            fields.add(field);
                        }
                        // If populateFields returns null, the statement keeps whatever field list
                        // a new Statement starts with.
                        statement.setFields(fields);
                    }
                    StatementDialog statementDialog=new StatementDialog(window.getShell(), statement);
                    if(statementDialog.open()==Window.OK)
                    {
                        // The statement returned by the dialog, not the local one, is what gets
                        // saved.
                        Statement newStatement=statementDialog.getStatement();
                        statementProvider.save(newStatement);
                    }
                }
            }
            }
        } catch (DatabaseException e) {
            ExceptionHandler.handleException(e);
        }
       
        
        // The handler result is always null, whether the statement was saved, cancelled or failed.
        return null;
    }


}
