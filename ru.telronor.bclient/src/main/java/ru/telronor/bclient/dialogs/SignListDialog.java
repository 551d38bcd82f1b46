/*
 * A modal, read-only dialog that shows one Sign as a single row in a table with three columns:
 * signing time, owner and signature in hex. The constructor accepts the Sign without checking it,
 * and createDialogArea asserts it is non-null before building the table. Only an OK button is
 * offered, and the shell is centred on the monitor that holds it.
 */
package ru.telronor.bclient.dialogs;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import ru.telronor.bclient.common.SimpleTableLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Sign;

public class SignListDialog extends Dialog {
	
	private Table table;
	
	Sign sign;

	public SignListDialog(Shell parentShell, Sign sign) {
		super(parentShell);
		this.sign = sign;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// A null sign fails here, while the dialog area is built, not in the constructor.
		Assert.isNotNull(sign);
		Composite container = (Composite) super.createDialogArea(parent);
		TableViewer tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final TableColumn colTime = new TableColumn(table, SWT.NONE);
		colTime.setToolTipText("Дата и время подписания");
		colTime.setText("Время подписания");
		
		final TableColumn colOwner = new TableColumn(table, SWT.NONE);
		colOwner.setToolTipText("Владелец подписи");
		colOwner.setText("Владелец подписи");
		
		final TableColumn colSign = new TableColumn(table, SWT.NONE);
		colSign.setToolTipText("Подпись");
		colSign.setText("Подпись");
		
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new SimpleTableLabelProvider() {
			public String getColumnText(Object element, int columnIndex) {
				String text = "";
				Sign sign = (Sign) element;
				switch (columnIndex) {
					case 0:
						// Column 0 is the signing time, column 1 the owner, and column 2 the
						// signature bytes in hex; any other index gives an empty string.
						text = Utils.dateToString(sign.getSigned());
						break;
					case 1:
						text = Utils.safeString(sign.getOwner());
						break;
					case 2:
						// A signature that has no bytes shows an empty cell instead of calling
						// toHex on null.
						text = sign.getSignature() != null ? Utils.toHex(sign.getSignature()) : "";
						break;
				}
				return text;
			}
			
		});
		// The input is a one-element array, so the table always shows exactly this one signature.
		tableViewer.setInput(new Object[] {sign});
		
		// Only the time column is sized to its content; the owner and signature columns keep their
		// default widths.
		colTime.pack();
		
		return container;
	}
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		// No Cancel button is created, so the dialog can only be closed with OK or the window
		// controls.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// The same centring as in the other dialogs. For example, a monitor at y 100 with height
		// 1000 and a dialog height of 400 gives y = 100 + (1000 - 400) / 2 = 400.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Подпись");
	}

}
