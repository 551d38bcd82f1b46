/*
 * Modal, resizable dialog that lists payee dictionary entries, including purpose and comment, and
 * lets the user pick one or edit and delete entries without closing. createDialogArea builds the
 * table and loads it from PayeeDictProvider, and createButtonsForButtonBar adds Edit, Delete,
 * Select and Cancel. The selection listener stores the chosen entry in selectedPayee and enables
 * Edit and Delete. buttonPressed handles the two custom ids itself and passes OK and Cancel to
 * Dialog, which closes the window. Callers read the choice through getSelectedPayee after open
 * returns.
 */
package ru.telronor.bclient.editors;

import java.util.Properties;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.SimpleTableLabelProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayeeDictProvider;
import ru.telronor.bclient.model.PayeeDict;

public class PayeeSelectDialog extends Dialog
{
	private Table tableWidget;
	/**
	 * Custom button ids kept distinct from IDialogConstants OK_ID and CANCEL_ID, so buttonPressed
	 * can tell them apart from the buttons that close the dialog.
	 */
	private static final int EDIT_ID = 22;
	private static final int DELETE_ID = 23;
	private Properties suggestion;
	private PayeeDict selectedPayee = null;
	private PayeeDictProvider provider = PayeeDictProvider.getProvider();
	private TableViewer table;
	private Button okButton = null;
	private Button editButton = null;
	private Button deleteButton = null;
	
	public PayeeSelectDialog(Shell parentShell, Properties suggestion)
	{
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
		this.suggestion = suggestion;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		getShell().setText("Справочник корреспондентов");
		// The parent's dialog area already has a GridLayout, which is reused here with a single
		// column.
		Composite comp = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) comp.getLayout();
		layout.numColumns = 1;
		table = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION);
		tableWidget = table.getTable();
		tableWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		TableColumn colInn = new TableColumn(table.getTable(), SWT.NONE);
		colInn.setText("ИНН");

		TableColumn colName = new TableColumn(table.getTable(), SWT.NONE);
		colName.setWidth(200);
		colName.setText("Корреспондент");

		TableColumn colAccount = new TableColumn(table.getTable(), SWT.NONE);
		colAccount.setText("Счет");
		
		TableColumn colPurpose = new TableColumn(table.getTable(), SWT.NONE);
		colPurpose.setWidth(150);
		colPurpose.setText("Назначение");
		
		TableColumn colComment = new TableColumn(table.getTable(), SWT.NONE);
		colComment.setWidth(150);
		colComment.setText("Примечание");
		
		// Gives the table a preferred size of 660 by 100 pixels, which sets the dialog's initial
		// size; it replaces the fill layout data assigned just after the table was created.
		GridData tableGridData = new GridData();
		tableGridData.heightHint = 100;
		tableGridData.widthHint = 660;
		table.getTable().setLayoutData(tableGridData);
		table.setContentProvider(new ArrayContentProvider());
		table.setLabelProvider(new SimpleTableLabelProvider()
		{
			// Column indexes follow creation order: INN, name, account, purpose and comment; any
			// other index gives an empty string.
			public String getColumnText(Object element, int columnIndex)
			{
				String text = "";
				PayeeDict dict = (PayeeDict) element;
				switch (columnIndex)
				{
					case 0: // inn
						text = dict.getCustomer().getInn();
						break;
					case 1: // name
						text = dict.getCustomer().getName();
						break;
					case 2: // account
						text = dict.getCustomer().getPersonalAcc().getNumber();
						break;
					case 3: // purpose
						text = dict.getPurpose();
						break;
					case 4: // comment
						text = dict.getComment();
						break;
				}
				return text;
			}
		});
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
		try
		{
			table.setInput(provider.populate(true));
		}
		catch(DatabaseException e)
		{
			ExceptionHandler.handleException(e);
		}
		// Packed after the data is loaded so these two columns size to their contents, while the
		// other columns keep fixed widths.
		colInn.pack();
		colAccount.pack();
		
		table.addSelectionChangedListener(new ISelectionChangedListener()
		{			
			public void selectionChanged(SelectionChangedEvent event)
			{
				// An empty structured selection yields a null first element, so selectedPayee
				// becomes null and both buttons are disabled.
				if (event.getSelection() instanceof IStructuredSelection)
				{
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					selectedPayee = (PayeeDict) selection.getFirstElement();
				}
				else
					selectedPayee = null;
				// The buttons are created after the dialog area, so they can still be null when
				// the listener runs, and they may already be disposed once the dialog has closed.
				if (editButton != null && !editButton.isDisposed())
					editButton.setEnabled(selectedPayee != null);
				if (deleteButton != null && !deleteButton.isDisposed())
					deleteButton.setEnabled(selectedPayee != null);				
			}
		});
		return comp;
	}
	
	protected void createButtonsForButtonBar(Composite parent)
	{
		ApplicationImages images = ApplicationImages.getApplicationImages();
		editButton = createButton(parent, EDIT_ID, "Изменить", false);
		editButton.setEnabled(false);
		editButton.setImage(images.getEditImage());
		deleteButton = createButton(parent, DELETE_ID, "Удалить", false);
		deleteButton.setEnabled(false);
		deleteButton.setImage(images.getDelImage());
		okButton = createButton(parent, IDialogConstants.OK_ID, "Выбрать", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}
	
	/**
	 * Returns the last selected row regardless of which button closed the dialog, or null if
	 * nothing is selected or the selected entry was deleted.
	 */
	public PayeeDict getSelectedPayee()
	{
		return selectedPayee;
	}

	protected Point getInitialLocation(Point initialSize)
	{
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centers the dialog on the monitor that holds the shell: a monitor at x 0 that is 1920
		// wide, with a 700-wide dialog, gives x = (1920 - 700) / 2 = 610; a dialog wider than the
		// monitor gets an x left of the monitor's edge.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}
	
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Выбор корреспондента");
	}
	
	protected void buttonPressed(int buttonId)
	{
		switch (buttonId)
		{
			case EDIT_ID:
			{
				if (selectedPayee != null)
				{
					// Edits the selected entry in place; after OK it is saved and only its row is
					// refreshed, while a save error skips both the refresh and the focus change.
					PayeeDialog dlg = new PayeeDialog(getShell(), selectedPayee);
					if (dlg.open() == Window.OK)
					{
						try
						{
							provider.save(selectedPayee);
							table.refresh(selectedPayee);
							okButton.setFocus();
						}
						catch (DatabaseException e1)
						{
							ExceptionHandler.handleException(e1);
						}
					}
				}
			}
			break;
			case DELETE_ID:
			{
				if (selectedPayee != null)
				{
					if (MessageDialog.openQuestion(getShell(), "Подтверждение", "Действительно хотите удалить выбранного корреспондента?"))
					{
						try
						{
							provider.delete(selectedPayee);
							// The selection is cleared before the whole list is reloaded, so the
							// removed entry disappears from the table and getSelectedPayee no
							// longer returns it; if the delete fails, both steps are skipped.
							selectedPayee = null;
							table.setInput(provider.populate(true));
							table.getTable().setFocus();
						}
						catch (DatabaseException e1)
						{
							ExceptionHandler.handleException(e1);
						}
					}
				}
			}
			break;
			// OK and Cancel go to Dialog, which sets the return code and closes the dialog; Edit
			// and Delete never reach it, so they leave the dialog open.
			default:
			{
				super.buttonPressed(buttonId);
			}
			break;
		}
	}
}
