/*
 * Shows a JFace dialog that gathers a salary document's header and a list of recipients loaded
 * from files, then packs them into a ZpDoc. Callers set the organization list, preset header
 * values, file name and any existing recipients through the setters before open(), because
 * createDialogArea reads them only once while building the widgets. The add button parses a chosen
 * file into recipients and appends them. OK runs updateMsg, which checks the fields in order and
 * builds the document later read through getResult. viewOnly locks the inputs and the add button,
 * while readOnly separately disables and ignores OK.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;

import java.util.ArrayList;
import java.util.Date;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.imp.zp.ParserZp;
import ru.telronor.bclient.imp.zp.PaserXmlZp;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpHead;
import ru.telronor.bclient.model.ZpRecepient;

public class AddZpDialog extends Dialog {
	private Text textFile;
	private Combo NOcombo;
	private Button okButton = null;
	/**
	 * Controls only the OK button and OK handling; it is independent of viewOnly, which is fixed
	 * in the constructor.
	 */
	private boolean readOnly=false;	
	private static final String SELECT_FILE="Добавить получателей из зарплатного файла";
	//Входные параматеры
	private String fileName;	//путь к файлу
	private ArrayList<String> nameOrgs; //список организаций, которые будут в комбо.
	/**
	 * The list is grown in place with addAll, so a list handed in through setRecepients also grows
	 * for the caller.
	 */
	private ArrayList<ZpRecepient> recepients;	//Если не null, то при загрузке из файла будет добавление
	private Text PZtext;
	private Text NPPtext;
	private Text DPPtext;
	private Text FIORtext;
	private Text FIOGBtext;
	//Выходной документ
	private ZpDoc zpFile;	//Преобразованный файл в нутриняшки
	//Параметры для формирования для нового документа
	private String fIOsendertext="";//отделение
	private String pZtext = "";//Период зачисление з/п
	private String nPPtext = ""; //Номер п/п
	private String dPPtext = "";//Дата п/п
	private String fIORtext = ""; //ФИО руководителя
	private String fIOGBtext = ""; //ФИО главбуха
	private String nDDtext = "";//Номер и дата доверенности
	
	private boolean viewOnly; // false-добавление \ редактирование, true-режим просмотра
	private Combo comboEncodingFile;
	
	/**
	 * Preference key for the encoding that last loaded a file successfully; createDialogArea uses
	 * it to preselect the encoding combo.
	 */
	public static final String PREFS_ZPFILE_ENCODING="prefs_zpfile_encoding";
	private BcPlugin plugin = BcPlugin.getDefault();
	private IPreferenceStore prefs =plugin.getPreferenceStore();
		
	public AddZpDialog(Shell parentShell,boolean viewOnly) {
		super(parentShell);
		// Until updateMsg succeeds, getResult returns this empty document.
		zpFile=	new ZpDoc();
		this.viewOnly=viewOnly;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		String zpFileEncoding = prefs.getString(PREFS_ZPFILE_ENCODING);
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);
		{			
			Composite headerComposite = new Composite(container, SWT.NONE);
			headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.numColumns = 2;
			headerComposite.setLayout(gridLayout_1);			
			
			Label label = new Label(headerComposite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label.setText("Наименование организации:");
			
			// The read-only combo only allows picking from nameOrgs; the editable one also accepts
			// a typed organization name.
			if(viewOnly){
				NOcombo = new Combo(headerComposite, SWT.READ_ONLY);
			}
			else{
				NOcombo = new Combo(headerComposite, SWT.NONE);	
			}
			
			NOcombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (nameOrgs!=null){
				for(String nameOrg :nameOrgs){
					NOcombo.add(nameOrg);
				}
			}
			NOcombo.select(0);
			
			Label label_1 = new Label(headerComposite, SWT.NONE);
			label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label_1.setText("Период зачисления з/п:");
			
			PZtext = new Text(headerComposite, SWT.BORDER);
			PZtext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Each text field is filled once from its string field, and edits are never copied
			// back. The getters keep returning the preset values, and the edited values reach the
			// caller only through getResult.
			PZtext.setText(pZtext);
			PZtext.setEditable(!viewOnly);		
			
			Label label_2 = new Label(headerComposite, SWT.NONE);
			label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label_2.setText("Номер платежного поручения:");
			NPPtext= new Text(headerComposite, SWT.BORDER);
			NPPtext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			NPPtext.setText(nPPtext);	
			NPPtext.setEditable(!viewOnly);	
		
			Label label_3 = new Label(headerComposite, SWT.NONE);
			label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label_3.setText("Дата платежного поручения:");
			
			DPPtext= new Text(headerComposite, SWT.BORDER);
			DPPtext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			DPPtext.setText(dPPtext);
			DPPtext.setEditable(!viewOnly);

			Label label_4 = new Label(headerComposite, SWT.NONE);
			label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label_4.setText("ФИО руководителя:");
		
			FIORtext= new Text(headerComposite, SWT.BORDER);
			FIORtext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			FIORtext.setText(fIORtext);		
			FIORtext.setEditable(!viewOnly);
			
			Label label_7 = new Label(headerComposite, SWT.NONE);
			label_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label_7.setText("ФИО главного бухгалтера:");

			
			FIOGBtext= new Text(headerComposite, SWT.BORDER);
			FIOGBtext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			FIOGBtext.setText(fIOGBtext);		
			FIOGBtext.setEditable(!viewOnly);
		}
		
		
		Group fileComposite = new Group(container, SWT.NONE);
		fileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout gridLayout_5 = new GridLayout();
		gridLayout_5.numColumns = 2;
		fileComposite.setLayout(gridLayout_5);
		
		
		
		// Created without READ_ONLY, so the user may type another encoding name; that text is
		// passed to the text parser as is.
		comboEncodingFile = new Combo(fileComposite, SWT.NONE);
		comboEncodingFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboEncodingFile.add("Cp1251");
		comboEncodingFile.add("UTF-8");
		// Cp1251 is the default. Only a stored value of exactly "UTF-8" selects the second entry;
		// any other stored value leaves Cp1251.
		comboEncodingFile.select(0);
		if (zpFileEncoding.equals("Cp1251")){
			comboEncodingFile.select(0);
		}
		
		if (zpFileEncoding.equals("UTF-8")){
			comboEncodingFile.select(1);
		}
		
		
		Label label_8 = new Label(fileComposite, SWT.NONE);
		label_8.setText("Кодировка файла");
		
		
		
		
		
		
		Button button = new Button(fileComposite, SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {	
				// With a non-empty list the user must confirm, and declining loads nothing. A null
				// or empty list starts from base 0.
				if (recepients!=null){
					if (recepients.size()>0){ //Есть принимающие
						if (MessageDialog.openConfirm(getShell(), "Требуется подтверждение",
								"Список получателей уже содержит данные, добавить новых получателей в конец списка?")) {
							// The base is the last element's number, not the list size, so a list
							// whose last number is 12 continues from 12 even if it holds fewer
							// items.
							addRecepients(recepients.get(recepients.size()-1).getNumber());
						}
					}
					else{
						addRecepients(0);
					}
				}
				else{
					addRecepients(0);
				}
			}
		});
		button.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/add-window.png"));
		// In view mode no recipients can be loaded.
		button.setEnabled(!viewOnly);
		textFile = new Text(fileComposite,  SWT.READ_ONLY| SWT.BORDER);
		GridData gd_textFile=new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_textFile.widthHint=500;
		textFile.setLayoutData(gd_textFile);	
		// A file name set before open is shown; otherwise the field shows the prompt text.
		if (fileName==null){
			textFile.setText(SELECT_FILE);
		}
		else{
			textFile.setText(fileName);
		}		
		return container;
	}
	
	
	/**
	 * Both branches append to an existing list, numbered on from lastRecepientsNum. Only the text
	 * branch uses the chosen encoding.
	 */
	private void addRecepients(int lastRecepientsNum){
		// FileDialog.open returns null when the user cancels, and then nothing changes.
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.*"});
		String result = dialog.open();		
		if (result!=null){			
			try {
				// This is a case-insensitive substring test on the whole path, so "a.xml.txt" and
				// "A.XML" are read as XML.
				ArrayList<ZpRecepient> parsed;
				if (result.toLowerCase().indexOf(".xml") >= 0) {			//Xml файл mnp
					parsed = PaserXmlZp.parseFile(result);
					// For example, with base 5 the XML records numbered 1, 2, 3 become 6, 7, 8.
					for (ZpRecepient r : parsed)
						r.setNumber(lastRecepientsNum + r.getNumber());
				} else {							//Простой "ЗаРПлаТа.тхт"				
					ParserZp pz= new ParserZp();
					pz.setLastRecepient(lastRecepientsNum);
					// The encoding is read from the combo's current text at the moment of loading.
					pz.parseFile(result,comboEncodingFile.getText());
					parsed = pz.getParseResultList();
				}						
				// Appended only after the file is parsed, so a failed parse leaves the current
				// list as it was.
				if (recepients!=null){
					recepients.addAll(parsed);
				}
				else{
					// The first load keeps the parsed list itself as the recipient list.
					recepients=parsed;
				}
				
				fileName = result;
				textFile.setText(fileName);
				// The encoding is saved only after a successful load, so an encoding that made
				// parsing fail is not remembered.
				prefs.setValue(PREFS_ZPFILE_ENCODING,comboEncodingFile.getText());
			} catch (Exception ex) {
				// Any exception from either parser is shown to the user and printed to standard
				// output, and the dialog stays open.
				MessageDialog.openError(getShell(), "Ошибка", ex.getMessage());
				System.out.println(ex.getMessage());
			}									
		}				
	}
	
	public String getfIOGBtext() {
		return fIOGBtext;
	}

	public void setfIOGBtext(String fIOGBtext) {
		this.fIOGBtext = fIOGBtext;
	}

	

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public ArrayList<String> getNameOrgs() {
		return nameOrgs;
	}

	public void setNameOrgs(ArrayList<String> nameOrgs) {
		this.nameOrgs = nameOrgs;
	}
	
	public ZpDoc getZpFile() {
		return zpFile;
	}

	public void setZpFile(ZpDoc zpFile) {
		this.zpFile = zpFile;
	}


	public String getfIOsendertext() {
		return fIOsendertext;
	}

	public void setfIOsendertext(String fIOsendertext) {
		this.fIOsendertext = fIOsendertext;
	}

	public String getpZtext() {
		return pZtext;
	}

	public void setpZtext(String pZtext) {
		this.pZtext = pZtext;
	}

	public String getnPPtext() {
		return nPPtext;
	}

	public void setnPPtext(String nPPtext) {
		this.nPPtext = nPPtext;
	}

	public String getdPPtext() {
		return dPPtext;
	}

	public void setdPPtext(String dPPtext) {
		this.dPPtext = dPPtext;
	}

	public String getfIORtext() {
		return fIORtext;
	}

	public void setfIORtext(String fIORtext) {
		this.fIORtext = fIORtext;
	}

	public String getnDDtext() {
		return nDDtext;
	}

	public void setnDDtext(String nDDtext) {
		this.nDDtext = nDDtext;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// This covers readOnly set before the buttons exist; setReadOnly handles later changes.
		okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);
		okButton.setEnabled(!readOnly);		
	    createButton(parent, IDialogConstants.CANCEL_ID,"Отмена", false);			
		
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
		
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centers the dialog on the monitor holding its shell. For example, a monitor at x=0 with
		// width 1920 and a dialog 800 wide gives x = (1920 - 800) / 2 = 560.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	@Override
	protected void configureShell(Shell newShell) {
	    super.configureShell(newShell);
	    newShell.setText("Зарплатный документ");
	}
	

	/**
	 * Checks organization, period, payment order number, payment order date, director and chief
	 * accountant in that order. The first empty one shows its message and returns false, leaving
	 * zpFile as it was. Text made only of spaces passes, since only isEmpty is tested. On success
	 * zpFile is replaced by a new document dated now with status "новый".
	 */
	public boolean updateMsg(){
		
		ZpHead zpHead=new ZpHead();
		
		if (NOcombo.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Ошибка", "Укажите наименование организации");
			return false;
		}
		zpHead.setOrganization(NOcombo.getText());
		
		if (PZtext.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Ошибка", "Укажите период зачисления з/п");
			return false;
		}
		zpHead.setPeriod(PZtext.getText());
		if (NPPtext.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Ошибка", "Укажите номер платежного поручения");
			return false;
		}
		zpHead.setDocNumbers(NPPtext.getText());
		if (DPPtext.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Ошибка", "Укажите дату платежного поручения");
			return false;
		}
		zpHead.setDatePP(DPPtext.getText());
		if (FIORtext.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Ошибка", "Укажите ФИО руководителя");
			return false;
		}
		zpHead.setFioBoss(FIORtext.getText());
		
		if (FIOGBtext.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Ошибка", "Укажите ФИО главного бухгалтера");
			return false;
		}
		zpHead.setFioGlavBuh(FIOGBtext.getText());
		// These two are set to empty strings because the dialog has no fields for them.
		zpHead.setNumDateDoverennost("");
		zpHead.setFioSender("");
		zpFile=new ZpDoc();
		zpFile.setDt(new Date());
		zpFile.setHead(zpHead);
		// This is the same list reference the dialog holds, so it is null if no list was set or
		// loaded.
		zpFile.setRecepients(recepients);
		zpFile.setStatus("новый");		
		return true;		
	}

	public void setRecepients(ArrayList<ZpRecepient> recepients) {
		this.recepients = recepients;
	}
	
	/**
	 * Can be called before or after open. The okButton check covers the case where the buttons are
	 * not created yet.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;	
		if (okButton!=null){
			okButton.setEnabled(!readOnly);
		}			
	}
	
	public ZpDoc getResult() {
		return zpFile;
	}

	@Override
	protected void buttonPressed(int buttonId) {		
		// Cancel always closes. OK closes only when readOnly is false and updateMsg succeeds;
		// otherwise the dialog stays open with the user's input. Other button ids are ignored.
		if (buttonId == IDialogConstants.CANCEL_ID) {
		  super.buttonPressed(buttonId);
		}
		
		if (buttonId == IDialogConstants.OK_ID) {
		  if (!readOnly){
			  if (updateMsg()){
				  super.buttonPressed(buttonId);			  			  
			  }
		  }	  
	    }
	}
	
}
