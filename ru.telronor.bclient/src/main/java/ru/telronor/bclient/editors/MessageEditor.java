/*
 * Shows letters from LetProvider in a table, filtered by status and start date, with the selected
 * letter's body in a read-only text area below. The table is filled from one query, run by
 * populate and again by DocChangeListener when the provider reports a change; the result is kept
 * in list and set as the viewer input. A selection updates selectedLet, the body, the file buttons
 * and the site selection provider, and can mark a letter as read. The mode is fixed in init from
 * the input name, before createPartControl builds the widgets that depend on it: status choices,
 * file buttons and context menu. A print command handler is activated at the end of
 * createPartControl and prints whatever is selected.
 */
package ru.telronor.bclient.editors;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;
import com.wdev91.comp4swt.core.DateChooser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.IDocListPart;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.SelectionProviderAdapter;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.dialogs.NewLetterDialog;
import ru.telronor.bclient.let.db.LetProvider;
import ru.telronor.bclient.model.IDocListListener;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.MessageType;
import ru.telronor.bclient.report.IReport;
import ru.telronor.bclient.report.ReportFactory;

/**
 * Through ISignableDocListPart and IDocListPart, commands outside the editor can read the selected
 * letters, open one for editing and get the report template name.
 */
public class MessageEditor extends EditorPart implements ISignableDocListPart, IDocListPart {

	public final static String ID = "ru.telronor.bclient.editors.MessageEditor"; 

	private final static String PRINT_DOC_ID = "ru.telronor.bclient.command.PrintDoc";
	/**
	 * Index of the "Статус" column, the third one created, whose text colour getForeground sets.
	 */
	private final static int COL_STATUS_INDEX = 2;

    /**
     * Объект для работы с данными писем
     */
    private LetProvider provider = LetProvider.getProvider();

    private ISelectionProvider selectionProvider = null;
	
	private Table table;

	private TableViewer tableViewer = null;
	
    private StyledText body;

    /**
     * Replaced in init before createPartControl runs, so it decides which widgets are built;
     * changing it later does not rebuild them.
     */
    private MessageType mode = MessageType.INMESSAGE;

	private MessageEditorInput input;
	
	private Letter selectedLet;
	
	/**
	 * Result of the last query, read by the selection listener, which changes the status of a
	 * matching entry in place.
	 */
	private ArrayList<Letter> list;
	
	/**
	 * Created only in OUTMESSAGE mode and null otherwise, so every use of this and openButton is
	 * guarded by a mode check.
	 */
	private Button saveButton;
	
	private Button openButton;

    private DateChooser dateChooser;
    
    private Combo combo;
    
    private BcPlugin plugin = BcPlugin.getDefault();
    private IPreferenceStore prefs = plugin.getPreferenceStore();
    
    /**
     * Registered with the provider near the end of createPartControl and removed in dispose.
     */
    private DocChangeListener docChangeListener;

	private IHandler printDocHandler;
    /**
     * The provider can call this from a thread without a display, so the whole refresh is posted to
     * the UI thread in that case.
     */
    private final class DocChangeListener implements IDocListListener {
		/**
		 * The objClass argument is not used; each notice re-runs the same filtered query as
		 * populate, with the current combo and date values.
		 */
		public void docListChanged(Class objClass) {
	            Runnable r = new Runnable() {
					@Override
					public void run() {
				        try {
				        	String status = "";
				        	if(!combo.getText().equals("все"))
				        		status = combo.getText();
				            list = provider.getDocsWithStatus(status, mode, dateChooser.getValue());
				            tableViewer.setInput(list);
				        } catch (DatabaseException e) {
				            ExceptionHandler.handleException(e);
				        }
					}
	            };
	            // When on the UI thread, the refresh runs at once rather than queued.
	            if(Display.getCurrent() != null)
	            	r.run();
	            else
	            	Display.getDefault().asyncExec(r);
		}
	}

	/**
	 * Holds the first element of the last table selection, or null when nothing is selected.
	 */
	public Object getSelectedLet() {
		return selectedLet;
	}

