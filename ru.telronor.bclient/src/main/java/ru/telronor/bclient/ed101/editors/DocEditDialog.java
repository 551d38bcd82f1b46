/*
 * Shows an Ed101 payment order in a modal, resizable, scrollable form and writes the user's edits
 * back into the same Ed101 instance that was passed in. createDialogArea fills every widget from
 * the document and then resolves both banks by BIC. After that, BIC focus-loss listeners, the
 * payer and payee pickers and onBicChanged keep the found banks, the bank name and correspondent
 * account fields, and the payment kind in step. updateDoc copies all widgets into the document.
 * buttonPressed calls it for Verify and for OK, runs the optional verification module, and stores
 * the VAT percent preference before handing OK or Cancel to JFace.
 */
package ru.telronor.bclient.ed101.editors;

import com.swtdesigner.SWTResourceManager;
import com.wdev91.comp4swt.core.DateChooser;
import com.wdev91.comp4swt.core.FormattedText;
import com.wdev91.comp4swt.core.NumberFormatter;

import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayeeDictProvider;
import ru.telronor.bclient.dialogs.PayerSelectDialog;
import ru.telronor.bclient.dialogs.SignListDialog;
import ru.telronor.bclient.editors.PayeeDialog;
import ru.telronor.bclient.editors.PayeeSelectDialog;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.PayeeDict;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;
import ru.telronor.bclient.verification.VerificationResultsDialog;
import ru.telronor.bclient.widgets.FilteredKeyAdapter;
import ru.telronor.bclient.widgets.FilteredKeyAdapter2;
import ru.telronor.bclient.widgets.edits.AccountText;
import ru.telronor.bclient.widgets.edits.BicText;
import ru.telronor.bclient.widgets.edits.InnText;
import ru.telronor.bclient.widgets.edits.KppText;

/**
 * The Ed101 handed to the constructor is edited in place: updateDoc and onBicChanged write into
 * it, and getDoc returns that same instance.
 */
public class DocEditDialog extends Dialog {

  /**
   * Id of the optional "Проверить ..." button. It lies just above IDialogConstants.CLIENT_ID
   * (1024), the range JFace leaves for client buttons, so it cannot collide with OK_ID or
   * CANCEL_ID. buttonPressed recognises the Verify path by this value.
   */
  private static final int VERIFY_ID = 1025;

  private StyledText commentText;
  private Text taxDocDate;
  private Text taxDocNo;
  private Text taxPaytKind;
  private Text paytReason;
  private Text okato;
  private Text cbc;
  private Text taxPeriod;
  private Text drawerStatus;
  private Text purpose;
  private Text nds;
  private Text koduin;
  private Text codePurpose;
  private Combo ndsList;
  private Combo priority;
  private AccountText takerAccount;
  /**
   * payeeAcclabel labels the payee's own account field in the payee row. payeeAccLabel, declared
   * below with a capital L, labels the payee bank's correspondent account.
   */
  private Label payeeAcclabel;
  private Text takerName;
  private KppText takerKpp;
  private InnText takerInn;
  private Label payeeAccLabel;
  private Label payerAccLabel;
  private Text takerBankCorrAccount;
  private BicText takerBic;
  private Text takerBankName;
  private Text payerBankCorrAccount;
  private BicText payerBic;
  private Text payerBankName;
  private AccountText payerAccount;
  private FormattedText summa;
  private Text payerName;
  private KppText payerKpp;
  private InnText payerInn;
  private Combo paytKind;
  private DateChooser docDate;
  private FormattedText docNo;
  /**
   * Non-null document under edit. Widgets read from it once in createDialogArea and write back to
   * it in updateDoc and onBicChanged.
   */
  private Ed101 doc;
  /**
   * Only controls the OK button. It is applied when the button bar is built, or at once through
   * setReadOnly if the bar already exists. Fields, Verify and Cancel stay usable.
   */
  private boolean readOnly = false;
  private Button okButton = null;
  private Button typeDocButton;
  private BanksDictProvider bankProvider = BanksDictProvider.getProvider();
  /**
   * Result of the latest BIC lookup for the payer's bank. It is null when the BIC text was
   * invalid, unresolved or not in the dictionary. updateDoc stores an empty Bank in that case.
   */
  private BanksDict foundPayerBank = null;
  /**
   * Same as foundPayerBank, for the payee's bank. It is set by the taker BIC focus listener, by
   * the payee picker and by the final lookup in createDialogArea.
   */
  private BanksDict foundTakerBank = null;
  private Button nalButton;
  private Button otherPayerButton;
  /**
   * May be null. In that case no Verify button is created, and OK skips verification, leaving the
   * document's verification status untouched.
   */
  private IDocVerificationModule verificationModule;
  private BcPlugin plugin = BcPlugin.getDefault();
  /**
   * Read once from the "enable_payer_editing" preference in the constructor. Changing the
   * preference later has no effect on an open dialog.
   */
  private boolean isEnablePayerEdit;

  /**
   * Create the dialog.
   * @param parentShell
   */
  public DocEditDialog(Shell parentShell, Ed101 doc) {
    super(parentShell);
    // Application-modal shell that can be resized and maximized. The scrolled form relies on this
    // so that it can grow or show scroll bars.
    setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
    Assert.isNotNull(doc);
    Assert.isLegal(doc instanceof Ed101);
    this.doc = doc;
    // Fetches the verification module registered for Ed101 in the application's document metadata.
    // This requires Globals.getApplication() to be an Application.
    this.verificationModule = ((Application)Globals.getApplication()).getDocMetadata().getDocVerificationModule(Ed101.class);
    isEnablePayerEdit = plugin.getPreferenceStore().getBoolean("enable_payer_editing");
  }


  // найти банк в справочнике по заданному БИКу и отобразить его данные в соответствующих
  // полях bankName и corrAccount
  private BanksDict updateBank(long bic, Text bankName, Text corrAccount) {
    // Looks up the dictionary entry for the given BIC and writes its name and correspondent
    // account into the two given fields. A missing entry puts a "not found" text into the name and
    // clears the account. A DatabaseException puts its message into the name. Both failure cases
    // return null, which callers store as the found bank. Callers pass 0L after an invalid BIC, so
    // the fields are refreshed and the result is discarded.
    BanksDict foundBank = null;
    try {
      foundBank = bankProvider.getBanksDictByBic(bic);
      if(foundBank != null) {
        bankName.setText(foundBank.getName());
        corrAccount.setText(foundBank.getCorrAccount().getNumber());
      }else {
        bankName.setText("Банк не найден в справочнике.");
        corrAccount.setText("");
      }
    } catch (DatabaseException e) {
      bankName.setText("Ошибка: " + e.getMessage());
      corrAccount.setText("");
    }
    return foundBank;
  }

