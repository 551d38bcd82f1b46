/*
 * Shows salary documents in an editor (ZpDoc objects, each with a head and a list of ZpRecepient
 * entries), taken from the shared ZpProvider. The editor has one of two layouts, chosen by the
 * ZpEditorInput flag isWithStatus. The working layout has a document table above a recipient
 * table. The completed layout has a single document table with a comment column. Selecting a row
 * sets selectedDoc, and editing, recipient icons and the print command all read that field.
 * Provider change events reload the document list. init must run before createPartControl, because
 * the flag is read while the widgets are built.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.SWTResourceManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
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
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.ApplicationImages;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.dialogs.AddEditZpRecepientDialog;
import ru.telronor.bclient.dialogs.AddZpDialog;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Editor part that serves both signing and document-list actions. In the non-status layout
 * recepientTable and recepientTableViewer stay null.
 */
public class ZpEditor extends EditorPart implements ISignableDocListPart, IDocListPart  {
		
	public final static String ID = "ru.telronor.bclient.editors.ZpEditor";
	
	
	/**
	 * Shared provider that loads and saves documents and raises the change events this editor
	 * listens to.
	 */
	private ZpProvider zpProvider = ZpProvider.getProvider();

	private TableViewer tableViewer;
	private Table table;
	
	private TableViewer recepientTableViewer;
	private Table recepientTable;

	private ArrayList<ZpDoc> list;
	private DecimalFormat decFmt;
	/**
	 * Last non-empty selection in the document table. Empty selections do not reset it, so it can
	 * still point at a document that is no longer highlighted.
	 */
	private ZpDoc selectedDoc;
	private long bic = BcPlugin.getDefault().getPreferenceStore().getInt ("client_bankbic");
	/**
	 * Typed copy of the editor input, assigned in init; its isWithStatus flag chooses columns,
	 * label texts and which widgets exist.
	 */
	private ZpEditorInput input;
	private DocChangeListener docChangeListener;

