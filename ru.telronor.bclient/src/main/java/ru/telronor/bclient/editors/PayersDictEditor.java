/*
 * A JFace workbench editor for the payer dictionary: a three-column table of payers from
 * PayerDictProvider beside an expandable action panel with links to add, delete, edit and mark a
 * default payer. Each action writes straight to the provider and then reloads or refreshes the
 * table, so the editor never holds unsaved state. The field selected, set by the table's selection
 * listener and cleared by populateTable, is the one payer every action works on.
 * onSelectionChanged then enables the links from it and from the current row count.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.ResourceManager;

import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.dialogs.PayerDialog;
import ru.telronor.bclient.model.Payer;

/**
 * Nothing is saved through the editor itself, so doSave and doSaveAs are empty and isDirty always
 * returns false.
 */
public class PayersDictEditor extends EditorPart {
	public final static String ID = "ru.telronor.bclient.editors.payers"; //$NON-NLS-1$
	private PayerDictProvider provider = PayerDictProvider.getProvider();
	private TableViewer tableViewer;
	private Table table;
	/**
	 * Only the selection listener, populateTable and the delete handler write this field; a null
	 * value disables delete, edit and default.
	 */
	private Payer selected = null; // выделенный Payer
	private Link addLink;
	private Link delLink;
	private Link editLink;
	private Link defaultLink;