    /**
     * Only has effect if called before createPartControl, because the widgets are built from the
     * mode at that time.
     */
    public void setMode(final MessageType mode) {
        this.mode = mode;
    }

    public MessageType getMode() {
        return mode;
    }

    /**
	 * Create contents of the editor part.
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout containerLayout = new GridLayout();
		container.setLayout(containerLayout);
		
		Composite top = new Composite(container, SWT.NONE);
		top.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		GridLayout topLayout = new GridLayout();
		// Six cells: the label, date chooser, refresh button and status combo, then two empty
		// labels that fill the remaining cells.
		topLayout.numColumns = 6;
		top.setLayout(topLayout);
		
		Label dateLabel = new Label(top, SWT.NONE);
		dateLabel.setText("Показывать начиная с даты:");
		dateChooser = new DateChooser(top,SWT.BORDER);
		dateChooser.setLayoutData(new GridData(100,SWT.DEFAULT));
		dateChooser.setLayout(new GridLayout());
		dateChooser.setFooterVisible(true);
		// The default start date is one month before IConst.TODAY; Calendar.add clamps the day, so
		// 31 March gives the last day of February.
		Calendar cal = Calendar.getInstance();
		cal.setTime(IConst.TODAY);
		cal.add(Calendar.MONTH, -1);
		dateChooser.setValue(cal.getTime());
		Button updateButton = new Button(top, SWT.NONE);
	    updateButton.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent e) {
	    	  populate();
	      }
	    });
	    updateButton.setText("Обновить");
		combo = new Combo(top, SWT.READ_ONLY);
	    // The status choices depend on the mode; the first entry, "все", is replaced by an empty
	    // status string before the query in populate and in the listener.
	    if(mode == MessageType.INMESSAGE) {
			combo.setItems(new String[] {"все", "новый", "подписан", "доставлен","прочитан"});
			combo.select(0);
		}
	    if(mode == MessageType.OUTMESSAGE) {
			combo.setItems(new String[] {"все", "принято","прочитан"});
			combo.select(0);
		}
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		new Label(top, SWT.NONE);
		new Label(top, SWT.NONE);
	
	    tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER);
	    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// On an empty selection getFirstElement returns null, so selectedLet becomes null
				// and control falls through to the clearing code below.
				if(event.getSelection() != null) {
					selectedLet = (Letter)(((IStructuredSelection)event.getSelection()).getFirstElement());
					
					if(selectedLet != null) {
						body.setText(selectedLet.getBody());
						// The save and open buttons are enabled only when the letter has a path to
						// a sent file.
						if(mode == MessageType.OUTMESSAGE) {
							if(selectedLet.getPathSendFile() != null) {
								saveButton.setEnabled(true);
								openButton.setEnabled(true);
							}
							else {
								saveButton.setEnabled(false);
								openButton.setEnabled(false);
							}							
						}
						// The status is set on both the list entry and the selected object before
						// saveWithoutNotify stores it. The loop stops at the first entry with a matching oid.
						if(selectedLet.getStatus().equals("принято") && selectedLet.getInout() == 1 ) {
							for(int i=0;i < list.size();i++) {
								if(selectedLet.getOid().equals(list.get(i).getOid())) {
									try {
									// установить статус письма прочитан
										list.get(i).setStatus("прочитан");
										selectedLet.setStatus("прочитан");
										provider.saveWithoutNotify(selectedLet);
									}
									catch(DatabaseException e) {
								        ExceptionHandler.handleException(e);
									}
									break;
								}
							}
						}
						// A selected letter reaches the site selection provider and returns here.
						// Only an empty selection clears the body.
						if(selectionProvider != null) {
							selectionProvider.setSelection(event.getSelection());
						}
						return;
					}
				}
				// Reached only when there is no letter to show: the body is cleared and, in
				// OUTMESSAGE mode, the file buttons are disabled.
				body.setText("");		
				if(mode == MessageType.OUTMESSAGE) {
					saveButton.setEnabled(false);
					openButton.setEnabled(false);
				}
		        if(selectionProvider != null) {
					selectionProvider.setSelection(event.getSelection());
				}
			}
	    	
	    });
	    table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
		// This is only a small preferred height; because the table grabs extra space, it grows
		// with the editor.
		gd_table.heightHint = 58;
		table.setLayoutData(gd_table);
		
		TableColumn colDate = new TableColumn(table, SWT.NONE);
		colDate.setWidth(100);
		colDate.setText("Дата");
		
		TableColumn colSubject = new TableColumn(table, SWT.NONE);
		colSubject.setWidth(250);
		colSubject.setText("Тема");
		
		TableColumn colState = new TableColumn(table, SWT.NONE);
		colState.setWidth(100);
		colState.setText("Статус");
		
		TableColumn colRecipient = new TableColumn(table, SWT.NONE);
		colRecipient.setWidth(100);
		colRecipient.setText("Адресат");
		
		// The colours come from ResourceManager and are not disposed by this editor.
		final Color colorRed = ResourceManager.getColor(SWT.COLOR_RED);
		final Color colorGreen = ResourceManager.getColor(SWT.COLOR_GREEN);
		final Color colorMagenta = ResourceManager.getColor(SWT.COLOR_DARK_MAGENTA);
		final Color colorDarkGreen = ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
		final Color colorDarkBlue = ResourceManager.getColor(SWT.COLOR_DARK_BLUE);
		// When the viewer disposes its content provider, the letter provider is closed as well.
		tableViewer.setContentProvider(new ArrayContentProvider(){
	         public void dispose() {
	            provider.close();
	         }
	    });
		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				
				String text = "";				
				Letter let =(Letter)element;				
				switch(columnIndex){
				case 0:
						// letDate holds milliseconds since the epoch as text; for example "0" is
						// shown as 1 January 1970, and non-numeric text makes Long.parseLong throw
						// NumberFormatException.
						text = Utils.dateToString(new Date( Long.parseLong(let.getLetDate())));					
						break;
				case 1:
					text = let.getSubject();
						break;
				case 2:
					text = let.getStatus();
						break;
				case 3:
					text = let.getRecipient();
						break;
				// Column 4 is the attachment column, added after the body and menu are built
				// further below.
				case 4:
					text = let.getSendFileName();
						break;
				}
				return text;
			}
			
			@Override
			public Color getForeground(Object element, int columnIndex) {
				Letter doc = (Letter) element;
				// Only the status column gets a colour: red for rejected or not found, magenta for
				// signed, dark blue for executed, green for delivered, dark green for in
				// execution; any other status uses the parent's colour.
				if(columnIndex == COL_STATUS_INDEX) {
					String s = doc.getStatus();
					if(s.equals("отвергнут") || s.equals("не найден"))
						return colorRed;
					else if(s.equals("подписан"))	
						return colorMagenta;
					else if(s.equals("исполнен"))	
						return colorDarkBlue;
					else if(s.equals("доставлен"))
						return colorGreen;
					else if(s.equals("на исполнении"))
						return colorDarkGreen;
				}

				 return super.getForeground(element, columnIndex);
			}
			
		});
		
		// Opening a row, for example by double-click, edits it only in INMESSAGE mode; any
		// exception from the dialog or the save is passed to ExceptionHandler.
		tableViewer.addOpenListener(new IOpenListener() {
			
			@Override
			public void open(OpenEvent event) {
				try {
					if(mode == MessageType.INMESSAGE)
						editSelectedDoc(false);
				} catch (Exception e) {
			        ExceptionHandler.handleException(e);
				}

			}
		});
		// The first load happens here, before the file buttons and the body exist.
		populate();
	    
	    // A row of file buttons under the table, built only for OUTMESSAGE mode.
	    if(mode == MessageType.OUTMESSAGE) {
			Composite topBut = new Composite(container, SWT.NONE);
			topBut.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
			GridLayout topButLayout = new GridLayout();
			topButLayout.numColumns = 3;
			topBut.setLayout(topButLayout);
	
			saveButton = new Button(topBut, SWT.NONE);
		    saveButton.setEnabled(false);
		    saveButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  // The file is copied from the letters directory to the path picked in the save
		    	  // dialog; if the dialog is cancelled, fn is null and nothing is copied.
		    	  if(selectedLet.getSendFileName() != null) {
					  FileDialog saveDialog = new FileDialog( getSite().getShell(), SWT.SAVE);
					  saveDialog.setFileName(selectedLet.getSendFileName());
					  saveDialog.setFilterExtensions(new String [] {"*.*"});
					  String fn = saveDialog.open();
					  if (fn != null) {
						  try {
							  // The directory is the "letter_files_in" preference if it is set,
							  // else "in" under the working directory; for example user.dir
							  // "/opt/app" with no preference gives "/opt/app/in/".
							  String curDir = System.getProperty("user.dir")+File.separator;
							  if(plugin.getPreferenceStore().getString("letter_files_in").isEmpty())
								  curDir += "in"+File.separator;
							  else
								  curDir = plugin.getPreferenceStore().getString("letter_files_in")+File.separator;
							  System.out.println(curDir+selectedLet.getSendFileName());
	                          // letterFilePath checks the name before the copy; an IOException
	                          // from that check or from the copy is shown in an error dialog.
	                          Utils.copyFile(letterFilePath(curDir, selectedLet.getSendFileName()), fn);
						  } catch (Exception ex) {
	                          MessageDialog.openError(getSite().getShell(), "Ошибка", "Невозможно сохранить файл: "+ex.getMessage());
						  }
					  }		
		    	  }
		      }
		    });
		    saveButton.setText("Сохранить файл");
		      
		    openButton = new Button(topBut, SWT.NONE);
		    openButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
				  try {
					  String curDir = System.getProperty("user.dir")+File.separator;
					  if(plugin.getPreferenceStore().getString("letter_files_in").isEmpty())
						  curDir += "in"+File.separator;
					  else
						  curDir = plugin.getPreferenceStore().getString("letter_files_in")+File.separator;
					  Utils.openFile(letterFilePath(curDir, selectedLet.getSendFileName()));
				  } catch (Exception ex) {
                      MessageDialog.openError(getSite().getShell(), "Ошибка", "Невозможно открыть файл: "+ex.getMessage());
				  }
		      }
		    });
		    openButton.setText("Открыть файл");
		    openButton.setEnabled(false);
		    // The "enable_open_file" preference controls whether the button is visible; the
		    // selection listener controls whether it is enabled.
		    openButton.setVisible(prefs.getBoolean("enable_open_file"));
	    }
	    
        body = new StyledText(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        body.setEditable(false);
        
		body.setTopMargin(10);
		body.setRightMargin(10);
		body.setLeftMargin(10);    
        
        body.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	
		// Registered after combo and dateChooser exist, because the listener reads both.
		docChangeListener = new DocChangeListener();
		provider.addDocChangeListener(docChangeListener);
        // The context menu exists only in INMESSAGE mode; registering it with the site under this
        // id lets contributions go into its "additions" group.
        if(mode == MessageType.INMESSAGE) {
			MenuManager tableMenuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
			
			tableMenuMgr.add(new Separator("additions"));
			Menu tableContextMenu = tableMenuMgr.createContextMenu(table);
			table.setMenu(tableContextMenu);
			getSite().registerContextMenu("ru.telronor.bclient.editors.MsgListEditor.tableContextMenu", tableMenuMgr, tableViewer); //$NON-NLS-1$
        }
		// Created last, so this column gets index 4, the one getColumnText maps to the sent file
		// name.
		TableColumn newColumnTableColumn = new TableColumn(table, SWT.NONE);
		newColumnTableColumn.setWidth(200);
		newColumnTableColumn.setText("Вложенный файл");

        // Selection provider registered with the editor site
        selectionProvider = new SelectionProviderAdapter() {

            @Override
            public ISelection getSelection() {
            	if(tableViewer != null && tableViewer.getTable() != null && !tableViewer.getTable().isDisposed())
                return tableViewer.getSelection();
				else
				return StructuredSelection.EMPTY;
            }

        };
        getSite().setSelectionProvider(selectionProvider);
		// The list from the populate call above is set again as input now that all columns exist.
		tableViewer.setInput(list);
		
		// The print handler is activated only after the site selection provider is set.
		createHandlers();
	}
	
	@Override
	public void setFocus() {
		if(tableViewer != null)
			tableViewer.getControl().setFocus();
	}

	/**
	 * Both paths are made canonical, and the name is rejected if the resulting file is not under
	 * the directory; for example "../x" resolves outside dir and throws IOException. Otherwise it
	 * returns the plain joined path, not the canonical one.
	 */
	private String letterFilePath(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File file = new File(dir + name).getCanonicalFile();
		if(!file.toPath().startsWith(base.toPath()))
			throw new IOException("недопустимое имя файла " + name);
		return dir + name;
	}
	