	/**
	 * Opens AddZpDialog filled from the selected document's head. Only the document's own
	 * organization is offered as a choice. When the dialog is confirmed on an editable document,
	 * the head is saved and then the recipients are saved too.
	 */
	@Override
	public void editSelectedDoc(boolean viewOnly) throws Exception {
		
		ZpDoc zpFile = this.getSelectedDoc();
		if (zpFile == null) {
			return;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		
		list.add(zpFile.getHead().getOrganization());
				
		// The passed flag is replaced: the dialog is editable only when the status is exactly
		// "новый"; every other status opens it read-only.
		viewOnly = !zpFile.getStatus().equals("новый");
		
		AddZpDialog dlg = new AddZpDialog(this.getSite().getShell(), viewOnly); 

		dlg.setReadOnly(viewOnly);
		dlg.setNameOrgs(list);
		
		dlg.setpZtext(zpFile.getHead().getPeriod());
		dlg.setnPPtext(zpFile.getHead().getDocNumbers());
		dlg.setdPPtext(zpFile.getHead().getDatePP());
		dlg.setfIORtext(zpFile.getHead().getFioBoss());
		dlg.setfIOGBtext(zpFile.getHead().getFioGlavBuh());
		dlg.setnDDtext(zpFile.getHead().getNumDateDoverennost());
		dlg.setfIOsendertext(zpFile.getHead().getFioSender());
		
		// The dialog gets a shallow copy of the list, so adding or removing rows in the dialog
		// does not change the list held by the cached document.
		dlg.setRecepients((ArrayList<ZpRecepient>) zpFile.getRecepients().clone());
		
		if (dlg.open() == Window.OK) {
			ZpDoc newZpFile = dlg.getResult();
			// Copying the old oid makes save treat the dialog result as the same stored document.
			newZpFile.setOid(zpFile.getOid());
			
			if (!viewOnly) {
				zpProvider.save(newZpFile);
				
				// Recipients are written one at a time, and only when the new list is not equal to
				// the old one; a matching list skips all recipient saves.
				if (!zpFile.getRecepients().equals(newZpFile.getRecepients()))
					if (newZpFile.getRecepients() != null) {
						ArrayList<ZpRecepient> recepients = newZpFile.getRecepients();
						for (ZpRecepient recepient: recepients) {
							zpProvider.saveZpRecepient(newZpFile.getOid(), recepient);
						}
					}
				
				MessageDialog.openInformation(getSite().getShell(), "Информация", "Документ сохранен успешно");
			}
			
			tableViewer.getControl().setFocus();
		}
	}

	@Override
	public Collection<Object> getSelectedDocs() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel == null) 
			return null;
		return sel.toList();
	}
	
	public Collection<Object> getSelectedRecepients() {
		IStructuredSelection sel = (IStructuredSelection) recepientTableViewer.getSelection();
		if (sel == null) 
			return null;
		return sel.toList();
	}

	@Override
	public ZpDoc getSelectedDoc() {
		return selectedDoc;
	}
	
	/**
	 * First highlighted recipient, or null when nothing is selected, which makes
	 * editSelectedRecepient return at once.
	 */
	public ZpRecepient getSelectedRecepient() {
		return (ZpRecepient) ((IStructuredSelection) recepientTableViewer.getSelection()).getFirstElement();
	}
	
	/**
	 * Edits one recipient of selectedDoc. As with documents, the status "новый" alone allows
	 * changes, and the result is saved under the document's oid.
	 */
	public void editSelectedRecepient(boolean viewOnly) throws Exception {
		
		ZpRecepient zpRecepient = getSelectedRecepient();
		if (zpRecepient == null) {
			return;
		}
		
		viewOnly = !selectedDoc.getStatus().equals("новый");
		
		AddEditZpRecepientDialog dlg = new AddEditZpRecepientDialog(this.getSite().getShell(), viewOnly); 

		dlg.setReadOnly(viewOnly);
		
		dlg.setAccText(zpRecepient.getPersonalAcc().getNumber());
		dlg.setNumText(Integer.toString(zpRecepient.getNumber()));
		dlg.setSumText(Double.toString(zpRecepient.getSum()));
		dlg.setLastNameText(zpRecepient.getLastName());
		dlg.setFirstNameText(zpRecepient.getFirstName());
		dlg.setMiddleNameText(zpRecepient.getMiddleName());
		
		if (dlg.open() == Window.OK) {
			ZpRecepient newZpRecepient = dlg.getResult();
			newZpRecepient.setOid(zpRecepient.getOid());
			// Links the edited row back to its owning document before it is saved.
			newZpRecepient.setOidDoc(selectedDoc.getOid());

			if (!viewOnly) {
				zpProvider.saveZpRecepient(selectedDoc.getOid(), newZpRecepient);
			}
			// Reloads from the provider even in read-only mode, which replaces selectedDoc's
			// recipient list with stored data.
			this.populateRecepients();
			this.recepientTableViewer.getControl().setFocus();
		}
		
	}	
	
	
	@Override
	public Iterable<ISignableDoc> getSignableDocs() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		return sel.toList();
	}

	@Override
	public String getReportTemplate() {
		return "ZpFile";
	}
	
	/**
	 * Reloads the whole document list on any provider change, whatever class the event names.
	 */
	private final class DocChangeListener implements IDocListListener {
		public void docListChanged(Class objClass) {
			ZpEditor.this.populate();
		}
	}

	/**
	 * Builds the document table, its label provider, listeners and context menu, then the
	 * mode-specific columns and, in working mode, the recipient table. Afterwards it registers for
	 * changes, activates handlers and loads the data.
	 */
	@Override
	public void createPartControl(Composite parent) {		
		decFmt = ((Application) Globals.getApplication()).getDecFmt();
		
		Composite container  = new Composite( parent, SWT.NONE);
		container.setLayout(new GridLayout());	
	
		if (input.isWithStatus()) {
	    	Composite top = new Composite(container, SWT.NONE);
	    	top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    	GridLayout layout = new GridLayout (1, false);
	    	top.setLayout (layout);			
		}
		
	    tableViewer = new TableViewer(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION); 
		table = tableViewer.getTable();		
		
		table.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));
		tableViewer.setContentProvider(new ArrayContentProvider());
	
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		Color colorRed = SWTResourceManager.getColor(SWT.COLOR_RED); //"отвергнут", "не найден"
		SWTResourceManager.getColor(SWT.COLOR_DARK_RED);		
		SWTResourceManager.getColor(SWT.COLOR_GREEN);		
		Color colorMagenta = SWTResourceManager.getColor(SWT.COLOR_DARK_MAGENTA); //"подписан"
		Color colorDarkGreen = SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN); //"доставлен", "на исполнении"
		Color colorDarkBlue = SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE); //"исполнен"
		SWTResourceManager.getColor(255, 145,145);
		
		final ApplicationImages appImages = ApplicationImages.getApplicationImages();
		
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Column indices must match the order in which columns are created below. Working mode: 0
		// date, 1 organization, 2 period, 3 count, 4 total sum, 5 sent, 6 status. Completed mode:
		// 0 date, 1 organization, 2 period, 3 sent, 4 status, 5 comment.
		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {
			public String getColumnText(Object element, int columnIndex) {
				Assert.isLegal(element instanceof ZpDoc);
				String text = "";
				ZpDoc zpFile = (ZpDoc) element;
				if (!input.isWithStatus()) {
					switch (columnIndex) {
					case 0:
						// getDt holds epoch milliseconds as text; for example "86400000" becomes 2
						// January 1970 before it is formatted.
						text = Utils.dateToString(new Date(Long.parseLong(zpFile.getDt())));
						break;
					case 1:
						text = zpFile.getHead().getOrganization();
						break;
					case 2:
						text = zpFile.getHead().getPeriod();
						break;
					case 3:
						// A null sent time and the IConst.NULL_DATE value both show as "не
						// отправлен".
						text = (zpFile.getSentTime() != null && !zpFile.getSentTime().equals(IConst.NULL_DATE)) ? zpFile.getSentTime()
								.toLocaleString() : "не отправлен";
						break;
					case 4:
						text = zpFile.getStatus();
						break;
					case 5:
						text = Utils.safeString(zpFile.getComment());
						break;
					}
				} else {

					switch (columnIndex) {
					case 0:
						text = Utils.dateToString(new Date(Long.parseLong(zpFile.getDt())));
						break;
					case 1:
						text = zpFile.getHead().getOrganization();
						break;
					case 2:
						text = zpFile.getHead().getPeriod();
						break;
					case 3:
						text = Integer.toString(zpFile.getRecepients().size());
						break;
					case 4:
						// The total is computed each time the cell is drawn by adding up the
						// recipients' sums through getSum.
						text = decFmt.format(getSum(zpFile));
						break;
					case 5:
						text = (zpFile.getSentTime() != null && !zpFile.getSentTime().equals(IConst.NULL_DATE)) ? Utils
								.dateTimeToString(zpFile.getSentTime()) : "не отправлен";
						break;
					case 6:
						text = zpFile.getStatus();
						break;
					}

				}
				return text;
			}
			
			@Override
			public Color getForeground(Object element, int columnIndex) {
				ZpDoc doc = (ZpDoc)element;
				// Only the status cell is coloured, and its index depends on the layout (6 in
				// working mode, 4 in completed mode). Statuses not listed fall back to the default
				// colour.
				if  ( (columnIndex == 6 && input.isWithStatus())||(columnIndex == 4 && !input.isWithStatus()) ) {
					String s = doc.getStatus();
					if (s.equals("отвергнут") || s.equals("не найден")) return colorRed; else
					if (s.equals("подписан")) return colorMagenta; else
					if (s.equals("исполнен")) return colorDarkBlue; else
					if (s.equals("доставлен")) return colorDarkGreen; else
					if (s.equals("на исполнении")) return colorDarkGreen; else;
				}
				return super.getForeground(element, columnIndex);
			}			
			
			@Override
			public Image getColumnImage(Object obj, int index) {
				if (index != 0) {
					return null;
				}
				ZpDoc doc = (ZpDoc) obj;
				if (doc.getStatus().equals("новый") || doc.getStatus().equals("подписан")) {
					// verification status codes: 1 - warning, 2 - error, 3 - ok
					switch (doc.getVerificationStatus().getCode()) {
					case 1:
						return appImages.getWarnImage();
					case 2:
						return appImages.getErrorImage();
					case 3:
						return appImages.getOkImage();
					}
				}
				return null;
			}
			
		}); 
				
		// Keeps selectedDoc in step with the table. In working mode it also shows the chosen
		// document's recipients in the lower table.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection().isEmpty()) {
					return;
				}
				if (event.getSelection() instanceof IStructuredSelection) {
					try {
						selectedDoc = (ZpDoc) ((IStructuredSelection) event.getSelection()).getFirstElement();
						if (input.isWithStatus())
								recepientTableViewer.setInput(selectedDoc.getRecepients());
					} catch (Exception ex) {
						ExceptionHandler.handleException(ex);
						// On any failure both tables are emptied so they do not show stale rows.
						clearForm();
					}
				}
			}
		});
		
		// Double-click or Enter on a document opens the edit dialog.
		tableViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				try {
					editSelectedDoc(false);
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		});
		
	
		// ---- MENU
		final MenuManager tableMenuMgr = new MenuManager("#PopupMenu");
		// The "additions" group and the registered menu id let other plug-ins contribute commands
		// that act on the table selection.
		tableMenuMgr.add(new Separator("additions"));
		Menu tableContextMenu = tableMenuMgr.createContextMenu(table);
		table.setMenu(tableContextMenu);		
		this.getSite().registerContextMenu("ru.telronor.bclient.editors.ZpEditor.tableContextMenu", tableMenuMgr, tableViewer );
		// ---- !MENU
		
		
		TableColumn dateColumn = new TableColumn(table, SWT.NONE);
		dateColumn.setWidth(100);
		dateColumn.setText("Дата");

		TableColumn orgColumn = new TableColumn(table, SWT.NONE);
		orgColumn.setWidth(200);
		orgColumn.setText("Организация");

		TableColumn periodColumn = new TableColumn(table, SWT.NONE);
		periodColumn.setWidth(100);
		periodColumn.setText("Период");

		// These two columns take positions 3 and 4 in working mode only, which moves sent and
		// status to 5 and 6.
		if (input.isWithStatus()) {

			TableColumn countColumn = new TableColumn(table, SWT.NONE);
			countColumn.setWidth(100);
			countColumn.setText("Количество");

			TableColumn totalSumColumn = new TableColumn(table, SWT.NONE);
			totalSumColumn.setWidth(100);
			totalSumColumn.setText("Общая сумма");
						
		}

		TableColumn sentColumn = new TableColumn(table, SWT.NONE);
		sentColumn.setWidth(130);
		sentColumn.setText("Отправлено в банк");

		TableColumn statusColumn = new TableColumn(table, SWT.NONE);
		statusColumn.setWidth(100);
		statusColumn.setText("Статус");

			
		// Completed mode gets a comment column. Working mode instead gets a search hint and the
		// recipient table.
		if (!input.isWithStatus()) {

			TableColumn commentColumn = new TableColumn(table, SWT.NONE);
			commentColumn.setWidth(300);
			commentColumn.setText("Замечания");
		}
			else {
				Label hintLabel = new Label(container, SWT.NONE);
				hintLabel.setForeground(SWTResourceManager.getColor(9));
				hintLabel.setText("F7/Shift-F7-поиск");				
				
			    recepientTableViewer = new TableViewer(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION); 
			    recepientTable = recepientTableViewer.getTable();		

				recepientTable.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));
				recepientTable.setHeaderVisible(true);
				recepientTable.setLinesVisible(true);

				
				recepientTableViewer.setContentProvider(new ArrayContentProvider());
				// Recipient columns in order: 0 number, 1 account, 2 sum, 3 last name, 4 first
				// name, 5 middle name.
				recepientTableViewer.setLabelProvider(new TableColorFontLabelProvider() {
					public String getColumnText(Object element, int columnIndex) {
					Assert .isLegal(element instanceof ZpRecepient );
					String text = "";
					ZpRecepient zpRecepient = (ZpRecepient) element;
					
					switch (columnIndex) {
						case 0: text = Integer.toString(zpRecepient.getNumber()); break;
						case 1: text = zpRecepient.getPersonalAcc().getNumber();  break;
						// Sums use the application's shared DecimalFormat, so they look the same
						// as the document totals.
						case 2: text = decFmt.format(zpRecepient.getSum()); break;
						case 3: text = zpRecepient.getLastName(); break;
						case 4: text = zpRecepient.getFirstName(); break;
						case 5: text = zpRecepient.getMiddleName(); break;
					}

					return text;
				}
				
				@Override
				public Image getColumnImage(Object obj, int index) {
					if (index != 0) {
						return null;
					}
					ZpRecepient recepient = (ZpRecepient) obj;
					// ошибки есть только для новых и подписанных документов
					
					if	(getSelectedDoc().getStatus().equals("новый") || getSelectedDoc().getStatus().equals("подписан")) {
						// Whether the icon is shown depends on the owning document's status, read
						// through getSelectedDoc, not on the recipient itself.
						switch (recepient.getVerificationStatus().getCode()) {
						case 1: return appImages.getWarnImage();
						case 2: return appImages.getErrorImage();
						case 3: return appImages.getOkImage();
						}
					}
					return null;
				}
				
			});
				
				
			recepientTableViewer.addOpenListener(new IOpenListener() {
				public void open(OpenEvent event) {
					try {
						editSelectedRecepient(false);
					}
					catch (Exception e) {		
						ExceptionHandler.handleException(e);
					}
				}
			});				
					


			// F4 edits the highlighted recipient. F7 starts a new search; Shift+F7 continues it,
			// but only when Shift is the only modifier held.
			recepientTable.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.keyCode == SWT.F4) {
						try {
							editSelectedRecepient(false);
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					} else if (e.keyCode == SWT.F7) {
						searchRecepient(e.stateMask == SWT.SHIFT);
					}
					super.keyReleased(e);
				}
			});

			// The document table reacts to the same keys, but they act on the recipient table's
			// selection and search.
			table.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.keyCode == SWT.F4) {
						try {
							editSelectedRecepient(false);
						} catch (Exception ex) {
							ExceptionHandler.handleException(ex);
						}
					} else if (e.keyCode == SWT.F7) {
						searchRecepient(e.stateMask == SWT.SHIFT);
					}
					super.keyReleased(e);
				}
			});

							

			TableColumn numberColumn = new TableColumn(recepientTable, SWT.NONE);
			numberColumn.setWidth(50);
			numberColumn.setText("№");

			TableColumn accColumn = new TableColumn(recepientTable, SWT.NONE);
			accColumn.setWidth(160);
			accColumn.setText("Счет");

			TableColumn sumColumn = new TableColumn(recepientTable, SWT.NONE);
			sumColumn.setWidth(80);
			sumColumn.setText("Сумма");

			TableColumn lastNameColumn = new TableColumn(recepientTable, SWT.NONE);
			lastNameColumn.setWidth(150);
			lastNameColumn.setText("Фамилия");

			TableColumn firstNameColumn = new TableColumn(recepientTable, SWT.NONE);
			firstNameColumn.setWidth(140);
			firstNameColumn.setText("Имя");

			TableColumn middleNameColumn = new TableColumn(recepientTable, SWT.NONE);
			middleNameColumn.setWidth(200);
			middleNameColumn.setText("Отчество");
			
		}
		
		// Registration is undone in dispose; without that the shared provider would keep calling
		// populate on this editor after it closes.
		docChangeListener = new DocChangeListener();
		zpProvider.addDocChangeListener(docChangeListener);
		
		// Handlers are activated before the first load, so the print command is available once the
		// editor opens.
		createHandlers();
		
		populate();
	}
	
	// --- search
	
	private String searchString = null;
	/**
	 * Oid of the last match. Null means the next search starts at the first row.
	 */
	private String lastFoundClientOid = null;
	
	/**
	 * Finds the next recipient whose text contains the search string. For example, with five rows
	 * and the last match at index 1, scanning resumes at index 2. If the previous match is no
	 * longer in the list, the first loop ends at the list size and the search reports nothing
	 * found.
	 */
	private void searchRecepient(boolean isNextSearch) {
		// A dialog is shown for a plain F7, for a first search, or after the previous search ran
		// out.
		if (!isNextSearch || searchString == null || lastFoundClientOid == null) {
			InputDialog dialog = new InputDialog(getSite().getShell(), "Поиск",
					"Поиск получателя", null, new IInputValidator() {
						@Override
						public String isValid(String newText) {					
							// An empty string is rejected, so searchString is never empty when
							// scanning starts.
							if (newText.isEmpty())
								return "Введите подстроку поиска";
							return null;
						}
					});			
			if (dialog.open() != Window.OK) 
				return;
			
			searchString = dialog.getValue();
			lastFoundClientOid = null; // начиная с начала
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<ZpRecepient> list = (ArrayList<ZpRecepient>) recepientTableViewer.getInput();
		if (list == null)
			return;
		int i = 0;
		boolean isFound = false;
		
		if (lastFoundClientOid != null) {
			// найти позицию предыдущего найденного
			for (; i < list.size(); i++) {
				ZpRecepient zpRecepient = list.get(i);
				if (zpRecepient.getOid().equals(lastFoundClientOid)) {
					// Skips past the previous match so the same row is not found again.
					i++; // начинаем со следующей записи
					break;					
				}				
			}						
		}
		for (; i < list.size(); i++) {
			ZpRecepient zpRecepient = list.get(i);
			if (zpRecepient.isMatchSubstring(searchString)) {
				isFound = true;
				break;
			}
		}
		
		// Clearing the position makes the next Shift+F7 ask for a new string.
		if (!isFound) { 
			lastFoundClientOid = null;
			MessageDialog.openWarning(getSite().getShell(),
					"Информация", "Поиск завершен. Больше ничего не найдено.");
			return;
		}
		ZpRecepient zpRecepient = list.get(i);		
		lastFoundClientOid = zpRecepient.getOid();

		// Selects the match and scrolls to it, then moves focus to the recipient table so F4 and
		// F7 act there.
		recepientTableViewer.setSelection(new StructuredSelection(zpRecepient), true);
		recepientTableViewer.getTable().showSelection();
		recepientTableViewer.getTable().setFocus();
		
	}
	
	
	// --- !search
	
	
	

	private void populate() {
		try {
			// The layout flag also chooses which set of documents the provider returns.
			ArrayList<ZpDoc> list = zpProvider.getZpFiles(input.isWithStatus());
			tableViewer.setInput(list);
			
			// When no documents remain, the recipient table is cleared because no selection will
			// refresh it; the null check covers completed mode.
			if (list.size() < 1 && recepientTableViewer != null) {
				recepientTableViewer.setInput(null);
			}
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * Loads the stored recipients of selectedDoc, stores them on the document and shows them.
	 * Warnings from ApplicationException are shown as messages and other errors go to the
	 * exception handler; both cases clear the tables.
	 */
	public void populateRecepients() {
		try {
			ArrayList<ZpRecepient> list = zpProvider.getRecepients(selectedDoc.getOid());
			selectedDoc.setRecepients(list);
			recepientTableViewer.setInput(list);
		} catch (ApplicationException ex) {
			MessageDialog.openWarning(getSite().getShell(), "Внимание", ex.getMessage());
			clearForm();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			clearForm();
		}
	}

	private void clearForm() {
		tableViewer.setInput(null);
		recepientTableViewer.setInput(null);
	}

	@Override
	public void setFocus() {	
		
	}

	@Override
	public void dispose() {
		// Unregisters from the shared provider so change events no longer reach the disposed
		// tables.
		if (docChangeListener != null)
			zpProvider.removeDocChangeListener(docChangeListener);
		super.dispose();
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
		
		this.input = (ZpEditorInput) input;
		
		if (this.input.isWithStatus()) {
			setPartName(getPartName() + " - рабочие");
		} else
			setPartName(getPartName() + " - завершенные");
		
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
	 * Adds up the recipient sums; an empty list gives 0. For example, 1000.5 and 2000 give 3000.5.
	 */
	private double getSum(ZpDoc zpFile) {
		ArrayList<ZpRecepient> list = zpFile.getRecepients();
		double summa = 0;
		for (ZpRecepient recepient : list) {
			summa += recepient.getSum();
		}
		return summa;
	}


	// --------------- handlers
	
	private static final String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";
	private IHandler printDocHandler;
	  

	/**
	 * Activates the print handler for PRINT_DOC_ID through the editor site's handler service.
	 */
	private void createHandlers() {

		IHandlerService handlerService = getSite().getService(IHandlerService.class);
		 
		printDocHandler = new AbstractHandler() {
		 public Object execute(ExecutionEvent event) {
			 final IReport report = ReportFactory.getInstance().getImplementation();
			 
			 if (selectedDoc != null) {
				 try {
					 ArrayList<Object> list = new ArrayList<Object>();
					 double summa = 0.0;
					 // Builds the report rows and the total in one pass over the selected
					 // document's recipients.
					 for (Object recepient : selectedDoc.getRecepients()){
						summa += ((ZpRecepient)recepient).getSum();
						list.add(recepient);
					 }       
						 
					 // A document without recipients is not printed; a warning is shown instead.
					 if (list.size() < 1) {
						MessageDialog.openWarning(getSite().getShell(), "Внимание", "Документ не содержит получателей");
						return null;
					 }

				 	 // Named values for the "ZpFile" template: the total and its spelled-out form,
				 	 // the signers, and the organization, period and payment order details from
				 	 // the head.
				 	 Map<String, Object> map = new HashMap<String, Object>();
					 map.put("summa", summa);
					 map.put("spellSum", Utils.spellSum(summa));
					 map.put("boss", selectedDoc.getHead().getFioBoss());
					 map.put("gbuh", selectedDoc.getHead().getFioGlavBuh());
					 map.put("doverennost", selectedDoc.getHead().getNumDateDoverennost());
					 map.put("sender", selectedDoc.getHead().getFioSender());
					 
					 map.put("nameOrg", selectedDoc.getHead().getOrganization());
					 map.put("period", selectedDoc.getHead().getPeriod());
					 map.put("docNumbers", selectedDoc.getHead().getDocNumbers());
					 map.put("docDates", selectedDoc.getHead().getDatePP());

					 
					 report.prepareDocsForPrintAndPreview(getReportTemplate(), list, map);
				 }
				catch (Exception e) {
					ExceptionHandler.handleException(e);
				}

			 }
			 else {
				 MessageDialog.openWarning(getSite().getShell(), "Внимание", "Для печати выберите документ");
			 }
			return null;
			 
		 	}
		};

		 
		 handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);


	}	
	
	 
	
	// -------------- !handlers

	
}
