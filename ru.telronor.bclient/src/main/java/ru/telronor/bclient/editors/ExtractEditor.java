/*
 * Shows one bank account statement in a read-only Eclipse editor. The header holds the account and
 * the date, a three-line-per-row table lists the transactions, and a footer shows the balance
 * figures. Callers fill the state through the setters and then call updateView, which copies the
 * saldo figures into labels and gives the transactions to the table viewer. If that fails,
 * clearForm empties everything. createPartControl must run first, because it builds every label
 * and the viewer. It also activates a key context and two command handlers, for print and copy.
 * The table renderer and the copy handler both treat a transaction as outgoing when its payer
 * account equals the statement's account.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.ResourceManager;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.StatusLineManager;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.SyncOptionsDialog;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.ed101.editors.DocEditDialog;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.Transaction;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Редактор просмотра выписки (только просмотр).
 * 
 */
public class ExtractEditor extends EditorPart implements IDocListPart,
		IDocListListener {

	/**
	 * Key-binding context that activateContext switches on for this editor's site.
	 */
	private final static String EDITOR_CONTEXT_ID = "ru.telronor.bclient.doclist.context";

	public static final String ID = "ru.telronor.bclient.editors.ExtractEditor";

	/**
	 * Command ids that createHandlers binds to the print handler and the copy handler.
	 */
	private final static String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";

	private final static String COPY_DOC_ID = "ru.telronor.bclient.commands.CopyDoc";

	/**
	 * Creates and saves the new payment documents built by the copy handler.
	 */
	private Ed101Provider ed101Provider = Ed101Provider.getProvider();

	private Table extractTable;

	private Label accLabel;

	private Label dtLabel;

	private Label inSumLabel;

	private Label debitTurnLabel;

	private Label creditTurnLabel;

	private Label outSumLabel;

	private Label sumBlockLabel;

	private Label isStopLabel;

	private Label summaBlockCredo;

	/**
	 * Cell styles used by the paint listener: style1 is bold for the counterparty name, style2 is
	 * plain for the bank line and the INN, style3 is magenta for the purpose, style4 is bold red
	 * for debit sums, and style5 is bold dark green for credit sums.
	 */
	private TextStyle style1;

	private TextStyle style2;

	private TextStyle style3;

	private TextStyle style4;

	private TextStyle style5;

	/**
	 * Current statement. The label provider asserts it is non-null, updateView reads its saldo and
	 * transactions, and the copy handler compares accounts against it; clearForm sets it to null.
	 */
	private Extract extract;

	private Extract extracts[];

	private TableViewer extractTableViewer;

	private DecimalFormat decFmt;

	/**
	 * Account number shown as the header text; updateView writes it without checking it.
	 */
	private String defaultAcc;

	/**
	 * Start and end of the period; they are displayed only when the request type is Recent.
	 */
	private Date dtIn;

	private Date dtOut;

	private Log log = LogFactory.getLog(ExtractEditor.class);

	private IHandler printDocHandler;

	private IHandler copyDocHandler;

	/**
	 * Only delegates to the superclass; the fonts and the text layout are released by the table's
	 * Dispose listener instead.
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {

		// One shared number format used for every money value in the table and the footer.
		decFmt = ((Application) Globals.getApplication()).getDecFmt();

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());

		SashForm sashForm = new SashForm(container, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite bottom = new Composite(sashForm, SWT.NONE);
		GridLayout gridLayout1 = new GridLayout();
		bottom.setLayout(gridLayout1);

		Composite second = new Composite(bottom, SWT.NONE);
		GridLayout gridLayout_2 = new GridLayout();
		// Eight columns match the eight children added below, so the whole toolbar stays on one
		// row.
		gridLayout_2.numColumns = 8;
		second.setLayout(gridLayout_2);

		// кнопка запроса выписки
		Button syncButton = new Button(second, SWT.NONE);
		// Runs the sync command through the site's handler service; any failure is logged and
		// turned into an unchecked exception.
		syncButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IHandlerService handlerService = getSite()
						.getService(IHandlerService.class);
				try {
					handlerService.executeCommand("ru.telronor.bclient.command.ExtractSync", null);
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
					throw new RuntimeException(
							"Команда запроса выписки не найдена", ex);
				}
			}
		});
		syncButton.setText("Запрос выписки");
		syncButton.setImage(ResourceManager.getPluginImage(BcPlugin
				.getDefault(), "icons/network1.png"));

		Label label_0 = new Label(second, SWT.NONE);
		// Blank label that acts as a horizontal spacer between the button and the account caption.
		label_0.setText("          ");

		Label label = new Label(second, SWT.NONE);
		label.setText("Выписка по счету:");

		accLabel = new Label(second, SWT.NONE);
		accLabel.setLayoutData(new GridData(160, SWT.DEFAULT));

		Label label_1 = new Label(second, SWT.NONE);
		label_1.setText(" за дату: ");

		dtLabel = new Label(second, SWT.NONE);
		dtLabel.setLayoutData(new GridData(160, SWT.DEFAULT));

		Button button_0_0 = new Button(second, SWT.NONE);
		button_0_0.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Selecting rows through the Table directly does not notify the viewer's selection
				// listeners, so the status line is updated here by hand from the viewer's
				// selection.
				extractTableViewer.getTable().selectAll();
				extractTableViewer.getTable().setFocus();
				StatusLineManager.statusDocWithSum(getEditorSite(),
						((IStructuredSelection) extractTableViewer
								.getSelection()).toList());
			}
		});
		button_0_0.setText("Выделить все");
		button_0_0.setImage(ResourceManager.getPluginImage("ru.telronor.bclient",
				"icons/network1.png"));

		// Empty label filling the eighth grid cell.
		Label label_2 = new Label(second, SWT.NONE);

		Composite composite = new Composite(bottom, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);

		Label label_3 = new Label(composite, SWT.NONE);
		label_3.setText("Входящий остаток:");

		inSumLabel = new Label(composite, SWT.NONE);
		inSumLabel.setLayoutData(new GridData(150, SWT.DEFAULT));

		// MULTI selection lets the status line sum, and the print command act on, several
		// transactions at once.
		extractTableViewer = new TableViewer(bottom, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL);
		extractTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						// Every change in the selection sends the selected transactions to the
						// status line, which shows their count and total.
						if (event.getSelection() != null) {

							StatusLineManager.statusDocWithSum(getEditorSite(),
									((IStructuredSelection) event
											.getSelection()).toList());
						}
					}
				});

		extractTable = extractTableViewer.getTable();
		extractTable.setLinesVisible(true);
		extractTable.setHeaderVisible(true);

		extractTable.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Column order sets the columnIndex values 0 to 4 used by getColumnText and by the paint
		// listener.
		TableColumn c1 = new TableColumn(extractTable, SWT.NONE);
		c1.setWidth(100);
		c1.setText("Дата док.");

		TableColumn c3 = new TableColumn(extractTable, SWT.NONE);
		c3.setWidth(70);
		c3.setText("\u2116");

		TableColumn column_dssk = new TableColumn(extractTable, SWT.NONE);
		column_dssk.setWidth(450);
		column_dssk.setText("Корреспондент/Операция");

		TableColumn c5 = new TableColumn(extractTable, SWT.NONE);
		c5.setWidth(90);
		c5.setText("Расход");

		TableColumn c6 = new TableColumn(extractTable, SWT.NONE);
		c6.setWidth(90);
		c6.setText("Приход");

		Color darkRed = ResourceManager.getColor(SWT.COLOR_RED);
		Color darkGreen = ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
		Color darkBlue = ResourceManager.getColor(SWT.COLOR_DARK_MAGENTA);

		// The layout measures three blank lines; its bounds, read once below, set the height of
		// every row, and the same instance is then reused to draw each cell.
		final TextLayout textLayout = new TextLayout(parent.getDisplay());
		textLayout.setText("\n\n");
		// These fonts are created here and disposed of only when the table is disposed.
		final Font boldFont = new Font(parent.getDisplay(), "Tahoma", 8, SWT.BOLD);
		final Font defaultFont = new Font(parent.getDisplay(), "Tahoma", 8, SWT.NORMAL);
		final Font defaultFont_2 = new Font(parent.getDisplay(), "Tahoma", 8, SWT.NORMAL);

		style1 = new TextStyle(boldFont, null, null);
		style2 = new TextStyle(defaultFont, null, null);
		style3 = new TextStyle(defaultFont_2, darkBlue, null);
		style4 = new TextStyle(boldFont, darkRed, null);
		style5 = new TextStyle(boldFont, darkGreen, null);

		extractTableViewer.setContentProvider(new ArrayContentProvider());

		extractTableViewer
				.setLabelProvider(new TableColorFontLabelProvider() {
					// Builds the text for each cell. isPayer marks the transaction as outgoing
					// when the statement account equals the payer's account. Outgoing transactions
					// show the payee and put the sum in the Expense column; incoming ones show the
					// payer and put the sum in the Income column. The text for a single-line value
					// starts with a newline, which puts it on the middle line of the three-line
					// row.
					public String getColumnText(Object element, int columnIndex) {
						String ret = "";
						Assert.isNotNull(extract);
						Assert.isLegal(element instanceof Transaction);

						Transaction tran = (Transaction) element;
						boolean isPayer = extract
								.getAccount()
								.equals(tran.getPayer().getPersonalAcc()
										.getNumber());

						switch (columnIndex) {
						case 0:
							ret = "\n"+ Utils.dateToString(tran.getAccDoc().getDocDate());
							break;

						case 1:
							// For document number 45 the cell becomes " \n 45": a space on the
							// first line and " 45" on the second.
							ret = "\n "+ String.format("%d", tran
									.getAccDoc().getDocNo());
							ret = " " + ret;
							break;

						case 2:
							if (isPayer) {
								// The paint listener relies on this exact layout: a bank line, a
								// newline, the name followed by " ИНН: " and the INN, a newline,
								// then the purpose.
								ret = "БИК: 0"+ tran.getPayee().getBank().getBic()
										+ " р/с: "+ tran.getPayee().getPersonalAcc().getNumber()
										+ "\n" + tran.getPayee().getName()+ " ИНН: " + tran.getPayee().getInn();
							} else {
								ret = "БИК: 0"
										+ tran.getPayer().getBank().getBic()
										+ " р/с: "
										+ tran.getPayer().getPersonalAcc()
												.getNumber() + "\n"
										+ tran.getPayer().getName() + " ИНН: "
										+ tran.getPayer().getInn();
							}
							String purpose = tran.getPurpose();
							ret += "\n"+ purpose;
							break;

						case 3:
							if (isPayer) {
								// Only the column that matches the direction gets the formatted
								// sum; the other one gets an empty value under the leading
								// newline.
								ret = decFmt.format(tran.getSum());
							} else {
								ret = "";
							}
							ret = "\n "+ ret;
							break;

						case 4:
							if (!isPayer) {
								ret = decFmt.format(tran.getSum());
							} else {
								ret = "";
							}
							ret = "\n " + ret;
							break;
						}
						return ret;
					}
				});

		// Bounds are taken while the layout still holds "\n\n", before any cell text replaces it.
		final Rectangle textLayoutBounds = textLayout.getBounds();
		final Listener paintListener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MeasureItem: {
					// Every row gets three lines of height plus 4 pixels, whatever the cell holds.
					event.height = textLayoutBounds.height + 4;
					break;
				}
				case SWT.PaintItem: {
					TableItem item = (TableItem) event.item;
					String text = item.getText(event.index);
					// Setting the text also drops the styles from the previous cell, so each cell
					// starts plain.
					textLayout.setText(text);
					if (event.index == 2) {
						// Example: a bank line of 10 characters gives i=10; the name "AB" sits at
						// 11–12, so k=13; " ИНН: 77" ends at 20, so j=21. The styles then cover
						// 0–10 plain, 11–13 bold, 14–21 plain and 22 to the end magenta, with
						// inclusive ends.
						int i = text.indexOf("\n");
						int j = text.indexOf("\n", i + 1);
						int k = text.indexOf(" ИНН: ");
						textLayout.setStyle(style2, 0, i);
						textLayout.setStyle(style1, i + 1, k);
						textLayout.setStyle(style2, k + 1, j);
						textLayout.setStyle(style3, j + 1, text.length());
					}
					if (event.index == 3) {
						// Debit and credit cells are styled whole; an empty sum leaves only the
						// newline and the space to style.
						textLayout.setStyle(style4, 0, text.length());
					}
					if (event.index == 4) {
						textLayout.setStyle(style5, 0, text.length());
					}

					textLayout.draw(event.gc, event.x, event.y);
					break;
				}
				case SWT.EraseItem: {
					// текст ячейки рисуется в PaintItem
					event.detail &= ~SWT.FOREGROUND;
					break;
				}
				}
			}

		};
		extractTable.addListener(SWT.MeasureItem, paintListener);
		extractTable.addListener(SWT.PaintItem, paintListener);
		extractTable.addListener(SWT.EraseItem, paintListener);
		// Ties the lifetime of the layout and the fonts to the table widget.
		extractTable.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				textLayout.dispose();
				boldFont.dispose();
				defaultFont.dispose();
				defaultFont_2.dispose();
			}
		});

		Composite footer1 = new Composite(bottom, SWT.NONE);
		footer1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_1_1 = new GridLayout();
		footer1.setLayout(gridLayout_1_1);

		Composite composite_2 = new Composite(footer1, SWT.NONE);
		composite_2
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout_2_1 = new GridLayout();
		gridLayout_2_1.numColumns = 4;
		composite_2.setLayout(gridLayout_2_1);

		Label label_4 = new Label(composite_2, SWT.NONE);
		label_4.setText("Итого оборотов:  Расход:");

		debitTurnLabel = new Label(composite_2, SWT.NONE);
		debitTurnLabel.setLayoutData(new GridData(150, SWT.DEFAULT));

		Label label_6 = new Label(composite_2, SWT.NONE);
		label_6.setText("     Приход:");

		creditTurnLabel = new Label(composite_2, SWT.NONE);
		creditTurnLabel.setLayoutData(new GridData(150, SWT.DEFAULT));

		Composite composite_1 = new Composite(footer1, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1);
		gd_composite_1.widthHint = 773;
		composite_1.setLayoutData(gd_composite_1);
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 5;
		// With five columns, the three empty labels finish the first row, so the block and lock
		// captions start a second row.
		composite_1.setLayout(gridLayout_3);

		Label label_5 = new Label(composite_1, SWT.NONE);
		label_5.setText("Исходящий остаток:");

		outSumLabel = new Label(composite_1, SWT.NONE);
		outSumLabel.setLayoutData(new GridData(150, SWT.DEFAULT));

		Label label_7 = new Label(composite_1, SWT.NONE);

		Label label_8 = new Label(composite_1, SWT.NONE);

		Label label_9 = new Label(composite_1, SWT.NONE);

		Label label_10 = new Label(composite_1, SWT.NONE);
		label_10.setText("Сумма приостановления:");

		sumBlockLabel = new Label(composite_1, SWT.NONE);
		sumBlockLabel.setLayoutData(new GridData(150, SWT.DEFAULT));

		Label label_11 = new Label(composite_1, SWT.NONE);
		label_11.setText("Блокировка операций:");

		isStopLabel = new Label(composite_1, SWT.NONE);
		isStopLabel.setLayoutData(new GridData(150, SWT.DEFAULT));

		summaBlockCredo = new Label(composite_1, SWT.NONE);
		// The spaces give this label its preferred width at layout time; updateView puts back the
		// same text when nothing is credit-blocked.
		summaBlockCredo.setText("                                                   .");

		// The additions separator and the registration under this id let menu contributions from
		// elsewhere in the workbench appear on the table's context menu.
		final MenuManager tableMenuMgr = new MenuManager("#PopupMenu");
		tableMenuMgr.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		Menu tableContextMenu = tableMenuMgr.createContextMenu(extractTable);
		extractTable.setMenu(tableContextMenu);
		getSite().registerContextMenu("ru.telronor.bclient.docList.contextMenu",
				tableMenuMgr, extractTableViewer);

		// An empty input lets the viewer exist before any statement is set; no label-provider
		// call, and so no assertion, happens until real rows arrive.
		extractTableViewer.setInput(IConst.EMPTY_OBJ_ARR);
		activateContext();
		createHandlers();
	}

	/**
	 * Activating through the part site ties the context to this editor, so bindings scoped to it
	 * apply only while the editor is active.
	 */
	private void activateContext() {
		IContextService contextService = getSite()
				.getService(IContextService.class);
		contextService.activateContext(EDITOR_CONTEXT_ID);
	}

	/**
	 * Задать счет выписки
	 */
	public void setDefaultAcc(String defaultAcc) {
		this.defaultAcc = defaultAcc;
	}

	/**
	 * These setters only store values; nothing appears until updateView is called.
	 */
	public void setExtract(Extract extract) {
		this.extract = extract;
	}

	public void setExtracts(Extract[] extracts) {
		this.extracts = extracts;
	}

	public void setDtIn(Date dtIn) {
		this.dtIn = dtIn;
	}

	public Date getDtIn() {
		return dtIn;
	}

	public Date getDtOut() {
		return dtOut;
	}

	public void setDtOut(Date dtOut) {
		this.dtOut = dtOut;
	}

	/**
	 * Отобразить выписку
	 */
	public void updateView() {
		try {
			accLabel.setText(defaultAcc);

			// The Recent request type shows the dtIn to dtOut range; any other type shows the
			// saldo's date.
			if (getExtractRequestType() == SyncOptionsDialog.ExtractRequestType.Recent) {
				dtLabel.setText(Utils.dateToString(dtIn) + " - "
						+ Utils.dateToString(dtOut));
			} else {
				dtLabel.setText(Utils.dateToString(extract.getSaldo()
						.getDate()));

			}

			inSumLabel.setText(decFmt.format(extract.getSaldo()
					.getInSum()));
			debitTurnLabel.setText(decFmt.format(extract.getSaldo()
					.getDebitTurn()));
			creditTurnLabel.setText(decFmt.format(extract.getSaldo()
					.getCreditTurn()));
			outSumLabel.setText(decFmt.format(extract.getSaldo()
					.getOutSum()));
			sumBlockLabel.setText(decFmt.format(extract.getSaldo()
					.getSumBlock()));
			// The lock flag is shown as "да" or "нет".
			if (!extract.getSaldo().isStop()) {
				isStopLabel.setText("нет");
			} else {
				isStopLabel.setText("да");
			}

			// The credit-block line appears only when the blocked amount is positive; zero or a
			// negative value restores the spacer text.
			if (extract.getSaldo()
					.getSummaBlockedByCreditUser() > 0) {
				summaBlockCredo.setText("Кред. блокировка: "+ decFmt.format(extract
						.getSaldo().getSummaBlockedByCreditUser()));
			} else {
				summaBlockCredo.setText("                                                   .");
			}

			// отображаем операции
			extractTableViewer.setInput(extract.getTransactions());
			extractTable.setFocus();

		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			clearForm();
		}
	}

	/**
	 * Focuses the table for outside callers; setFocus below does nothing.
	 */
	public void setFocusEditor() {
		extractTable.setFocus();
	}

	public SyncOptionsDialog.ExtractRequestType getExtractRequestType() {
		return extractRequestType;
	}

	public void setExtractRequestType(SyncOptionsDialog.ExtractRequestType extractRequestType) {
		this.extractRequestType = extractRequestType;
	}

	/**
	 * ForDate is the default request type, so the header shows the saldo's single date unless a
	 * caller switches it to Recent.
	 */
	private SyncOptionsDialog.ExtractRequestType extractRequestType = SyncOptionsDialog.ExtractRequestType.ForDate;

	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Drops both statement references and blanks the labels, except the block sum and the lock
	 * flag, which show "нет". A null input empties the table.
	 */
	private void clearForm() {
		extract = null;
		extracts = null;
		accLabel.setText("");
		dtLabel.setText("");
		inSumLabel.setText("");
		debitTurnLabel.setText("");
		creditTurnLabel.setText("");
		outSumLabel.setText("");
		sumBlockLabel.setText("нет");
		isStopLabel.setText("нет");
		summaBlockCredo.setText("");
		extractTableViewer.setInput(null);
	}

	/**
	 * Stores the site and the input without checking the input's type.
	 */
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
	}

	/**
	 * The editor is never dirty and cannot save, so doSave and doSaveAs never have work to do.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public String getReportTemplate() {
		// Template name that the print handler passes to the report engine.
		return "Transaction";
	}

	@Override
	public Object getSelectedDoc() {
		// Returns the first selected transaction, or null when nothing is selected.
		IStructuredSelection sel = (IStructuredSelection) extractTableViewer
				.getSelection();
		if (sel == null || sel.size() == 0) {
			return null;
		} else {
			return sel.getFirstElement();
		}
	}

	@Override
	public Collection<Object> getSelectedDocs() {
		// Returns null only when the viewer has no selection object; an empty selection gives an
		// empty list.
		IStructuredSelection sel = (IStructuredSelection) extractTableViewer
				.getSelection();
		if (sel == null) {
			return null;
		}
		return sel.toList();
	}

	@Override
	public void editSelectedDoc(boolean readOnly) throws Exception {
	}

	public Extract getExtract() {
		return extract;
	}

	public Extract[] getExtracts() {
		return extracts;
	}

	
	/**
	 * Both handlers are activated on this part's handler service, so the print and copy commands
	 * reach this editor through them.
	 */
	private void createHandlers() {

		IHandlerService handlerService = getSite().getService(
				IHandlerService.class);

		printDocHandler = new AbstractHandler() {
			public Object execute(ExecutionEvent event) {

				// Passes the selected transactions, plus the number and date formats and the
				// bank's name, BIC and correspondent account, to the report engine. Any failure,
				// including an empty selection being rejected, goes to the exception handler.
				IReport report = ReportFactory.getInstance()
						.getImplementation();
				try {
					Map map = new HashMap();
					map.put("decFmt", ((Application) Globals.getApplication())
							.getDecFmt());
					map.put("dateFmt", ((Application) Globals.getApplication())
							.getDateFmt());
					// Реквизиты банка
					Bank bank = ((Application) Globals.getApplication())
							.getBank();
					map.put("BankName", bank.getName());
					map.put("BankBic", bank.getBic());
					map.put("BankAccount", bank.getCorrAccount().getNumber());
					report.prepareDocsForPrintAndPreview(getReportTemplate(),
							getSelectedDocs(), map);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
				return null;
			}
		};
		handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);

		copyDocHandler = new AbstractHandler() {
			public Object execute(ExecutionEvent event)  {
		
				Collection<Object> coll = getSelectedDocs();
				
				// Exactly one selected transaction is required; no selection and several
				// selections each show a message and stop.
				if(coll == null || 
				  (coll != null && coll.size() == 0)) {
					
					MessageDialog.openInformation(getSite()
							.getShell(), "Информация",
					    "Выберите документ, копию которого требуется сделать");
					return null;
				}                                               
				
				if(coll!= null && coll.size() > 1) {
					
					MessageDialog.openInformation(getSite().getShell(),
							"Информация", "Необходимо выбрать один документ");
					return null;
				}
				
				Object obj = coll.toArray()[0];
				
				// The table holds only Transaction elements, so anything else breaks the rule and
				// fails the assertion.
				Assert.isLegal(obj instanceof Transaction);
				
				Transaction src = (Transaction) obj;
				
				if(MessageDialog.openConfirm(getSite().getShell(), "Требуется подтверждение", 
				"Сделать копию выбранного документа?")==false)
				    return null;
				
				// проверим, это наш исходящий документ или входящий
				if (extract.getAccount().equals(
					src.getPayer().getPersonalAcc().getNumber())) {    // Исходящий
					try {
						
						// The new document takes the purpose, priority, code, departmental fields,
						// both parties and the sum. The parties, banks and accounts are built as
						// new objects rather than reused from the source.
						Ed101 doc = ed101Provider.createAndInitialize();
						doc.setPurpose(src.getPurpose());
						doc.setPriority(src.getPriority());
						doc.setKoduin(src.getKoduin());
					
						// Реквизиты о платеже
						DepartmentalInfo departmentalInfo = new DepartmentalInfo();
					
						departmentalInfo.setDrawerStatus(src.getDepartmentalInfo().getDrawerStatus());  
						departmentalInfo.setCbc(src.getDepartmentalInfo().getCbc()); 
						departmentalInfo.setOkato(src.getDepartmentalInfo().getOkato()); 
						departmentalInfo.setPaytReason(src.getDepartmentalInfo().getPaytReason());
						departmentalInfo.setTaxPeriod(src.getDepartmentalInfo().getTaxPeriod());
						departmentalInfo.setDocNo(src.getDepartmentalInfo().getDocNo());
						departmentalInfo.setDocDate(src.getDepartmentalInfo().getDocDate());
						departmentalInfo.setTaxPaytKind(src.getDepartmentalInfo().getTaxPaytKind());
			            
						doc.setDepartmentalInfo(departmentalInfo);
						
						// Реквизиты плательщика
						Customer payer = new Customer();
						payer.setName(src.getPayer().getName());
	
						Bank bank = new Bank();
						bank.setName(src.getPayer().getBank().getName());
						bank.setBic(src.getPayer().getBank().getBic());

						Account corrAccount = new Account( src.getPayer().getBank().getCorrAccount().getNumber());
						bank.setCorrAccount(corrAccount);
	
						payer.setBank(bank);

						Account personalAcc = new Account(src.getPayer().getPersonalAcc().getNumber());
						payer.setPersonalAcc(personalAcc);
						payer.setInn(src.getPayer().getInn());
						payer.setKpp(src.getPayer().getKpp());
					
						doc.setPayer(payer);

						// Реквизиты получателя 
						Customer payee = new Customer();
						payee.setName(src.getPayee().getName());
	
						bank = new Bank();
						bank.setName(src.getPayee().getBank().getName());
						bank.setBic(src.getPayee().getBank().getBic());
						corrAccount = new Account(src.getPayee().getBank().getCorrAccount().getNumber());
						bank.setCorrAccount(corrAccount);
	
						payee.setBank(bank);

						personalAcc = new Account(src.getPayee().getPersonalAcc().getNumber());
						payee.setPersonalAcc(personalAcc);
						payee.setInn(src.getPayee().getInn());
						payee.setKpp(src.getPayee().getKpp());
						
						doc.setPayee(payee);
						doc.setSum(src.getSum());
						
						// отобразить диалог просмотра и редактирования
						DocEditDialog dlg = 
						new DocEditDialog( getSite().getShell(), doc);
						
						// The copy is saved only when the user confirms the edit dialog;
						// cancelling discards it.
						if (dlg.open() == IDialogConstants.OK_ID) {
									ed101Provider.save(doc);
									MessageDialog.openInformation(getSite().getShell(),
											"Информация", "Документ № "
													+ doc.getAccDoc()
															.getDocNo()
													+ " успешно создан (см. папку \"Рабочие\")");
						}
					} catch (DatabaseException ex) {
						
						log.error(ex.getMessage());
						MessageDialog.openError(getSite().getShell(),
								"Ошибка", "Ошибка создания документа");					
					}

				} else {// или входящий
					// An incoming transaction is refused with a message.
					MessageDialog.openInformation(getSite().getShell(),
							"Информация", "Необходимо выбрать исходящий документ");					
				}
					  	
	    	return null;
			}
		};
		handlerService.activateHandler(COPY_DOC_ID, copyDocHandler);
	}

	/**
	 * Notifications that the document list changed are ignored.
	 */
	public void docListChanged(Class objClass) {

	}

}
