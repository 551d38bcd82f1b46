/*
 * Shows the bank directory in a searchable read-only table. The content provider loads the entries
 * from the shared BanksDictProvider on each viewer refresh, and a BanksDictEditorFilter narrows
 * the rows by BIC prefix or name substring. The first filter text comes from the editor input, and
 * pressing Enter in the search field swaps in a filter built from the typed text. A hidden button
 * imports a bank directory update file through Activities after a confirmation, and a label under
 * the table shows the directory's last update date.
 */
package ru.telronor.bclient.editors;

import java.io.File;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.Activities;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.BanksDict;

public class BanksDictEditor extends EditorPart {

	private Log log = LogFactory.getLog(BanksDictEditor.class);
	
	public static String ID = "ru.telronor.bclient.editors.banksdict";
	/**
	 * Set in init and read in createPartControl both as the viewer input and for the initial
	 * filter string.
	 */
	BanksDictEditorInput input;
	
	private static final String EMPTY_FILE_ERROR = "Файл подгрузки справочника не содержит данных";
	private static final String FULLNAME = "bankfull.sprgz";
	private static final String DIFFNAME = "bankdiff.sprgz";
	
	private TableViewer tableViewer = null;
	private Text searchText = null;
	private BanksDictProvider dictProvider = BanksDictProvider.getProvider();
	
	private BanksDictEditorFilter filter;
	
	/**
	 * While false, the content provider returns no rows and does not query the database; it is
	 * cleared only for the duration of a filter removal.
	 */
	private boolean enableContent = true;
	
