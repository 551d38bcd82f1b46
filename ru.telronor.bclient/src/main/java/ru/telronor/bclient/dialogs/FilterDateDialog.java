/*
 * Asks for a date interval with two date choosers, seeded from the dates passed to the
 * constructor, and returns the bounds through getDateFrom and getDateTo. On OK the chooser values
 * are read back, and an end date earlier than the start date is raised to the start date. Both OK
 * and Cancel close the dialog directly from buttonPressed. After Cancel the getters still return
 * the constructor's dates.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;
import com.wdev91.comp4swt.core.DateChooser;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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

import ru.telronor.bclient.BcPlugin;

public class FilterDateDialog extends Dialog {
    
    private DateChooser dateChooserFrom;
    private DateChooser dateChooserTo;
    /**
     * Interval bounds: first the dates shown at open, then the chooser values once OK is pressed.
     */
    private Date dateFrom;
    private Date dateTo;
    
    /**
     * Create the dialog.
     * @param parentShell
     */
    public FilterDateDialog(Shell parentShell, Date dateFrom, Date dateTo) {
        super(parentShell);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    /**
     * Create contents of the button bar.
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", true);
    }

    /**
     * Return the initial location of the dialog, centered on the monitor and shifted up.
     */
    @Override
    protected Point getInitialLocation(Point initialSize) {
        Shell shell = getShell();
        final Monitor primary = shell.getMonitor();
        final Rectangle bounds = primary.getBounds();
        final int x = (bounds.x + (bounds.width - initialSize.x) / 2);
        // Centered as usual but 100 pixels higher: a 1080-pixel monitor at y 0 with a 300-pixel
        // dialog gives y = -100 + (1080-300)/2 = 290.
        final int y = ((bounds.y + -100) + (bounds.height - initialSize.y) / 2);
        return new Point(x, y);
    }

    
    /**
     * Configure the shell.
     * @param newShell
     */
    @Override
    protected void configureShell(Shell newShell) { 
    		super.configureShell(newShell);
            newShell.setText(" Интервал");
            newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/cal.png"));
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        gridLayout.verticalSpacing = 10;
        gridLayout.horizontalSpacing = 10;
        // Four columns put "c:", the start chooser, "по:" and the end chooser on one row.
        gridLayout.numColumns = 4;
        container.setLayout(gridLayout);
        
        Label cLabel = new Label(container, SWT.NONE);
        cLabel.setText("c:");
        
        dateChooserFrom = new DateChooser(container, SWT.BORDER);
        // GridData(100, SWT.DEFAULT) gives the chooser a 100-pixel width hint and its default
        // height.
        dateChooserFrom.setLayoutData(new GridData(100, SWT.DEFAULT));
        dateChooserFrom.setLayout(new GridLayout());
        dateChooserFrom.setFooterVisible(true);
        dateChooserFrom.setValue(dateFrom);
        
        Label toLabel = new Label(container, SWT.NONE);
        toLabel.setText("по:");
        
        dateChooserTo = new DateChooser(container, SWT.BORDER);
        dateChooserTo.setLayoutData(new GridData(100, SWT.DEFAULT));
        dateChooserTo.setLayout(new GridLayout());
        dateChooserTo.setFooterVisible(true);
        dateChooserTo.setValue(dateTo);
        
        return container;
    }
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
        	this.dateFrom = dateChooserFrom.getValue();
        	this.dateTo = dateChooserTo.getValue();
        	// Start on the 10th and end on the 5th sets the end to the 10th and shows it in the
        	// end chooser; equal dates are kept, since before is strict.
        	if(this.dateTo.before(this.dateFrom)) {
        		dateTo = dateFrom;
        		dateChooserTo.setValue(this.dateTo);
        	}
        	// The dialog closes on OK and on Cancel; any other button id leaves it open.
        	super.close();
        }
        if (buttonId == IDialogConstants.CANCEL_ID) {
        	super.close();
        }
    }
  
    public Date getDateFrom() {
    	return this.dateFrom;
    }
    
    public Date getDateTo() {
    	return this.dateTo;
    }
}
