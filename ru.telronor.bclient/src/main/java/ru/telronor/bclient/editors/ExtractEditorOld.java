/*
 * An Eclipse editor that shows account balance rows from a start date onward and, for a chosen
 * row, the transactions of that day's bank extract. The "Вывести" button sends the date and the
 * account filter to the shared ExtractProvider and fills the upper balance table. Selecting a
 * balance row sets the provider's account and date, loads the extract, fills the summary labels
 * and shows its transactions in the lower table. The current extract is kept in one field that the
 * transaction label provider, the print button and clearForm all depend on. The editor subscribes
 * to provider change events when its controls are built, stops in dispose, and re-runs the query
 * when a change arrives.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;
import com.wdev91.comp4swt.core.DateChooser;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.StatusLineManager;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.SimpleTableLabelProvider;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.ExtractProvider;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Implements IDocListPart so that shared document commands can ask it for the selected
 * transactions and a report template, and IDocListListener so the provider can tell it to reload.
 */
public class ExtractEditorOld extends EditorPart implements IDocListPart, IDocListListener {
	private Table saldoTable;
	
	/**
	 * Sentinel entry kept at index 0 of the account combo; while it is selected the saldo query
	 * gets a null account, meaning no account filter.
	 */
	private static final String ALL_ACCOUNTS = "(Все счета)";

	public static final String ID = "ru.telronor.bclient.editors.ExtractEditorOld";
	
	
	/**
	 * Command id under which printDocHandler is activated in createHandlers.
	 */
	private static final String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";

	private Text purpose;
	private Table extractTable;
	private Combo accountCombo;
	private Label inSumLabel;
	private Label prevDateLabel;
	private Label debitTurnLabel;
	private Label creditTurnLabel;
	private Label outSumLabel;
	
	/**
	 * The extract loaded for the selected balance row, or null before any load, after a new query
	 * and after clearForm; the lower table's label provider asserts it is non-null.
	 */
	private Extract extract;
	/**
	 * One provider instance for the whole editor; its account and date are overwritten on each
	 * balance-row selection before populate is called.
	 */
	private ExtractProvider extractProvider = ExtractProvider.getProvider();
	private TableViewer extractTableViewer;
	private DecimalFormat decFmt;
	private DateFormat dateFmt;
	/**
	 * Date-and-time format for the "as of" column of the balance table, while dateFmt covers
	 * date-only columns.
	 */
	private DateFormat tmFmt;
	
	private IHandler printDocHandler;
	
	/**
	 * Kept as a field so that docListChanged can fire its selection listener to repeat the query;
	 * it stays null until createPartControl runs.
	 */
	private Button getExtractButton = null;
	private DateChooser dateChooser;
	
	/**
	 * @return the extract
	 */
	public Extract getExtract() {
		return extract;
	}