  /**
   * Create contents of the dialog.
   * @param parent
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    // Both key filters are shared: the first is attached to the payer and payee name fields, the
    // second only to the payment purpose.
    final FilteredKeyAdapter filteredKeyAdapter = new FilteredKeyAdapter();
    final FilteredKeyAdapter2 filteredKeyAdapter2 = new FilteredKeyAdapter2();

    Composite container = (Composite)super.createDialogArea(parent);
    // Relies on Dialog.createDialogArea giving its container a GridLayout. Only the margins are
    // narrowed here.
    GridLayout gridLayout = (GridLayout)container.getLayout();
    gridLayout.marginWidth = 3;
    gridLayout.marginHeight = 3;

    // All form blocks live inside this scrolled composite, so a dialog smaller than the form shows
    // scroll bars instead of clipping fields.
    final ScrolledComposite scComposite = new ScrolledComposite(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    scComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // Single-column grid. Each bordered block below (payer, payer bank, payee bank, payee,
    // purpose, tax fields, check boxes, status) is one row in creation order.
    final Composite formComposite = new Composite(scComposite, SWT.NONE);
    GridLayout gl_formComposite = new GridLayout();
    gl_formComposite.marginWidth = 1;
    gl_formComposite.marginHeight = 1;
    formComposite.setLayout(gl_formComposite);

    // Header row with six columns, filled in order: number label, number field, date label, date
    // chooser, kind label, kind combo.
    Composite composite1 = new Composite(formComposite, SWT.NONE);
    composite1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout1 = new GridLayout();
    gridLayout1.marginWidth = 2;
    gridLayout1.marginHeight = 2;
    gridLayout1.numColumns = 6;
    composite1.setLayout(gridLayout1);

    Label docLabel = new Label(composite1, SWT.NONE);
    docLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    docLabel.setText("Платежное поручение №");

    docNo = new FormattedText(composite1, SWT.BORDER);
    // Accepts digits only, up to nine of them. updateDoc reads the value back as a Number and
    // stores its intValue as the document number.
    docNo.setFormatter(new NumberFormatter("########0"));
    GridData gridData1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData1.widthHint = 20;
    docNo.getControl().setLayoutData(gridData1);
    docNo.setValue(doc.getAccDoc().getDocNo());

    Label label = new Label(composite1, SWT.NONE);
    label.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label.setText("Дата");

    docDate = new DateChooser(composite1, SWT.BORDER);
    docDate.setFooterVisible(true);
    // buttonPressed refuses OK with an error when this chooser's value is null after updateDoc.
    docDate.setValue(doc.getAccDoc().getDocDate());

    Label label_1 = new Label(composite1, SWT.NONE);
    label_1.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_1.setText("Вид платежа");

    paytKind = new Combo(composite1, SWT.READ_ONLY);
    // элементы составляются из статического массива строк DocPayKindStr
    paytKind.setItems(Ed101.DocPayKindStr);
    // The document's payment kind is used directly as an index into DocPayKindStr. The final bank
    // lookups in this method do not call onBicChanged, so this initial selection survives until a
    // BIC actually changes.
    paytKind.select(doc.getPaytKind());

    // Payer row: the left column holds name, INN and KPP, and the right column holds the sum and
    // the payer account.
    Composite composite2 = new Composite(formComposite, SWT.BORDER);
    composite2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout2 = new GridLayout();
    gridLayout2.marginWidth = 2;
    gridLayout2.marginHeight = 2;
    gridLayout2.numColumns = 2;
    composite2.setLayout(gridLayout2);

    Composite composite2_1 = new Composite(composite2, SWT.NONE);
    composite2_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout2_1 = new GridLayout();
    gridLayout2_1.marginWidth = 1;
    gridLayout2_1.marginHeight = 1;
    gridLayout2_1.numColumns = 1;
    composite2_1.setLayout(gridLayout2_1);

    Composite composite2_2 = new Composite(composite2, SWT.NONE);
    composite2_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout2_2 = new GridLayout();
    gridLayout2_2.marginWidth = 1;
    gridLayout2_2.marginHeight = 1;
    gridLayout2_2.numColumns = 2;
    composite2_2.setLayout(gridLayout2_2);

    Composite composite2_1_1 = new Composite(composite2_1, SWT.NONE);
    composite2_1_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout2_1_1 = new GridLayout();
    gridLayout2_1_1.marginWidth = 1;
    gridLayout2_1_1.marginHeight = 1;
    gridLayout2_1_1.numColumns = 8;
    composite2_1_1.setLayout(gridLayout2_1_1);

    Label payerNameLabel = new Label(composite2_1_1, SWT.NONE);
    payerNameLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payerNameLabel.setText("Плательщик");

    // разделитель
    Label l1 = new Label(composite2_1_1, SWT.NONE);
    l1.setText("     ");

    Label payerInnLabel = new Label(composite2_1_1, SWT.NONE);
    payerInnLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payerInnLabel.setText("ИНН");

    // The payer's INN and KPP are trimmed here, so doc.getPayer() and both values must be
    // non-null.
    Customer payer = doc.getPayer();
    payerInn = new InnText(composite2_1_1, (SWT.BORDER|SWT.SINGLE));
    // updateDepartmentFields(true), called further down, resets payerInn's enabled state and
    // payerName's editability from the other-payer check box. For those two widgets the preference
    // value set here is replaced. payerKpp and payerAccount keep it.
    payerInn.setEnabled(isEnablePayerEdit);
    payerInn.setText(payer.getInn().trim());

    // разделитель
    Label l2 = new Label(composite2_1_1, SWT.NONE);
    l2.setText("     ");

    Label payerKppLabel = new Label(composite2_1_1, SWT.NONE);
    payerKppLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payerKppLabel.setText("КПП");

    payerKpp = new KppText(composite2_1_1, (SWT.BORDER|SWT.SINGLE));
    payerKpp.setEnabled(isEnablePayerEdit);
    payerKpp.setText(payer.getKpp().trim());

    payerName = new Text(composite2_1, SWT.BORDER|SWT.WRAP|SWT.MULTI);
    GridData gridData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData2.widthHint = 500;
    payerName.setLayoutData(gridData2);
    payerName.setEditable(isEnablePayerEdit);
    // The name is capped at 160 characters. The same cap is used for the payee name.
    payerName.setTextLimit(160);
    payerName.setText(payer.getName());
    payerName.addKeyListener(filteredKeyAdapter);

    Label summaLabel = new Label(composite2_2, SWT.NONE);
    summaLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    summaLabel.setText("Сумма");

    summa = new FormattedText(composite2_2, SWT.BORDER);
    GridData gridData3 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData3.widthHint = 20;
    summa.getControl().setLayoutData(gridData3);
    // Grouped number with up to two fractional digits and the dot forced as decimal separator.
    // Both updateDoc and the VAT button cast getValue() to Number, so the field must hold a number
    // when they run.
    NumberFormatter sf = new NumberFormatter("###,###,##0.##", IConst.DEFAULT_LOCALE);
    sf.setFixedLengths(false, true);
    sf.setDecimalSeparatorAlwaysShown(true);
    sf.setDotAsDecimalSeparator(true);

    summa.setFormatter(sf);
    summa.setValue(doc.getSum());

    Link payerAccountLink = new Link(composite2_2, SWT.NONE);
    payerAccountLink.setText("<a>Сч.№</a>");
    // Opens the payer picker. On OK the picked payer goes to setPayer, which ignores a null
    // selection.
    payerAccountLink.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // выбрать плательщика из списка
        PayerSelectDialog dlg = new PayerSelectDialog(getShell());
        if(dlg.open() == Window.OK) {
          // обновить счет плательщика
          setPayer(dlg.getSelectedPayer());
        }
      }
    });

    payerAccount = new AccountText(composite2_2, (SWT.BORDER |SWT.SINGLE));
    payerAccount.setEnabled(isEnablePayerEdit);

    payerAccount.setBounds(429, 55, 177, 20);
    payerAccount.setText(payer.getPersonalAcc().getNumber());

    // With payer editing off, Tab in this block stops only at the sum, skipping the link and the
    // disabled account field.
    if(!isEnablePayerEdit) {
      // контролировать дополнительно, на случай быстрого перехода tab'ом
      composite2_2.setTabList(new Control [] {summa.getControl()});
    }

    // банк плательщика

    Composite composite3 = new Composite(formComposite, SWT.BORDER);
    composite3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout3 = new GridLayout();
    gridLayout3.marginWidth = 2;
    gridLayout3.marginHeight = 2;
    gridLayout3.numColumns = 2;
    composite3.setLayout(gridLayout3);

    Composite composite3_1 = new Composite(composite3, SWT.NONE);
    composite3_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout3_1 = new GridLayout();
    gridLayout3_1.marginWidth = 1;
    gridLayout3_1.marginHeight = 1;
    gridLayout3_1.numColumns = 1;
    composite3_1.setLayout(gridLayout3_1);

    Composite composite3_2 = new Composite(composite3, SWT.NONE);
    composite3_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout3_2 = new GridLayout();
    gridLayout3_2.marginWidth = 1;
    gridLayout3_2.marginHeight = 1;
    gridLayout3_2.numColumns = 2;
    composite3_2.setLayout(gridLayout3_2);

    Label payerBanklabel = new Label(composite3_1, SWT.NONE);
    payerBanklabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payerBanklabel.setText("Банк плательщика");

    Bank payerBank = payer.getBank();
    payerBankName = new Text(composite3_1, (SWT.READ_ONLY | SWT.BORDER | SWT.MULTI |SWT.WRAP));
    GridData gridData4 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData4.widthHint = 500;
    payerBankName.setLayoutData(gridData4);
    // Shows the bank name stored in the document until the lookup at the end of createDialogArea
    // replaces it with the dictionary entry or a not-found or error text.
    payerBankName.setText(payerBank.getName());

    Label payerBankBikLabel = new Label(composite3_2, SWT.NONE);
    payerBankBikLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payerBankBikLabel.setText("БИК");

    payerBic = new BicText(composite3_2, (SWT.BORDER | SWT.SINGLE));
    payerBic.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    payerBic.setText(((Long)payerBank.getBic()).toString());

    payerAccLabel = new Label(composite3_2, SWT.NONE);
    payerAccLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payerAccLabel.setText("Сч.№");

    payerBankCorrAccount = new Text(composite3_2, (SWT.BORDER | SWT.READ_ONLY));
    payerBankCorrAccount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    payerBankCorrAccount.setText(payerBank.getCorrAccount().getNumber());

    // This layout data replaces the one set two lines above, so the correspondent account is
    // left-aligned and 130 pixels wide.
    GridData gridDataPayerBankCorrAccount = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gridDataPayerBankCorrAccount.widthHint = 130;
    payerBankCorrAccount.setLayoutData(gridDataPayerBankCorrAccount);

    // в конце заполним payerBankName и payerBankCorrAccount
    payerBic.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) { }
      // On leaving the BIC field, a valid BIC with a located bank refreshes the bank fields and
      // the stored bank. Otherwise the stored bank is cleared and the account gets BIC 0. Either
      // way onBicChanged recomputes the payment kind. The payer account's BIC is parsed from the
      // field text, while the lookup uses the located bank's BIC.
      public void focusLost(FocusEvent e) {
        if(payerBic.isValid() && payerBic.getBankLocated() != null) {
          foundPayerBank = updateBank(payerBic.getBankLocated().getBic(), payerBankName, payerBankCorrAccount);
          payerAccount.setBic(Long.valueOf(payerBic.getText()));
        }
        else {
          foundPayerBank = null;
          updateBank(0L, payerBankName, payerBankCorrAccount);
          payerAccount.setBic(0L);
        }
        onBicChanged();
      }
    });

    // контролировать БИК плательщика, на случай быстрого перехода tab'ом
    composite3_2.setTabList(new Control [] {payerBic});

    // банк получателя
    Composite composite4 = new Composite(formComposite, SWT.BORDER);
    composite4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout4 = new GridLayout();
    gridLayout4.marginWidth = 2;
    gridLayout4.marginHeight = 2;
    gridLayout4.numColumns = 2;
    composite4.setLayout(gridLayout4);

    Composite composite4_1 = new Composite(composite4, SWT.NONE);
    composite4_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout4_1 = new GridLayout();
    gridLayout4_1.marginWidth = 1;
    gridLayout4_1.marginHeight = 1;
    gridLayout4_1.numColumns = 1;
    composite4_1.setLayout(gridLayout4_1);

    Composite composite4_2 = new Composite(composite4, SWT.NONE);
    composite4_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout4_2 = new GridLayout();
    gridLayout4_2.marginWidth = 1;
    gridLayout4_2.marginHeight = 1;
    gridLayout4_2.numColumns = 2;
    composite4_2.setLayout(gridLayout4_2);

    Customer taker = doc.getPayee();
    Bank takerBank = taker.getBank();

    Label payeeBankLabel = new Label(composite4_1, SWT.NONE);
    payeeBankLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payeeBankLabel.setText("Банк получателя");

    takerBankName = new Text(composite4_1, (SWT.READ_ONLY | SWT.BORDER | SWT.MULTI | SWT.WRAP));
    GridData gridData5 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData5.widthHint = 500;
    takerBankName.setLayoutData(gridData5);
    takerBankName.setText(takerBank.getName());

    Label payeeBankBikLabel = new Label(composite4_2, SWT.NONE);
    payeeBankBikLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payeeBankBikLabel.setText("БИК");

    takerBic = new BicText(composite4_2, (SWT.BORDER | SWT.SINGLE));
    takerBic.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    takerBic.setText(((Long)takerBank.getBic()).toString());

    payeeAccLabel = new Label(composite4_2, SWT.NONE);
    payeeAccLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payeeAccLabel.setText("Сч.№");

    takerBankCorrAccount = new Text(composite4_2, (SWT.BORDER | SWT.READ_ONLY));
    takerBankCorrAccount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    takerBankCorrAccount.setText(takerBank.getCorrAccount().getNumber());

    GridData gridDatatakerBankCorrAccount = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gridDatatakerBankCorrAccount.widthHint = 130;
    takerBankCorrAccount.setLayoutData(gridDatatakerBankCorrAccount);

    takerBic.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) { }
      // Same flow as the payer BIC listener. Here both the lookup and the account use the located
      // bank's BIC, held in bic, which stays 0 when nothing is located.
      public void focusLost(FocusEvent e) {
        long bic = 0L;
        if(takerBic.isValid() && takerBic.getBankLocated() != null) {
          bic = takerBic.getBankLocated().getBic();
          foundTakerBank = updateBank(bic, takerBankName, takerBankCorrAccount);
          takerAccount.setBic(bic);
        }
        else {
          foundTakerBank = null;
          updateBank(0L, takerBankName, takerBankCorrAccount);
          takerAccount.setBic(0L);
        }
        onBicChanged();
      }
    });

    // контролировать платежного получателя, на случай быстрого перехода tab'ом
    composite4_2.setTabList(new Control [] {takerBic});

    // Получатель платежа
    Composite composite5 = new Composite(formComposite, SWT.BORDER);
    composite5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout5 = new GridLayout();
    gridLayout5.marginWidth = 2;
    gridLayout5.marginHeight = 2;
    gridLayout5.numColumns = 2;
    composite5.setLayout(gridLayout5);

    Composite composite5_1 = new Composite(composite5, SWT.NONE);
    composite5_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout5_1 = new GridLayout();
    gridLayout5_1.marginWidth = 1;
    gridLayout5_1.marginHeight = 1;
    gridLayout5_1.numColumns = 1;
    composite5_1.setLayout(gridLayout5_1);

    Composite composite5_2 = new Composite(composite5, SWT.NONE);
    composite5_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout5_2 = new GridLayout();
    gridLayout5_2.marginWidth = 1;
    gridLayout5_2.marginHeight = 1;
    gridLayout5_2.numColumns = 2;
    composite5_2.setLayout(gridLayout5_2);

    Composite composite5_1_1 = new Composite(composite5_1, SWT.NONE);
    composite5_1_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout5_1_1 = new GridLayout();
    gridLayout5_1_1.marginWidth = 1;
    gridLayout5_1_1.marginHeight = 1;
    gridLayout5_1_1.numColumns = 6;
    composite5_1_1.setLayout(gridLayout5_1_1);

    Link takerLink = new Link(composite5_1_1, SWT.NONE);
    takerLink.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    takerLink.setText("<a>Получатель</a>");
    takerLink.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Payee picker opened with a null second argument. A null selection on OK leaves every
        // field as it was.
        PayeeSelectDialog dialog = new PayeeSelectDialog(DocEditDialog.this.getShell(), null);
        if(dialog.open() == Dialog.OK) {
          PayeeDict dict = dialog.getSelectedPayee();
          if(dict == null) return;

          // занести данные выбранного контрагента в поля
          Customer cust = dict.getCustomer();
          // A picked payee without a bank gives BIC 0. The lookup then runs for 0 and the payee
          // account is paired with BIC 0.
          long bic = 0;
          Bank bank = cust.getBank();
          if(bank != null) {
            bic = bank.getBic();
          }
          takerBic.setText(((Long)bic).toString());
          foundTakerBank = updateBank(bic, takerBankName, takerBankCorrAccount);
          onBicChanged();
          // The picked payee's departmental info must be non-null, since its fields are copied
          // below without checks.
          takerName.setText(cust.getName());
          takerAccount.setText(cust.getPersonalAcc().getNumber());
          takerAccount.setBic(bic);
          takerInn.setText(cust.getInn());
          takerKpp.setText(cust.getKpp());
          purpose.setText(dict.getPurpose());
          DepartmentalInfo di = dict.getDepartamentalInfo();
          drawerStatus.setText(di.getDrawerStatus());
          cbc.setText(di.getCbc());
          okato.setText(di.getOkato());
          taxDocDate.setText(di.getDocDate());
          taxDocNo.setText(di.getDocNo());
          paytReason.setText(di.getPaytReason());
          taxPaytKind.setText(di.getTaxPaytKind());
          taxPeriod.setText(di.getTaxPeriod());
          // активировать кнопку "Бюджетный платеж"
          nalButton.setSelection(!di.getDrawerStatus().isEmpty());
          updateDepartmentFields(false);
        }
      }
    });

    Link addTakerLink = new Link(composite5_1_1, SWT.NONE);
    addTakerLink.setText("<a>Доб.</a>");
    addTakerLink.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Builds a new payee dictionary entry from what is currently typed in the payee fields,
        // lets the user edit it in PayeeDialog, and saves it only when that dialog returns OK.
        PayeeDict dict = new PayeeDict();
        Customer cust = new Customer();
        dict.setCustomer(cust);

        // занести БИК в bank
        Bank bank = new Bank();
        // The BIC text is parsed without trimming. Any failure, such as a non-numeric or
        // space-padded value or a database error, is swallowed and leaves the empty Bank in place.
        if(!takerBic.getText().trim().isEmpty()) {
          try {
            BanksDict bankDict = bankProvider.getBanksDictByBic(Long.valueOf(takerBic.getText()));
            if(bankDict != null) {
              bank = bankDict.toBank();
            }
          }catch (Exception e1){
          }
        }
        cust.setBank(bank);
        cust.setInn(takerInn.getText());
        cust.setKpp(takerKpp.getText());
        cust.setName(takerName.getText());
        cust.setPersonalAcc(new Account(takerAccount.getText()));

        // реквизиты
        DepartmentalInfo di = new DepartmentalInfo();
        dict.setDepartamentalInfo(di);
        // Tax details are copied only when the budget-payment box is checked. Otherwise the entry
        // keeps an empty DepartmentalInfo.
        if(nalButton.getSelection()) {
          di.setDrawerStatus(drawerStatus.getText());
          di.setCbc(cbc.getText());
          di.setOkato(okato.getText());
          di.setDocDate(taxDocDate.getText());
          di.setDocNo(taxDocNo.getText());
          di.setPaytReason(paytReason.getText());
          di.setTaxPaytKind(taxPaytKind.getText());
          di.setTaxPeriod(taxPeriod.getText());
        }
        dict.setPurpose(purpose.getText());
        // вызвать диалог добавления правополучателя с предзаполнеными полями
        PayeeDialog dialog = new PayeeDialog(DocEditDialog.this.getShell(), dict);
        if(dialog.open() == Dialog.OK) {
          // сохранить в БД
          PayeeDictProvider payeeDictProvider = PayeeDictProvider.getProvider();
          try {
            // A database error on save goes to ExceptionHandler and no confirmation is shown. The
            // edited document itself is not affected.
            payeeDictProvider.save(dict);
            MessageDialog.openInformation(getShell(), "Информация", "Информация о корреспонденте сохранена.");
          } catch (DatabaseException e1) {
            ExceptionHandler.handleException(e1);
          }
        }
      }
    });

    Label payeeInnLabel = new Label(composite5_1_1, SWT.NONE);
    payeeInnLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payeeInnLabel.setText("ИНН");

    takerInn = new InnText(composite5_1_1, (SWT.BORDER|SWT.SINGLE));
    // The payee's INN and KPP are trimmed, so doc.getPayee() and both values must be non-null.
    takerInn.setText(taker.getInn().trim());

    GridData gridDatatakerInn = new GridData(SWT.LEFT, SWT.CENTER, true, false);
    gridDatatakerInn.widthHint = 90;
    takerInn.setLayoutData(gridDatatakerInn);

    Label payeeKppLabel = new Label(composite5_1_1, SWT.NONE);
    payeeKppLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payeeKppLabel.setText("КПП");

    takerKpp = new KppText(composite5_1_1, (SWT.BORDER|SWT.SINGLE));
    takerKpp.setText(taker.getKpp().trim());

    GridData gridDatatakerKpp = new GridData(SWT.LEFT, SWT.CENTER, true, false);
    gridDatatakerKpp.widthHint = 80;
    takerKpp.setLayoutData(gridDatatakerKpp);

    takerName = new Text(composite5_1, (SWT.BORDER|SWT.WRAP|SWT.MULTI));
    GridData gridData6 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData6.widthHint = 500;
    gridData6.heightHint = 46;
    takerName.setLayoutData(gridData6);
    takerName.setTextLimit(160);
    takerName.setText(taker.getName());
    takerName.addKeyListener(filteredKeyAdapter);

    payeeAcclabel = new Label(composite5_2, SWT.NONE);
    payeeAcclabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    payeeAcclabel.setText("Сч.№");

    takerAccount = new AccountText(composite5_2, SWT.BORDER |SWT.SINGLE);
    takerAccount.setText(taker.getPersonalAcc().getNumber());

    GridData gridDatatakerName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gridDatatakerName.widthHint = 130;
    takerAccount.setLayoutData(gridDatatakerName);

    Label ocherLabel = new Label(composite5_2, SWT.NONE);
    ocherLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    ocherLabel.setText("Очер.");

    priority = new Combo(composite5_2, SWT.READ_ONLY);
    priority.setItems(Ed101.PriorityCodesStr);
    // The combo index is the priority minus one, for example priority 5 selects index 4. updateDoc
    // adds the 1 back. A priority outside 1 to the item count selects an index the combo cannot
    // show.
    priority.select(doc.getPriority() -1);

    Label koduinLabel = new Label(composite5_2, SWT.NONE);
    koduinLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    koduinLabel.setText("Код");

    koduin = new Text(composite5_2, SWT.BORDER | SWT.SINGLE);
    // A null code leaves the field empty. On OK, buttonPressed rejects codes longer than 25
    // characters before anything is written to the document.
    if(doc.getKoduin() != null) koduin.setText(doc.getKoduin());

    GridData gridKoduin = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gridKoduin.widthHint = 130;
    koduin.setLayoutData(gridKoduin);

    // новые поля ЕД101

    Label codePurposeLabel = new Label(composite5_2, SWT.NONE);
    codePurposeLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    codePurposeLabel.setText("Наз. пл.");

    codePurpose = new Text(composite5_2, SWT.BORDER | SWT.SINGLE);
    if(doc.getCodePurpose() != null) codePurpose.setText(doc.getCodePurpose());

    GridData gridCodePurpose = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gridCodePurpose.widthHint = 130;
    codePurpose.setLayoutData(gridCodePurpose);

    // Назначение платежа

    Composite composite6 = new Composite(formComposite, SWT.BORDER);
    composite6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout6 = new GridLayout();
    gridLayout6.marginWidth = 2;
    gridLayout6.marginHeight = 2;
    gridLayout6.numColumns = 1;
    composite6.setLayout(gridLayout6);

    Composite composite6_1 = new Composite(composite6, SWT.NONE);
    composite6_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout6_1 = new GridLayout();
    gridLayout6_1.marginWidth = 1;
    gridLayout6_1.marginHeight = 1;
    gridLayout6_1.numColumns = 5;
    composite6_1.setLayout(gridLayout6_1);

    Label purposeLabel = new Label(composite6_1, SWT.NONE);
    purposeLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    purposeLabel.setText("Назначение платежа");

    Button ndsLink = new Button(composite6_1, SWT.NONE);
    ndsLink.setText("Добавить в назначение платежа");
    ndsLink.addSelectionListener(new SelectionAdapter() {
      // Appends to the purpose according to the list choice: index 0 appends the VAT-included
      // amount, and index 1 appends the not-taxable phrase. ndsList is an editable combo, so typed
      // text that matches no item can give index -1, and then nothing is appended.
      public void widgetSelected(SelectionEvent e) {
        // добавить в конец назначения платежа " НДС не облагается." или
        // " в т.ч. НДС 20% - 245.97"
        if(ndsList.getSelectionIndex() == 0) {
          int nNds;
          try {
            // The percent must be a plain integer. The field allows at most three characters, and
            // an empty or non-numeric value shows the error below.
            nNds = Integer.valueOf(nds.getText());
          } catch(NumberFormatException ex) {
            MessageDialog.openError(getShell(), "Ошибка", "Неверный процент НДС");
            return;
          }
          // The amount is treated as VAT-inclusive, so the VAT share is sum * n / (n + 100),
          // rounded to kopecks. Example: sum 1475.82 at 20% gives 1475.82 * 20 / 120 = 245.97. A
          // non-integer nds value shows an error and appends nothing. summa
          // must hold a number.
          double dNds =  Math.round(((Number)summa.getValue()).doubleValue() * (double)nNds / ((double)nNds + 100.0) * 100.0) / 100.0;
          // вывести сумму НДС с копейками
          DecimalFormat plainDecFmt = ((Application)Globals.getApplication()).getPlainDecFmt();
          purpose.setText(purpose.getText() + String.format(" в т.ч. НДС %d%% - %s", nNds, plainDecFmt.format(dNds)));
        }
        else if(ndsList.getSelectionIndex() == 1) {
          purpose.setText(purpose.getText() + " НДС не облагается.");
        }
      }
    });

    ndsList = new Combo(composite6_1, SWT.NONE);
    ndsList.setItems(new String [] {"с учетом НДС", "без учета НДС"});
    // Defaults to the VAT-included option on every opening. Only the percent is remembered between
    // sessions.
    ndsList.select(0);

    nds = new Text(composite6_1, SWT.BORDER);
    nds.setTextLimit(3);// максимум 3-значное число
    // Restored from the "nds_percent" preference that buttonPressed saves. On a fresh store this
    // may be empty, and the VAT button then reports an invalid percent.
    nds.setText(plugin.getPreferenceStore().getString("nds_percent"));

    Label ndsLabel = new Label(composite6_1, SWT.NONE);
    ndsLabel.setText("%");

    purpose = new Text(composite6, (SWT.BORDER|SWT.WRAP|SWT.MULTI));
    GridData gridData7 = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gridData7.widthHint = 500;
    gridData7.heightHint = 40;
    purpose.setLayoutData(gridData7);
    // The purpose is capped at 210 characters and uses the second key filter, unlike the name
    // fields.
    purpose.setTextLimit(210);
    purpose.setText(doc.getPurpose());
    purpose.addKeyListener(filteredKeyAdapter2);

    Composite composite7 = new Composite(formComposite, SWT.BORDER);
    composite7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout7 = new GridLayout();
    gridLayout7.marginWidth = 2;
    gridLayout7.marginHeight = 2;
    gridLayout7.numColumns = 3;
    composite7.setLayout(gridLayout7);

    Composite composite7_1 = new Composite(composite7, SWT.NONE);
    composite7_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout7_1 = new GridLayout();
    gridLayout7_1.marginWidth = 1;
    gridLayout7_1.marginHeight = 1;
    gridLayout7_1.numColumns = 2;
    composite7_1.setLayout(gridLayout7_1);

    Composite composite7_2 = new Composite(composite7, SWT.NONE);
    composite7_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout7_2 = new GridLayout();
    gridLayout7_2.marginWidth = 1;
    gridLayout7_2.marginHeight = 1;
    gridLayout7_2.numColumns = 2;
    composite7_2.setLayout(gridLayout7_2);

    Composite composite7_3 = new Composite(composite7, SWT.NONE);
    composite7_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout7_3 = new GridLayout();
    gridLayout7_3.marginWidth = 1;
    gridLayout7_3.marginHeight = 1;
    gridLayout7_3.numColumns = 2;
    composite7_3.setLayout(gridLayout7_3);

    Label label_25 = new Label(composite7_1, SWT.NONE);// заглушка
    label_25.setText("");

    nalButton = new Button(composite7_1, SWT.CHECK);
    nalButton.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    nalButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    nalButton.setText("Бюджетный платеж");
    // Unchecking clears all tax fields and the other-payer box and disables them. Checking only
    // enables them.
    nalButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateDepartmentFields(false);
      }
    });

    Label label_19 = new Label(composite7_1, SWT.NONE);
    label_19.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_19.setText("КБК");

    // Departmental info from the document supplies the initial tax field values, so it and each of
    // its getters must be non-null.
    final DepartmentalInfo di = doc.getDepartmentalInfo();

    cbc = new Text(composite7_1, SWT.BORDER);
    cbc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    // Length limits of the tax fields: budget code 20, OKATO 11, drawer status, payment reason and
    // tax payment type 2 each, tax period 10, tax document number 15 and tax document date 10.
    cbc.setTextLimit(20);
    cbc.setText(di.getCbc());

    Label label_20 = new Label(composite7_1, SWT.NONE);
    label_20.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_20.setText("ОКАТО");

    okato = new Text(composite7_1, SWT.BORDER);
    okato.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    okato.setTextLimit(11);
    okato.setText(di.getOkato());

    Label label_17 = new Label(composite7_2, SWT.NONE);
    label_17.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_17.setText("Статус составителя");

    drawerStatus = new Text(composite7_2, SWT.BORDER);
    GridData gd_drawerStatus = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gd_drawerStatus.widthHint = 102;
    drawerStatus.setLayoutData(gd_drawerStatus);
    drawerStatus.setTextLimit(2);
    drawerStatus.setText(di.getDrawerStatus());

    Label label_21 = new Label(composite7_2, SWT.NONE);
    label_21.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_21.setText("Основание платежа");

    paytReason = new Text(composite7_2, SWT.BORDER);
    paytReason.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    paytReason.setTextLimit(2);
    paytReason.setText(di.getPaytReason());

    Label label_22 = new Label(composite7_2, SWT.NONE);
    label_22.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_22.setText("Тип платежа");

    taxPaytKind = new Text(composite7_2, SWT.BORDER);
    taxPaytKind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    taxPaytKind.setTextLimit(2);
    taxPaytKind.setText(di.getTaxPaytKind());

    Label label_18 = new Label(composite7_3, SWT.NONE);
    label_18.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_18.setText("Налог. период");

    taxPeriod = new Text(composite7_3, SWT.BORDER);
    GridData gd_taxPeriod = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gd_taxPeriod.widthHint = 101;
    taxPeriod.setLayoutData(gd_taxPeriod);
    taxPeriod.setTextLimit(10);
    taxPeriod.setText(di.getTaxPeriod());

    Label label_23 = new Label(composite7_3, SWT.NONE);
    label_23.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_23.setText("№ док.");

    taxDocNo = new Text(composite7_3, SWT.BORDER);
    taxDocNo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    taxDocNo.setTextLimit(15);
    taxDocNo.setText(di.getDocNo());

    Label label_24 = new Label(composite7_3, SWT.NONE);
    label_24.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    label_24.setText("Дата док.");

    taxDocDate = new Text(composite7_3, SWT.BORDER);
    taxDocDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    taxDocDate.setTextLimit(10);
    taxDocDate.setText(di.getDocDate());

    Composite composite7_3_1 = new Composite(formComposite, SWT.BORDER);
    composite7_3_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout7_3_1 = new GridLayout();
    gridLayout7_3_1.marginWidth = 2;
    gridLayout7_3_1.marginHeight = 2;
    gridLayout7_3_1.numColumns = 1;
    composite7_3_1.setLayout(gridLayout7_3_1);

    otherPayerButton = new Button(composite7_3_1, SWT.CHECK);
    otherPayerButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    otherPayerButton.setText("Уплата налогов и иных платежей в БС РФ иным лицом");
    // Only the stored value 1 checks this box, and updateDoc writes 1 or 0 back.
    otherPayerButton.setSelection(doc.getOtherPayer() == 1);
    otherPayerButton.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    // This box is enabled only while the budget-payment box is checked, so the call here never
    // clears fields. It re-enables them and makes payerInn and payerName follow the box.
    otherPayerButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateDepartmentFields(false);
      }
    });
    // Must run after all tax fields, both check boxes, payerInn and payerName exist. It derives
    // the budget-payment box from a non-empty drawer status and keeps the loaded values instead of
    // clearing them.
    updateDepartmentFields(true);

    // кнопка "Оплата за счет кредитных средств"
    Composite composite7_3_0 = new Composite(formComposite, SWT.BORDER);
    composite7_3_0.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout7_3_0 = new GridLayout();
    gridLayout7_3_0.marginWidth = 2;
    gridLayout7_3_0.marginHeight = 2;
    gridLayout7_3_0.numColumns = 1;
    composite7_3_0.setLayout(gridLayout7_3_0);

    typeDocButton = new Button(composite7_3_0, SWT.CHECK);
    typeDocButton.setText("Оплата за счет кредитных средств");
    typeDocButton.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    // Only the stored value 1 checks this box, and updateDoc writes back 1 or 0.
    typeDocButton.setSelection(doc.getTypeDoc() == 1);

    // заглушка
    new Label(formComposite, SWT.NONE);

    // строка статуса

    Composite composite8 = new Composite(formComposite, SWT.NONE);
    composite8.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout8 = new GridLayout();
    gridLayout8.marginWidth = 2;
    gridLayout8.marginHeight = 2;
    gridLayout8.numColumns = 3;
    composite8.setLayout(gridLayout8);

    Link statusLink = new Link(composite8, SWT.NONE);
    statusLink.setText("<a>Статус документа</a>");

    Label statusLabel = new Label(composite8, SWT.NONE);
    statusLabel.setText("statusLabel");
    // The placeholder text set above is replaced at once by the document's status string.
    statusLabel.setText(doc.getStatus());

    Link signLink = new Link(composite8, SWT.NONE);
    signLink.setBounds(252, 485, 358, 15);
    // The text depends on whether the document carries a signature. The click handler below opens
    // the signature list only for signed documents.
    if(doc.getSign() == null)
      signLink.setText("<a>Документ не подписан</a>");
    else
      signLink.setText("<a>Документ подписан</a> " + doc.getKeyOwnerName());
    signLink.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // показать список подписей
        if(doc.getSign() != null) {
          SignListDialog sdlg = new SignListDialog(getShell(), doc.getSign());
          sdlg.open();
        }
      }
    });

    Composite composite9 = new Composite(formComposite, SWT.NONE);
    composite9.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout9 = new GridLayout();
    gridLayout9.marginWidth = 2;
    gridLayout9.marginHeight = 2;
    gridLayout9.numColumns = 2;
    composite9.setLayout(gridLayout9);

    Label commentLink = new Label(composite9, SWT.NONE);
    commentLink.setText("Комментарий банка:");

    commentText = new StyledText(composite9, SWT.BORDER|SWT.READ_ONLY);
    GridData gridData8 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    gridData8.widthHint = 500;
    commentText.setLayoutData(gridData8);
    // The bank comment must be non-null. A non-empty comment is drawn entirely in red through one
    // style range covering its whole length.
    commentText.setText(doc.getComment());
    if(commentText.getText().length() > 0) {
      Display display = commentText.getDisplay();
      StyleRange sr = new StyleRange(0, commentText.getText().length(), display.getSystemColor(SWT.COLOR_RED), null);
      commentText.setStyleRange(sr);
    }

    // наконец заполним название банков плательщика и получателя по БИКам
    foundPayerBank = updateBank(Long.valueOf(payerBic.getText()), payerBankName, payerBankCorrAccount);
    payerAccount.setBic(Long.valueOf(payerBic.getText()));

    foundTakerBank = updateBank(Long.valueOf(takerBic.getText()), takerBankName, takerBankCorrAccount);
    takerAccount.setBic(Long.valueOf(takerBic.getText()));

    scComposite.setContent(formComposite);
    // The content stretches to the viewport. On each resize the minimum size is recomputed for the
    // current width, so wrapped text gets its real height and vertical scrolling appears only when
    // the form is taller than the viewport.
    scComposite.setMinSize(400, 400);
    scComposite.setExpandHorizontal(true);
    scComposite.setExpandVertical(true);
    scComposite.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent e) {
        Rectangle r = scComposite.getClientArea();
        scComposite.setMinSize(formComposite.computeSize(r.width, SWT.DEFAULT));
      }
    });

    return container;
  }

  /**
   * Create contents of the button bar.
   * @param parent
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // проверить на наличие модуля проверки
    if(verificationModule != null) {
      // Creation order sets button order: Verify, when present, comes before OK and Cancel.
      createButton(parent, VERIFY_ID, "Проверить ...", false);
    }

    okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    // OK is the default button. The field is kept so that setReadOnly can toggle it after the bar
    // exists.
    okButton.setEnabled(!readOnly);

    createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);

  }

  @Override
  protected Point getInitialLocation(Point initialSize) {
    // Centers the dialog on the monitor the shell is on. For example, a 1920x1080 monitor at (0,0)
    // and an 800x600 dialog give (560, 240).
    Shell shell = getShell();

    Monitor primary = shell.getMonitor();
    Rectangle bounds = primary.getBounds();
    int x = bounds.x + (bounds.width - initialSize.x) / 2;
    int y = bounds.y + (bounds.height - initialSize.y) / 2;

    return new Point(x, y);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Редактирование документа");
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Can be called before open: okButton is still null then, and createButtonsForButtonBar applies
   * the stored flag.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    if(okButton != null)
      okButton.setEnabled(!readOnly);
  }

  public Ed101 getDoc() {
    return doc;
  }

  protected void updateDoc() {
    // Copies every widget back into the document. It needs the dialog area to exist. Banks come
    // from the last lookups, and an unresolved BIC stores an empty Bank rather than the typed BIC.
    // Cancel never reaches this method.
    doc.getAccDoc().setDocDate(docDate.getValue());
    doc.getAccDoc().setDocNo(((Number)docNo.getValue()).intValue());
    doc.setPaytKind(paytKind.getSelectionIndex());

    Customer payer = doc.getPayer();
    payer.setInn(payerInn.getText());
    payer.setKpp(payerKpp.getText());
    payer.setName(payerName.getText());
    payer.setPersonalAcc(new Account(payerAccount.getText()));
    if(foundPayerBank != null)
      payer.setBank(foundPayerBank.toBank());
    else
      payer.setBank(new Bank());

    Customer payee = doc.getPayee();
    payee.setInn(takerInn.getText());
    payee.setKpp(takerKpp.getText());
    payee.setName(takerName.getText());
    payee.setPersonalAcc(new Account(takerAccount.getText()));
    if(foundTakerBank != null)
      payee.setBank(foundTakerBank.toBank());
    else
      payee.setBank(new Bank());

    doc.setSum(((Number)summa.getValue()).doubleValue());
    // Reverses the priority minus one used when selecting the combo item.
    doc.setPriority(priority.getSelectionIndex() + 1);
    doc.setPurpose(purpose.getText());
    doc.setKoduin(koduin.getText());
    doc.setTypeDoc(typeDocButton.getSelection() ? 1 : 0);
    doc.setCodePurpose(codePurpose.getText());

    DepartmentalInfo di = doc.getDepartmentalInfo();
    di.setDrawerStatus(drawerStatus.getText());
    di.setTaxPeriod(taxPeriod.getText());
    di.setCbc(cbc.getText());
    di.setOkato(okato.getText());
    di.setPaytReason(paytReason.getText());
    di.setTaxPaytKind(taxPaytKind.getText());
    di.setDocNo(taxDocNo.getText());
    di.setDocDate(taxDocDate.getText());

    // признак платежа, проведенного не плательщиком:
    if(di.getDrawerStatus().isEmpty())
      otherPayerButton.setSelection(false);// сбросим
    doc.setOtherPayer(otherPayerButton.getSelection() ? 1 : 0);
  }

  /* ( не Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
   */
  @Override
  protected void buttonPressed(int buttonId) {
    // проверить документ
    if(buttonId == VERIFY_ID) {
      // The document is updated before checking, so Verify also changes it even if the user later
      // cancels. The Verify path returns early, so the VAT percent is not saved and the dialog
      // stays open.
      updateDoc();
      List<DocVerificationResult> results = verificationModule.checkDocument(doc);
      if(results != null && results.size() > 0) {
        VerificationResultsDialog vd = new VerificationResultsDialog(getShell(), results, true);
        vd.open();
      }
      else {
        MessageDialog.openInformation(getShell(), "Информация", "Документ прошел проверку");
      }
      return;
    }
    else if(buttonId == OK && !readOnly){
      // проверить заполнение поля "Код", длина не более 25 символов
      if(koduin.getText() != null && koduin.getText().length() > 25) {
        MessageDialog.openError(getShell(), "Ошибка", "Длина поля \"Код\" должна быть не более 25 символов");
        return;
      }
      // проверить дату
      updateDoc();
      try {
        // A null date from the chooser is turned into an exception only so that its message can be
        // shown through the same error dialog.
        if(doc.getAccDoc().getDocDate() == null) {
          throw new Exception("Неверная дата документа");
        }
      } catch (Exception e) {
        MessageDialog.openError(getShell(), "Ошибка", e.getMessage());
        return;
      }
      // проверить на наличие модуля проверки
      if(verificationModule != null) {
        List<DocVerificationResult> results = verificationModule.checkDocument(doc);
        if(results != null && results.size() > 0) {
          VerificationResultsDialog vd = new VerificationResultsDialog(getShell(), results, false);
          // Accepting the results saves with status ERROR if any result is an error and WARN
          // otherwise. Rejecting them keeps the dialog open without closing or saving the percent.
          if(vd.open() == Window.OK) {
            // установить подтверждение в документе
            boolean isErrors = false;
            for (DocVerificationResult result : results) {
              if(result.isError()) {
                isErrors = true;
                break;
              }
            }
            doc.setVerificationStatus(isErrors ? VerificationStatus.ERROR : VerificationStatus.WARN);
          } else {
            // не сохранять документ
            return;
          }
        }
        else {
          // установить признак ок у документа
          doc.setVerificationStatus(VerificationStatus.OK);
        }
      }
    }

    // сохранить проценты НДС в настройках
    try{
      // Reached by OK and Cancel alike. For example "18" stores 18, while an empty or non-numeric
      // entry stores 20.
      plugin.getPreferenceStore().setValue("nds_percent", Integer.valueOf(nds.getText()).intValue());
    } catch(NumberFormatException e){
      // значение по умолчанию - 20
      plugin.getPreferenceStore().setValue("nds_percent", 20);
    }
    // JFace maps OK_ID to okPressed and CANCEL_ID to cancelPressed, which close the dialog with
    // that return code.
    super.buttonPressed(buttonId);
  }

