/*
 * A modal JFace dialog that loads every payer from PayerDictProvider into a three-column table and
 * lets the user pick one, edit it by double-click, add one, delete one or mark one as default.
 * populateTableViewer reloads the table after each change that succeeds and records the default
 * payer, which createDialogArea then preselects. A selection listener keeps selectedPayer, the
 * name label and the enabled state of the Select button in step. The caller reads the result
 * through getSelectedPayer after the dialog closes.
 */
package ru.telronor.bclient.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.model.Payer;

public class PayerSelectDialog extends Dialog {
	
	/**
	 * One provider instance serves loading, saving, deleting and assigning the default, so all
	 * table actions go through the same store.
	 */
	private PayerDictProvider provider;
	
	private TableViewer tableViewer;
	
	/**
	 * Null means no row is chosen. It is set by the selection listener and by the preselection,
	 * cleared after a delete, and returned by getSelectedPayer.
	 */
	private Payer selectedPayer = null;
	/**
	 * Filled by populateTableViewer only when a loaded payer reports isDefaultPayer.
	 */
	private Payer defaultPayer = null;
	
	/**
	 * JFace builds the button bar after createDialogArea, so this field is still null while the
	 * table and its listeners are being set up.
	 */
	private Button selectButton;

	public PayerSelectDialog(Shell parentShell) {
		super(parentShell);
		provider = PayerDictProvider.getProvider();
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText("Плательщик");
		
		final Label payerLabel = new Label(container, SWT.NONE);
		payerLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		
		tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
		final Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The table spans both grid columns and takes all extra space when the shell is resized.
		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableGridData.widthHint = 500;
		table.setLayoutData(tableGridData);
		
		final TableColumn colAccount = new TableColumn(table, SWT.NONE);
		colAccount.setToolTipText("Счет");
		colAccount.setWidth(150);
		colAccount.setText("Счет");
		
		final TableColumn colINN = new TableColumn(table, SWT.NONE);
		colINN.setWidth(100);
		colINN.setToolTipText("ИНН");
		colINN.setText("ИНН");
		
		final TableColumn colName = new TableColumn(table, SWT.NONE);
		colName.setWidth(350);
		colName.setText("Наименование");
		
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Fetched once and shared by every row whose payer is the default.
		final Image defaultPayerImage = ApplicationImages.getApplicationImages().getOkImage();
		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {

			@Override
			public String getColumnText(Object element, int columnIndex) {
				String text = "";
				Payer payer = (Payer) element;
				// Column indexes follow the creation order above: 0 is the account number, 1 the
				// INN, 2 the name; any other index yields an empty string.
				switch (columnIndex) {
					case 0:
							text = Utils.safeString(payer.getAccount().getNumber());
							break;
					case 1:
							text = Utils.safeString(payer.getInn());
							break;
					case 2:
							text = Utils.safeString(payer.getName());
							break;
				}
				return text;
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				Payer payer = (Payer) element;
				// The marker appears only in the account column, next to the default payer.
				if (columnIndex == 0 && payer.isDefaultPayer()) {
					return defaultPayerImage;
				}
				return null;
			}
			
		});
		
		// This must run before the block below, because it is what sets defaultPayer.
		populateTableViewer();
		
		if (defaultPayer != null) {
			selectedPayer = defaultPayer;
			// The selection listener is added only after this line, so the preselection itself
			// does not update the label or the Select button.
			tableViewer.setSelection(new StructuredSelection(defaultPayer));
		}
		