    private void showInTable(final Object obj) {		
		tableViewer.setInput(obj);
	}	
    /**
     * Runs the query with the combo status and start date, then shows the result; a
     * DatabaseException goes to ExceptionHandler and leaves list and the table as they were.
     */
    private void populate() {
        try {
        	String status = "";
        	if(!combo.getText().equals("все"))
        		status = combo.getText();
            list = provider.getDocsWithStatus(status, mode, dateChooser.getValue());
            showInTable(list);
        } catch (DatabaseException e) {
            ExceptionHandler.handleException(e);
        }
    }
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * The input must be a MessageEditorInput or the cast throws ClassCastException; its name picks
	 * the mode, and any other name leaves the default INMESSAGE.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		this.input = (MessageEditorInput) input;
		if(input.getName().equals("Исходящие сообщения"))
			setMode(MessageType.INMESSAGE);
		if(input.getName().equals("Входящие сообщения"))
			setMode(MessageType.OUTMESSAGE);		
		setPartName(input.getName());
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
	 * Removing the listener stops the provider from refreshing widgets that have already been
	 * disposed.
	 */
	@Override
	public void dispose() {
		if(docChangeListener != null) {
			provider.removeDocChangeListener(docChangeListener);
		}
		super.dispose();
	}

	@Override
	public Object getSelectedDoc() {
		return selectedLet;
	}

