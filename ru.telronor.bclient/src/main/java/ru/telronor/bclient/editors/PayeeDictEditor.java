/*
 * Shows the payee dictionary as a four-column table inside a workbench editor and lets the user
 * edit or delete the selected entry. The list is loaded from PayeeDictProvider when the controls
 * are built. It is reloaded whenever the provider reports a change through DocChangeListener. A
 * selection listener keeps selectedDict and the enabled state of both buttons in step, and the
 * button handlers act only on that field. The editor never reports itself dirty, so workbench save
 * does nothing and changes reach the provider directly from the buttons.
 */
package ru.telronor.bclient.editors;

import org.eclipse.jface.window.Window;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.SimpleTableLabelProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayeeDictProvider;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.PayeeDict;

public class PayeeDictEditor extends EditorPart
{
	public static final String ID = "ru.telronor.bclient.editors.PayeeDictEditor";
	
	private PayeeDictProvider provider = PayeeDictProvider.getProvider();
	private PayeeDict selectedDict = null;
	
	private Table table;
	private TableViewer tableViewer = null;
	private DocChangeListener docChangeListener;
	
	/**
	 * Ignores which class changed and reloads the full list on every call, replacing the viewer
	 * input; a load failure is passed to ExceptionHandler and the table keeps its old rows.
	 */
	private final class DocChangeListener implements IDocListListener
	{
        @SuppressWarnings("unchecked")
		public void docListChanged(Class claz)
        {
        	try
        	{
                tableViewer.setInput(provider.populate(true));
        	} catch (DatabaseException e)
        	{
    			ExceptionHandler.handleException(e);    		
    		}
        }
	}

	/**
	 * Create contents of the editor part
	 * @param parent
	 */
	public void createPartControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));


		TableColumn colInn = new TableColumn(table, SWT.NONE);
		colInn.setWidth(80);
		colInn.setText("ИНН");

		TableColumn colName = new TableColumn(table, SWT.NONE);
		colName.setWidth(261);
		colName.setText("Корреспондент");

		TableColumn colAccount = new TableColumn(table, SWT.NONE);
		colAccount.setWidth(100);
		colAccount.setText("Счет");
		
		TableColumn colComment = new TableColumn(table, SWT.NONE);
		colComment.setWidth(157);
		colComment.setText("Примечание");

		// Closing the provider is tied to the content provider's dispose, which the viewer calls
		// when its table is disposed, so the provider is released together with this editor's
		// controls.
		tableViewer.setContentProvider(new ArrayContentProvider(){
			public void dispose()
			{
				provider.close();
			}
		});
		tableViewer.setLabelProvider(new SimpleTableLabelProvider()
		{
			// The case numbers follow the order in which the columns were created above, and any
			// other index yields an empty string; for example, column 2 shows the customer's
			// personal account number.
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
					case 3: // comment
						text = dict.getComment();
						break;
				}
				return text;
			}
		});
		try
		{
			// The data is loaded before the INN and account columns are packed, so their widths
			// fit the loaded values; if loading fails the table stays empty and packing fits only
			// the headers.
			tableViewer.setInput(provider.populate(true));
		}
		catch (DatabaseException e)
		{		
			ExceptionHandler.handleException(e);
		}
		colInn.pack();		
		colAccount.pack();
		
		Composite buttonComposite = new Composite(container, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		buttonComposite.setLayout(gridLayout);
		ApplicationImages images = ApplicationImages.getApplicationImages();		
		
		final Button editButton = new Button(buttonComposite, SWT.NONE);
		editButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (selectedDict != null)
				{
					// The dialog edits selectedDict itself, and the entry is saved only after OK;
					// a save error is reported, but focus still returns to the table.
					PayeeDialog dlg = new PayeeDialog(getSite().getShell(), selectedDict);
					if (dlg.open() == Window.OK)
					{
						try
						{
							provider.save(selectedDict);
						}
						catch (DatabaseException e1)
						{
							ExceptionHandler.handleException(e1);
						}
						table.setFocus();
					}
				}
			}
		});
		// Both buttons start disabled and are enabled only by the selection listener below.
		editButton.setEnabled(false);
		editButton.setText("Изменить");
		editButton.setImage(images.getEditImage());
		
		final Button deleteButton = new Button(buttonComposite, SWT.NONE);
		deleteButton.setEnabled(false);
		deleteButton.setText("Удалить");
		deleteButton.setImage(images.getDelImage());
		deleteButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (selectedDict != null)
				{
					if (MessageDialog.openQuestion(getSite().getShell(), "Подтверждение", "Действительно хотите удалить выбранного корреспондента?"))
					{
						try
						{
							provider.delete(selectedDict);
							table.setFocus();
						}
						catch (DatabaseException e1)
						{
							ExceptionHandler.handleException(e1);
						}
						// selectedDict is cleared after the attempt whether or not the delete
						// succeeded, while the buttons keep their enabled state until the next
						// selection event.
						selectedDict = null;
					}
				}
			}
		});
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent e)
			{
				IStructuredSelection selection = (IStructuredSelection) e.getSelection();
				// An empty selection gives a null first element, which fails the instanceof test,
				// so selectedDict becomes null and both buttons are disabled.
				if (selection.getFirstElement() instanceof PayeeDict)
				{
					selectedDict = (PayeeDict) selection.getFirstElement();
				}
				else
					selectedDict = null;
				editButton.setEnabled(selectedDict != null);
				deleteButton.setEnabled(selectedDict != null);
			}
		});
		// Registered last, once the viewer exists, because the listener calls setInput on it;
		// dispose removes it again.
		docChangeListener = new DocChangeListener();
		provider.addDocChangeListener(docChangeListener);
	}

	public void setFocus()
	{
		// Guards against focus requests that arrive before createPartControl has created the
		// viewer.
		if (tableViewer != null)
			tableViewer.getControl().setFocus();
	}

	public void doSave(IProgressMonitor monitor)
	{	
	}

	public void doSaveAs()
	{
	}

	/**
	 * Accepts any input without checking its type; the table content comes from the provider, not
	 * from this input.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		setSite(site);
		setInput(input);
	}

	/**
	 * Always false, so the workbench does not prompt for saving; entries are stored directly by
	 * the button handlers.
	 */
	public boolean isDirty()
	{
		return false;
	}

	public boolean isSaveAsAllowed()
	{
		return false;
	}
	
	@Override
	public void dispose()
	{
		// The field is still null if the part is disposed without createPartControl having
		// registered a listener.
		if (docChangeListener != null)
		{
			provider.removeDocChangeListener(docChangeListener);
		}		
		super.dispose();
	}
}
