/*
 * Exports account statement extracts from the active ExtractEditor to a file through ExportToFile.
 * The export dialog is prefilled from three plugin preferences (the file path and two flags for
 * inbound and outbound export), and the user's choices are written back after OK. Which extracts
 * are exported depends on how the editor requested them: a single extract for one date, or the
 * editor's whole list over its date range. The boolean from Save selects the success or error
 * message.
 */
package ru.telronor.bclient.commands;

import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.dialogs.SyncOptionsDialog;
import ru.telronor.bclient.editors.ExtractEditor;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.imp.one_s.ExportDialog;
import ru.telronor.bclient.imp.one_s.ExportToFile;
import ru.telronor.bclient.model.Extract;

public class ExpExtractHandler extends AbstractHandler {

    /**
     * These are preference keys in the Activator plugin's store. The values persist in that store,
     * so the dialog reopens with the last choices.
     */
    private static final String PREFS_PATHNAME = "export.1c.filename";
    private static final String PREFS_INEXPORT = "export.1c.inexport";
    private static final String PREFS_OUTEXPORT = "export.1c.outexport";

    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil
                .getActiveWorkbenchWindowChecked(event);
        if (window == null) {
            return  new Integer(1);
        }
        try {
            IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
            
                // The current extract is required even in range mode, because its account and the
                // extract itself are passed to Save.
                Extract extract = ((ExtractEditor) part).getExtract();
                if (extract == null) {
                    MessageDialog.openWarning(window.getShell(), "Внимание",
                            "По выбранным дате/счету выписок нет \nили выписки еще не запрошены.");
                    return new Integer(0);
                }
                
                
                Activator plugin = Activator.getDefault();
                IPreferenceStore prefs = plugin.getPreferenceStore();
                String fn = prefs.getString(PREFS_PATHNAME);
                boolean inExport=prefs.getBoolean(PREFS_INEXPORT);
                boolean outExport=prefs.getBoolean(PREFS_OUTEXPORT);
                ExportDialog dlg = new ExportDialog(window.getShell());
                dlg.setFileNamePath(fn);
                dlg.setInExport(inExport);
                dlg.setOutExport(outExport);
                
                // The choices are stored before exporting, so they persist even if the export fails.
                if (dlg.open() == Window.OK) {
                    fn = dlg.getFileNamePath();
                    prefs.setValue(PREFS_PATHNAME, fn);
                    inExport=dlg.isInExport();
                    prefs.setValue(PREFS_INEXPORT, inExport);
                    outExport=dlg.isOutExport();
                    prefs.setValue(PREFS_OUTEXPORT, outExport);
                    ExportToFile etf = new ExportToFile();
                    
                    // Both dates start as the current time, but either branch below replaces them.
                    Date dtIn=new Date();
                    Date dtOut=new Date();
                    Extract[] extracts=null;
                    // For ForDate, both bounds are the extract's own date and the array holds just
                    // that extract, so a one-day extract exports from that day to that day. Any
                    // other request type takes dtIn, dtOut and the extract list straight from the
                    // editor.
                    if(((ExtractEditor) part).getExtractRequestType()==SyncOptionsDialog.ExtractRequestType.ForDate)
                    {
                        dtIn=extract.getDate();
                        dtOut=extract.getDate();
                        extracts=new Extract[1];
                        extracts[0]=extract;
                    }
                    else
                    {
                        dtIn=((ExtractEditor) part).getDtIn();
                        dtOut=((ExtractEditor) part).getDtOut();
                        extracts=((ExtractEditor) part).getExtracts();
                    }
                    
                    // Save receives the path from the dialog, the chosen extracts and range, the
                    // account of the current extract, both flags and the current extract; a false
                    // result means the export finished with errors.
                    if (etf.Save(dlg.getFileNamePath(), 
                                 extracts,
                                 dtIn,
                                 dtOut,
                                 extract.getAccount(),
                                 inExport,
                                 outExport,
                                 extract)) {
                        MessageDialog.openInformation(window.getShell(), "Информация",
                                "Выписки выгружены успешно!");
                    } else
                        MessageDialog.openError(window.getShell(), "Информация",
                                "Выписки выгружены с ошибками!");
                } else {
                    // Cancelling the dialog returns null instead of 0 and leaves the preferences
                    // unchanged.
                    return null;
                }
                
            
        } catch (Exception e) {
            // Any exception in the block, including a failed cast of the active part, ends up here
            // with its text appended to the message. The method then returns 0, as on success.
            MessageDialog.openError(window.getShell(), "Информация",
                    "Выписки выгружены с ошибками!\n" + e);
        }
        return new Integer(0);
    }

}
