/*
 * Builds a modal options dialog where the user picks which exchange steps to run: sending
 * documents, updating reference books, syncing messages and fetching extracts. Each checkbox and
 * combo listener writes straight into a field, and the caller reads those fields through the
 * getters once the dialog closes. Build-time notifyListeners calls push each checkbox's starting
 * state into the widgets that depend on it. The reference-book, message and extract sections
 * appear only when preference flags allow them. On OK the dialog rejects an empty choice, reads
 * the extract dates and stores today's date, which later openings compare against to force a
 * reference-book update.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;
import com.wdev91.comp4swt.core.DateChooser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.model.Payer;

/**
 * форма синхронизации с опциями
 */
public class SyncOptionsDialog extends Dialog {
	/**
	 * Formatted once per instance and compared with equals against the stored preference string,
	 * so both values must come from the same formatting.
	 */
	private String TODAY = Utils.dateToString2(IConst.TODAY);
	
	public enum ExtractRequestType { Recent, ForDate, ForPeriod }
	/**
	 * Mirrors sprTypeCombo: index 0 gives OnlyUpdates and any other index gives FullLoad.
	 */
	public enum SprUpdateType { OnlyUpdates, FullLoad }
	/** ключ настройки с датой последнего запроса обновления справочников */
	private static final String LAST_DICT_REQUEST_DATE = "Дата последнего запроса обновления справочников"; //$NON-NLS-1$

	/**
	 * Serves as the first entry of accountsCombo and as the default selectedAccount, so it means
	 * no specific account was picked.
	 */
	public static final String ALL_ACCOUNTS = "(По всем счетам)";
	
	/**
	 * Created only when the reference-book section is built, so it stays null otherwise.
	 */
	private Combo sprTypeCombo;
	/**
	 * Created only inside the extract section; fillAccountList dereferences it, so it may only be
	 * called after creation.
	 */
	private Combo accountsCombo;
	private IPreferenceStore prefs = BcPlugin.getDefault().getPreferenceStore();
	/**
	 * Set only by the single-argument constructor; the four-argument constructor leaves every
	 * access flag false, so that dialog shows only the documents section.
	 */
	private boolean accessEd101;
	private boolean accessExtract;
	private boolean accessMessage;
	private boolean accessSpr;
	private boolean accessZpDoc;		
	/**
	 * Assigned only when the extract section is shown; buttonPressed repeats that section's
	 * condition before reading it.
	 */
	private DateChooser dcStart;
	private DateChooser dcEnd;