	/**
	 * Create contents of the editor part
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The shared number and date formats are fetched before any viewer is built, because both
		// label providers and the summary labels read these fields.
		decFmt = ((Application) Globals.getApplication()).getDecFmt();
		dateFmt = ((Application) Globals.getApplication()).getDateFmt();
		tmFmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		{
			Composite top = new Composite(container, SWT.NONE);
			top.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			GridLayout topLayout = new GridLayout();
			topLayout.numColumns = 7;
			top.setLayout(topLayout);
			{
				Button updateButton = new Button(top, SWT.NONE);
				updateButton.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/network.png"));
				updateButton.setText("Новый запрос выписки");
				updateButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The sync command is run by id through the site's handler service; any
						// failure, including an unknown command, is rethrown as a RuntimeException
						// carrying only a fixed message.
						IHandlerService handlerService = getSite().getService(IHandlerService.class);
						try {
							handlerService.executeCommand("ru.telronor.bclient.commands.ServerSync", null);
						} catch (Exception e1) {
							throw new RuntimeException("Команда обновления не найдена");
						}
					}
				});
			}
			{
				Label accountLabel = new Label(top, SWT.NONE);
				accountLabel.setText("Счет");
			}
			{
				accountCombo = new Combo(top, SWT.READ_ONLY);
				accountCombo.setTextLimit(20);
				GridData accountComboLayoutData = new GridData(150, SWT.DEFAULT);
				accountCombo.setLayoutData(accountComboLayoutData);
				accountCombo.add(ALL_ACCOUNTS);
				accountCombo.select(0);
				// The account list is rebuilt every time the combo gains focus, so it reflects the
				// provider's current accounts while keeping the previous choice when it still
				// exists.
				accountCombo.addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent e) {
						// Read before removeAll, because clearing the items also clears the
						// displayed text.
						String defaultAcc = accountCombo.getText();
						accountCombo.removeAll();
						accountCombo.add(ALL_ACCOUNTS);
						try {
							List<String> accounts = extractProvider.getAvailableAccounts();
							// index 0 is taken by the "all accounts" entry
							int i = 1;
							int iSel = 0;
							// Accounts fill indexes from 1 up; with accounts A, B, C and previous
							// text B, B lands at index 2 and is reselected, while a vanished
							// account leaves iSel at 0, the all-accounts entry.
							for (String acc : accounts) {
								accountCombo.add(acc);
								if (acc.equals(defaultAcc)) {
									iSel = i;
								}
								i++;
							}
							accountCombo.select(iSel);
						} catch (DatabaseException e1) {
							// ignored: the list keeps only the "all accounts" entry, which is selected
							accountCombo.select(0);
						}
						super.focusGained(e);
					}
				});
			}
			{
				Label filterLabel = new Label(top, SWT.NONE);
				filterLabel.setText("фильтр");
			}
			
			{
				dateChooser = new DateChooser(top, SWT.BORDER);
				GridData gridData = new GridData();
				gridData.widthHint = 100;
				gridData.heightHint = SWT.DEFAULT;
				dateChooser.setLayoutData(gridData);
				dateChooser.setFooterVisible(true);
				dateChooser.setLayout(new GridLayout());
				// The default start date is three months before IConst.TODAY; Calendar.add keeps
				// the day of month but clamps it, so day 31 becomes the last day of a shorter
				// target month.
				Calendar cal = Calendar.getInstance();
				cal.setTime(IConst.TODAY);
				cal.add(Calendar.MONTH, -3);
				dateChooser.setValue(cal.getTime());
			}
			{
				getExtractButton = new Button(top, SWT.NONE);
				getExtractButton.setText("Вывести");
			}
		}
		
		// The upper pane holds the balance table and print button, the lower pane the extract; the
		// 1:2 weights are applied after both panes are built.
		SashForm sashForm = new SashForm(container, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite saldoComposite = new Composite(sashForm, SWT.NONE);
		saldoComposite.setLayout(new GridLayout());
		
		final TableViewer saldoTableViewer = new TableViewer(saldoComposite, SWT.BORDER | SWT.FULL_SELECTION);
		saldoTable = saldoTableViewer.getTable();
		saldoTable.setLinesVisible(true);
		saldoTable.setHeaderVisible(true);
		saldoTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		{
			TableColumn colSaldoTm = new TableColumn(saldoTable, SWT.NONE);
			colSaldoTm.setWidth(156);
			colSaldoTm.setText("По состоянию на");
		}
		{
			TableColumn colSaldoDate = new TableColumn(saldoTable, SWT.NONE);
			colSaldoDate.setWidth(88);
			colSaldoDate.setText("Дата");
		}
		{
			TableColumn colSaldoAccount = new TableColumn(saldoTable, SWT.NONE);
			colSaldoAccount.setWidth(174);
			colSaldoAccount.setText("Счет");
		}
		{
			TableColumn colSaldoInRest = new TableColumn(saldoTable, SWT.RIGHT);
			colSaldoInRest.setWidth(117);
			colSaldoInRest.setText("Вх. остаток");
		}
		{
			TableColumn colSaldoOutRest = new TableColumn(saldoTable, SWT.RIGHT);
			colSaldoOutRest.setWidth(117);
			colSaldoOutRest.setText("Исх. остаток");
		}
		{
			TableColumn colSaldoDebitTurn = new TableColumn(saldoTable, SWT.RIGHT);
			colSaldoDebitTurn.setWidth(117);
			colSaldoDebitTurn.setText("Расход");
		}
		{
			TableColumn colSaldoCreditTurn = new TableColumn(saldoTable, SWT.RIGHT);
			colSaldoCreditTurn.setWidth(117);
			colSaldoCreditTurn.setText("Приход");
		}
		{
			TableColumn colSaldoPrevDate = new TableColumn(saldoTable, SWT.NONE);
			colSaldoPrevDate.setWidth(150);
			colSaldoPrevDate.setText("Дата посл. движения по счету");
		}
        {
        	TableColumn colSumBlock = new TableColumn(saldoTable, SWT.NONE);
        	colSumBlock.setWidth(150);
        	colSumBlock.setText("Сумма приостановления");
        }
        {
        	TableColumn colBlockCredo = new TableColumn(saldoTable, SWT.NONE);
        	colBlockCredo.setWidth(150);
        	colBlockCredo.setText("Кред. блокировка");
        }
        {
        	TableColumn colIsStop = new TableColumn(saldoTable, SWT.NONE);
        	colIsStop.setWidth(100);
        	colIsStop.setText("Блокировка операций (полная)");
        }
        
        // Dark blue is applied only to column 0, the "as of" time, through getForeground below.
        final Color saldoTmColor = SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE);

		saldoTableViewer.setContentProvider(new ArrayContentProvider());
		saldoTableViewer.setLabelProvider(new TableColorFontLabelProvider() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				Assert.isLegal(element instanceof Saldo);
				String text = "";
				Saldo saldo = (Saldo) element;
				switch (columnIndex) {
				case 0:
					text = saldo.getTm() ==  null || saldo.getTm().equals(IConst.NULL_DATE) ? "" : tmFmt.format(saldo.getTm());
					break;
				case 1:
					text = saldo.getDate() == null || saldo.getDate().equals(IConst.NULL_DATE) ? "" : dateFmt.format(saldo.getDate());
					break;
				case 2:
					// String.format with %s turns a null account into the text "null" instead of
					// throwing.
					text = String.format("%s", saldo.getAccount());
					break;
				case 3: 
					text = decFmt.format(saldo.getInSum());
					break;
				case 4:
					text = decFmt.format(saldo.getOutSum());
					break;
				case 5:
					text = decFmt.format(saldo.getDebitTurn());
					break;
				case 6:
					text = decFmt.format(saldo.getCreditTurn());
					break;
				case 7:
					text = saldo.getPrevWorkDate() ==  null || saldo.getPrevWorkDate().equals(IConst.NULL_DATE) ? "" : dateFmt.format(saldo.getPrevWorkDate());
					break;
				case 8:
					text = decFmt.format(saldo.getSumBlock());
					break;
				case 9:
					text = decFmt.format(saldo.getSummaBlockedByCreditUser());
					break;
				case 10:
					// The full operation block flag is shown as "да" or "нет".
					text = saldo.isStop() ? "да" : "нет";
					break;
				}
				return text; 
			}
			
			@Override
			public Color getForeground(Object element, int columnIndex) {
				if (columnIndex == 0) {
					return saldoTmColor;
				}
				return super.getForeground(element, columnIndex);
			}
		});
		saldoTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// The lower table is emptied before anything else, so a failed load never leaves
				// the previous row's transactions on screen.
				extractTableViewer.setInput(IConst.EMPTY_OBJ_ARR);
				if (!event.getSelection().isEmpty() && event.getSelection() instanceof IStructuredSelection) {
					Saldo saldo = (Saldo) ((IStructuredSelection) event.getSelection()).getFirstElement();
					// Account and date must be set on the provider before populate, which reads
					// them to choose the extract.
					extractProvider.setAccount(saldo.getAccount());
					extractProvider.setDate(saldo.getDate());
					try {
						Object[] obj = extractProvider.populate(true);
						// An empty or null result becomes an ApplicationException, so it ends in
						// the warning dialog and clearForm below rather than in the general error
						// handler.
						if (obj == null || obj.length == 0) {
							throw new ApplicationException("По выбранным дате/счету выписок нет \nили выписки еще не запрошены.", null);
						}
						// Only the first returned object is used, and it must be an Extract or the
						// cast fails into the general handler.
						extract = (Extract) obj[0];

						prevDateLabel.setText(Utils.dateToString(extract.getSaldo().getPrevWorkDate()));
						inSumLabel.setText(decFmt.format(extract.getSaldo().getInSum()));
						debitTurnLabel.setText(decFmt.format(extract.getSaldo().getDebitTurn()));
						creditTurnLabel.setText(decFmt.format(extract.getSaldo().getCreditTurn()));
						outSumLabel.setText(decFmt.format(extract.getSaldo().getOutSum()));
						purpose.setText("");
						// The transactions are set as input only after extract is assigned, which
						// the lower label provider relies on when it asserts extract is non-null.
						extractTableViewer.setInput(extract.getTransactions());
					} catch (ApplicationException ex) {
						MessageDialog.openWarning(getSite().getShell(), "Внимание", ex.getMessage());
						clearForm();
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
						clearForm();
					}
				}
			}
		});
		
		
		Composite bottom = new Composite(sashForm, SWT.NONE);
		GridLayout bottomLayout = new GridLayout();
		bottom.setLayout(bottomLayout);
		{
			Composite header = new Composite(bottom, SWT.NONE);
			header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			GridLayout headerLayout = new GridLayout();
			headerLayout.numColumns = 4;
			header.setLayout(headerLayout);
			{
				Label inSumCaptionLabel = new Label(header, SWT.NONE);
				inSumCaptionLabel.setText("Входящий остаток:");
			}
			{
				inSumLabel = new Label(header, SWT.NONE);
				inSumLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
			}
			{
				Label prevDateCaptionLabel = new Label(header, SWT.NONE);
				prevDateCaptionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
				prevDateCaptionLabel.setText("Дата последней операции:");
			}
			{
				prevDateLabel = new Label(header, SWT.NONE);
				prevDateLabel.setLayoutData(new GridData(80, SWT.DEFAULT));
			}
		}
		{
			extractTableViewer = new TableViewer(bottom, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
			extractTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSelection() != null) {
						// The status line gets every selected transaction; the purpose box shows
						// only the first one's, and an empty selection yields a null first
						// element, which clears the box.
						StatusLineManager.statusDocWithSum(getEditorSite(), ((IStructuredSelection) event.getSelection()).toList());
						Transaction tran = (Transaction) (((IStructuredSelection) event.getSelection()).getFirstElement());
						if (tran != null) {
							purpose.setText(tran.getPurpose());
							return;
						}
					}
					purpose.setText("");
				}
			});
			
			extractTable = extractTableViewer.getTable();
			extractTable.setLinesVisible(true);
			extractTable.setHeaderVisible(true);
			extractTable.setLayoutData(new GridData(GridData.FILL_BOTH));
			{
				TableColumn colDocDate = new TableColumn(extractTable, SWT.NONE);
				colDocDate.setWidth(75);
				colDocDate.setText("Дата док.");
			}
			{
				TableColumn colDocNo = new TableColumn(extractTable, SWT.RIGHT);
				colDocNo.setWidth(54);
				colDocNo.setText("№ док");
			}
			{
				TableColumn colDebitSum = new TableColumn(extractTable, SWT.RIGHT);
				colDebitSum.setWidth(94);
				colDebitSum.setText("Расход");
			}
			{
				TableColumn colCreditSum = new TableColumn(extractTable, SWT.RIGHT);
				colCreditSum.setWidth(94);
				colCreditSum.setText("Приход");
			}
			{
				TableColumn colDocTypeCode = new TableColumn(extractTable, SWT.NONE);
				colDocTypeCode.setWidth(37);
				colDocTypeCode.setText("Вид");
			}
			{
				TableColumn colAccount = new TableColumn(extractTable, SWT.NONE);
				colAccount.setWidth(154);
				colAccount.setText("Счет корреспондента");
			}
			{
				TableColumn colCorrespondent = new TableColumn(extractTable, SWT.NONE);
				colCorrespondent.setWidth(312);
				colCorrespondent.setText("Корреспондент");
			}
			
			extractTableViewer.setContentProvider(new ArrayContentProvider());
			extractTableViewer.setLabelProvider(new SimpleTableLabelProvider() {
				public String getColumnText(Object element, int columnIndex) {
					// Holds because rows reach this table only after extract is assigned, and
					// clearForm sets the input to null when it resets extract.
					Assert.isNotNull(extract);
					Assert.isLegal(element instanceof Transaction);
					Transaction tran = (Transaction)element;
					String ret = "";
					// Decides the direction of each row by comparing the extract's account with
					// the payer's account: if account X pays, the sum goes to the Расход column
					// and the payee is the correspondent; otherwise the sum goes to Приход and the
					// payer is shown.
					boolean isPayer = extract.getAccount().equals(tran.getPayer().getPersonalAcc().getNumber());
					switch(columnIndex) {
					case 0:
						ret = Utils.dateToString(tran.getAccDoc().getDocDate());
						break;
					case 1:
						// The %d conversion needs an integral document number; any other type
						// makes String.format throw.
						ret = String.format("%d", tran.getAccDoc().getDocNo());
						break;
					case 2:
						ret = isPayer ? decFmt.format(tran.getSum()) : "";
						break;
					case 3:
						ret = isPayer ? "" : decFmt.format(tran.getSum());
						break;
					case 4:
						ret = String.format("%d", tran.getDocTypeCode());
						break;
					case 5:
						ret = isPayer ? tran.getPayee().getPersonalAcc().getNumber() : tran.getPayer().getPersonalAcc().getNumber();
						break;
					case 6:
						ret = isPayer ? tran.getPayee().getName() : tran.getPayer().getName();
						break;						
					}
					return ret;
				}
			});
		}
		{
			Composite footer = new Composite(bottom, SWT.NONE);
			footer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			GridLayout footerLayout = new GridLayout();
			footer.setLayout(footerLayout);
			{
				Composite footer1 = new Composite(footer, SWT.NONE);
				footer1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				GridLayout footer1Layout = new GridLayout();
				footer1Layout.numColumns = 4;
				footer1.setLayout(footer1Layout);
				{
					Label turnoverLabel = new Label(footer1, SWT.NONE);
					turnoverLabel.setText("Итого оборотов:  Расход:");
				}
				{
					debitTurnLabel = new Label(footer1, SWT.NONE);
					debitTurnLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
				}
				{
					Label creditCaptionLabel = new Label(footer1, SWT.NONE);
					creditCaptionLabel.setText("     Приход:");
				}
				{
					creditTurnLabel = new Label(footer1, SWT.NONE);
					creditTurnLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
				}
			}
			{
				Composite footer2 = new Composite(footer, SWT.NONE);
				GridLayout footer2Layout = new GridLayout();
				footer2Layout.numColumns = 2;
				footer2.setLayout(footer2Layout);
				{
					Label outSumCaptionLabel = new Label(footer2, SWT.NONE);
					outSumCaptionLabel.setText("Исходящий остаток:");
				}
				{
					outSumLabel = new Label(footer2, SWT.NONE);
					outSumLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
				}
			}
			{
				purpose = new Text(footer, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
				GridData purposeData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				purposeData.heightHint = 40;
				purpose.setLayoutData(purposeData);
			}
		}
		getExtractButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Both tables and the current extract are reset before validation, so an
					// invalid date or a failing query still leaves an empty form.
					extract = null;
					saldoTableViewer.setInput(IConst.EMPTY_OBJ_ARR);
					extractTableViewer.setInput(IConst.EMPTY_OBJ_ARR);
					// A missing start date is reported as an ApplicationException, which the first
					// catch shows as a warning.
					if (Utils.isDateEmpty(dateChooser.getValue())) {
						throw new ApplicationException("Укажите начальную дату", null);
					}
					// The combo text is passed as the account unless it is the all-accounts
					// sentinel, in which case null is sent.
					List<Saldo> saldoList = extractProvider.getSaldoFromDate(dateChooser.getValue(), accountCombo.getText().equals(ALL_ACCOUNTS) ? null : accountCombo.getText());
					saldoTableViewer.setInput(saldoList);
				} catch (ApplicationException ex) {
					MessageDialog.openWarning(getSite().getShell(), "Внимание", ex.getMessage());
					clearForm();
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
					clearForm();
				}
				
			}
		});
		// The "additions" group is the standard slot where contributed menu items are placed;
		// registering with the viewer makes its selection available to those contributions.
		MenuManager tableMenuMgr = new MenuManager("#PopupMenu");
		tableMenuMgr.add(new Separator("additions"));
		Menu tableContextMenu = tableMenuMgr.createContextMenu(extractTable);
		extractTable.setMenu(tableContextMenu);
		getSite().registerContextMenu("ru.telronor.bclient.docList.contextMenu", tableMenuMgr, extractTableViewer);
		
		// Balance input starts as an empty array so the table has content before the first query.
		saldoTableViewer.setInput(IConst.EMPTY_OBJ_ARR);
		Button printExtractButton = new Button(saldoComposite, SWT.NONE);
		printExtractButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing is printed until a balance row has loaded an extract.
				if (extract == null) return;
				IReport report = ReportFactory.getInstance().getImplementation();
				try {
					List<Object> list = new ArrayList<Object>();
					// The transactions are copied into a List of Object to match the report call's
					// parameter type.
					for (Object doc : extract.getTransactions()) {
						list.add(doc);
					}
					Map params = new HashMap();
					Bank bank = ((Application)Globals.getApplication()).getBank();
					params.put("BankName", bank.getName());
					// The BIC is turned into a String by concatenation before being passed to the
					// report.
					params.put("BankBic", bank.getBic() + "");
					params.put("BankAccount", bank.getCorrAccount().getNumber());
					
					// The organization name comes from the plugin's "client_name" preference; an
					// unset key gives the preference store's default value.
					params.put("orgName", BcPlugin.getDefault().getPreferenceStore().getString("client_name"));
					params.put("decFmt", decFmt);
					params.put("dateFmt", ((Application)Globals.getApplication()).getDateFmt());
					
					params.put("account", extract.getAccount());
					// The extract's own account, date and balance figures are passed separately so
					// the report header can show them next to the transaction list.
					params.put("date", extract.getDate());
					params.put("inSum", extract.getSaldo().getInSum());
					params.put("outSum", extract.getSaldo().getOutSum());
					params.put("debitTurn", extract.getSaldo().getDebitTurn());
					params.put("creditTurn", extract.getSaldo().getCreditTurn());
					params.put("prevWorkDate", extract.getSaldo().getPrevWorkDate());
					
					
					report.prepareDocsForPrintAndPreview("Extract", list, params);
				} catch (Exception e1) {
					ExceptionHandler.handleException(e1);
				}
			}
		});
		printExtractButton.setText("Печать выписки");
		extractTableViewer.setInput(IConst.EMPTY_OBJ_ARR);
		// The upper pane gets one third of the height and the lower pane two thirds.
		sashForm.setWeights(new int[] {1, 2});
		// Handlers are created here rather than in init because the site is then fully set up and
		// the viewer that getSelectedDocs reads already exists.
		createHandlers();
		// Subscribes after all controls exist, because docListChanged fires the get-extract
		// button; dispose removes the subscription.
		extractProvider.addDocChangeListener(this);
	}
	
	/**
	 * Resets the current extract, summary labels, purpose and transaction table, but leaves the
	 * balance table and its selection as they are.
	 */
	private void clearForm() {
		extract = null;
		inSumLabel.setText("");
		debitTurnLabel.setText("");
		creditTurnLabel.setText("");
		outSumLabel.setText("");
		prevDateLabel.setText("");
		purpose.setText("");
		extractTableViewer.setInput(null);
	}

