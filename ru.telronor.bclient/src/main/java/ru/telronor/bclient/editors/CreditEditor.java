/*
 * Shows credit applications in an Eclipse editor as a table filtered by a start date and a status,
 * with a read-only text pane below it listing the fields of the selected credit. The date chooser,
 * status combo, viewer and shared CreditProvider are the state that populate and DocChangeListener
 * both read to reload the list, either on the update button or when the provider reports a change.
 * Opening a row either opens a PDF, prints a report, or edits the credit in CreditDialog and saves
 * it. printDoc builds the report map from one selected credit, and a print command handler is
 * registered once the widgets exist.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;
import com.wdev91.comp4swt.core.DateChooser;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.window.Window;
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
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.CreditDialog;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportException;
import ru.telronor.bclient.report.ReportFactory;

public class CreditEditor extends EditorPart implements ISignableDocListPart,  IDocListPart {

	/** The Editor ID. */
	public static final String ID = "ru.telronor.bclient.editors.CreditEditor"; //$NON-NLS-1$
	/** The printDoc command ID. */
	private static final String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc"; //$NON-NLS-1$
	/** The Status column number. */
	private static final int COL_STATUS_INDEX = 2;
	/** The table. */
	private Table table;
	/** The document list provider. */
	private CreditProvider provider = CreditProvider.getProvider();
	/** The tableViewer. */
	private TableViewer tableViewer = null;

	/**
	 * Created at the end of createPartControl, after the table listener is added, so it stays null
	 * until then and the listener checks it before forwarding selections.
	 */
	private ISelectionProvider selectionProvider = null;

	/** The body text. */
	private StyledText body;

	/** The input document. */
	private MessageEditorInput input;

	/**
	 * Set only by the table's selection listener to the first selected element, or null when the
	 * selection is empty; getSelectedCredit, getSelectedDoc and editSelectedDoc all read this
	 * field rather than the viewer.
	 */
	private Credit selectedCredit;

	/** The document list. */
	private ArrayList<Credit> list;

	/** The date chooser. */
	private DateChooser dateChooser;

	/** The state selection combo. */
	private Combo combo;

	/** The BC Plugin instance. */
	private BcPlugin plugin = BcPlugin.getDefault();

	/** The preferences. */
	private IPreferenceStore prefs = plugin.getPreferenceStore();

	/** The document list change listener. */
	private DocChangeListener docChangeListener;

	/** The printDoc handler. */
	private IHandler printDocHandler;
	
		/**
		 * Returns the cached first selected credit, which may be null; with several rows selected
		 * the other rows are ignored here.
		 */
		public Object getSelectedCredit() {
		return selectedCredit;
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		final GridLayout containerLayout = new GridLayout();
		container.setLayout(containerLayout);
		Composite top = new Composite(container, SWT.NONE);
		top.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		final GridLayout topLayout = new GridLayout();
		// Six cells per row: the label, date chooser, update button, status combo and two empty
		// labels that fill the last two cells.
		topLayout.numColumns = 6;
		top.setLayout(topLayout);

		final Label dateLabel = new Label(top, SWT.NONE);
		dateLabel.setText("Показывать начиная с даты:");

		dateChooser = new DateChooser(top, SWT.BORDER);
		dateChooser.setLayoutData(new GridData(100, SWT.DEFAULT));
		dateChooser.setLayout(new GridLayout());
		dateChooser.setFooterVisible(true);

		// The default start date is one calendar month before IConst.TODAY; for 15 March it is 15
		// February, and Calendar.add clamps 31 March to the last day of February.
		Calendar cal = Calendar.getInstance();
		cal.setTime(IConst.TODAY);
		cal.add(Calendar.MONTH, -1);
		dateChooser.setValue(cal.getTime());

		final Button updateButton = new Button(top, SWT.NONE);
		updateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				populate();
			}
		});
		updateButton.setText("Обновить");

		combo = new Combo(top, SWT.READ_ONLY);
		// The first entry "все" is treated by populate and DocChangeListener as no status filter;
		// the other two entries are passed to the provider as the status text.
		combo.setItems(new String[] { "все", "принято", "прочитан" });
		combo.select(0);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(top, SWT.NONE);

		new Label(top, SWT.NONE);

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		// Fills the text pane from the first selected credit only, one "name: value" line per
		// field. The site's selection provider is told about every selection.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				if (null != event.getSelection()) {
					selectedCredit = (Credit) ((IStructuredSelection) event.getSelection()).getFirstElement();
					if (selectedCredit != null && selectedCredit.getFields() != null)  {
						StringBuilder sb = new StringBuilder();
						for(CreditField field : selectedCredit.getFields())
							sb.append(field.getDicField().getFieldName() + ": " +field.getFieldValue() + "\n");
						body.setText(sb.toString());
						if (selectionProvider != null) {
							selectionProvider.setSelection(event.getSelection());
						}
						return;
					}
				}
				body.setText("");
				if (selectionProvider != null) {
					selectionProvider.setSelection(event.getSelection());
				}
			}
		});

		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		final GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Both the table and the text pane grab vertical space, so this hint only sets a minimum
		// preferred height for the table.
		tableData.heightHint = 58;
		table.setLayoutData(tableData);

		final TableColumn colDate = new TableColumn(table, SWT.NONE);
		colDate.setWidth(100);
		colDate.setText("Дата");

		final TableColumn colSubject = new TableColumn(table, SWT.NONE);
		colSubject.setWidth(250);
		colSubject.setText("Вид заявления/заявки");

		final TableColumn colState = new TableColumn(table, SWT.NONE);
		colState.setWidth(100);
		colState.setText("Статус");

		final TableColumn colRecipient = new TableColumn(table, SWT.NONE);
		colRecipient.setWidth(150);
		colRecipient.setText("Дата и время отправки");

		final TableColumn colComment = new TableColumn(table, SWT.NONE);
		colComment.setWidth(300);
		colComment.setText("Комментарий Банка");

		// Colors are obtained from ResourceManager and shared by the label provider for every row,
		// so no row creates its own Color.
		final Color colorRed = ResourceManager.getColor(SWT.COLOR_RED);
		final Color colorGreen = ResourceManager.getColor(SWT.COLOR_GREEN);

		final Color colorMagenta = ResourceManager.getColor(SWT.COLOR_DARK_MAGENTA);
		final Color colorDarkGreen = ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
		final Color colorDarkBlue = ResourceManager.getColor(SWT.COLOR_DARK_BLUE);

		// Disposing the viewer's content provider also closes the CreditProvider this editor reads
		// from, so the provider is closed together with the table.
		tableViewer.setContentProvider(new ArrayContentProvider() {

			@Override
			public void dispose() {
				provider.close();
			}

		});
		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {

			@Override
			public String getColumnText(Object element, int columnIndex) {
				String text = "";
				Credit credit = (Credit) element;
				switch (columnIndex) {
				case 0:
					// Columns 0 to 4 match the five TableColumns created above in order; any other
					// index leaves the text empty.
					text = Utils.dateToString(credit.getCreated());
					break;
				case 1:
					text = credit.getCreditDic().getName();
					break;
				case 2:
					text = credit.getStatus();
					break;
				case 3:
					// A credit that has not been sent yet shows an empty sent-time cell instead of
					// a formatted date.
					text = (credit.getSentTime() != null ? Utils.dateTimeToString(credit
							.getSentTime()) : "");
					break;
				case 4:
					text = (credit.getComment() != null ? credit.getComment() : "");
					break;
				}
				return text;
			}

			@Override
			public Color getForeground(Object element, int columnIndex) {
				Credit doc = (Credit) element;
				// Only the status column is colored, and only for the listed status strings; every
				// other status or column falls back to the default foreground of
				// TableColorFontLabelProvider.
				if (columnIndex == COL_STATUS_INDEX) {
					String s = doc.getStatus();
					if (s.equals("отвергнут") || s.equals("не найден"))
						return colorRed;
					if (s.equals("подписан"))
						return colorMagenta;
					if (s.equals("исполнен"))
						return colorDarkBlue;
					if (s.equals("доставлен"))
						return colorGreen;
					if (s.equals("на исполнении"))
						return colorDarkGreen;
				}
				return super.getForeground(element, columnIndex);
			}

		});
		tableViewer.addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				try {
					// Double-click or Enter opens the row for editing rather than view-only, and
					// any failure is reported through ExceptionHandler instead of escaping the
					// listener.
					editSelectedDoc(false);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}

		});
		// populate needs combo, dateChooser and tableViewer, which are all created above this
		// call.
		populate();

		body = new StyledText(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		body.setEditable(false);
		body.setTopMargin(10);
		body.setRightMargin(10);
		body.setLeftMargin(10);
		body.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));

		final GridData gd_messageText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		body.setLayoutData(gd_messageText);

		docChangeListener = new DocChangeListener();
		// The listener is registered with the provider here and removed in dispose.
		provider.addDocChangeListener(docChangeListener);

		MenuManager tableMenuMgr = new MenuManager("#PopupMenu");
		tableMenuMgr.add(new Separator("additions"));
		Menu tableContextMenu = tableMenuMgr.createContextMenu(table);
		table.setMenu(tableContextMenu);
		getSite().registerContextMenu("ru.telronor.bclient.editors.CreditEditor.tableContextMenu", tableMenuMgr,
				tableViewer);
		// The site sees the viewer's live selection, or an empty selection once the table is
		// disposed, so callers asking after disposal get no stale rows.
		selectionProvider = new SelectionProviderAdapter() {
			public ISelection getSelection() {
				if (tableViewer != null) {
					if (tableViewer.getTable() != null && !tableViewer.getTable().isDisposed())
						return tableViewer.getSelection();
				}
				return StructuredSelection.EMPTY;
			}
		};
		getSite().setSelectionProvider(selectionProvider);
		tableViewer.setInput(list);
		// Handlers are created last, when the viewer that printDoc reads already exists.
		createHandlers();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		if (tableViewer != null)
			tableViewer.getControl().setFocus();
	}

	private void populate() {
		try {
			// An empty status string is sent when "все" is chosen; otherwise the combo text is
			// sent as is, e.g. "принято".
			String status = "";
			if (!combo.getText().equals("все"))
				status = combo.getText();
			// Replaces the whole list, so rows are reloaded from the provider on each call rather
			// than merged.
			list = provider.getDocsWithStatus(status, dateChooser.getValue());
			tableViewer.setInput(list);
		} catch (DatabaseException e) {
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @param monitor
	 *            the progress monitor or null
	 */
	public void doSave(IProgressMonitor monitor) {
		// not implemented
	}

	/**
	 * Not implemented.
	 */
	public void doSaveAs() {
		// not implemented
	}

	/**
	 * Initializes the editor part with a site and input.
	 * 
	 * @param site
	 *            the editor site
	 * @param input
	 *            the editor input
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		// The input must be a MessageEditorInput; any other input type makes this cast throw
		// ClassCastException during init.
		this.input = (MessageEditorInput) input;
		setPartName(input.getName());
	}

	/**
	 * Returns false.
	 */
	public boolean isDirty() {
		return false;
	}

	/**
	 * Returns false.
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Releases the resources used by the part.
	 * 
	 * @see org.eclipse.ui.part.EditorPart#dispose()
	 */
	@Override
	public void dispose() {
		// Unregisters the listener so the provider no longer calls back into this part after its
		// widgets are gone.
		if (docChangeListener != null)
			provider.removeDocChangeListener(docChangeListener);
		super.dispose();
	}

	// @see ru.telronor.bclient.IDocListPart#getSelectedDoc()
	public Object getSelectedDoc() {
		return selectedCredit;
	}

	// @see ru.telronor.bclient.IDocListPart#getSelectedDocs()
	@SuppressWarnings("unchecked")
	public Collection<Object> getSelectedDocs() {
		// With nothing selected the viewer returns an empty selection, so the result is an empty
		// list and printDoc shows its one-document message.
		final IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel == null)
			return null;
		return sel.toList();
	}

	// @see ru.telronor.bclient.IDocListPart#getReportTemplate()
	public String getReportTemplate() {
		return "Credit";
	}
	
	// @see ru.telronor.bclient.IDocListPart#editSelectedDoc()
	public void editSelectedDoc(boolean viewOnly) throws Exception  {
		Credit credit = (Credit)getSelectedCredit();
		
		if (credit != null && credit.getFields() != null) {
			
			// Credits whose dictionary id equals 2 open a PDF named after the credit oid instead
			// of a dialog, preferring the "_signed_signed.pdf" file, then "_signed.pdf", then
			// plain ".pdf"; these are relative paths, so they resolve against the process working
			// directory.
			if ((credit.getCreditDic()).getId() == 2 ) {
				// открываем договор, сначала подписанные версии
				if (new File(credit.getOid()+"_signed_signed.pdf").isFile())
					Utils.openFile(credit.getOid() + "_signed_signed.pdf");
				else if (new File(credit.getOid()+"_signed.pdf").isFile())
					Utils.openFile(credit.getOid() + "_signed.pdf");
				else Utils.openFile(credit.getOid() + ".pdf");
					
				return;
			}
			// Only credits in status "новый" can be edited; any other status prints the credit
			// through the current report implementation instead.
			if (!credit.getStatus().equals("новый")) {
				printDoc(ReportFactory.getInstance().getImplementation());
				return;
			}
			CreditDialog dlg = new CreditDialog(getSite().getShell(), credit);

			
			// The credit is saved only when the dialog closes with OK; cancelling leaves the
			// stored credit unchanged.
			if (dlg.open() == Window.OK) {
				credit = dlg.getCredit();
				provider.save(credit);
				tableViewer.getControl().setFocus();
			}	
		}
	}

	// @see ru.telronor.bclient.ISignableDocListPart#getSignableDocs()
	public Iterable<ISignableDoc> getSignableDocs() {
		final IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		// The selection elements are returned through an unchecked cast, so every selected row
		// must be a Credit that implements ISignableDoc, as printDoc also relies on.
		return sel.toList();
	}

	void printDoc(IReport report) throws ReportException {
		Collection<Object> docs = getSelectedDocs();
		// Printing needs exactly one selected row; zero or several rows show an information
		// message and print nothing.
		if (docs == null || docs.size() != 1) {
			MessageDialog.openInformation(getSite().getShell(), "Информация",
					"Для печати необходимо выбрать один документ");
			return;
		}

		Credit credit = (Credit) docs.toArray()[0];

		Map<String, String> map = new HashMap<String, String>();
		
		if (credit.getFields() != null)
			for (CreditField field : credit.getFields()) {
				// Map keys are dictionary field ids as strings, e.g. id 7 becomes "7"; values of
				// fields typed "date" are reformatted through Utils.getFormatedDate, and others
				// are passed unchanged.
				if (field.getDicField().getFieldType().equals("date")) 
					map.put(field.getDicField().getId()+"", Utils.getFormatedDate(field.getFieldValue()));
				else
					map.put(field.getDicField().getId()+"", field.getFieldValue());
			}
		// Signature details are added under "Sign" and "SignValue" only when the credit has a
		// signature, so templates see no such keys for unsigned credits.
		Sign sign = ((ISignableDoc)credit).getSign();
		if (sign != null) {
			map.put("Sign", "Документ подписан ЭЦП "+sign.getOwner()+ ", дата/время подписи: " + Utils.dateTimeToString(sign.getSigned()) + ", алгоритм подписи: " + sign.getAlgName());
			map.put("SignValue", sign.getKeyOwnerName());
		}
		// "Comment" is always put, as an empty string when the comment is null or empty.
		map.put("Comment", credit.getComment() != null && !credit.getComment().isEmpty()? credit
				.getComment() : "");
		
		// The template name is "Credit" followed by the credit dictionary id, e.g. id 3 gives
		// "Credit3".
		report.prepareDocsForPrintAndPreview(this.getReportTemplate() + credit.getCreditDic().getId(), docs, map);
	}
	
	/**
	 * Формирует идентификационную строку
	 * 
	 * @param cert
	 *            - сертификат ключа пользователя
	 * @return имя субъекта сертификата
	 */
	static String requisitesExtract(final X509Certificate cert) {
		// Returns the certificate subject distinguished name in the RFC 2253 string form that
		// X500Principal.getName produces.
		return cert.getSubjectX500Principal().getName();
	}

	/**
	 * Creates and activates handlers.
	 */
	@SuppressWarnings("restriction")
	private void createHandlers() {
		IHandlerService handlerService = getSite().getService(IHandlerService.class);

		// The handler prints the current selection through the same printDoc path as
		// editSelectedDoc and reports failures through ExceptionHandler instead of throwing them
		// to the command framework.
		printDocHandler = new AbstractHandler() {

			public Object execute(final ExecutionEvent event) {
				try {
					printDoc(ReportFactory.getInstance().getImplementation());
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
				return null;
			}
		};
		handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);
	}

	/**
	 * Reloads the table with the same date and status filter as populate whenever the provider
	 * reports a change; the changed class passed in is not used.
	 */
	private final class DocChangeListener implements IDocListListener {

		public void docListChanged(Class objClass) {
			Runnable r = new Runnable() {
				public void run() {
					try {
						String status = "";
						if (!combo.getText().equals("все"))
							status = combo.getText();

						list = provider.getDocsWithStatus(status, dateChooser.getValue());
						tableViewer.setInput(list);
					} catch (DatabaseException e) {
						ExceptionHandler.handleException(e);
					}
				}
			};
			// Document-list changes can arrive off the UI thread. The widgets are read and the
			// viewer is touched only on the UI thread: directly if
			// this thread has a Display, otherwise through asyncExec.
			if (Display.getCurrent() != null)
				r.run();
			else
				Display.getDefault().asyncExec(r);
		}
	}
}