	public BanksDictEditor() {	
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
		// The cast throws ClassCastException for any other input type, so this editor opens only
		// with BanksDictEditorInput.
		this.input = (BanksDictEditorInput) input;
		setPartName("Справочник банков - " + input.getName());
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		top.setLayout(layout);
		
		Label label1 = new Label(top, SWT.NONE);
		label1.setText("Строка поиска:");
		searchText = new Text(top, SWT.SINGLE | SWT.BORDER);
		GridData searchTextGridData = new GridData();
		searchTextGridData.horizontalAlignment = SWT.FILL;
		searchTextGridData.verticalAlignment = GridData.CENTER;
		searchText.setLayoutData(searchTextGridData);
		
		searchText.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// '\r' is the character SWT reports for the Enter key, so filtering happens on
				// Enter rather than on every keystroke.
				if (e.character == '\r') {
					// Removing a filter refreshes the viewer and calls getElements; with content
					// disabled that refresh yields an empty array, so only the refresh from
					// addFilter reloads the directory from the database.
					enableContent = false;
					tableViewer.removeFilter(filter);
					filter = new BanksDictEditorFilter(searchText.getText());
					enableContent = true;
					tableViewer.addFilter(filter);
				}
			}
		});
		
		tableViewer = new TableViewer(top, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// Spanning both grid columns puts the table on its own full-width row under the search
		// label and field.
		gridData.horizontalSpan = 2;
		tableViewer.getTable().setLayoutData(gridData);
		TableColumn colBic = new TableColumn(tableViewer.getTable(), SWT.NONE);
		colBic.setWidth(80);
		colBic.setText("БИК");
		TableColumn colName = new TableColumn(tableViewer.getTable(), SWT.NONE);
		colName.setWidth(350);
		colName.setText("Наименование");
		TableColumn colCorrAccount = new TableColumn(tableViewer.getTable(), SWT.NONE);
		colCorrAccount.setWidth(160);
		colCorrAccount.setText("Корр. счет");
		TableColumn colModified = new TableColumn(tableViewer.getTable(), SWT.NONE);
		colModified.setWidth(100);
		colModified.setText("Дата информации");
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);

		
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener) {
				
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void dispose() {				
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
				
			}
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				// An unknown column index leaves the cell empty. The BIC is a long, so a value
				// stored as 44525225 is shown with no leading zeros.
				String text = "";
				BanksDict dict = ((BanksDict) element);
				
				switch (columnIndex) {
					case 0: text = Long.toString(dict.getBic()); break;
					case 1: text = dict.getName(); break;
					// A missing correspondent account or modification date shows as an empty cell
					// instead of failing on null.
					case 2: text = dict.getCorrAccount() == null ? "" : dict.getCorrAccount().getNumber(); break;
					case 3: text = dict.getModified() == null ? "" : Utils.dateToString(dict.getModified()); break;
				}
				return text;
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			@Override
			public void dispose() {
				// Disposing the content provider, which happens with the viewer, closes the shared
				// provider.
				dictProvider.close();
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// The input element is ignored: each call fetches the whole directory through
				// populate(false).
				if (!enableContent)
					return new Object[0];
				try {
					return dictProvider.populate(false);
				} catch (DatabaseException de) {
					// On a database error the failure is reported and the table shows no rows.
					ExceptionHandler.handleException(de);
				}
				return new Object[0];
			}
		});
		
		Button button = new Button(top, SWT.NONE);
		// The button is invisible but still takes the first grid cell of its row.
		button.setVisible(false);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.sprgz", FULLNAME, DIFFNAME});
				String fn = dialog.open();
				if (fn != null) {
					try {
						File file = new File(fn);
						String name = file.getName();
						boolean fullDownload;
						// Only these two names, compared case-insensitively, are accepted:
						// bankfull.sprgz selects a full load and bankdiff.sprgz an incremental
						// one. Any other name, even one matching *.sprgz, raises
						// ApplicationException, which the catch below reports.
						if (name.equalsIgnoreCase(FULLNAME))
							fullDownload = true;
						else if (name.equalsIgnoreCase(DIFFNAME))
							fullDownload = false;
						else
							throw new ApplicationException("Недопустимое имя файла подгрузки справочника");
						
						Activities activities = new Activities();
						Activities.Bank[] banks = activities.loadBankSprUpdateFile(file);
						// A null or empty result aborts with the empty-file message before the
						// user is asked anything.
						if (banks == null || banks.length == 0) 
							throw new ApplicationException(EMPTY_FILE_ERROR);
						else {
							// The full-load prompt warns that the directory is cleared first. The
							// update prompt reports banks.length as the change count, so 12 parsed
							// banks show 12 changes.
							if (MessageDialog.openConfirm(getSite().getShell(), 
									"Требуется подтверждение", 
									fullDownload ? 
										"Загрузить справочник полностью?\nТекущее содежимое справочника предварительно будет очищено!" 
										:
										String.format("Загрузить обновления справочника?\nВсего изменений: %d", banks.length))) {
								// Changes reach the database only after confirmation; cancelling
								// leaves it untouched.
								activities.applyBankSprUpdateToDB(banks, fullDownload);
								MessageDialog.openInformation(getSite().getShell(), "Информация", "Обновление завершено");
							}								
						}
					} catch (Exception e) {
						// Every exception from the import, including the file name and empty-file
						// checks, ends up here.
						ExceptionHandler.handleException(e);
					}
				}
			}
		});
		button.setText("Импорт из файла");
		
		// The empty label fills the second cell of the button's row so the info composite starts
		// on a new row.
		new Label(top, SWT.NONE);
		
		Composite composite = new Composite(top, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Дата последнего изменения справочника:");
		
		Label modifiedInfoLabel = new Label(composite, SWT.NONE);
		modifiedInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The last update date is read once, when the part is created. A null date leaves the
		// label blank, and a database error is only logged.
		try {
			Date modified = dictProvider.getLastUpdateDate();
			if (modified != null)
				modifiedInfoLabel.setText(Utils.dateToString(modified));
		} catch (DatabaseException e) {
			log.error(e);
		}
		
		// Setting the input triggers the first load, and adding the filter refreshes again with
		// the input's filter string applied. That string must not be null, because the filter
		// lowercases it.
		tableViewer.setInput(input);
		filter = new BanksDictEditorFilter(input.getFilterString());
		tableViewer.addFilter(filter);
	}

	@Override
	public void setFocus() {
		// Guards against focus requests that arrive before createPartControl has built the search
		// field.
		if (searchText != null)
			searchText.setFocus();
	}

}