	/**
	 * Preset checkbox states override the field initializers, because Java runs those initializers
	 * before the rest of the constructor body.
	 */
	public SyncOptionsDialog(Shell parentShell, boolean isDocsSync, boolean isGetExtracts, boolean isSprUpdate, boolean isMsgsSync) {
		super(parentShell);
		
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.RESIZE | SWT.MAX);
		this.isDocsSync = isDocsSync;
		this.isGetExtracts = isGetExtracts;
		this.isSprUpdate = isSprUpdate;  
		this.isMsgsSync = isMsgsSync;
	}

	public SyncOptionsDialog(Shell parentShell) {
		super(parentShell);		
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.RESIZE | SWT.MAX);
		// Each flag inverts a "not_access_*" preference; a missing key reads as false, so access
		// is granted by default.
		accessEd101 = !prefs.getBoolean("not_access_ed101");
		accessExtract = !prefs.getBoolean("not_access_extract");
		accessMessage = !prefs.getBoolean("not_access_message");
		accessSpr = !prefs.getBoolean("not_access_spr");
		accessZpDoc = !prefs.getBoolean("not_access_zpdoc");   
	}
	

	private boolean isDocsSync = true; // отсылать документы
	private boolean isGetExtracts = true; // обновлять выписки
    private boolean isSprUpdate = true; // обновлять справочники
    private boolean isMsgsSync = true;  // отправлять сообщения
    /**
     * Holds the same account numbers as accountsCombo, minus the leading ALL_ACCOUNTS entry; it
     * stays empty when the extract section is hidden.
     */
    private List<String> accounts = new ArrayList<String>();
	private SprUpdateType sprUpdateType = SprUpdateType.OnlyUpdates;
	/**
	 * Null unless OK was accepted while the extract section was shown.
	 */
	private Date startDate;
	private Date endDate;
	private String selectedAccount = ALL_ACCOUNTS;
    
	public boolean isDocsSync() { 
		return isDocsSync; 
	}
    
    public boolean isMsgsSync() {
		return isMsgsSync;
	}

	public boolean isGetExtracts() {
		return isGetExtracts;
	}

    public boolean isSprUpdate() {
		return isSprUpdate;
	}

    public SprUpdateType getSprUpdateType() {
		return sprUpdateType;
	}

	public Date getStartDate() { 
		return startDate;
	}
	
	public Date getEndDate() { 
		return endDate;
	}

	public String getSelectedAccount() {
		return selectedAccount;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getAccounts() {
		return accounts;
	}

	/**
	 * Rebuilds both the combo and the list from the payer provider, so combo index i+1 matches
	 * accounts index i. If populate throws, the error is handled, the entries added so far remain,
	 * and select(0) is skipped.
	 */
	private void fillAccountList() {
		PayerDictProvider payerProvider = PayerDictProvider.getProvider();
		accountsCombo.removeAll();
		accounts.clear();
		accountsCombo.add(ALL_ACCOUNTS);
		try {
			for (Object obj : payerProvider.populate(false)) {
				Payer payer = (Payer) obj;
				String number = payer.getAccount().getNumber();
				accountsCombo.add(number);				
				accounts.add(number);
			}
			accountsCombo.select(0);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
	
	/**
	 * Calendar months are zero-based, as DateTime.getMonth is, so the values pass through
	 * unchanged; the hour and minutes keep the current clock time because only the date fields are
	 * set.
	 */
	private Date getFromDateTimeWidget(DateTime dateTime) {
		Calendar cal = Calendar.getInstance();
		cal.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
		return cal.getTime();
	}	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridLayout containerLayout = new GridLayout();
		containerLayout.verticalSpacing = 10;
		container.setLayout(containerLayout);
		
		Group docComposite = new Group(container, SWT.NONE);
		docComposite.setText("Документы");
		docComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		docComposite.setLayout(gridLayout);
		
		final Button syncDocsButton = new Button(docComposite, SWT.CHECK);
		syncDocsButton.setSelection(isDocsSync);

        Composite docLabelsComposite = new Composite(docComposite, SWT.NONE);
        docLabelsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        docLabelsComposite.setLayout(new GridLayout());
        
        final Label syncDocsLabel1 = new Label(docLabelsComposite, SWT.NONE);
        syncDocsLabel1.setText("Отправка подписанных документов.");
        
        final Label syncDocsLabel2 = new Label(docLabelsComposite, SWT.NONE);
        syncDocsLabel2.setText("Получение статуса ранее отправленных документов.");
		
        // Keeps isDocsSync and the enabled state of both labels in step with the checkbox.
        syncDocsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isDocsSync = syncDocsButton.getSelection();
				syncDocsLabel1.setEnabled(isDocsSync);
				syncDocsLabel2.setEnabled(isDocsSync);
			}
		});
        
        if (accessSpr) {
			Group sprComposite = new Group(container, SWT.NONE);
			sprComposite.setText("Справочники");
			sprComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			GridLayout sprLayout = new GridLayout();
			sprLayout.numColumns = 2;
			sprComposite.setLayout(sprLayout);
			
			final Button getSprButton = new Button(sprComposite, SWT.CHECK);
			getSprButton.setSelection(isSprUpdate);
	
	        Composite sprTypeComposite = new Composite(sprComposite, SWT.NONE);
	        sprTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	        sprTypeComposite.setLayout(new GridLayout());
	
	        sprTypeCombo = new Combo(sprTypeComposite, SWT.READ_ONLY);
	        sprTypeCombo.setItems(new String[] {"Получить обновления справочников", "Получить справочники полностью"});
	        sprTypeCombo.select(0);
	        sprTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// Only this listener changes sprUpdateType, so leaving the combo on its first item
			// keeps the default OnlyUpdates.
			sprTypeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (sprTypeCombo.getSelectionIndex() == 0)
						sprUpdateType = SprUpdateType.OnlyUpdates;
					else
						sprUpdateType = SprUpdateType.FullLoad;
				};
			});
			
			getSprButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					isSprUpdate = getSprButton.getSelection();
					sprTypeCombo.setEnabled(isSprUpdate);
				}
			});
			// Fires the listener once so isSprUpdate and the combo's enabled state match the
			// initial checkbox before any user click.
			getSprButton.notifyListeners(SWT.Selection, new Event());
			
			boolean lForceSprUpdate = false;
			// An absent key returns an empty string, which counts as never requested.
			String sLastDictsRequestDate = prefs.getString(LAST_DICT_REQUEST_DATE);
			// если дата старее текущей, нужно запросить обнавления
			if(sLastDictsRequestDate==null || sLastDictsRequestDate.isEmpty()){
				lForceSprUpdate = true;
			} else {
				lForceSprUpdate = !sLastDictsRequestDate.equals(TODAY);
			}		
			// This checks the box on the first opening of each day. setSelection fires no
			// Selection event, so the field keeps its prior value of true from the default.
			if(lForceSprUpdate){
				getSprButton.setSelection(true);
			}			
        }
				
		if (accessMessage) {
			Group msgComposite = new Group(container, SWT.NONE);
			msgComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			GridLayout msgLayout = new GridLayout();
			msgLayout.numColumns = 2;
			msgComposite.setLayout(msgLayout);

			msgComposite.setText("Сообщения");
			
			final Button syncMsgsButton = new Button(msgComposite, SWT.CHECK);
			syncMsgsButton.setSelection(isMsgsSync);
	        Composite msgLabelsComposite = new Composite(msgComposite, SWT.NONE);
	        msgLabelsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	        msgLabelsComposite.setLayout(new GridLayout());
	        
	        final Label syncMsgsLabel1 = new Label(msgLabelsComposite, SWT.NONE);
	        syncMsgsLabel1.setText("Отправка текстовых сообщений.");
	        
	        final Label syncMsgsLabel2 = new Label(msgLabelsComposite, SWT.NONE);
	        syncMsgsLabel2.setText("Получение статуса ранее отправленных сообщений.");
	        
	        // Same pattern as the documents checkbox: field and labels follow the selection.
	        syncMsgsButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					isMsgsSync = syncMsgsButton.getSelection();
					syncMsgsLabel1.setEnabled(isMsgsSync);
					syncMsgsLabel2.setEnabled(isMsgsSync);
				}
			});
		}
				
		// The same two-part condition guards the date reads in buttonPressed; change both together
		// or dcStart and dcEnd may be read while null.
		if (accessExtract && prefs.getBoolean("old_style_extract_editor")) {
			Group extractComposite = new Group(container, SWT.NONE);
			extractComposite.setText("Выписки");
			extractComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			GridLayout extractLayout = new GridLayout();
			extractLayout.numColumns = 2;
			extractComposite.setLayout(extractLayout);
	
			final Button getExtractsButton = new Button(extractComposite, SWT.CHECK);
			getExtractsButton.setSelection(isGetExtracts);
	        
	        Composite extractRowComposite = new Composite(extractComposite, SWT.NONE);
	        extractRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	        GridLayout extractRowLayout = new GridLayout();
	        extractRowLayout.numColumns = 6;
	        extractRowComposite.setLayout(extractRowLayout);
	        
	        Label lblC = new Label(extractRowComposite, SWT.NONE);
	        lblC.setText("с:");
			
			dcStart = new DateChooser(extractRowComposite, SWT.BORDER);
			dcStart.setVisible(true);
			dcStart.setFooterVisible(true);
			dcStart.setEditable(true);
			dcStart.setLayout(new GridLayout());
			
			Label toLabel = new Label(extractRowComposite, SWT.NONE);
			toLabel.setText("по:");
			dcEnd = new DateChooser(extractRowComposite, SWT.BORDER);
			dcEnd.setVisible(true);
			dcEnd.setFooterVisible(true);
			dcEnd.setEditable(true);
			dcEnd.setLayout(new GridLayout());

			// по умолчанию период: последние три дня
			Calendar calendar = Calendar.getInstance();
			// Example: opened on the 10th, the end is the 10th and the start is the 7th, three
			// days earlier.
			dcEnd.setValue(calendar.getTime());
			calendar.add(Calendar.DATE, -3);
			dcStart.setValue(calendar.getTime());
			
			accountsCombo = new Combo(extractRowComposite, SWT.READ_ONLY);
			accountsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			// A single placeholder item that fillAccountList below replaces with the full list.
			accountsCombo.setItems(new String[] { ALL_ACCOUNTS });
			accountsCombo.select(0);
			accountsCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					selectedAccount = accountsCombo.getText();
				}
			});
	        
			getExtractsButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					isGetExtracts = getExtractsButton.getSelection();
				}
			});
			fillAccountList();
			// Syncs isGetExtracts with the initial checkbox state, since the listener sets nothing
			// until fired.
			getExtractsButton.notifyListeners(SWT.Selection, new Event());
		}
		// Fired last, after every section is built, so the document labels start enabled or
		// disabled to match isDocsSync.
		syncDocsButton.notifyListeners(SWT.Selection, new Event());
		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Returning early skips super.buttonPressed, which keeps the dialog open for correction. Only
	 * OK is validated; Cancel goes straight to the default handling.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Example: all four flags false, so OK shows a warning and nothing is stored.
			if (!isDocsSync && !isGetExtracts && !isSprUpdate && !isMsgsSync) {
				MessageDialog.openWarning(getShell(), "Внимание", "Не выбрано ни одного действия");
				return;
			}
			if (accessExtract && prefs.getBoolean("old_style_extract_editor")) {
				try {
					// Dates are read from the choosers only here, so the getters return them only
					// after an accepted OK.
					startDate = dcStart.getValue();
					endDate = dcEnd.getValue();
				} catch (Exception e) {
					MessageDialog.openError(getShell(), "Ошибка", "Введите правильную дату");
					return;
				}				
			}
		}
		// Only OK with the reference-book option checked records today's date.
		if(buttonId == IDialogConstants.OK_ID && isSprUpdate){
			// Runs after validation, so a rejected OK never records the request date.
			prefs.setValue(LAST_DICT_REQUEST_DATE, TODAY);
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Centres the dialog on the monitor holding its shell instead of on the parent. Example:
	 * monitor bounds 0,0 1920x1080 and size 600x400 give (660, 340).
	 */
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = this.getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Loads the icon from the plugin's bundle through ResourceManager.
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/network.png"));
		newShell.setText("Опции обмена");
	}
}