	/**
	 * Returns every selected row, unlike getSelectedDoc, which returns only the first.
	 */
	@Override
	public Collection<Object> getSelectedDocs() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if(sel == null) return null;
		return sel.toList();
	}

	@Override
	public String getReportTemplate() {
		return "Message";
	}

	@Override
	public void editSelectedDoc(boolean viewOnly) throws Exception {
		Letter let = (Letter) getSelectedLet();
		if(let == null) return;
		if(!let.getStatus().equals("новый")) return;
		
		NewLetterDialog dlg = new NewLetterDialog(
				getSite().getShell(), 
				let,
				provider.getAddressBook());
		dlg.setReadOnly(viewOnly || !let.getStatus().equals("новый"));
		if(dlg.open() == Dialog.OK) {
			provider.save(let);
			tableViewer.getControl().setFocus();
		}
		
	}

	/**
	 * The selected elements are cast unchecked, on the assumption that each Letter is an
	 * ISignableDoc.
	 */
	@Override
	public Iterable<ISignableDoc> getSignableDocs() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		return (Iterable<ISignableDoc>) sel.toList(); 
	}

	/**
	 * The print command is bound to this editor's handler; when it runs, the "Message" template is
	 * prepared for print and preview with the selected letters and an empty parameter map, and any
	 * exception goes to ExceptionHandler.
	 */
	private void createHandlers() {
		IHandlerService handlerService = getSite().getService(IHandlerService.class);
		printDocHandler = new AbstractHandler() {
			
			@Override
			public Object execute(ExecutionEvent event) {
				IReport report = ReportFactory.getInstance().getImplementation();
				
				try {
					report.prepareDocsForPrintAndPreview(getReportTemplate(), getSelectedDocs(), new HashMap<>());
				} catch(Exception e) {
                    ExceptionHandler.handleException(e);
				}
				
				return null;
			}
		};
		handlerService.activateHandler(PRINT_DOC_ID, printDocHandler);
	}
}
