/*
 * Shows the certificate key stores from a KeysInfo list in a table and reports which row was
 * selected when OK was pressed. createDialogArea builds three columns (issued to, issued by,
 * validity period) and binds the list through an ArrayContentProvider, so table rows follow the
 * list order. buttonPressed records the selected row index, and getKeyNumSelected returns it as an
 * index into that same list. The button bar holds only OK.
 */
package ru.telronor.bclient.dialogs;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import ru.telronor.bclient.common.SimpleTableLabelProvider;
import ru.telronor.bclient.model.KeysInfo;

public class KeySelectDialog extends Dialog {
	private Table table;
	private TableViewer tableViewer;
	
	/**
	 * Index into ki of the chosen row; -1 until OK is pressed, and still -1 if OK is pressed with
	 * no row selected.
	 */
	private int keyNum = -1;
	
	/**
	 * Table input; its positions are the ones keyNum refers to.
	 */
	private List<KeysInfo> ki;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public KeySelectDialog(Shell parentShell, List<KeysInfo> ki) {
		super(parentShell);

		this.ki = ki;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on Dialog.createDialogArea giving its composite a GridLayout.
		final GridLayout layout = (GridLayout) container.getLayout();
		layout.numColumns = 1;

		final Label label = new Label(container, SWT.NONE);
		label.setText("Список хранилищ сертификата");
		
		tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final TableColumn colAlias = new TableColumn(table, SWT.NONE);
		colAlias.setWidth(180);
		colAlias.setText("Кому выдан");
		
		final TableColumn colOwner = new TableColumn(table, SWT.NONE);
		colOwner.setWidth(180);
		colOwner.setText("Кем выдан");
		
		final TableColumn colSign = new TableColumn(table, SWT.NONE);
		colSign.setWidth(180);
		colSign.setText("Действителен в период");
		
        // This GridData replaces the FILL data set above, so the table keeps a fixed 500x100 size
        // hint instead of growing with the dialog.
        GridData tableGridData = new GridData();
        tableGridData.heightHint = 100;
        tableGridData.widthHint  = 500;
        tableViewer.getTable().setLayoutData(tableGridData);
        
		tableViewer.setContentProvider(new ArrayContentProvider());

		tableViewer.setLabelProvider(new SimpleTableLabelProvider() {

			@Override
			public String getColumnText(Object element, int columnIndex) {
				String text = "";
				
				// Elements come from ki, so each is a KeysInfo; any column index beyond 2 shows an
				// empty string.
				KeysInfo key = (KeysInfo)element;
				switch (columnIndex) {
					case 0:
						text = key.getOrgName();
						break;
					case 1:
						text = key.getCaName();
						break;
					case 2:
						// The validity column joins start and end with " - ", using the string
						// form of each value.
						text = key.getStartDate() + " - " + key.getEndDate();
						break;
					default:
						break;
				}
				return text;
			}
		});

		tableViewer.setInput(ki);

		return container;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read before super.buttonPressed, which closes the dialog and disposes the table.
			this.keyNum = tableViewer.getTable().getSelectionIndex();
		}

		super.buttonPressed(buttonId);
	}
	
	public int getKeyNumSelected() {
		return keyNum;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// With OK as the only button, closing the window any other way leaves keyNum at -1.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
	}

	/**
	 * Return the initial location of the dialog, centered on the monitor.
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		final Shell shell = getShell();
		final Monitor primary = shell.getMonitor();
		final Rectangle bounds = primary.getBounds();
		final int x = (bounds.x + (bounds.width - initialSize.x) / 2);
		final int y = (bounds.y + (bounds.height - initialSize.y) / 2);
		return new Point(x, y);
	}

	/**
	 * Configure the shell.
	 * 
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Выбор сертификата");
	}
}