	public PayersDictEditor() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Reloads every payer and resets the selection. A null result becomes an empty array so that
	 * onSelectionChanged can still cast the input to Object[] and read its length. selected is
	 * cleared even when loading fails, because old row objects are replaced.
	 */
	private void populateTable() {
		try {
			Object[] list = provider.populate(true);
			if (list == null) list = IConst.EMPTY_OBJ_ARR;

			tableViewer.setInput(list);
		} catch (DatabaseException e) {
			ExceptionHandler.handleException(e);
		}
		selected = null;
		onSelectionChanged();
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		
		SashForm sashForm = new SashForm(container, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		tableViewer = new TableViewer(sashForm, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		TableColumn colAccount = new TableColumn(table, SWT.NONE);
		colAccount.setWidth(200);
		colAccount.setText("\u0421\u0447\u0435\u0442"); //$NON-NLS-1$
		
		TableColumn colName = new TableColumn(table, SWT.NONE);
		colName.setWidth(278);
		colName.setText("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435"); //$NON-NLS-1$

		TableColumn colInn = new TableColumn(table, SWT.NONE);
		colInn.setWidth(120);
		colInn.setText("\u0418\u041d\u041d"); //$NON-NLS-1$
		tableViewer.setContentProvider(new ArrayContentProvider());

		// Loaded once and captured by the label provider, so each row marked default shares the
		// same image.
		final Image defaultPayerImage = ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/ok.png"); //$NON-NLS-1$
		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				String text = ""; //$NON-NLS-1$
				Payer payer = (Payer) element;
				// Column indexes follow the creation order of the columns above: 0 account number,
				// 1 name, 2 INN; any other index yields an empty string.
				switch (columnIndex) {
				case 0:
					text = Utils.safeString(payer.getAccount().getNumber());
					break;
				case 1:
					text = Utils.safeString(payer.getName());
					break;
				case 2:
					text = Utils.safeString(payer.getInn());
					break;
				}
				return text;
			}

			public org.eclipse.swt.graphics.Image getColumnImage(Object element, int columnIndex) {
				Payer payer = (Payer) element;
				// The default marker appears only in the account column; other cells fall back to
				// the base provider's image.
				if (columnIndex == 0 && payer.isDefaultPayer()) return defaultPayerImage;

				return super.getColumnImage(element, columnIndex);
			};
		});
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
				// With a single-selection table only the first element matters; an empty selection
				// clears selected so the links get disabled.
				if (obj != null) selected = (Payer) obj;
				else
					selected = null;
				onSelectionChanged();
			}
		});
		// A double-click or Enter on a row opens the same edit dialog as the edit link.
		tableViewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				editSelected();
			}
		});
		ExpandBar expandBar = new ExpandBar(sashForm, SWT.NONE);
		
		ExpandItem contextExpandItem = new ExpandItem(expandBar, SWT.NONE);
		contextExpandItem.setExpanded(true);
		contextExpandItem.setText("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f"); //$NON-NLS-1$
		
		Composite contextExpandItemComposite = new Composite(expandBar, SWT.NONE);
		// At this point the composite has no children yet, so the height is recomputed after all
		// links are added.
		contextExpandItem.setHeight(contextExpandItemComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		GridLayout contextExpandItemCompositeGridLayout = new GridLayout();
		contextExpandItemCompositeGridLayout.verticalSpacing = 8;
		contextExpandItemCompositeGridLayout.horizontalSpacing = 10;
		contextExpandItemCompositeGridLayout.marginWidth = 10;
		contextExpandItemCompositeGridLayout.marginHeight = 10;
		// Two columns pair each icon label with its link; the separator below spans both columns.
		contextExpandItemCompositeGridLayout.numColumns = 2;
		contextExpandItemComposite.setLayout(contextExpandItemCompositeGridLayout);
		contextExpandItem.setControl(contextExpandItemComposite);
		
		Label addImageLabel = new Label(contextExpandItemComposite, SWT.NONE);
		addImageLabel.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/add.png")); //$NON-NLS-1$
		
		addLink = new Link(contextExpandItemComposite, SWT.NONE);
		addLink.setText("<a>\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c</a>"); //$NON-NLS-1$
		addLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					Payer newPayer;
					// A selected payer serves as a template: its clone gets a null oid and loses
					// the default flag, so the copy does not carry the original's identity or
					// default status; otherwise the dialog starts from an empty Payer.
					if (selected != null) {
						newPayer = (Payer) BeanUtils.cloneBean(selected);
						newPayer.setOid(null);
						newPayer.setDefaultPayer(false);
					} else {
						newPayer = new Payer();
					}
					
					PayerDialog d = new PayerDialog(getSite().getShell(), newPayer);
					if (d.open() == Window.OK) {
						provider.save(newPayer);
						populateTable();
						// setSelection fires the selection listener, which sets selected again and
						// updates the links after populateTable cleared it.
						tableViewer.setSelection(new StructuredSelection(newPayer));
						table.setFocus();
						table.showSelection();
					}
				} catch (Exception e1) {
					ExceptionHandler.handleException(e1);
				}
			}
		});

		Label delImageLabel = new Label(contextExpandItemComposite, SWT.NONE);
		delImageLabel.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/delete.png")); //$NON-NLS-1$

		delLink = new Link(contextExpandItemComposite, SWT.NONE);
		delLink.setText("<a>\u0423\u0434\u0430\u043b\u0438\u0442\u044c</a>"); //$NON-NLS-1$
		delLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The link is enabled only with a selection and more than one row, so for example
				// deleting one of two rows always leaves at least one payer.
				if (selected == null) return;

				if (MessageDialog.openConfirm(getSite().getShell(), "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435", //$NON-NLS-1$
						"\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044e \u043e \u043f\u043b\u0430\u0442\u0435\u043b\u044c\u0449\u0438\u043a\u0435?")) { //$NON-NLS-1$
					try {
						provider.delete(selected);
						selected = null;
						populateTable();
						// если удалили де-фолтного плательщика, то первого в списке сделаем де-фолтным
						if (provider.getDefaultPayer(false) == null) {
							// After deletion the table holds at least one row, because delete is
							// disabled when only one remains; so index 0 exists. Example: with two
							// rows, deleting the default one makes the remaining row the new
							// default.
							Payer firstRowPayer = (Payer) ((Object[]) tableViewer.getInput())[0];
							provider.setDefaultPayer(firstRowPayer);
							// Only that row is redrawn so it picks up the default-payer image.
							tableViewer.refresh(firstRowPayer);
						}
					} catch (DatabaseException e1) {
						ExceptionHandler.handleException(e1);
					}
				}
			}
		});
		
		Label editImageLabel = new Label(contextExpandItemComposite, SWT.NONE);
		editImageLabel.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/edit.png")); //$NON-NLS-1$

		editLink = new Link(contextExpandItemComposite, SWT.NONE);
		editLink.setText("<a>\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c ...</a>"); //$NON-NLS-1$
		editLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelected();
			}
		});

		Label separator = new Label(contextExpandItemComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label defaultImageLabel = new Label(contextExpandItemComposite, SWT.NONE);
		defaultImageLabel.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/ok.png")); //$NON-NLS-1$
		
		defaultLink = new Link(contextExpandItemComposite, SWT.NONE);
		defaultLink.setText("<a>\u041f\u043e-\u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e</a>"); //$NON-NLS-1$
		defaultLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selected == null) return;
				try {
					// A local reference is kept because the selection is restored after the
					// reload.
					Payer payer = selected; // populateTable clears selected
					provider.setDefaultPayer(payer);
					populateTable();
					tableViewer.setSelection(new StructuredSelection(payer));
					table.setFocus();
					table.showSelection();
				} catch (DatabaseException e1) {
					ExceptionHandler.handleException(e1);
				}
			}
		});

		// The table gets three quarters of the width and the action panel one quarter.
		sashForm.setWeights(new int[ ]{ 3, 1 });
		contextExpandItem.setHeight(contextExpandItemComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		populateTable();
	}

	/** Click on row */
	protected void onSelectionChanged() {
		// Delete also needs at least two rows, so the dictionary cannot be emptied from this
		// editor.
		delLink.setEnabled(selected != null && ((Object[])tableViewer.getInput()).length > 1);
		editLink.setEnabled(selected != null);
		defaultLink.setEnabled(selected != null);
	}

	@Override
	public void setFocus() {
		// set the focus to the payer table
		if (table != null && !table.isDisposed()) table.setFocus();
	}

	private void editSelected() {
		if (selected == null) return;
		
		// The dialog works directly on the selected object, so after OK the same instance is saved
		// and only its row is refreshed, without a full reload.
		PayerDialog d = new PayerDialog(getSite().getShell(), selected);
		if (d.open() == Window.OK) {
			try {
				provider.save(selected);
				tableViewer.refresh(selected);
			} catch (DatabaseException e) {
				ExceptionHandler.handleException(e);
			}
		}
	}
}
