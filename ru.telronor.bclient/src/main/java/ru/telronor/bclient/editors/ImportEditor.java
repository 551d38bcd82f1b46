/*
 * Reads payment documents from a text file with Parser, lists them in a checkbox table, and saves
 * the checked ones through per-class data providers. init takes the initial document collection
 * from the editor input. createPartControl builds the widgets and then calls updateList, which
 * re-parses the file named in the path field and replaces that collection. addDocsToTable
 * pre-checks only documents that their provider reports as not yet stored. The import button sets
 * a verification status on each checked document before saving it. The path is written back to the
 * preference store only after a parse and table fill succeed.
 */
package ru.telronor.bclient.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.StatusLineManager;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.SimpleTableLabelProvider;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.imp.one_s.Parser;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.EdComplete;
import ru.telronor.bclient.model.IDocWithSum;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;

public class ImportEditor extends EditorPart {
  private Log log=LogFactory.getLog(ImportEditor.class);

  public ImportEditor() {
    prefs = Activator.getDefault().getPreferenceStore();
    fileNamePath = prefs.getString(PREFS_PATHNAME);
    if (fileNamePath == null)
      fileNamePath = "";
  }

  public static final String ID = "ru.telronor.bclient.editors.ImportEditor";
  private static final String PREFS_PATHNAME = "import.1c.filename";

  private IPreferenceStore prefs;

  private Table table;
  private List warningList;

  private Collection<Object> docs;

  /**
   * Set by addDocsToTable when any listed document is already stored, cleared only in init, and
   * read only by setFocus to log a warning.
   */
  boolean isAlreadyStoredDocFound=false;
  public Collection<Object> getDocs() {
    return docs;
  }

  /**
   * Replaces the collection that addDocsToTable shows; a null collection is kept and later
   * produces the "no documents" dialog.
   */
  public void setDocs(Collection<Object> docs) {
    this.docs = docs;
    
    if(docs!=null){
      log.info(String.format("В экран импорта передано документов %d",docs.size()));
    }
  }
  private CheckboxTableViewer docListViewer;
  private Text fileNamePathText;
  private String fileNamePath;
  /**
   * Fetched once for the Ed101 class, yet the import handler applies it to every checked document
   * whatever its class.
   */
  private IDocVerificationModule verificationModule;

  public void setFileNamePath(String fileNamePath) {
    this.fileNamePath = fileNamePath;
  }

  public String getFileNamePath() {
    return fileNamePath;
  }

  @SuppressWarnings("unchecked")
  public void createPartControl(final Composite parent) {

    
    verificationModule=((Application)Globals.getApplication()).getDocMetadata().getDocVerificationModule(Ed101.class);
    log.info("Вход в экран импорта документов");
    
    final Application app = (Application) Globals.getApplication();
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout());

    Label label = new Label(container, SWT.WRAP | SWT.CENTER);
    GridData gd_label = new GridData(SWT.FILL, SWT.FILL, true, false);
    gd_label.heightHint = 26;
    label.setLayoutData(gd_label);
    label.setText("Отметьте нужные документы и нажмите кнопку \"Импортировать\"");

    Composite header = new Composite(container, SWT.NONE);
    header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 4;
    header.setLayout(gridLayout);