  /**
   * Fills the payer fields from a picked payer, then resolves its bank by BIC and recomputes the
   * payment kind. The payer's bank and account must be non-null.
   */
  private void setPayer(Payer payer) {
    if(payer == null) return;
    payerInn.setText(payer.getInn());
    payerKpp.setText(payer.getKpp());
    payerName.setText(payer.getName());
    payerAccount.setText(payer.getAccount().getNumber());
    long bic = payer.getBank().getBic();
    payerAccount.setBic(bic);
    payerBic.setText(((Long)bic).toString());
    // обновить заодно BIC
    foundPayerBank = updateBank(bic, payerBankName, payerBankCorrAccount);
    onBicChanged();
  }

  /**
   * With fromDb true, the tax fields are enabled when the drawer status is non-empty, nothing is
   * cleared, and the budget-payment box is set to match. With false, the box decides, and
   * unchecking clears every tax field. In both cases payerInn and payerName follow the other-payer
   * box, regardless of the payer-editing preference.
   */
  private void updateDepartmentFields(boolean fromDb) {
    // когда нужно обновить поля на основании настройки документа из БД
    // то используем другую логику
    boolean enable = false;
    if(fromDb)
      enable = !drawerStatus.getText().equals("");
    else
      enable = nalButton.getSelection();

    // если "Платеж НЕ БЮДЖЕТНЫЙ" и вызвали updateDepartmentFields(false)(т.е. не из БД), то очищаем поля
    if(!fromDb && !enable) {
      drawerStatus.setText("");
      taxPeriod.setText("");
      cbc.setText("");
      okato.setText("");
      paytReason.setText("");
      taxPaytKind.setText("");
      taxDocNo.setText("");
      taxDocDate.setText("");
      otherPayerButton.setSelection(false);
    }

    drawerStatus.setEnabled(enable);
    taxPeriod.setEnabled(enable);
    cbc.setEnabled(enable);
    okato.setEnabled(enable);
    paytReason.setEnabled(enable);
    taxPaytKind.setEnabled(enable);
    taxDocNo.setEnabled(enable);
    taxDocDate.setEnabled(enable);
    otherPayerButton.setEnabled(enable);

    if(fromDb)
      nalButton.setSelection(enable);

    // поля, разрешенные к редактированию при задании признака уплаты в БС другим плательщиком
    payerInn.setEnabled(otherPayerButton.getSelection());
    payerName.setEditable(otherPayerButton.getSelection());
  }

  // при исправлении любого бика определить вид платежа:
  // в пределах банка - 0
  // между банками - 3
  private void onBicChanged() {
    // A BIC counts as 0 unless its field is valid and located a bank. Equal values give kind 0 and
    // different values give kind 3: for example, both unresolved gives 0 against 0, so kind 0, and
    // a resolved payer BIC with an unresolved payee gives kind 3. The kind is written to the
    // document at once, so it persists even if the dialog is cancelled.
    long pBic = 0L, tBic = 0L;
    if(payerBic.isValid() && payerBic.getBankLocated() != null) pBic = payerBic.getBankLocated().getBic();
    if(takerBic.isValid() && takerBic.getBankLocated() != null) tBic = takerBic.getBankLocated().getBic();

    if(tBic == pBic) {
      doc.setPaytKind(0);
      paytKind.select(0);
    }
    else {
      doc.setPaytKind(3);
      paytKind.select(3);
    }
  }
}
