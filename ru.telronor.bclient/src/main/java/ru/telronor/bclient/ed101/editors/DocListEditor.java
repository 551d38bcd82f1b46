/*
 * Shows a table of Ed101 documents that Ed101Provider loads for a date range. When
 * DocListInput.isWithStatus is true, the query is limited to one status and the part is a working
 * list; otherwise a null status is passed and a remarks column is added. createPartControl builds
 * a toolbar with select-all, date-interval, search and filter buttons, then the table with its
 * label provider, context menu, and selection, open and key listeners. It also registers a change
 * listener that reloads the table whenever the provider reports a change. Search and filter both
 * match through isMatchSubstring on the field chosen in the combo. The print, ticket and copy
 * command handlers are activated last, and dispose unregisters the change listener.
 */
package ru.telronor.bclient.ed101.editors;

import com.swtdesigner.ResourceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IConfirmedDocListPart;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.StatusLineManager;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.SelectionProviderAdapter;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.IDocCopyProvider;
import ru.telronor.bclient.db.ObjectValueProvider;
import ru.telronor.bclient.dialogs.FilterDateDialog;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.IDocWithSum;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.ObjectValue;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;
import ru.telronor.bclient.verification.VerificationResultsDialog;

public class DocListEditor extends EditorPart implements ISignableDocListPart,
        IDocListPart, IConfirmedDocListPart {
    /**
     * The read-only combo chooses which field isMatchSubstring compares: index 0 is the document
     * number, 1 the payee name and 2 the sum.
     */
    private Combo searchCombo;
    private Text searchText;
    private Button searchDownButton;
    private ToolItem searchItem;
    private ToolItem filterItem;
    private Log log = LogFactory.getLog(DocListEditor.class);


    /**
     * Activated once in activateContext through the site's IContextService, so commands and
     * bindings scoped to this context apply while the editor part is active.
     */
    private final static String EDITOR_CONTEXT_ID = "ru.telronor.bclient.doclist.context";

    /**
     * Command ids that createHandlers passes to IHandlerService.activateHandler, one per handler
     * field below.
     */
    private static final String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";
    private static final String PRINT_TICKET_ID = "ru.telronor.bclient.command.PrintTicket";
    private static final String COPY_DOC_ID = "ru.telronor.bclient.commands.CopyDoc";

    /**
     * Index of the status column; getForeground colours text only here. It must follow the column
     * creation order in createPartControl, where the status column is the sixth one.
     */
    private static final int COL_STATUS_INDEX = 5;

    private Table table;
    public static String ID = "ru.telronor.bclient.ed101.editors.ed101list";

    /**
     * Cast from the editor input in init; its isWithStatus flag sets the part name suffix, the
     * status passed to the provider and whether the remarks column exists.
     */
    private DocListInput input;
    /**
     * populateTableViewer writes the status and both dates into this provider before each populate
     * call, so the query parameters are kept on the provider object rather than passed to
     * populate.
     */
    private Ed101Provider provider = Ed101Provider.getProvider();
    private ObjectValueProvider objectProvider = ObjectValueProvider.getProvider();
    /**
     * First entry of provider.getDocStatuses(), or null when there are none; it is passed to the
     * provider only for working lists.
     */
    private String status = null;
    /**
     * Initialised from the input in createPartControl and replaced only by the interval dialog, so
     * the input's own dates stay unchanged.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * isFilter makes each key release in searchText push the text into the filter; both toolbar
     * handlers reset both flags before setting the one for the pressed toggle.
     */
    private boolean isSearch = false;
    private boolean isFilter = false;
    private TableViewer tableViewer;

    private IDocVerificationModule verificationModule;


    private DecimalFormat decFmt;
    /**
     * First element of the latest structured selection, kept by the selection listener;
     * editSelectedDoc and the copy handler read it through getSelectedDoc.
     */
    private Ed101 selectedDoc = null;

    /**
     * Oid of the last search hit. When it is non-null, the next search starts just after that row;
     * it is cleared when no later match exists, when the hit is the last row, and when
     * openSearchToolBar opens the search.
     */
    private String lastFoundEd101Oid = null;

    /**
     * Installed as the site's selection provider; the viewer's selection listener passes every
     * selection on to it.
     */
    private ISelectionProvider selectionProvider = null;

    private IHandler printDocHandler;
    private IHandler copyDocHandler;
    private IHandler ticketDocHandler;

    private Filter filter;

    private DocChangeListener docChangeListener;

    /**
     * Reloads the whole table on any change the provider reports, whatever class is passed in.
     */
    private final class DocChangeListener implements IDocListListener {
        public void docListChanged(Class objClass) {
            populateTableViewer();
        }
    }


    public void doSave(IProgressMonitor monitor) {
        // Не используем для реализации этот метод.
    }

    public void doSaveAs() {
        // Не используем для реализации этот метод.
    }

    /**
     * The cast means any input other than DocListInput fails with ClassCastException. The list
     * type text is appended to the part name already set from the editor declaration.
     */
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException {
        this.setSite(site);
        this.setInput(input);
        this.input = (DocListInput) input;
        if (this.input.isWithStatus()) {
            this.setPartName(getPartName() + " - рабочие");
        } else {
            this.setPartName(getPartName() + " - завершенные");
        }
        // The verification module for Ed101 comes from the application's document metadata; the
        // copy handler skips verification entirely when it is null.
        verificationModule = 
        	((Application) Globals.getApplication()).
        			getDocMetadata().
        					getDocVerificationModule(Ed101.class);
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    private void activateContext() {
        IContextService contextService = this.getSite().getService(
                IContextService.class);

        contextService.activateContext(DocListEditor.EDITOR_CONTEXT_ID);
    }

    /**
     * Create contents of the editor part.
     *
     * @param parent
     */
    public void createPartControl(Composite parent) {

        // The order of these items must match the case indices 0, 1 and 2 in isMatchSubstring.
        String[] conditionList = {"Номер документа", "Получатель", "Сумма"};

        // Переключение между рабочими и завершенными
        try {
            // The default status is the first one returned. If the query throws, status keeps its
            // previous value, which is null on first creation, and the error is reported.
            String[] arrayStatus = provider.getDocStatuses();
            if (arrayStatus.length > 0) {
                status = arrayStatus[0];
            } else {
                status = null;
            }
        } catch (DatabaseException e1) {
            ExceptionHandler.handleException(e1);
        }

        // Used by the label provider to format the sum column.
        decFmt = ((Application) Globals.getApplication()).getDecFmt();

        final Composite top = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        top.setLayout(layout);

        dateFrom = input.getDateFrom();
        dateTo = input.getDateTo();

        Composite selectComp = new Composite(top, SWT.NONE);
        final GridLayout selectCompLayout = new GridLayout();
        // The four columns hold the toolbar, searchText, searchCombo and searchDownButton, in the
        // order they are created.
        selectCompLayout.numColumns = 4;
        selectComp.setLayout(selectCompLayout);

        // Добавляем панель для кнопок.
        ToolBar toolBar = new ToolBar(selectComp, SWT.FLAT);

        // Выделение всех документов
        ToolItem selectAllItem = new ToolItem(toolBar, SWT.PUSH);
        selectAllItem.setText("Выделить");
        // Table.selectAll changes only the widget, so the viewer's selection is set again to fire
        // the viewer's selection listeners. That updates selectedDoc and the site selection; the
        // status line then gets the sums of all rows.
        selectAllItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                tableViewer.getTable().selectAll();
                tableViewer.setSelection(tableViewer.getSelection());
                tableViewer.getTable().setFocus();
                StatusLineManager.statusDocWithSum(getEditorSite(), ((IStructuredSelection) tableViewer.getSelection()).toList());
            }
        });
        selectAllItem.setToolTipText("Выделить все документы");
        selectAllItem.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/select.png"));

        // Фильтрация документов по дате
        ToolItem dateFilterItem = new ToolItem(toolBar, SWT.PUSH);
        dateFilterItem.setText("Интервал");

        dateFilterItem.addSelectionListener(new SelectionAdapter() {
            // The dialog starts with the current dates. Only OK replaces both dates and reloads;
            // after cancel the table keeps its rows, and focus returns to the table either way.
            public void widgetSelected(SelectionEvent e) {
                FilterDateDialog dlg
                        = new FilterDateDialog(getSite().getShell(), dateFrom, dateTo);
                if (dlg.open() == IDialogConstants.OK_ID) {
                    dateFrom = dlg.getDateFrom();
                    dateTo = dlg.getDateTo();
                    populateTableViewer();
                }
                tableViewer.getTable().setFocus();
            }
        });
        dateFilterItem.setToolTipText("Интервал отображения");
        dateFilterItem.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/cal.png"));


        // Подготавливаем кнопку для поиск
        searchItem = new ToolItem(toolBar, SWT.CHECK);
        searchItem.setText("Поиск");
        searchItem.addSelectionListener(new SelectionAdapter() {
            // Turning search on while the filter is on switches the filter off and clears its
            // text, so every row is shown again before searching. The text is always cleared, and
            // the three search widgets follow the toggle state.
            public void widgetSelected(SelectionEvent e) {
                isSearch = false;
                isFilter = false;
                if (searchItem.getSelection() && filterItem.getSelection()) {
                    filterItem.setSelection(false);
                    filter.setSearchText("");
                    tableViewer.refresh();
                }
                searchText.setText("");
                searchText.setVisible(searchItem.getSelection());
                searchCombo.setVisible(searchItem.getSelection());
                searchDownButton.setVisible(searchItem.getSelection());
                if (searchItem.getSelection()) {
                    isSearch = true;
                    searchText.setFocus();
                }
            }
        });
        searchItem.setToolTipText("Поиск документа");
        searchItem.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/search.png"));

        // Подготавливаем кнопку Фильтры документов
        filterItem = new ToolItem(toolBar, SWT.CHECK);
        filterItem.setText("Фильтр");
        filterItem.addSelectionListener(new SelectionAdapter() {
            // Turning the filter on while search is on switches search off and hides the Find
            // button; the text field and combo stay visible for filtering. Turning the filter off
            // clears the filter text and refreshes the table, so all rows return.
            public void widgetSelected(SelectionEvent e) {
                isSearch = false;
                isFilter = false;
                if (searchItem.getSelection() && filterItem.getSelection()) {
                    searchDownButton.setVisible(false);
                    searchItem.setSelection(false);
                }
                searchText.setText("");
                searchText.setVisible(filterItem.getSelection());
                searchCombo.setVisible(filterItem.getSelection());
                if (filterItem.getSelection()) {
                    isFilter = true;
                    searchText.setFocus();
                } else //сбрасываем фильтр
                {
                    filter.setSearchText("");
                    tableViewer.refresh();
                }
            }
        });
        filterItem.setToolTipText("Фильтр документов");
        filterItem.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/filter.png"));

        // Добавляем текстовое поле поиска документа
        searchText = new Text(selectComp, SWT.BORDER);
        searchText.setVisible(false);
        GridData gd_searchText = new GridData(SWT.FILL, SWT.CENTER, true,
                false);
        gd_searchText.widthHint = 142;
        searchText.setLayoutData(gd_searchText);
        // In filter mode every key release pushes the full text into the filter and refreshes, so
        // the rows narrow as the user types. In search mode typing does nothing; a search runs
        // only when Find is pressed.
        searchText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                if (isFilter) {
                    filter.setSearchText(searchText.getText());
                    tableViewer.refresh();
                }
            }
        });

        searchCombo = new Combo(selectComp, SWT.READ_ONLY);
        searchCombo.setVisible(false);
        GridData gd_searchCombo = new GridData(SWT.FILL, SWT.CENTER, true,
                false);
        gd_searchCombo.widthHint = 125;
        searchCombo.setLayoutData(gd_searchCombo);
        searchCombo.setItems(conditionList);
        // The combo starts on the document number field.
        searchCombo.select(0);

        // Добавляем кнопку поиск
        searchDownButton = new Button(selectComp, SWT.NONE);
        // Each press continues from the row after the previous hit; see search for the trace.
        searchDownButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                search(true);
            }
        });
        searchDownButton.setVisible(false);
        searchDownButton.setText("Найти");

        tableViewer = new TableViewer(top, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);

        // Добавляем фильтр для поиска
        filter = new Filter();
        // The filter is added before the first setInput; its text starts null, so select passes
        // every row until filter text is set.
        tableViewer.addFilter(filter);


        table = tableViewer.getTable();
        GridData tableGridData = new GridData(GridData.FILL_BOTH);

        if (input.isWithStatus()) {
            tableGridData.horizontalSpan = 7;
        } else {
            tableGridData.horizontalSpan = 5;
        }

        table.setLayoutData(tableGridData);

        TableColumn colDocNo = new TableColumn(table, SWT.NONE);
        colDocNo.setWidth(75);
        colDocNo.setText("N док.");

        TableColumn colDocDate = new TableColumn(table, SWT.NONE);
        colDocDate.setWidth(75);
        colDocDate.setText("Дата");

        TableColumn colPayee = new TableColumn(table, SWT.NONE);
        colPayee.setWidth(200);
        colPayee.setText("Получатель");

        TableColumn colSum = new TableColumn(table, SWT.RIGHT);
        colSum.setWidth(90);
        colSum.setText("Сумма");
        colSum.setAlignment(SWT.RIGHT);

        TableColumn colUpdateTime = new TableColumn(table, SWT.NONE);
        colUpdateTime.setWidth(120);
        colUpdateTime.setText("Отправлен в банк");

        TableColumn colStatus = new TableColumn(table, SWT.NONE);
        colStatus.setWidth(145);
        colStatus.setText("Статус");

        // The remarks column exists only for completed lists, and getColumnText case 6 fills it;
        // working lists never request index 6.
        if (!input.isWithStatus()) {
            TableColumn colResult = new TableColumn(table, SWT.NONE);
            colResult.setWidth(300);
            colResult.setText("Замечания");
        }

        // The input is the List built in populateTableViewer. search iterates that list directly
        // rather than the filtered rows, and the toggles clear the filter whenever search is
        // switched on.
        tableViewer.setContentProvider(new ArrayContentProvider());

        // Раскраска букв в таблице
        final Color colorRed =          ResourceManager.getColor(SWT.COLOR_RED);
        final Color colorDarkRed =      ResourceManager.getColor(SWT.COLOR_DARK_RED);
        final Color colorGreen =        ResourceManager.getColor(SWT.COLOR_GREEN);
        final Color colorMagenta =      ResourceManager.getColor(SWT.COLOR_DARK_MAGENTA);
        final Color colorDarkGreen =    ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
        final Color colorDarkBlue =     ResourceManager.getColor(SWT.COLOR_DARK_BLUE);

        final ApplicationImages appImages = ApplicationImages.getApplicationImages();

        tableViewer.setLabelProvider(new TableColorFontLabelProvider() {

            // Maps column indexes to document fields in the order the columns were created. For
            // example, column 3 is the sum formatted by the application's decFmt.
            public String getColumnText(Object element, int columnIndex) {
                String text = "";
                Ed101 doc = (Ed101) element;
                switch (columnIndex) {
                    case 0:
                        text = Integer.valueOf(doc.getAccDoc().getDocNo()).toString();
                        break;
                    case 1:
                        text = Utils.dateToString(doc.getAccDoc().getDocDate());
                        break;
                    case 2:
                        text = doc.getPayee().getName();
                        break;
                    case 3:
                        text = decFmt.format(doc.getSum());
                        break;
                    case 4:
                        // A sent time is shown only when it is non-null and differs from
                        // IConst.NULL_DATE; otherwise the text "не отправлен" is shown.
                        text = (((doc.getSentTime() != null) && !doc.getSentTime().equals(IConst.NULL_DATE)) ?
                                Utils.dateTimeToString(doc.getSentTime()) : "не отправлен");
                        break;
                    case 5:
                        text = doc.getStatus();
                        break;
                    case 6:
                        text = Utils.safeString(doc.getComment());
                        break;
                }

                return text;
            }

            // Status text colours depend on exact string equality, so a status with different
            // spelling or case falls back to the default colour. The remarks column is always dark
            // red, and every other column uses the superclass colour.
            public Color getForeground(Object element, int columnIndex) {
                Ed101 doc = (Ed101) element;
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
                } else if (columnIndex == 6) {
                    return colorDarkRed;
                }
                return super.getForeground(element, columnIndex);
            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                if (columnIndex != 0)
                    return null;
                Ed101 doc = (Ed101) element;
                if (doc.getStatus().equals("новый") || doc.getStatus().equals("подписан")) {
                    switch (doc.getVerificationStatus().getCode()) {
                        case 1:
                            return appImages.getWarnImage();
                        case 2:
                            return appImages.getErrorImage();
                        case 3:
                            return appImages.getOkImage();
                    }
                }
                return null;
            }
        });

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // The first load happens here, after the content provider, label provider and filter are
        // in place.
        populateTableViewer();

        colPayee.setWidth(200);

        // The "additions" separator gives menu contributions a place in the popup menu. The menu
        // is registered under two ids with the viewer as its selection provider, so contributions
        // aimed at either id appear in this one menu.
        MenuManager tableMenuMgr = new MenuManager(
                "#PopupMenu");
        tableMenuMgr.add(new Separator("additions"));

        Menu tableContextMenu = tableMenuMgr.createContextMenu(table);
        table.setMenu(tableContextMenu);

        this.getSite().registerContextMenu("ru.telronor.bclient.docList.contextMenu", tableMenuMgr, tableViewer);
        this.getSite().registerContextMenu("ru.telronor.bclient.ed101.editors.DocListEditor.tableContextMenu", tableMenuMgr, tableViewer);

        // For a structured selection, stores its first element, which is null for an empty
        // selection, and shows the selected documents' sums on the status line. Any other
        // selection clears selectedDoc; in both cases the selection is passed on to the site's
        // provider.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                if (log.isDebugEnabled()) {
                    if (event.getSelection() == null) {
                        log.debug("DocListEditor.tableViewer.addSelectionChangedListener: selection==null");
                    } else {
                        log.debug("DocListEditor.tableViewer.addSelectionChangedListener: selection=" + event.getSelection());
                    }
                }
                if ((event.getSelection() != null)
                        && (event.getSelection() instanceof IStructuredSelection)) {
                    Ed101 doc = (Ed101) ((IStructuredSelection) event.getSelection()).getFirstElement();
                    selectedDoc = doc;
                    StatusLineManager.statusDocWithSum(getEditorSite(), ((IStructuredSelection) event.getSelection()).toList());
                } else {
                    selectedDoc = null;
                }
                if (selectionProvider != null) {
                    selectionProvider.setSelection(event.getSelection());
                }
            }
        });
        // Opening a row (double-click or Enter) opens the edit dialog with viewOnly false;
        // editSelectedDoc itself makes the dialog read-only when the status is not "новый".
        tableViewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                try {
                    editSelectedDoc(false);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        });
        // F4 edits the selected document, as opening a row does, and F7 opens the search widgets
        // if they are hidden.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.keyCode == SWT.F4) {
                    try {
                        editSelectedDoc(false);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                } else if (e.keyCode == SWT.F7) {
                    openSearchToolBar(e.stateMask == SWT.SHIFT);
                }
                super.keyReleased(e);
            }

        });
        // Registered only after the viewer exists, because each change notification calls
        // populateTableViewer on it; dispose removes it.
        docChangeListener = new DocChangeListener();
        provider.addDocChangeListener(docChangeListener);
        // Returns the viewer's selection while the table is alive and StructuredSelection.EMPTY
        // once it is disposed, so late callers never read a disposed widget.
        selectionProvider = new SelectionProviderAdapter() {
            @Override
            public ISelection getSelection() {
                if ((tableViewer != null) && (tableViewer.getTable() != null) && !tableViewer.getTable().isDisposed())
                    return tableViewer.getSelection();
                else
                    return StructuredSelection.EMPTY;
            }
        };
        getSite().setSelectionProvider(selectionProvider);

        // The context and command handlers are set up after every control exists.
        this.activateContext();
        this.createHandlers();

    }

    /**
     * Does nothing when search is already on. Otherwise it clears any active filter, turns the
     * search toggle on, shows the search widgets and resets lastFoundEd101Oid, so the next Find
     * starts from the first row.
     */
    private void openSearchToolBar(boolean isNextSearch) {

        if (!searchItem.getSelection()) {
            if (filterItem.getSelection()) {
                filterItem.setSelection(false);
                filter.setSearchText("");
                tableViewer.refresh();
            }
            isFilter = false;
            isSearch = true;
            this.searchItem.setSelection(!this.searchItem.getSelection());
            this.searchText.setText("");
            this.searchText.setVisible(this.searchItem.getSelection());
            this.searchCombo.setVisible(this.searchItem.getSelection());
            this.searchDownButton.setVisible(this.searchItem.getSelection());
            this.searchText.setFocus();
            this.lastFoundEd101Oid = null;
        }
    }

    /**
     * A status is applied only for working lists; completed lists pass null. On success the viewer
     * input is replaced by a new list. On DatabaseException the error is reported and the table
     * keeps its previous rows.
     */
    private void populateTableViewer() {
        try {
            if (input.isWithStatus()) {
                this.provider.setStatus(this.status);
            } else {
                this.provider.setStatus(null);
            }
            this.provider.setDateFrom(this.dateFrom);
            this.provider.setDateTo(this.dateTo);
            this.tableViewer.setInput(Arrays.asList(this.provider.populate(true)));
        } catch (DatabaseException e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Example with five rows whose matches are at indexes 1 and 3. The first press scans from 0,
     * selects row 1 and keeps its oid because row 3 also matches. The second press finds that oid,
     * resumes at 2, selects row 3 and clears the oid because no later row matches. A third press
     * therefore starts over at row 1. If the stored oid is no longer in a reloaded list, the scan
     * starts past the end and reports nothing found.
     */
    private void search(boolean isNextSearch) {
        try {

            List list = (List) this.tableViewer.getInput();
            int i = 0;
            boolean isFound = false;

            //начинаем повторный поиск
            if (lastFoundEd101Oid != null) {
                for (i = 0; i < list.size(); i++) {
                    Ed101 ed101 = (Ed101) list.get(i);
                    if (ed101.getOid().equals(lastFoundEd101Oid)) {
                        i++;
                        break;
                    }
                }
            }
            // Resumes at the index just after the previous hit, or at 0 when there is no previous
            // hit.
            for (; i < list.size(); i++) {
                Ed101 ed101 = (Ed101) list.get(i);
                if (isMatchSubstring(ed101, searchText.getText())) {
                    isFound = true;
                    break;
                }
            }
            // The oid is reset on a miss, so the next press scans from the top.
            if (!isFound) {
                lastFoundEd101Oid = null;
                MessageDialog.openWarning(getSite().getShell(), "Сообщение", "Поиск завершен. Ничего не найдено.");
                return;
            }
            final Ed101 ed101 = (Ed101) list.get(i);
            lastFoundEd101Oid = ed101.getOid();
            // A hit on the last row clears the oid, so the next press wraps to the top instead of
            // scanning past the end.
            if (i + 1 == list.size())
                lastFoundEd101Oid = null;
            //Set selection and show the selected to the user.
            tableViewer.setSelection(new StructuredSelection(ed101), true);
            tableViewer.getTable().showSelection();
            tableViewer.getTable().setFocus();

            // Looks ahead for one more match; if none exists, the oid is cleared so the next press
            // restarts from the top instead of reporting nothing found.
            if (lastFoundEd101Oid != null) {
                // проверяем, есть ли дальше ещё совпадения
                boolean f = false;
                for (i++; i < list.size(); i++) {
                    Ed101 ed101_ = (Ed101) list.get(i);
                    if (isMatchSubstring(ed101_, searchText.getText())) {
                        f = true;
                        break;
                    }
                }
                if (!f) {
                    lastFoundEd101Oid = null;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * An empty or null text passes every row. Otherwise a row stays visible only when
     * isMatchSubstring accepts it for the field currently chosen in the combo.
     */
    public class Filter extends ViewerFilter {

        private String searchString;

        public void setSearchText(String s) {
            this.searchString = s;
        }

        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (searchString == null || searchString.length() == 0) {
                return true;
            }
            Ed101 ed101 = (Ed101) element;
            if (isMatchSubstring(ed101, searchString)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Case-insensitive substring test on the field chosen in the combo; null or empty text never
     * matches. The sum is compared as String.valueOf(getSum()), which can differ from the decFmt
     * text shown in the sum column, and a combo index outside 0 to 2 matches nothing.
     */
    public boolean isMatchSubstring(Ed101 ed101, String sFilter) {
        if (sFilter == null || sFilter.isEmpty()) return false;
        String uStr = sFilter.toUpperCase();
        boolean result = false;
        switch (searchCombo.getSelectionIndex()) {
            case 0:
                if ((String.valueOf(ed101.getAccDoc().getDocNo()).toUpperCase().indexOf(uStr)) != -1) result = true;
                break;
            case 1:
                if (ed101.getPayee().getName().toUpperCase().indexOf(uStr) != -1) result = true;
                break;
            case 2:
                if ((String.valueOf(ed101.getSum()).toUpperCase().indexOf(uStr)) != -1) result = true;
                break;
        }
        return result;
    }

    public void setFocus() {
    }

    /**
     * Removing the listener stops the provider from calling populateTableViewer for this editor
     * after its controls are gone.
     */
    @Override
    public void dispose() {
        if (docChangeListener != null) {
            provider.removeDocChangeListener(docChangeListener);
        }
        super.dispose();
    }

    /**
     * The raw selection list is returned through an unchecked conversion; its elements are the
     * Ed101 rows of the table.
     */
    public Iterable<ISignableDoc> getSignableDocs() {
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        return sel.toList();
    }

    public TableViewer getTableViewer() {
        return tableViewer;
    }

    public Object getSelectedDoc() {
        return this.selectedDoc;
    }

    /**
     * The selected Ed101 objects are returned as a list, through an unchecked cast.
     */
    public Collection<Object> getSelectedDocs() {
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        if (sel == null)
            return null;
        return (Collection<Object>) sel.toList();
    }

    public Collection<IDocWithSum> getUnconfirmedDocs() {
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        if (sel == null)
            return null;
        return (Collection<IDocWithSum>) sel.toList();
    }

    /**
     * For each selected document, reads the stored ObjectValue keyed by the document oid and its
     * current status name, then parses its value as the status time. When the lookup or parsing
     * throws, statusTime is set to IConst.NULL_DATE and that document is left out of the returned
     * list.
     */
    public Collection<Object> getSelectedDocsWithStatusTime() {
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        if (sel == null)
            return null;
        List<Ed101> list = sel.toList();
        ArrayList<Ed101> listResult = new ArrayList<Ed101>();
        for (Ed101 ed101 : list) {
            try {
                ed101.setStatusTime(Utils.stringToDate(
                        ((ObjectValue) objectProvider.getValueByObjOidAndName(ed101.getOid(), ed101.getStatus())).
                                getValue()));
                listResult.add(ed101);
            } catch (Exception e) {
                ed101.setStatusTime(IConst.NULL_DATE);
            }
        }
        return new ArrayList<Object>(listResult);
    }

    /**
     * Template name the print handler passes to the report implementation.
     */
    @Override
	public String getReportTemplate() {
		return "Ed101";
	}

    
    /**
     * Returns silently when nothing is selected. The dialog is read-only when viewOnly is true or
     * the status is not "новый"; only OK saves the document through the provider and returns focus
     * to the table.
     */
    @Override
    public void editSelectedDoc(boolean viewOnly) throws Exception {
        Ed101 doc = (Ed101) getSelectedDoc();
        if(doc == null) return;
        DocEditDialog dlg = new DocEditDialog (getSite().getShell(), doc); 
        dlg.setReadOnly(viewOnly || (! doc.getStatus().equals("новый")));
        if (dlg.open() == IDialogConstants.OK_ID) {
            provider.save(doc);
            tableViewer.getControl().setFocus();
        }
    }

    /**
     * Each handler is activated on this editor's site under its command id. The print and ticket
     * handlers pass the same bank name, BIC and correspondent account map to the report
     * implementation and differ only in the template and document list.
     */
    private void createHandlers() {
        IHandlerService handlerService = this.getSite().getService(IHandlerService.class);
        printDocHandler = new AbstractHandler() {
            public Object execute(ExecutionEvent event) {
                IReport report = ReportFactory.getInstance().getImplementation();
                try {
                    Map map = new HashMap();
                    Bank bank = ((Application) Globals.getApplication()).getBank();
                    map.put("BankName", bank.getName());
                    map.put("BankBic", bank.getBic());
                    map.put("BankAccount", bank.getCorrAccount().getNumber());
                    // The documents to print are the current table selection, printed with the
                    // "Ed101" template.
                    report.prepareDocsForPrintAndPreview(getReportTemplate(), getSelectedDocs(), map);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
                return null;
            }
        };
        handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);
        
        
        // The ticket report uses the "Ticket" template and only the documents from
        // getSelectedDocsWithStatusTime that have a readable status time.
        ticketDocHandler = new AbstractHandler() {
            public Object execute(ExecutionEvent event) {
                IReport report = ReportFactory.getInstance().getImplementation();
                try {
                    Map map = new HashMap();
                    Bank bank = ((Application) Globals.getApplication()).getBank();
                    map.put("BankName", bank.getName());
                    map.put("BankBic", bank.getBic());
                    map.put("BankAccount", bank.getCorrAccount().getNumber());
                    report.prepareDocsForPrintAndPreview("Ticket", getSelectedDocsWithStatusTime(), map);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
                return null;
            }
        };
        handlerService.activateHandler(PRINT_TICKET_ID, ticketDocHandler);

        copyDocHandler = new AbstractHandler() {
            public Object execute(ExecutionEvent event) throws ExecutionException {
                // The document to copy comes from the active editor through IDocListPart, while
                // the copy is made and saved through this editor's provider.
                IDocListPart docListPart = (IDocListPart) HandlerUtil.getActiveEditorChecked(event);
                Assert.isNotNull(docListPart);

                IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);

                Object obj = docListPart.getSelectedDoc();
                if (obj == null){
                    MessageDialog.openInformation(window.getShell(), 
                            "Информация", 
                            "Выберите документ, копию которого требуется сделать");
                    // When nothing is selected, the handler informs the user and returns Integer
                    // 1; in every other path it returns null.
                    return new Integer(1);
                }
                if (MessageDialog.openConfirm(window.getShell(), 
                        "Требуется подтверждение", 
                        "Сделать копию выбранного документа?")) {
                    IDocCopyProvider copyProvider = (IDocCopyProvider) provider;
                    try {
                        IDocCopyProvider.DuplicateDocWrapper copy = copyProvider.getDocCopy(obj);
                        
                        if (copy != null){

                            // With no verification results the copy is marked OK. When there are
                            // results and the user closes their dialog with OK, it is marked ERROR
                            // if any result is an error and WARN otherwise; for example, a warning
                            // plus an error gives ERROR. If that dialog closes another way, the
                            // copy keeps its existing status.
                            if (verificationModule != null){
                        		List<DocVerificationResult> results = 
                        			verificationModule.checkDocument((Ed101) copy.getDoc());
                        		
                        		if (results != null && results.size() > 0){
                            		VerificationResultsDialog vd = 
                            			new VerificationResultsDialog(window.getShell(), results, false);
                            		if (vd.open() == Dialog.OK){
                            			boolean isErrors = false;
                            			for (DocVerificationResult result : results) {
                            				if (result.isError()){
                            					isErrors = true;
                            					break;
                            				}
                            			}
                            			((Ed101) copy.getDoc()).
                            				setVerificationStatus(
                            						isErrors ? VerificationStatus.ERROR : VerificationStatus.WARN);
                            		}
                        		} else {
                        			((Ed101) copy.getDoc()).setVerificationStatus(VerificationStatus.OK);
                        		}

                        	}

                            // The copy is saved whichever way the verification dialog closed, and
                            // then its description is shown to the user.
                            provider.save(copy.getDoc());

                            MessageDialog.openInformation(window.getShell(), 
                                    "Информация", 
                                    String.format("Копия документа успешно создана.\n%s", copy.getDocDescription()));
                            
                        } else{
                            log.error("copy document is null");
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
                return null;
            }
        };
        handlerService.activateHandler(COPY_DOC_ID, copyDocHandler);
    }
}
