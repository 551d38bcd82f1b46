/*
 * Shows the statements from StatementProvider in a table, filtered by a start date and a status
 * combo, with a read-only pane below it that lists the selected statement's fields. populate() and
 * the DocChangeListener run the same query, provider.getDocsWithStatus with the current filter
 * values, and reset the viewer input, so the table reloads when the update button is pressed and
 * whenever the provider reports a change. A table selection updates selectedStatement, the detail
 * pane and the selection provider registered with the site, which the context menu and the print
 * handler read. Opening a row edits it through StatementDialog only while its status is "новый".
 * createPartControl needs init to have run first, and dispose detaches the listener from the
 * shared provider.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;
import com.wdev91.comp4swt.core.DateChooser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.SelectionProviderAdapter;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.StatementProvider;
import ru.telronor.bclient.dialogs.StatementDialog;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.StatementField;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Statements table editor
 *
 */
public class StatementEditor extends EditorPart implements ISignableDocListPart, IDocListPart {

    public static final String ID = "ru.telronor.bclient.editors.StatementEditor";
    /**
     * Command id that createHandlers binds to printDocHandler through the site's handler service.
     */
    private static final String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";
    /**
     * Must match the position of the "Статус" column and case 2 in getColumnText; reordering the
     * columns without updating it colours the wrong column.
     */
    private static final int COL_STATUS_INDEX = 2;
    /**
     * Shared provider instance: it serves both loading paths and saves edited statements, the
     * content provider's dispose closes it, and this editor's dispose removes the listener from
     * it.
     */
    private StatementProvider provider = StatementProvider.getProvider();
    private ISelectionProvider selectionProvider = null;
    private Table table;
    private TableViewer tableViewer = null;
    private StyledText body;
    /**
     * Holds the input cast in init; any other input type makes init throw ClassCastException.
     */
    private MessageEditorInput input;
    /**
     * First element of the latest table selection, or null when the selection is empty; the edit
     * path reads it, not the full selection.
     */
    private Statement selectedStatement;
    /**
     * Replaced with a new result list on every reload rather than changed in place, and passed to
     * the viewer as its input.
     */
    private ArrayList<Statement> list;
    private DateChooser dateChooser;
    private Combo combo;
    private BcPlugin plugin = BcPlugin.getDefault();
    private IPreferenceStore prefs = plugin.getPreferenceStore();
    private DocChangeListener docChangeListener;
    
    /**
     * Returns the statement as Object; editSelectedDoc casts it back to Statement.
     */
    public Object getSelectedStatement() {
		return selectedStatement;
	}

	public void createPartControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout_1 = new GridLayout();
        container.setLayout(gridLayout_1);