	/**
	 * This implementation does nothing.
	 */
	public void setFocus() {
	}
	
	/**
	 * This implementation does nothing.
	 */
	public void doSave(IProgressMonitor monitor) {
	}
	
	/**
	 * This implementation does nothing.
	 */
	public void doSaveAs() {
	}
	
	/**
	 * Stores site and input without checking the input's type; the editor reads nothing from the
	 * input.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}
	
	/**
	 * This implementation returns <code>false</code>.
	 */
	public boolean isDirty() {
		return false;
	}
	
	/**
	 * This implementation returns <code>false</code>.
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Template name used by the print handler for the selected transactions.
	 */
	public String getReportTemplate() {
		return "Transaction";
	}

	/**
	 * Returns the first selected transaction, or null when nothing is selected.
	 */
	public Object getSelectedDoc() {
		IStructuredSelection sel = (IStructuredSelection) extractTableViewer.getSelection();
		if (sel == null || sel.size() == 0) {
			return null;
		}
		return sel.getFirstElement();
	}

	/**
	 * Returns every selected transaction; an empty selection gives an empty list, not null.
	 */
	public Collection<Object> getSelectedDocs() {
		IStructuredSelection sel = (IStructuredSelection)	extractTableViewer.getSelection();
		if (sel == null) {
			return null;
		}
		return sel.toList();
	}
	