    Button importDocsButton = new Button(header, SWT.NONE);
    importDocsButton.setToolTipText("Импортировать отмеченные документы");
    importDocsButton.setText("Импортировать");
    importDocsButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent e) {

        final Application app = (Application) Globals.getApplication();

        // This local array of checked rows hides the docs field; only rows the user left checked
        // are imported.
        Object[] docs = docListViewer.getCheckedElements();

        if (docs == null || docs.length == 0) {
          MessageDialog.openInformation(getSite().getShell(), "Внимание", "Не выбрано ни одного документа для импорта");
          return;
        }

        if (MessageDialog.openConfirm(getSite().getShell(), "Требуется подтверждение", String.format("Импортивать %d документ(ов)?",docs.length))) {

          log.info(String.format("Будет импортировано документов: %d",docs.length));
          int successed = 0;
          int failed = 0;
          for (Object doc : docs) {
            // The provider is looked up by the document's runtime class; a document without one is
            // skipped, counted neither as success nor failure, and stays checked in the table.
            IDataProvider provider = app.getDocMetadata().getDataProvider(doc.getClass());
            if (provider != null) {
              try {
                
                // Status rule: any result with isError gives ERROR, a non-empty list without
                // errors gives WARN, and a null or empty list gives OK. For example, two results
                // with one error give ERROR. The status is set on the same object that save
                // receives.
                if(verificationModule!=null){
                java.util.List<DocVerificationResult> results=verificationModule.checkDocument((EdComplete) doc);
                
                if(results!=null && results.size()>0){
                  boolean isErrors=false;
                  for(DocVerificationResult result:results){
                    if(result.isError()){
                      isErrors=true;
                      break;
                    }
                  }
                  ((EdComplete) doc).setVerificationStatus(isErrors?VerificationStatus.ERROR:VerificationStatus.WARN);
                }else{
                  ((EdComplete) doc).setVerificationStatus(VerificationStatus.OK);
                }
                }
                
                provider.save(doc);
                // The row is unchecked and removed only after save returns. On DatabaseException
                // these lines are skipped, so failed documents stay checked, as the summary dialog
                // says.
                docListViewer.setChecked(doc, false);
                docListViewer.remove(doc);
                successed++;
              } catch (DatabaseException e1) {
                log.error("Ошибка импорта документа",e1);
                failed++;
              }
            }
          }

          // A zero failure count also covers documents skipped for lack of a provider, so "all
          // imported" can be shown even when some rows remain.
          if(failed==0){
            log.info("Все документы импортированы.");
            MessageDialog.openInformation(getSite().getShell(), "Информация", String.format("Все документы успешно подгружены (%d)", successed));
          }else{
           log.warn(String.format("Импортировано документов: %d, не было импортировано: %d", successed,failed));
           MessageDialog.openInformation(getSite().getShell(), "Внимание", String.format("Успешно подгруженных документов - %d\nДокументов, которые не удалось подгрузить - %d\nВсе ошибочные документы остались отмеченными", successed, failed));
           
          }
          
        }
      }

    });

    // Re-reads the file named in the path field without opening a dialog.
    Button button = new Button(header, SWT.NONE);
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent e) {
        updateList();
      }
    });
    button.setText("Считать");

    fileNamePathText = new Text(header, SWT.BORDER);
    fileNamePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    fileNamePathText.setText(fileNamePath);

    Button selectFileButton = new Button(header, SWT.NONE);
    selectFileButton.setText("Выбрать файл");
    // If the dialog is cancelled, the text field keeps its old path, and updateList re-reads that
    // path because it takes the path from the field, not from fileNamePath.
    selectFileButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent e) {

        FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
        dialog.setFileName("1c_to_kl.txt");
        dialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
        String result = dialog.open();
        if (result != null) {
          fileNamePathText.setText(result);
        }
        fileNamePath = result;
        updateList();
      }
    });

    // The columns below are created in the order 0 to 4 that getColumnText switches on; adding or
    // moving a column must keep the two in step.
    docListViewer = CheckboxTableViewer.newCheckList(container, SWT.MULTI | SWT.BORDER |SWT.FULL_SELECTION);

    table = docListViewer.getTable();
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    TableColumn colDocTypeName = new TableColumn(table, SWT.NONE);
    colDocTypeName.setWidth(182);
    colDocTypeName.setText("Вид документа");

    TableColumn colDocDate = new TableColumn(table, SWT.NONE);
    colDocDate.setWidth(100);
    colDocDate.setText("Дата док.");

    TableColumn colDocNo = new TableColumn(table, SWT.NONE);
    colDocNo.setWidth(66);
    colDocNo.setText("№ док.");

    TableColumn colSum = new TableColumn(table, SWT.RIGHT);
    colSum.setWidth(100);
    colSum.setText("Сумма");

    TableColumn colPayeeName = new TableColumn(table, SWT.NONE);
    colPayeeName.setWidth(233);
    colPayeeName.setText("Получатель");

    Composite footer = new Composite(container, SWT.NONE);
    footer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    footer.setLayout(new GridLayout());

    warningList = new List(footer, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    gd_nameText.heightHint = 100;
    gd_nameText.widthHint = 300;
    warningList.setLayoutData(gd_nameText);

    docListViewer.setContentProvider(new ArrayContentProvider());

    docListViewer.setLabelProvider(new SimpleTableLabelProvider() {
      // The element is tested against three types independently, so a cell whose needed type the
      // element lacks renders as an empty string rather than failing.
      public String getColumnText(Object element, int columnIndex) {
        String text = "";

        BaseObject bo = null;
        if (element instanceof BaseObject) {
          bo = (BaseObject) element;
        }

        EdComplete ed = null;
        if (element instanceof EdComplete) {
          ed = (EdComplete) element;
        }

        IDocWithSum sumDoc = null;
        if (element instanceof IDocWithSum) {
          sumDoc = (IDocWithSum) element;
        }

        switch (columnIndex) {
        case 0:
          if (bo != null && bo.getTypeName() != null)
            text = bo.getTypeName();
          else
            text = "(Неизвестный вид документа)";
          break;
        case 1:
          if (ed != null) {
            text = Utils.dateToString(ed.getAccDoc().getDocDate());
          }
          break;
        case 2:
          if (ed != null) {
            text = Integer.valueOf(ed.getAccDoc().getDocNo()).toString();
          }
          break;

        case 3:
          if (sumDoc != null) {
            // Uses the application-wide decimal format, so sums appear as they do elsewhere in the
            // client.
            text = app.getDecFmt().format(sumDoc.getSum());
          }
          break;
        case 4:
          if (ed != null) {
            text = ed.getPayee().getName();
          }
          break;
        }

        return text;
      }
    });

    // Passes only the selected rows that carry a sum to the status line; an empty selection yields
    // an empty list.
    docListViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent event) {

        if (event.getSelection() != null) {

          java.util.List<IDocWithSum> list = new ArrayList<IDocWithSum>();

          for (Object obj : ((IStructuredSelection) event.getSelection()).toList()) {
            if (obj instanceof IDocWithSum)
              list.add((IDocWithSum) obj);
          }

          StatusLineManager.statusDocWithSum(getEditorSite(), list);

          ((IStructuredSelection) event.getSelection()).getFirstElement();
           
        }

      }
    });

    // Opens the edit dialog for the first selected element only; a null dialog means the metadata
    // offers no editor for that type, and nothing happens.
    docListViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {

        Dialog dlg = app.getDocMetadata().createDocEditDialog(getSite().getShell(), ((IStructuredSelection) event.getSelection()).getFirstElement(), true);
        if (dlg != null)
          dlg.open();
      }
    });

    updateList();
  }

  /**
   * Clears old warnings, parses the path currently in the text field, replaces docs, refills the
   * table and lists parser warnings. Any exception clears the table input and shows its message
   * unless the path is empty.
   */
  private void updateList() {

    Parser parser = new Parser();
    warningList.removeAll();
    try {
      fileNamePath = fileNamePathText.getText();
      parser.parseFileLenient(fileNamePath);

      setDocs(parser.getParseResultList());
      addDocsToTable();

      // Warning keys are read as Ed101 through the raw Set, and one line is added per entry,
      // giving number, date, sum and the error text.
      Map<Object, String> warningsMap = parser.getWarning();
      Set entries = warningsMap.entrySet();
      if (entries.size() > 0) {
        Iterator<Map.Entry<Ed101, String>> it = entries.iterator();

        warningList.add("В следующих документах обнаружены ошибки:\n");
        while (it.hasNext()) {
          String warnings = "";

          Map.Entry<Ed101, String> entry = it.next();
          Ed101 key = entry.getKey();
          String value = entry.getValue();
          warnings += "Номер документа № " + key.getAccDoc().getDocNo() + ", Дата=" + Utils.dateToString(key.getAccDoc().getDocDate()) + ", Сумма=" + key.getSum()
              + ", Ошибки: " + value;

          warningList.add(warnings + "\n");
        }

      }

      // The path is remembered only after parsing and table filling have both completed without an
      // exception.
      prefs.setValue(PREFS_PATHNAME, fileNamePath);
    } catch (Exception ie) {
      docListViewer.setInput(null);
      if (!fileNamePath.isEmpty()) {
        MessageDialog.openError(
          getSite().getShell(), 
          "Ошибка", 
          ie.getMessage());
      }
    }
  }

  /**
   * Shows docs and checks the ones not yet in storage. For example, with three parsed documents of
   * which one is already stored, two rows are checked and the flag is set. A null collection shows
   * an information dialog instead.
   */
  public void addDocsToTable() {

    if (docs != null) {

      docListViewer.setInput(docs);

      try {
        java.util.List<Object> docToSelect = new ArrayList<Object>();
        
        for (Object doc: docs) {

          // Only documents that are both persistent and EdComplete and have a provider can be
          // pre-checked; every other row starts unchecked.
          if (doc instanceof IPersistentObject && doc instanceof EdComplete) {
            IDataProvider provider = ((Application) Globals.getApplication()).getDocMetadata().getDataProvider(doc.getClass());
            if (provider != null) {

              // documents already stored (same date and number) stay unchecked
              EdComplete ed=(EdComplete)doc;
              // The stored-check key is the pair of document date and number, in that order.
              if (!provider.isStored(new Object[] {ed.getAccDoc().getDocDate(),ed.getAccDoc().getDocNo()})) {
                docToSelect.add(doc);
              }else{
                isAlreadyStoredDocFound=true;
              }
            }
          }
        }
        
        // If isStored throws, this line is never reached, so the table keeps its input but no row
        // is checked.
        docListViewer.setCheckedElements(docToSelect.toArray());

      } catch (DatabaseException e) {
        ExceptionHandler.handleException(e);
      }
    } else {
      MessageDialog.openInformation(getSite().getShell(), "Информация", "Нет документов для подгрузки");
    }
  }

  
  /**
   * Saving is done by the import button through data providers, so the editor's save hooks are
   * empty and isDirty always reports false.
   */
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
    isAlreadyStoredDocFound=false;
    // The input must be an ImportEditorInput; any other input fails this cast. Its documents are
    // later replaced by the parse in updateList.
    docs = ((ImportEditorInput)input).getDocs();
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
   * Only logs when already stored documents were found; keyboard focus is not moved.
   */
  public void setFocus() {
    if(isAlreadyStoredDocFound){
      log.warn("Обнаружены ранее подгруженные документы");
    }
  }

}