        Composite top = new Composite(container, SWT.NONE);
        top.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        GridLayout gridLayout_2 = new GridLayout();
        // Six cells in one row: the label, the date chooser, the update button, the combo and two
        // empty filler labels.
        gridLayout_2.numColumns = 6;
        top.setLayout(gridLayout_2);
        Label label_1_1 = new Label(top, SWT.NONE);
        label_1_1.setText("Показывать начиная с даты:");
        dateChooser = new DateChooser(top, SWT.BORDER);
        dateChooser.setLayoutData(new GridData(100, SWT.DEFAULT));
        dateChooser.setLayout(new GridLayout());
        dateChooser.setFooterVisible(true);
        // Default filter start is one calendar month before IConst.TODAY; Calendar clamps the day,
        // so 31 March becomes 28 or 29 February.
        Calendar cal = Calendar.getInstance();
        cal.setTime(IConst.TODAY);
        cal.add(Calendar.MONTH, -1);
        dateChooser.setValue(cal.getTime());
        Button updateButton = new Button(top, SWT.NONE);
        updateButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                populate();
            }
        });
        updateButton.setText("Обновить");
        combo = new Combo(top, SWT.READ_ONLY);
        // Item text "все" means no status filter, and populate and DocChangeListener test for that
        // exact string, so the item and both checks must change together.
        combo.setItems(new String[]{"все", "принято", "прочитан"});
        combo.select(0);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // fill
        new Label(top, SWT.NONE);
        // fill
        new Label(top, SWT.NONE);

        tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                // A statement with fields fills the detail pane, forwards the selection to
                // selectionProvider and returns here. Only empty or
                // fieldless selections reach the code below, which clears the pane and forwards
                // the selection to selectionProvider.
                if (event.getSelection() != null) {
                    // Assumes a structured selection of Statement elements; with several rows
                    // selected, only the first one fills the pane.
                    selectedStatement = (Statement) ((IStructuredSelection) event
                            .getSelection()).getFirstElement();
                    if (selectedStatement != null && selectedStatement.getFields() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (StatementField field : selectedStatement.getFields()) {
                            // Each field becomes one "name: value" line, for example a field named
                            // Сумма with value 100 gives "Сумма: 100" followed by a newline.
                            sb.append(field.getDicField().getFieldName() + ": "
                                    + field.getFieldValue() + "\n");
                        }
                        body.setText(sb.toString());
                        if (selectionProvider != null) {
                            selectionProvider.setSelection(event.getSelection());
                        }
                        return;
                    }
                }
                // all other cases
                body.setText("");
                if (selectionProvider != null) {
                    selectionProvider.setSelection(event.getSelection());
                }
            }
        });

        table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Small minimum height; the table and the body both grab vertical space, so extra height
        // is split between them.
        gd_table.heightHint = 58;
        table.setLayoutData(gd_table);

        TableColumn colDate = new TableColumn(table, SWT.NONE);
        colDate.setWidth(100);
        colDate.setText("Дата");

        TableColumn colSubject = new TableColumn(table, SWT.NONE);
        colSubject.setWidth(250);
        colSubject.setText("Вид заявления/заявки");

        TableColumn colState = new TableColumn(table, SWT.NONE);
        colState.setWidth(100);
        colState.setText("Статус");

        TableColumn colRecipient = new TableColumn(table, SWT.NONE);
        colRecipient.setWidth(150);
        colRecipient.setText("Дата и время отправки");

        TableColumn colComment = new TableColumn(table, SWT.NONE);
        colComment.setWidth(300);
        colComment.setText("Комментарий Банка");

        // Colour instances are fetched once and shared by every getForeground call of the label
        // provider below.
        final Color colorRed = ResourceManager.getColor(SWT.COLOR_RED);
        final Color colorGreen = ResourceManager.getColor(SWT.COLOR_GREEN);
        final Color colorMagenta = ResourceManager.getColor(SWT.COLOR_DARK_MAGENTA);
        final Color colorDarkGreen = ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
        final Color colorDarkBlue = ResourceManager.getColor(SWT.COLOR_DARK_BLUE);

        // fill table
        tableViewer.setContentProvider(new ArrayContentProvider() {
            // Closes the shared provider when the viewer disposes its content provider, which
            // happens as the table goes away with the editor.
            public void dispose() {
                provider.close();
            }
        });

        tableViewer.setLabelProvider(new TableColorFontLabelProvider() {

            public String getColumnText(Object element, int columnIndex) {
                String text = "";
                Statement statement = (Statement) element;
                switch (columnIndex) {
                case 0:
                    // Column order here must match the TableColumn order created above.
                    text = Utils.dateToString(statement.getCreated());
                    break;
                case 1:
                    text = statement.getStatementDic().getName();
                    break;
                case 2:
                    text = statement.getStatus();
                    break;
                case 3:
                    // Sent time is shown blank while it is null.
                    text = (statement.getSentTime() != null) ? Utils
                            .dateTimeToString(statement.getSentTime()) : "";
                    break;
                case 4:
                    // A null comment is shown as an empty cell rather than as "null".
                    text = (statement.getComment() != null) ? statement.getComment() : "";
                    break;
                }
                return text;
            }

            public Color getForeground(Object element, int columnIndex) {
                Statement doc = (Statement) element;
                // Only the status column is coloured, by exact status string; any other status or
                // column falls through to the superclass colour, and equals is called on
                // getStatus, so a status is expected here.
                if (columnIndex == COL_STATUS_INDEX) {
                    String s = doc.getStatus();
                    if (s.equals("отвергнут") || s.equals("не найден")) {
                        return colorRed;
                    } else if (s.equals("подписан")) {
                        return colorMagenta;
                    } else if (s.equals("исполнен")) {
                        return colorDarkBlue;
                    } else if (s.equals("доставлен")) {
                        return colorGreen;
                    } else if (s.equals("на исполнении")) {
                        return colorDarkGreen;
                    }
                }
                return super.getForeground(element, columnIndex);
            }
            
        });

        tableViewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                try {
                	// Double-click or Enter opens the row for editing; exceptions from the dialog
                	// or the save are routed to ExceptionHandler instead of reaching the SWT event
                	// loop.
                	editSelectedDoc(false);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }

            }
        });

        // The first load uses the default filter values set above: all statuses from one month
        // back.
        populate();

        body = new StyledText(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        body.setEditable(false);
        body.setTopMargin(10);
        body.setRightMargin(10);
        body.setLeftMargin(10);
        body.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // отслеживание изменений в провайдере
        docChangeListener = new DocChangeListener();
        // Registered after the table exists, because the listener's reload writes to tableViewer;
        // dispose removes it.
        provider.addDocChangeListener(docChangeListener);

        // The "additions" separator is the slot other contributions fill once the menu is
        // registered under the id below.
        MenuManager tableMenuMgr = new MenuManager("#PopupMenu");
        tableMenuMgr.add(new Separator("additions"));
        Menu tableContextMenu = tableMenuMgr.createContextMenu(table);
        table.setMenu(tableContextMenu);
        getSite().registerContextMenu(
                "ru.telronor.bclient.editors.StatementEditor.tableContextMenu", tableMenuMgr,
                tableViewer);
        // Reports the live viewer selection, or an empty selection after the table is disposed, so
        // callers never touch a disposed widget.
        selectionProvider = new SelectionProviderAdapter() {
            public ISelection getSelection() {
                if (tableViewer != null && tableViewer.getTable() != null
                        && !tableViewer.getTable().isDisposed()) {
                    return tableViewer.getSelection();
                }
                return StructuredSelection.EMPTY;
            }
        };
        // Lets the workbench and command handlers see this editor's selection.
        getSite().setSelectionProvider(selectionProvider);
        tableViewer.setInput(list);
        // Handlers are created last, after the site selection provider is in place.
        createHandlers();
    }

    public void setFocus() {
        // tableViewer is null until createPartControl has run.
        if (tableViewer != null) {
            tableViewer.getControl().setFocus();
        }
    }

    private void populate() {
        try {
            // Passes an empty status for "все" and the item text otherwise; if the query throws
            // DatabaseException, the previous list and table contents stay.
            String status = "";
            if (!combo.getText().equals("все")) {
                status = combo.getText();
            }
            list = provider.getDocsWithStatus(status, dateChooser.getValue());
            tableViewer.setInput(list);
        } catch (DatabaseException e) {
            ExceptionHandler.handleException(e);
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // do not support
    }

    @Override
    public void doSaveAs() {
        // do not support
    }

    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        // The base part stores the input; the field keeps the typed copy, and the tab title comes
        // from the input name.
        setInput(input);
        this.input = (MessageEditorInput) input;
        this.setPartName(input.getName());
    }

    @Override
    public boolean isDirty() {
        // Never dirty, matching the empty doSave and doSaveAs: edits are saved through the
        // provider as soon as the dialog is confirmed.
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * обработка изменений в списке документов
     */
    private final class DocChangeListener implements IDocListListener {
        @Override
        public void docListChanged(Class objClass) {
        	
            // The runnable reads the filter widgets, runs the database query and updates the
            // list field on the UI thread.
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        String status = "";
                        if (!combo.getText().equals("все")) {
                            status = combo.getText();
                        }
                        list = provider.getDocsWithStatus(status, dateChooser.getValue());
                        tableViewer.setInput(list);
                    } catch (DatabaseException e) {
                        ExceptionHandler.handleException(e);
                    }
                }
            };

            // A current display means the caller is on the UI thread, so it runs right away; other
            // threads queue the reload on the default display, because SWT widgets may only be
            // touched from the UI thread.
            if (Display.getCurrent() != null) {
                r.run();
            } else {
                Display.getDefault().asyncExec(r);
            }
        }

    }

    @Override
    public void dispose() {
        // Null when createPartControl never ran, so there is nothing to remove.
        if (docChangeListener != null) {
            provider.removeDocChangeListener(docChangeListener);
        }
        super.dispose();
    }

	@Override
	public Object getSelectedDoc() {
		return selectedStatement;
	}

	@Override
	public Collection<Object> getSelectedDocs() {
        // The viewer hands back a structured selection; an empty one gives an empty list, not
        // null.
        IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
        if (sel == null) {
        	return null;
        }
		return sel.toList();
	}

	@Override
	public String getReportTemplate() {
		return "Statement";
	}

	@Override
	public void editSelectedDoc(boolean viewOnly) throws Exception {
        // Uses the first selected row only, and returns quietly if nothing is selected or the
        // statement has no fields.
        Statement statement = (Statement) getSelectedStatement();
        if (statement == null || statement.getFields() == null) {
            return;
        }
        // Only statements with status "новый" open the dialog; any other status makes opening a
        // row do nothing.
        if (!statement.getStatus().equals("новый")) {
        	// только новые документы можно редактировать
        	return;
        }
        StatementDialog dlg = new StatementDialog(getSite().getShell(), statement);
        // Only OK saves, and it saves the statement the dialog returns; cancelling leaves the data
        // unchanged.
        if (dlg.open() == IDialogConstants.OK_ID) {
            statement = dlg.getStatement();
            provider.save(statement);
            tableViewer.getControl().setFocus();
        }
	}

	@Override
	public Iterable<ISignableDoc> getSignableDocs() {
        // Every selected element is handed out as an ISignableDoc without a per-element check, so
        // the table must hold only signable documents.
        IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
        return sel.toList();
	}
	
    private void createHandlers(){
        IHandlerService handlerService = getSite().getService(
          IHandlerService.class);

        printDocHandler = new AbstractHandler() {

            public Object execute(ExecutionEvent event) {

                IReport report = ReportFactory.getInstance().getImplementation();

                try {
                    Collection<Object> docs = getSelectedDocs();
                    // Printing needs exactly one selected row; for example, with two rows selected
                    // an information box is shown and no report is prepared.
                    if (docs == null || docs.size() != 1) {
                        MessageDialog.openInformation(getSite().getShell(), "Информация",
                                "Для печати необходимо выбрать один документ");
                        return null;
                    }
                    Statement statement = (Statement)docs.toArray()[0];
                    Map<String, String>  map = new HashMap<String, String>();
                    if(statement.getFields() != null ) {
                        for(StatementField field : statement.getFields()){
                            // Keys are the dictionary field id as text, for example id 7 gives key
                            // "7"; values of "date" fields are reformatted with
                            // Utils.getFormatedDate and other values go in unchanged.
                            if (field.getDicField().getFieldType().equals("date")) {
                            	// для даты нужно форматирование
                                map.put(""+field.getDicField().getId(), Utils.getFormatedDate(field.getFieldValue())); 
                            } else {
                                map.put(""+field.getDicField().getId(), field.getFieldValue());                            	
                            }
                        }
                    }
                    // A statement without a signature gets no "Sign" or "SignValue" keys, so the
                    // template must cope with their absence.
                    Sign sign = ((ISignableDoc)statement).getSign();
                    if (sign  != null) {
                        map.put("Sign", "Документ подписан ЭЦП " + sign.getOwner() + ", "
                                + "дата/время подписи: " + Utils.dateTimeToString(sign.getSigned())
                                + ", алгоритм подписи: " + sign.getAlgName());
                        // Raw signature bytes are Base64-encoded so they can be printed as text.
                        map.put("SignValue", "Отпечаток подписи: " + Utils.base64encode(sign.getSignature()));
                    }
                    // "Comment" is always put, as an empty string when the comment is null or
                    // empty.
                    if(statement.getComment() != null && !statement.getComment().isEmpty()){
                    	map.put("Comment",statement.getComment());
                    } else {
                        map.put("Comment","");
                    }
                    // The template name joins "Statement" with the statement type's dictionary id,
                    // for example id 3 gives "Statement3".
                    report.prepareDocsForPrintAndPreview(getReportTemplate() + statement.getStatementDic().getId(), docs,  map);

                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
                return null;
            }
        };

        // Activated through this editor site's handler service, so the handler is tied to this
        // editor.
        handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);
    }

    /**
     * Set once in createHandlers and captured by activateHandler.
     */
    private IHandler printDocHandler;

}