	public void editSelectedDoc(boolean viewOnly) throws Exception {
	}
	
	@SuppressWarnings("unchecked")
	private void createHandlers() {
		// The print command handler is activated through this part's site handler service under
		// PRINT_DOC_ID.
		IHandlerService handlerService = getSite().getService(IHandlerService.class);
		
		printDocHandler = new AbstractHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public Object execute(ExecutionEvent event) {
				IReport report = ReportFactory.getInstance().getImplementation();
				try {
					// Only the bank details go into the parameter map here; the documents come
					// from the current lower-table selection and the template from
					// getReportTemplate.
					Map map = new HashMap();
					Bank bank = ((Application)Globals.getApplication()).getBank();
					map.put("BankName", bank.getName());
					// Unlike the extract print button, the BIC is passed here in its original
					// type, not converted to a String.
					map.put("BankBic", bank.getBic());
					map.put("BankAccount", bank.getCorrAccount().getNumber());
					report.prepareDocsForPrintAndPreview(getReportTemplate(), getSelectedDocs(), map);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
				return null;
			};
		};
		handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);
	}

	/**
	 * The changed class is ignored; any change simulates a click on "Вывести", which re-runs the
	 * query with the current date and account and drops the loaded extract.
	 */
	public void docListChanged(Class objClass) {
		// Skips the refresh before the button exists or after it has been disposed.
		if (!(getExtractButton == null || getExtractButton.isDisposed())) {
			getExtractButton.notifyListeners(SWT.Selection, null); 
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// Unsubscribes before the controls are disposed, so the provider no longer calls
		// docListChanged on this editor.
		extractProvider.removeDocChangeListener(this);
		super.dispose();
	}
}
