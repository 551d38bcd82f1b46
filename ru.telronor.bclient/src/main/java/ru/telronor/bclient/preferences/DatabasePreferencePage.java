/*
 * Lets the user choose whether a client-selection dialog is offered at login. That choice is kept
 * in the java.util.prefs user node of PickWorkspaceDialog's package rather than in the plugin
 * store. A single checkbox drives the page: when it is ticked and no workspace root directory is
 * stored yet, extra name and path fields appear so that a first workspace can be registered on OK.
 * performOk then records the remember flag, registers the workspace, or clears the whole node, and
 * finally exports the node to an XML file.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.ResourceManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.dialogs.PickWorkspaceDialog;

public class DatabasePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Text dbPathText;
	private Text dbNameText;
	/**
	 * Static, so every instance of the page shares this one node.
	 */
	private static Preferences _preferencesPickWorkspace = Preferences.userNodeForPackage(PickWorkspaceDialog.class);
	// ключ для настройки, который хранит признак того, что при следующем запуске не отображать диалог выбора WS
	private static final String _KeyRememberWorkspace = "wsRemember";
	// хранилище для настройки списка расположений WorkSpaces
	private static final String _KeyWorkspaceRootDir = "wsRootDir";
	private Button button;
	private Label labelBdName;
	private Label labelBdPath;
	private Label labelInfo;
	private final Color colorRed = ResourceManager.getColor(SWT.COLOR_RED);
	/**
	 * A relative name, so the export is written to the process's current working directory.
	 */
	private static final String _StoreWorkspacesFile = "workspaceConfige.xml";
	
	
	public Control createContents(Composite parent) {
		BcPlugin plugin = BcPlugin.getDefault();
		IPreferenceStore store = plugin.getPreferenceStore();
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);
		button = new Button(container, SWT.CHECK);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String lastUsedWs = _preferencesPickWorkspace.get(_KeyWorkspaceRootDir, null);
		
				// Only the first-workspace case reveals the fields; ticking the box while a root
				// directory is already stored changes nothing on screen. The path defaults to the
				// file part of the Eclipse instance location URL.
				if(button.getSelection() && (null == lastUsedWs ||  lastUsedWs.length() == 0)) {
					labelInfo.setVisible(true);
					dbPathText.setText(Platform.getInstanceLocation().getURL().getFile());
					
					labelBdName.setVisible(true);
					labelBdPath.setVisible(true);
					dbNameText.setVisible(true);
					dbPathText.setVisible(true);
				}
				// Unticking always hides the warning and both fields, whatever is stored.
				if(!button.getSelection()) {
					labelInfo.setVisible(false);
					
					labelBdName.setVisible(false);
					labelBdPath.setVisible(false);
					dbNameText.setVisible(false);
					dbPathText.setVisible(false);			
				}

			}
		});
		button.setText("Предлагать при входе в систему выбор клиента");
		
		labelInfo = new Label(container, SWT.NONE);
		labelInfo.setBackground(colorRed);
		labelInfo.setText("Внимание, перед установкой данной галочки, \nпроконсультируйтесь со службой поддержки.");
		labelInfo.setVisible(false);
		
		String lastUsedWs = _preferencesPickWorkspace.get(_KeyWorkspaceRootDir, null);
		
		boolean f = false;
		// Normally the box is the inverse of the remember flag: with a stored root directory and
		// wsRemember false, it starts ticked.
		f =  !_preferencesPickWorkspace.getBoolean(_KeyRememberWorkspace, false);
		
		// With no stored root directory the inversion is undone, so the box mirrors wsRemember
		// instead; with the default false, it starts unticked.
		if(null == lastUsedWs ||  lastUsedWs.length() == 0) {
			f = !f;
		}
		
		button.setSelection(f);
				
		
		labelBdName = new Label(container, SWT.NONE);
		labelBdName.setText("Наименование:");
		labelBdName.setVisible(false);
		
		dbNameText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		dbNameText.setEditable(true);
		dbNameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, false));
		// Prefilled with the client name saved by the client information page, so a new workspace
		// is named after the client by default.
		dbNameText.setText(store.getString("client_name"));
		dbNameText.setVisible(false);
		
		labelBdPath = new Label(container, SWT.NONE);
		labelBdPath.setText("Каталог БД:");
		labelBdPath.setVisible(false);
		
		dbPathText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		dbPathText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, false));
		// The path stays empty until the checkbox listener fills it, so if the box starts ticked
		// and is never toggled, addWorkspace sees an empty path and registers nothing.
		dbPathText.setVisible(false);
		
		return container;
	}

	public void init(IWorkbench workbench) {
		setImageDescriptor(ResourceManager.getPluginImageDescriptor(
				BcPlugin.getDefault(), "icons/db.png"));
		setDescription("Информация о базе данных");
		setTitle("Настройки БД");
		setPreferenceStore(BcPlugin.getDefault().getPreferenceStore());  // confim will store back to plugin's preference store
	}

    public boolean performOk() {
        boolean isOk = super.performOk();
        if (isOk) {
        	if(button.getSelection())
        	{
        		String lastUsedWs = _preferencesPickWorkspace.get(_KeyWorkspaceRootDir, null);
        		// Ticked with no stored root: register the first workspace, and write the flag
        		// only if that succeeds.
        		if(null == lastUsedWs ||  lastUsedWs.length() == 0){
        			if(addWorkspace())
        			{
        				// !button.getSelection() - with revert selection logic of checkbox "dlg show".
        				_preferencesPickWorkspace.putBoolean(_KeyRememberWorkspace, !button.getSelection());
        			}
        		}
        		else {
        			// With a stored root the flag is written directly; because the box is ticked
        			// here, false is stored, so the dialog is offered at the next start.
        			if ( (null != lastUsedWs) && lastUsedWs.length() != 0)
        					_preferencesPickWorkspace.putBoolean(_KeyRememberWorkspace, !button.getSelection());
        		}
        	}
        	else {
        		try {
        			// Unticking removes every key in the node, the stored root directory included,
        			// not just the remember flag; errors are ignored.
        			Preferences.userNodeForPackage(PickWorkspaceDialog.class).clear();
        		}
        		catch(Exception e)
        		{
        			
        		}
        	}
       
          // The node is exported after every successful OK, whichever branch ran; write failures
          // are caught and do not change the returned value.
          try (OutputStream os = new FileOutputStream(_StoreWorkspacesFile)) {
        	Preferences.userNodeForPackage(PickWorkspaceDialog.class).exportNode(os);
          } catch (Exception e) {
        	
          }
        } // if isOk
        return isOk;
    }
    
    /**
     * Returns false without calling the dialog when either field is empty; otherwise the result of
     * saveAndCheckFirstWorkspace decides whether the flag gets written.
     */
    private boolean addWorkspace()
    {
    	if(	(dbNameText.getText().isEmpty()) 	|| 
        		(dbPathText.getText().isEmpty()) )
        	return false;
    	
    	return PickWorkspaceDialog.saveAndCheckFirstWorkspace(dbPathText.getText(), dbNameText.getText());
    }
}