		// Packing after the input is set sizes these two columns to the loaded text, replacing the
		// widths given above; the INN column keeps 100.
		colName.pack();
		colAccount.pack();
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					// An empty selection gives a null first element, which clears the label and
					// disables Select.
					selectedPayer = (Payer) selection.getFirstElement();
				} else {
					selectedPayer = null;
				}
				if (selectedPayer != null) {
					payerLabel.setText(selectedPayer.getName());
				} else {
					payerLabel.setText("");
				}
				// The null check covers events fired before the button bar exists; the disposed
				// check covers events fired while the dialog closes.
				if (selectButton != null && !selectButton.isDisposed()) {
					selectButton.setEnabled(selectedPayer != null);
				}
			}
		});
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			public void doubleClick(DoubleClickEvent event) {
				// The editor works on the selected Payer object itself. After OK it is saved, and
				// only its row is refreshed; the refresh runs even if the save failed.
				PayerDialog dialog = new PayerDialog(PayerSelectDialog.this.getShell(), selectedPayer);
				if (dialog.open() == Dialog.OK) {
					try {
						provider.save(selectedPayer);
					} catch (DatabaseException e) {
						ExceptionHandler.handleException(e);
					}
					tableViewer.refresh(selectedPayer);
				}
			}
		});
		
		
		Composite bottom = new Composite(container, SWT.NONE);
		bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		GridLayout bottomLayout = new GridLayout();
		bottomLayout.horizontalSpacing = 10;
		bottomLayout.numColumns = 4;
		bottom.setLayout(bottomLayout);
		
		Button newPayerButton = new Button(bottom, SWT.NONE);
		newPayerButton.setText("Новый плательщик ...");
		newPayerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A fresh Payer is saved only when the editor closes with OK.
				Payer payer = new Payer();
				PayerDialog dialog = new PayerDialog(PayerSelectDialog.this.getShell(), payer);
				if (dialog.open() == Dialog.OK) {
					try {
						provider.save(payer);
					// The table reloads only when the save succeeds, because a thrown exception
					// skips this line.
					populateTableViewer();
					} catch (DatabaseException e1) {
						ExceptionHandler.handleException(e1);
					}
				}
			}
		});
		
		
		Button deletePayerButton = new Button(bottom, SWT.NONE);
		deletePayerButton.setText("Удалить");
		deletePayerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedPayer == null) {
					return;
				}
				// Nothing is deleted unless a row is selected and the user confirms.
				if (MessageDialog.openConfirm(getShell(), "Требуется подтверждение", "Удалить информацию о выбранном плательщике?")) {
					try {
						provider.delete(selectedPayer);
						// Cleared before the reload because the deleted object will not be in the
						// new input.
						selectedPayer = null;
						populateTableViewer();
					} catch (DatabaseException e1) {
						ExceptionHandler.handleException(e1);
					}
				}
				
			}
		});
		
		Label spacerLabel = new Label(bottom, SWT.NONE);
		spacerLabel.setText(" ");
		
		Button assignDefaultButton = new Button(bottom, SWT.NONE);
		assignDefaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if (selectedPayer != null) {
						// The reload redraws every row, so the default marker moves to the newly
						// chosen payer.
						provider.setDefaultPayer(selectedPayer);
						populateTableViewer();
					}
				} catch (DatabaseException e1) {
					ExceptionHandler.handleException(e1);
				}
			}
		});
		assignDefaultButton.setText("По умолчанию");
		
		return container;
	}
	
	
	private void populateTableViewer() {
		Object[] payers = (Object[]) null;
		try {
			payers = provider.populate(true);
			// The first payer flagged as default wins. If none is flagged, defaultPayer keeps its
			// earlier value.
			for (Object obj : payers) {
				if (((Payer) obj).isDefaultPayer()) {
					defaultPayer = (Payer) obj;
					break;
				}
			}
			tableViewer.setInput(payers);
		} catch (DatabaseException e) {
			ExceptionHandler.handleException(e);
			// When loading fails, the error is reported and the table is shown empty instead of
			// keeping stale rows.
			tableViewer.setInput(IConst.EMPTY_OBJ_ARR);
		}
	}

	
	protected void createButtonsForButtonBar(Composite parent) {
		// Select is the default button under OK_ID. It stays disabled until the selection listener
		// sees a payer.
		selectButton = createButton(parent, IDialogConstants.OK_ID, "Выбрать", true);
		selectButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}
	
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the monitor that holds its shell. For example, a monitor at x 0
		// with width 1920 and a dialog width of 600 gives x = (1920 - 600) / 2 = 660, using
		// integer division.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Выбор плательщика");
	}
	
	/**
	 * Returns the payer chosen when the dialog closed, or null if none was chosen.
	 */
	public Payer getSelectedPayer() {
		return selectedPayer;
	}
}
