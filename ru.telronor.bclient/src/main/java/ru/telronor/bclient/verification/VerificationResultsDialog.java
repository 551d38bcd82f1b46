/*
 * Modal, resizable dialog that lists the results of a document check in a two-column table. Each
 * row shows an error or warning icon with the field name, then a description. The results list is
 * passed to the constructor and bound to the table in createDialogArea through an
 * ArrayContentProvider. In view-only mode the button bar offers OK alone; otherwise it offers OK
 * and Отмена, so the caller reads the choice from the dialog's return code. The dialog centres
 * itself on the monitor of its own shell.
 */
package ru.telronor.bclient.verification;

import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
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

import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.TableColorFontLabelProvider;

/**
 * Dialog showing the errors and warnings found while verifying a document.
 */
public class VerificationResultsDialog extends Dialog {
	/**
	 * Table widget of the viewer, kept once createDialogArea has built it.
	 */
	private Table table;
	private List<DocVerificationResult> results;
	/**
	 * When true only the OK button is created, so the dialog informs and offers no way to cancel.
	 */
	private boolean viewOnly;

	/**
	 * VerificationResultsDialog constructor
	 * 
	 * @param parent
	 *            the parent
	 */
	public VerificationResultsDialog(Shell parent, List<DocVerificationResult> results, boolean viewOnly) {
		super(parent);
		// Rejects a null list at once because createDialogArea hands it to the viewer; an empty
		// list is allowed and gives an empty table.
		Assert.isNotNull(results);
		setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.APPLICATION_MODAL | SWT.RESIZE);
		this.results = results;
		this.viewOnly = viewOnly;
	}

	/**
	 * @param parent
	 *            the parent composite
	 * @return Control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		{
			Composite composite = new Composite(container, SWT.NONE);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			GridLayout gl_composite = new GridLayout();
			composite.setLayout(gl_composite);
			{
				Label label = new Label(composite, SWT.NONE);
				label.setAlignment(SWT.CENTER);
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				label.setText("Внимание! Обнаружены замечания при проверке документа!");
			}
		}
		// The viewer fills the rest of the dialog, and its width hint of 750 equals the two column
		// widths, 200 plus 550, so both columns fit the initial width.
		TableViewer tableViewer = new TableViewer(container, SWT.BORDER);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_table.widthHint = 750;
		table.setLayoutData(gd_table);

		TableColumn colFieldName = new TableColumn(table, SWT.NONE);
		colFieldName.setWidth(200);
		colFieldName.setText("Поле");

		TableColumn colDescription = new TableColumn(table, SWT.NONE);
		colDescription.setWidth(550);
		colDescription.setText("Описание");

		ApplicationImages appImages = ApplicationImages.getApplicationImages();
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {

			@Override
			public String getColumnText(Object element, int columnIndex) {
				// Every element is a DocVerificationResult because the input is the results list;
				// column 0 shows the field name and any other column the description.
				DocVerificationResult res = (DocVerificationResult)element;
				if(columnIndex==0)
					return res.getFieldName();
				else
					return res.getDescription();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Only the field column carries an icon: the error image for results flagged as
				// errors and the warning image otherwise.
				if(columnIndex==0) {
					DocVerificationResult res = (DocVerificationResult)element;
					if(res.isError())
						return appImages.getErrorImage();
					else
						return appImages.getWarnImage();
				} else
					return null;
			} 

		});
		tableViewer.setInput(results);
		return container;
	}




	/**
	 * Buttons for button bar; the cancel button is shown only when not view-only.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		if(!viewOnly)
			createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
	}

	/**
	 * Position the dialog
	 * 
	 * @param initialSize
	 * @return the initial location of the dialog
	 */
	@Override
	  protected Point getInitialLocation(Point initialSize) {
	    Shell shell = getShell();
	    Monitor primary = shell.getMonitor();
	    Rectangle bounds = primary.getBounds();

	    // Centres on the monitor holding the shell. For monitor bounds at 0,0 sized 1920 by 1080
	    // and an 800 by 600 dialog, x = (1920 - 800) / 2 = 560 and y = (1080 - 600) / 2 = 240.
	    int x = bounds.x + (bounds.width - initialSize.x) / 2;
	    int y = bounds.y + (bounds.height - initialSize.y) / 2;

	    return new Point(x, y);
	}

	/**
	 * Sets the title and icon of the shell.
	 * 
	 * @param newShell
	 */

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Результаты проверки документа");
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/ok.png"));
	}

}
