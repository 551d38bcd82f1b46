/*
 * Shows cash documents from the provider in a table, filtered by a start date and a status picked
 * in a combo, and prints the fields of the selected document in a read-only text pane below.
 * Loading goes through provider.getDocsWithStatus, either from populate (the button and first
 * creation) or from DocChangeListener when the provider reports a change; both replace the shared
 * list field and set it as viewer input. Table selection sets selectedCash and is passed on to the
 * site selection provider, and opening a row edits it through CashDialog. A print command handler
 * builds a field map from the single selected document and hands it to the report implementation.
 * init must run before createPartControl, and dispose unregisters the change listener that
 * createPartControl registers.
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
import org.eclipse.jface.window.Window;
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
import ru.telronor.bclient.db.CashProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.CashDialog;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.CashField;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

public class CashEditor extends EditorPart implements ISignableDocListPart, IDocListPart {
	public static final String ID = "ru.telronor.bclient.editors.CashEditor";
	private static final String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";
	/**
	 * Matches the seventh column, the status column, created in createPartControl and case 6 in
	 * getColumnText; reordering the columns would move the status colouring onto another column.
	 */
	private static final int COL_STATUS_INDEX = 6;
	
	/**
	 * Shared with the content provider, whose dispose closes this provider when the viewer goes
	 * away.
	 */
	private CashProvider provider = CashProvider.getProvider();
	private ISelectionProvider selectionProvider = null;
	private Table table;
	private TableViewer tableViewer = null;
	private StyledText body;
	private MessageEditorInput input;
	/**
	 * Set only by the table selection listener to the first selected element; read by
	 * getSelectedDoc, getSelectedCash and editSelectedDoc.
	 */
	private Cash selectedCash;
	/**
	 * Replaced as a whole on every reload, never modified in place, and set as the viewer input
	 * each time.
	 */
	private ArrayList<Cash> list;
	private DateChooser dateChooser;
	private Combo combo;
	private BcPlugin plugin = BcPlugin.getDefault();
	private IPreferenceStore prefs = plugin.getPreferenceStore();
	/**
	 * Обработчик события по обновлению списка документов. Вызывается автоматически в тот момент,
	 * когда в провайдере происходят изменения в списке документов
	 * @category {@link IDocListListener}
	 */
	private DocChangeListener docChangeListener;
	private IHandler printDocHandler;

	/**
	 * Returns the same value as getSelectedDoc; editSelectedDoc casts it back to Cash.
	 */
	public Object getSelectedCash()
	{
		return selectedCash;
	}

	/**
	 * Reloads the table with the current combo status and start date, the same query populate
	 * runs, whenever the provider reports that its document list changed.
	 */
	private final class DocChangeListener implements IDocListListener {
		/*(non-Javadoc)
		 * @category {@link IDocListListener}
		 */
		public void docListChanged(Class objClass) {
			// A null current display means the call came from a non-UI thread, so the call is
			// re-posted to the UI thread and this one returns, ensuring the combo and date chooser
			// are read only on the UI thread.
			if (Display.getCurrent() == null) {
				final Class cls = objClass;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						docListChanged(cls);
					}
				});
				return;
			}
			try
			{
				String status = "";
				// The first combo item "все" means no filter, so an empty status is passed; any
				// other item is passed as the exact status text.
				if (!combo.getText().equals("все")) status = combo.getText();
				list = provider.getDocsWithStatus(status, dateChooser.getValue());
				Runnable r = new Runnable() {
					public void run() {
						tableViewer.setInput(list);
					}
				};
				if(Display.getCurrent() != null) r.run();
				else Display.getDefault().asyncExec(r);
			}
			catch(DatabaseException e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	/**
	 * Appends a column to the table, so the order of calls fixes each column's index as used by
	 * the label provider.
	 */
	TableColumn column(int width, String header)
	{
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setWidth(width);
		column.setText(header);
		return column;
	}
	
	public void createPartControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout containerLayout = new GridLayout();
		container.setLayout(containerLayout);
		
		Composite top = new Composite(container, SWT.NONE);
		top.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				true, false));
		GridLayout topLayout = new GridLayout();
		// Six cells: the date label, date chooser, update button, status combo and two empty gap
		// labels.
		topLayout.numColumns = 6;
		top.setLayout(topLayout);
		
		Label dateLabel = new Label(top, SWT.NONE);
		dateLabel.setText("Показывать начиная с даты:");
		dateChooser = new DateChooser(top, SWT.BORDER);
		dateChooser.setLayoutData(new GridData(100, SWT.DEFAULT));
		dateChooser.setLayout(new GridLayout());
		dateChooser.setFooterVisible(true);
		// Defaults the start date to one month before IConst.TODAY, e.g. a TODAY of 15 March gives
		// 15 February.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(IConst.TODAY);
		cal.add(Calendar.MONTH, -1);
		dateChooser.setValue(cal.getTime());
		final Button updateButton = new Button(top, SWT.NONE);
		updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				populate();
			}
		});
		updateButton.setText("Обновить");		
		combo = new Combo(top, SWT.READ_ONLY);
		combo.setItems(new String[] {"все", "принято", "прочитан"});
		// Selects "все" so the first load is unfiltered by status.
		combo.select(0);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(top, SWT.NONE); //гэп
		new Label(top, SWT.NONE); //гэп
		
		tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection() != null) { 
					// With multi-selection only the first element is shown here; an empty
					// selection yields null and clears the text pane.
					selectedCash = (Cash) ((IStructuredSelection)event.getSelection()).getFirstElement();
					if (selectedCash != null && selectedCash.getFields() != null) {
						StringBuilder sb = new StringBuilder();
						for (CashField f : selectedCash.getFields()) {							
							// One line per field in the form "name: value", in the order of the
							// document's field list.
							sb.append(f.getDicField().getFieldName() + ": " +f.getFieldValue() + "\n");
						}
						body.setText(sb.toString());
					} else body.setText("");
				} else body.setText("");	
				// The adapter is assigned later in createPartControl, so forwarding happens only
				// once it exists.
				if (selectionProvider != null) {
					selectionProvider.setSelection(event.getSelection());
				}
			}

		});		
		
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);		
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_table.heightHint = 58;
		table.setLayoutData(gd_table);
		
		// Eight columns, indexes 0 to 7; columns 1 to 5 take their text from the document's fields
		// by list position.
		column(  80,"Дата");
		column( 250,"Подразделение банка");
		column( 100,"Дата выдачи");
		column( 100,"Сумма");
		column( 100,"Счёт");
		column( 100,"Получатель");
		column( 100,"Статус");
		column( 150,"Дата и время отправки");
		
		final Color colorRed = ResourceManager.getColor(SWT.COLOR_RED);
		final Color colorGreen = ResourceManager.getColor(SWT.COLOR_GREEN);
		final Color colorMagenta = ResourceManager.getColor(SWT.COLOR_DARK_MAGENTA);
		final Color colorDarkGreen = ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
		final Color colorDarkBlue = ResourceManager.getColor(SWT.COLOR_DARK_BLUE);
		
		// Closing the provider is tied to viewer disposal rather than to this editor's dispose
		// method.
		tableViewer.setContentProvider(new ArrayContentProvider() {
			public void dispose() {
				provider.close();
			}
		});

		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {
			public String getColumnText(Object element, int columnIndex) {
				String text = "";
				Cash cash = (Cash) element;
				switch (columnIndex) {
				case 0:
					text = Utils.dateToString(cash.getCreated());
					break;
				case 1:
					// Fields are read by position 0 to 4, so the field order returned by the
					// provider decides what each column means.
					text = cash.getFields().get(0).getFieldValue();
					break;
				case 2:
					text = cash.getFields().get(1).getFieldValue();
					break;
				case 3:
					text = cash.getFields().get(2).getFieldValue();
					break;
				case 4:
					text = cash.getFields().get(3).getFieldValue();
					break;
				case 5:
					text = cash.getFields().get(4).getFieldValue();
					break;
				case 6: 
					text = cash.getStatus();
					break;
				case 7:
					text = (cash.getSentTime() != null) ? Utils.dateTimeToString(cash.getSentTime()) : "";
					break;
				case 8:
					text = (cash.getComment() != null) ? cash.getComment() : "";
					break;
				default:
					break;
				}
				return text;
			}
			public Color getForeground(Object element, int columnIndex) {
				Cash doc = (Cash) element;
				// Only the status column is coloured; statuses not listed fall back to the default
				// foreground.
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
		
		// A double-click or Enter on a row edits the first selected document; any exception is
		// reported rather than propagated to the viewer.
		tableViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				try {
					editSelectedDoc(false);
				}
				catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		});
		
		// Loads the initial list with the default filters; the change listener is registered only
		// afterwards, once every widget it reads exists.
		populate();
		
		// Placed below the table; both grab vertical space, so they share the editor height.
		body = new StyledText(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		body.setEditable(false);
		body.setTopMargin(10);
		body.setRightMargin(10);
		body.setLeftMargin(10);
		body.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				
		docChangeListener = new DocChangeListener(); 
		// Registered after all widgets exist because the listener reads the combo, date chooser
		// and viewer.
		provider.addDocChangeListener(docChangeListener);
		
		MenuManager tableMenuMgr = new MenuManager("#PopupMenu");
		// The "additions" group gives menu contributions registered under the id below a place to
		// insert their items.
		tableMenuMgr.add(new Separator("additions"));	
		Menu tableContextMenu = tableMenuMgr.createContextMenu(table);
		table.setMenu(tableContextMenu);	
		getSite().registerContextMenu("ru.telronor.bclient.editors.CashEditor.tableContextMenu", 
				tableMenuMgr, tableViewer);
		
		selectionProvider = new SelectionProviderAdapter() {
			public ISelection getSelection() {
					// Returns an empty selection once the table is disposed, so callers asking
					// after close get no stale elements.
					if (tableViewer != null && tableViewer.getTable() != null && !tableViewer.getTable().isDisposed())
						return tableViewer.getSelection();
					else
						return StructuredSelection.EMPTY;
			}
		};

		getSite().setSelectionProvider(selectionProvider);
		
		tableViewer.setInput(list);
		
		createHandlers();
		
	}

	public void setFocus() {
		if (tableViewer != null)
			tableViewer.getControl().setFocus();
	}
	
	/**
	 * Reads the filters, queries the provider and replaces the list and viewer input; on
	 * DatabaseException the error is reported and the previous list stays shown.
	 */
	private void populate()
	{
		try
		{
			String status = "";  
			if (!combo.getText().equals("все")) status = combo.getText();
		     list = provider.getDocsWithStatus(status, dateChooser.getValue());
		    tableViewer.setInput(list);
		}
		catch (DatabaseException e)
		{
			ExceptionHandler.handleException(e);
		}		
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
		// The cast fails with a ClassCastException for any other input type, which aborts opening
		// the editor.
		this.input = (MessageEditorInput)input;

		setPartName(input.getName());	
	}

	/**
	 * The editor never becomes dirty; edits are saved immediately in editSelectedDoc, so the save
	 * methods do nothing.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
	
	public void dispose() {
		// Stops the provider from calling back into this editor's widgets after they are disposed.
		if (docChangeListener != null) provider.removeDocChangeListener(docChangeListener);
		super.dispose();
	}

	/* (non-Javadoc)
	 * @category {@link IDocListPart}
	 */
	@Override
	public Object getSelectedDoc() {
		return selectedCash;
	}
	
	@Override
	public Collection<Object> getSelectedDocs() {
		// Unlike getSelectedDoc, returns every selected element, in selection order.
		IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
		if (sel == null) return null;
		return sel.toList();
	}

	/* (non-Javadoc)
	 * @category {@link IDocListPart}
	 */
	@Override
	public String getReportTemplate() {
		// Base template name; the print handler appends the cash dictionary id, e.g. "Cash" with
		// id 3 gives "Cash3".
		return "Cash";
	}

	/* (non-Javadoc)
	 * @category {@link IDocListPart}
	 */
	public void editSelectedDoc(boolean viewOnly) throws Exception {
		Cash cash = (Cash)getSelectedCash();
		// Documents without fields cannot be shown in the dialog, so nothing happens for them.
		if (cash == null || cash.getFields() == null) return;
		
		// Only documents with status "новый" can be edited; for any other status the call returns
		// silently.
		if (!cash.getStatus().equals("новый")) return;
		
		CashDialog dlg = new CashDialog(getSite().getShell(), cash);
		int result = dlg.open();
		// On OK the document returned by the dialog is saved through the provider and focus
		// returns to the table; on cancel nothing is saved.
		if (result == Window.OK) {
			cash = dlg.getCash();
			provider.save(cash);
			tableViewer.getControl().setFocus(); 
		}
		return;
	}
	
	public Iterable<ISignableDoc> getSignableDocs()
	{
		IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
		// Casts every selected element to ISignableDoc, so all rows in this table must implement
		// it.
		return sel.toList();
	}
	private void createHandlers() {
		IHandlerService handlerService = getSite().getService(IHandlerService.class);
		//печатаем выделенный документ
		printDocHandler = new AbstractHandler() {
			@Override
			public Object execute(ExecutionEvent event) {
				IReport report = ReportFactory.getInstance().getImplementation();
				try { 				
					//Берем текущий документ. Нет сообщение о ошибке
					Collection<Object> docs = getSelectedDocs();
					// Printing requires exactly one selected document; none or several gives an
					// information message and no report.
					if(docs == null || docs.size() != 1) {
						MessageDialog.openInformation(getSite().getShell(), 
								"Информация", "Для печати необходимо выбрать один документ");
						return null;
					}
					Cash cash = (Cash) docs.toArray()[0];
					Map<String,String> map = new HashMap<String, String>();
					if (cash.getFields() != null) {
						for (CashField field : cash.getFields()) {
							//если поле с типом дата, то преобразуем его в правильный формат
							if (field.getDicField().getFieldType().equals("date")) {
								map.put(field.getDicField().getId()+"", 
										Utils.getFormatedDate(field.getFieldValue())); 
								continue;
							}
							map.put(field.getDicField().getId()+"", field.getFieldValue());
						}
					}
					Sign sign = ((ISignableDoc)cash).getSign();
					// Signature lines are added only for signed documents, while "Comment" is
					// always present, as an empty string when there is none.
					if (sign != null) {
						map.put("Sign", 
								"Документ подписан ЭЦП " + sign.getOwner() + ", дата/время подписи: " + 
								Utils.dateTimeToString(sign.getSigned()) + ", алгоритм подписи: " + sign.getAlgName());
						map.put("SignValue", 
								"Отпечаток подписи: " + Utils.base64encode(sign.getSignature()));
					} 
					if (cash.getComment() != null && !cash.getComment().isEmpty()) {
						map.put("Comment", cash.getComment());
					} else {
						map.put("Comment", "");
					}
					// The template name selects a per-dictionary report, and the one-element
					// selection is passed with the map.
					report.prepareDocsForPrintAndPreview(getReportTemplate()+ cash.getCashDic().getId(), 
							docs, map);
				} catch(Exception e) {
			    	ExceptionHandler.handleException(e);
			    }
				return null;
			}
		};
		handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);
	}
	
}
