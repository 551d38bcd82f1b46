/*
 * Lets the user pick, add, edit or remove a workspace entry, a directory path paired with a
 * display name, and keeps the list in Java user preferences. createDialogArea parses two parallel
 * preference strings into Workspace objects in _units, which back a ListViewer. A drop-down tool
 * item's menu calls addWorkspace, editWorkspace and removeWorkspace; these change _units and then
 * rewrite the preferences. OK or a double-click runs saveAndCheckWorkspace. It validates the
 * directory through checkWorkspaceDirectory, ensures the WS_IDENTIFIER marker file exists, records
 * the path for getSelectedWorkspaceLocation and stores it as the last root. Static helpers read or
 * check stored values without opening the dialog.
 */
package ru.telronor.bclient.dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Title-area dialog whose result, after open returns, is read through
 * getSelectedWorkspaceLocation.
 */
public class PickWorkspaceDialog extends TitleAreaDialog {

    private List list;
    /**
     * Name of the empty marker file whose presence inside a directory marks it as a workspace;
     * checkWorkspaceDirectory tests for it and creates it, and so does
     * checkAndCreateWorkspaceRoot.
     */
    public final static String WS_IDENTIFIER = ".our_rcp_workspace"; //$NON-NLS-1$
    /**
     * The root-dir keys hold the most recently accepted entry. The last-used keys hold every
     * entry's path and name as two strings joined by _SplitString, where the i-th path pairs with
     * the i-th name.
     */
    private final static String _KeyWorkspaceRootDir = "wsRootDir"; //$NON-NLS-1$
    private final static String _KeyWorkspaceRootDirName = "wsRootDirName"; //$NON-NLS-1$
    /**
     * Read only by isRememberWorkspace, which defaults to false; no method here writes it.
     */
    private final static String _KeyRememberWorkspace = "wsRemember"; //$NON-NLS-1$
    private final static String _KeyLastUsedWorkspaces = "wsLastUsedWorkspaces"; //$NON-NLS-1$
    private final static String _KeyLastUsedWorkspacesName = "wsLastUsedWorkspacesName"; //$NON-NLS-1$
    /**
     * One node, shared by the static and instance methods, located by this class's package in the
     * user tree, so entries persist between runs.
     */
    private static Preferences _preferences = Preferences
            .userNodeForPackage(PickWorkspaceDialog.class);
    private final static String _StrMsg = "Выберите информационную базу или создайте новую";
    private final static String _StrError = "Вы должны установить каталог";
    private ListViewer _unitListViewer;
    /**
     * Joins list items in preferences and splits them on load; a path or name containing this
     * sequence would come back as two items.
     */
    private final static String _SplitString = "~#~#~#~";

    /**
     * Used only to pick the shell title in configureShell.
     */
    private boolean _switchWorkspace;
    /**
     * Null until a save succeeds; set by saveAndCheckWorkspace and saveWorkspace, and reset to
     * null by cancelPressed.
     */
    private String _selectedWorkspaceRootLocation;
    /**
     * Entry the user is acting on. The viewer's selection listener updates it, and edit, remove
     * and OK re-read it from the viewer before use.
     */
    private Workspace _selectUnit = null;
    /**
     * Viewer model in display order. Index 0 is shown first, and this order is what gets written
     * to preferences.
     */
    private Vector<Workspace> _units;
    private Text text;

    /**
     * The dialog is parented to the default display's active shell; the title image is applied
     * only when one is given.
     */
    public PickWorkspaceDialog(boolean switchWorkspace, Image wizardImage) {
        super(Display.getDefault().getActiveShell());
        _switchWorkspace = switchWorkspace;
        if (wizardImage != null)
            this.setTitleImage(wizardImage);
    }

    public PickWorkspaceDialog(boolean switchWorkspace) {
        super(Display.getDefault().getActiveShell());
        _switchWorkspace = switchWorkspace;
    }

    /**
     * Shell title depends on whether the dialog was opened to switch workspaces.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (_switchWorkspace)
            newShell.setText("\"Пример Финанс\"");
        else
            newShell.setText("\"Клиент-Банк\", \"Пример Финанс\"");
    }

    /**
     * False when the key has never been stored.
     */
    public static boolean isRememberWorkspace() {
        return _preferences.getBoolean(_KeyRememberWorkspace, false);
    }

    /**
     * Null if never stored; after the last entry is removed it is the empty string, because
     * saveNullWorkspace writes "".
     */
    public static String getLastSetWorkspaceDirectory() {
        return _preferences.get(_KeyWorkspaceRootDir, null);
    }

    /**
     * Builds the list, its edit menu and the viewer wiring; any exception along the way is printed
     * and null is returned as the dialog area.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Вход в систему");
        setMessage(_StrMsg);
        // add our widgets
        try {
            Composite container = (Composite) super.createDialogArea(parent);
            GridLayout gridLayout = new GridLayout();
            container.setLayout(gridLayout);

            // Two columns: the list on the left, the toolbar holding the edit menu on the right.
            Composite listComposite = new Composite(container, SWT.SINGLE);
            GridLayout gridLayout_1 = new GridLayout();
            gridLayout_1.numColumns = 2;
            listComposite.setLayout(gridLayout_1);

            _unitListViewer = new ListViewer(listComposite, SWT.BORDER | SWT.V_SCROLL);
            list = _unitListViewer.getList();
            GridData gd_list = new GridData(SWT.FILL, SWT.CENTER, false, false);
            gd_list.heightHint = 150;
            gd_list.widthHint = 400;
            list.setLayoutData(gd_list);

            Composite composite = new Composite(listComposite, SWT.BORDER);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
            composite.setLayout(new GridLayout());

            final ToolBar toolBar = new ToolBar(composite, SWT.FLAT);
            toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

            final ToolItem newItemToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
            newItemToolItem.setText("Редактировать");

            final Menu menu = new Menu(toolBar);
            // Makes the arrow part of the tool item pop up this menu; the three items below are
            // added to it.
            addDropDown(newItemToolItem, menu);

            final MenuItem addItem = new MenuItem(menu, SWT.NONE);
            addItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    addWorkspace();
                }
            });
            addItem.setText("Добавить");

            final MenuItem editItem = new MenuItem(menu, SWT.NONE);
            editItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    editWorkspace();
                }
            });
            editItem.setText("Изменить");

            final MenuItem rmoveItem = new MenuItem(menu, SWT.NONE);
            rmoveItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    removeWorkspace();
                }
            });
            rmoveItem.setText("Удалить");

            String wsRoot = _preferences.get(_KeyWorkspaceRootDir, null);
            if (wsRoot == null || wsRoot.length() == 0) {
                wsRoot = getWorkspacePathSuggestion();
            } 
            String lastUsed = _preferences.get(_KeyLastUsedWorkspaces, null);
            String lastUsedName = _preferences.get(_KeyLastUsedWorkspacesName, null);
            
            // saveNullWorkspace stores "" once every entry is removed, and "".split returns one
            // empty string, so without this reset the list would load one blank entry.
            if ("".equals(lastUsed))
            	lastUsed = null;          
            java.util.List<String> _lastUsedWorkspaces = new java.util.ArrayList<String>();
            if (lastUsed != null) {
                // split takes a regex, but the separator has no metacharacters and matches
                // literally. For example, "C:\a~#~#~#~D:\b" yields "C:\a" and "D:\b".
                String[] all = lastUsed.split(_SplitString);
                for (String str : all) {
                    _lastUsedWorkspaces.add(str);
                }
            }            
      
            // Names are parsed without the empty-string reset, since they are only read by index
            // for each parsed path below.
            java.util.List<String> _lastUsedWorkspacesName = new java.util.ArrayList<String>();
            if (lastUsedName != null) {
                String[] all = lastUsedName.split(_SplitString);
                for (String str : all) {
                	_lastUsedWorkspacesName.add(str);
                }
            }
                    	        
            // Pairs the path at index i with the name at index i. If the names list is shorter,
            // get(i) throws and the outer catch returns a null dialog area.
            _units = new Vector<PickWorkspaceDialog.Workspace>();
            if (_lastUsedWorkspaces.size() > 0) {
                for (int i = 0; i < _lastUsedWorkspaces.size(); i++) {
                    _units.add(new Workspace(_lastUsedWorkspaces
                            .get(i), _lastUsedWorkspacesName.get(i)));
                }
            }              
            
            // Expects the viewer input to be a Vector and hands back a snapshot array; refresh
            // re-reads it, so changes to _units appear after refresh.
            _unitListViewer.setContentProvider(new IStructuredContentProvider() {
                public void dispose() {
                }

                public Object[] getElements(Object inputElement) {
                    Vector v = (Vector) inputElement;
                    return v.toArray();
                }

                public void inputChanged(Viewer viewer, Object oldInput,
                        Object newInput) {
                }
            });
            // The content provider must be set before setInput, because setInput asks it for
            // elements.
            _unitListViewer.setInput(_units);
            
            // Model default matches the first row so OK has a target before any click.
            if (_units.size() > 0) {
                _selectUnit = _units.get(0);
            }

            _unitListViewer.setLabelProvider(new LabelProvider() {
                public Image getImage(Object element) {
                    return null;
                }

                public String getText(Object element) {
                    return ((Workspace) element).getDbName();
                }
            });

            // Keeps _selectUnit in step with user clicks; getFirstElement is null when the
            // selection is cleared.
            _unitListViewer
                    .addSelectionChangedListener(new ISelectionChangedListener() {
                        @Override
                        public void selectionChanged(
                                SelectionChangedEvent event) {
                            IStructuredSelection selection = (IStructuredSelection) _unitListViewer
                                    .getSelection();
                            _selectUnit = (Workspace) selection.getFirstElement();
                        }
                    });

            // Selects the first row directly on the SWT List so Enter or OK works without a click;
            // okPressed reads this widget selection back through the viewer.
            if (_units.size() > -1) {
                _unitListViewer.getList().setSelection(0);
            }
            _unitListViewer.getList().setFocus();

            // An open event (double-click or Enter on a row) acts the same as pressing OK.
            _unitListViewer.addOpenListener(new IOpenListener() {
                public void open(OpenEvent event) {
                    okPressed();
                }
            });

            return container;
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Asks for a new path and name in SelectWorkspaceDialog started empty, then validates and
     * persists them as the first entry.
     */
    private void addWorkspace() {
        SelectWorkspaceDialog dd = new SelectWorkspaceDialog(getParentShell(), true, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if (dd.open() == IDialogConstants.OK_ID) {
            if (dd.getPath() != null && dd.getName() != null) {
                Workspace workspace = new Workspace(dd.getPath(), dd.getName());
                // The entry goes into _units before saving because saveAndCheckWorkspace writes
                // all of _units to preferences.
                _units.add(0, workspace);
                if (saveAndCheckWorkspace(workspace)) {
                    _unitListViewer.refresh(false);
                    if (_units.size() > -1) {
                        _unitListViewer.getList().setSelection(0);
                    }
                    _unitListViewer.getList().setFocus();
                } else {
                    // Workspace does not override equals, so this removes exactly the object just
                    // added, even if another entry has the same path.
                    _units.remove(workspace);
                }
            }
        }
    }

    /**
     * Edits the selected Workspace object in place. The old values are kept so they can be
     * restored if the new directory fails validation.
     */
    private void editWorkspace() {
        _selectUnit = getSelectWorkspace();
        if (_selectUnit == null) {
            return;
        }
        SelectWorkspaceDialog dd = new SelectWorkspaceDialog(getParentShell(), false, _selectUnit.getPathName(), 
        		_selectUnit.getDbName());
        if (dd.open() == IDialogConstants.OK_ID) {
            String tempPathName = _selectUnit.getPathName();
            String tempDbName = _selectUnit.getDbName();
            // indexOf matches by identity because equals is not overridden; -1 means the selection
            // is no longer in _units.
            int index = _units.indexOf(_selectUnit);
            if (index > -1) {
                _selectUnit.setDbName(dd.getName());
                _selectUnit.setPathName(dd.getPath());
                _units.set(index, _selectUnit);
                // A failed check puts the old path and name back; a check that passes already
                // wrote the new values to preferences.
                if (!saveAndCheckWorkspace(_selectUnit)) {
                    _selectUnit.setDbName(tempDbName);
                    _selectUnit.setPathName(tempPathName);
                    _units.set(index, _selectUnit);
                }
                _unitListViewer.refresh(false);
            }
        }
    }

    /**
     * Removes the selected entry after confirmation. If entries remain, the first one becomes
     * selected and is saved as the last root; otherwise every stored key is blanked.
     */
    private void removeWorkspace() {
        _selectUnit = getSelectWorkspace();
        if (_selectUnit != null) {
            if (MessageDialog.openConfirm(Display.getDefault().getActiveShell(), 
            		"Подверждение", "Вы действительно хотите удалить запись?")) {
                _units.remove(_selectUnit);
                _unitListViewer.refresh(false);
                _unitListViewer.getList().setFocus();
                if (_units.size() > 0) {
                    _unitListViewer.getList().setSelection(0);
                    // saveWorkspace skips checkWorkspaceDirectory, so no prompts appear, but it
                    // still recreates the marker file for that entry.
                    saveWorkspace(getSelectWorkspace());
                } else {
                	saveNullWorkspace();
                }
                _unitListViewer.getList().setFocus();
            }
        }
    }

    /**
     * Reads the current widget selection through the viewer; null when no row is selected.
     */
    private Workspace getSelectWorkspace() {
        IStructuredSelection selection = (IStructuredSelection) _unitListViewer
                .getSelection();
        return (Workspace) selection.getFirstElement();
    }

    public String getSelectedWorkspaceLocation() {
        return _selectedWorkspaceRootLocation;
    }

    /**
     * uHome starts as null, so the branch always runs. With a "\" separator the result is
     * "c:\bc\client"; with "/" it is "c:/bc/client".
     */
    private String getWorkspacePathSuggestion() {
        StringBuffer buf = new StringBuffer();
        String uHome = null;
        if (uHome == null)
            uHome = new StringBuilder("c:").append(File.separator)
                    .append("bc").append(File.separator).append(
                    "client").toString();
        buf.append(uHome);
        return buf.toString();
    }

    /**
     * Adds a Clone button with custom id 9 and then hides it, followed by the labelled OK and
     * Cancel buttons.
     */
    protected void createButtonsForButtonBar(Composite parent) {

        // Clone button
        final Button clone = createButton(parent, 9, "Clone", //$NON-NLS-1$
                false);
        clone.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    // Source is the current entry's path. If _selectUnit is null this throws, and
                    // the outer catch shows the generic error.
                    String txt = _selectUnit.getPathName();
                    File workspaceDirectory = new File(txt);
                    if (!workspaceDirectory.exists()) {
                        MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        "Error",
                                        "The currently entered workspace path does not exist. Please enter a valid path."); //$NON-NLS-1$
                        return;
                    }
                    if (!workspaceDirectory.canRead()) {
                        MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        "Error",
                                        "The currently entered workspace path is not readable. Please check file system permissions."); //$NON-NLS-1$
                        return;
                    }
                    // Cloning is allowed only from a directory that already holds the marker file.
                    File wsFile = new File(txt + File.separator
                            + WS_IDENTIFIER);
                    if (!wsFile.exists()) {
                        MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        "Error",
                                        "The currently entered workspace path does not contain a valid workspace."); //$NON-NLS-1$
                        return;
                    }

                    DirectoryDialog dd = new DirectoryDialog(Display
                            .getDefault().getActiveShell());
                    dd.setFilterPath(txt);

                    String directory = dd.open();
                    if (directory == null)
                        return;

                    File targetDirectory = new File(directory);
                    if (targetDirectory.getAbsolutePath().equals(
                            workspaceDirectory.getAbsolutePath())) {
                        MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        "Error",
                                        "Source and target workspaces are the same"); //$NON-NLS-1$
                        return;
                    }
                    // Copying into a directory below the source would make the recursive copy
                    // descend into the copy it is writing.
                    if (isTargetSubdirOfDir(workspaceDirectory,
                            targetDirectory)) {
                        MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        "Error",
                                        "Target folder is a subdirectory of the current workspace"); //$NON-NLS-1$
                        return;
                    }

                    try {
                        copyFiles(workspaceDirectory, targetDirectory);
                    } catch (Exception err) {
                        MessageDialog
                                .openError(
                                        Display.getDefault().getActiveShell(),
                                        "Error",
                                        "There was an error cloning the workspace: "
                                                + err.getMessage());
                        return;
                    }

                } catch (Exception err) {
                    MessageDialog
                            .openError(Display.getDefault().getActiveShell(),
                                    "Error",
                                    "There was an internal error, please check the logs"); //$NON-NLS-1$
                    err.printStackTrace();
                }

            }
        });
        clone.setVisible(false);

        createButton(parent, IDialogConstants.OK_ID, "Выбрать", true); //$NON-NLS-1$
        createButton(parent, IDialogConstants.CANCEL_ID, "Выход", false); //$NON-NLS-1$
    }

    /**
     * Collects every directory below source, then compares with File.equals, which compares
     * abstract pathnames. The same directory written differently, for example through "..", is not
     * matched.
     */
    private boolean isTargetSubdirOfDir(File source, File target) {
        java.util.List<File> subdirs = new java.util.ArrayList<File>();
        getAllSubdirectoriesOf(source, subdirs);
        return subdirs.contains(target);
    }

    /**
     * Depth-first collection into buffer. listFiles returns null for a non-directory or an I/O
     * error, which ends that branch.
     */
    private void getAllSubdirectoriesOf(File target, java.util.List<File> buffer) {
        File[] files = target.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                buffer.add(f);
                getAllSubdirectoriesOf(f, buffer);
            }
        }
    }

    /**
     * Recursive copy. Directories are created with mkdirs, and files are copied byte for byte,
     * replacing any existing file at dest.
     */
    public static void copyFiles(File src, File dest) throws IOException {
        if (!src.exists()) {
            throw new IOException("Can not find source: "
                    + src.getAbsolutePath());
        }
        if (!src.canRead()) {
            throw new IOException("Cannot read: " + src.getAbsolutePath()
                    + ". Check file permissions.");
        }
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Could not create direcotry: "
                        + dest.getAbsolutePath());
            }
            String[] list = src.list();
            // Each child keeps its name under dest, so the tree shape is reproduced.
            for (int i = 0; i < list.length; i++) {
                File destChild = new File(dest, list[i]);
                File srcChild = new File(src, list[i]);
                copyFiles(srcChild, destChild);
            }
        } else { // a regular file
            FileInputStream fin = null;
            FileOutputStream fout = null;
            byte[] buffer = new byte[4096];
            int bytesRead;
            try {
                fin = new FileInputStream(src);
                fout = new FileOutputStream(dest);
                // read returns -1 only at end of stream. A 10000-byte file is written in chunks of
                // 4096, 4096 and 1808 bytes.
                while ((bytesRead = fin.read(buffer)) >= 0) {
                    fout.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) { // Wrap to rethrow
                // The wrapper keeps the original exception as its cause and reuses its stack
                // trace, so the failing call site is still visible.
                IOException wrapper = new IOException("Unable to copy file: "
                        + src.getAbsolutePath() + "to"
                        + dest.getAbsolutePath());
                wrapper.initCause(e);
                wrapper.setStackTrace(e.getStackTrace());
                throw wrapper;
            } finally {
                if (fin != null) {
                    fin.close();
                }
                if (fout != null) {
                    fout.close();
                }
            }
        }
    }

    /**
     * Centers the dialog on the monitor showing the shell. A 600-pixel-wide dialog on a 1920-pixel
     * monitor at x 0 gets x = (1920 - 600) / 2 = 660.
     */
    protected Point getInitialLocation(Point initialSize) {
        Shell shell = getShell();
        Monitor primary = shell.getMonitor();
        Rectangle bounds = primary.getBounds();
        int x = bounds.x + (bounds.width - initialSize.x) / 2;
        int y = bounds.y + (bounds.height - initialSize.y) / 2;
        return new Point(x, y);
    }

    @Override
    protected void okPressed() {
        // Re-reads the widget selection instead of trusting _selectUnit, so a cleared selection is
        // caught here.
        _selectUnit = getSelectWorkspace();
        if (_selectUnit == null) {
            MessageDialog.openError(getParentShell(), "Ошибка", "Выберите клиента");
            return;
        }
        // The dialog closes only when the check succeeds, so getSelectedWorkspaceLocation
        // reflects the chosen entry.
        if (!saveAndCheckWorkspace(_selectUnit))
            return;
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Clears the result so a caller sees null after cancel, even if an earlier add or edit
        // stored a location.
        _selectedWorkspaceRootLocation = null;
        super.cancelPressed();
    }

    
    /**
     * UI-free variant for a single entry: it only checks that the path exists, is readable and is
     * a directory. It then overwrites both stored lists with just this entry, creates the marker
     * and stores it as the root. Empty strings return false; null arguments would throw on length.
     */
    public static boolean saveAndCheckFirstWorkspace(String dbPath, String dbName) {
        String str = dbPath;
        String strName = dbName;
        if (str.length() == 0 || strName.length() == 0) {
            return false;
        }
        String ret = checkWorkspaceDirectory(str);
        if (ret != null) {
            return false;
        } else {
	        StringBuffer buf = new StringBuffer();
            buf.append(str);
	        _preferences.put(_KeyLastUsedWorkspaces, buf.toString());	        
	        buf = new StringBuffer();
            buf.append(strName);
	        _preferences.put(_KeyLastUsedWorkspacesName, buf.toString());
	
            boolean ok = checkAndCreateWorkspaceRoot(str);
            if (!ok)
                return false;
	        _preferences.put(_KeyWorkspaceRootDir, str);
	        _preferences.put(_KeyWorkspaceRootDirName, strName);
	        return true;
        }
    }    
    
    /**
     * Validates with prompts, then writes every entry in _units, ensures the marker, sets the
     * result and stores this entry as the root. The lists are written before the marker step, so a
     * failure there leaves them already saved.
     */
    public boolean saveAndCheckWorkspace(Workspace workspace) {
        String str = workspace.getPathName();
        String strName = workspace.getDbName();
        if (str.length() == 0 || strName.length() == 0) {
			setMessage(_StrError, IMessageProvider.ERROR);
            return false;
        }

        // Here the user may agree to create a missing directory or to turn a plain directory into
        // a workspace; a non-null return means the check failed and a message was shown or the
        // user declined.
        String ret = checkWorkspaceDirectory(getParentShell(), str, true, true);
        if (ret != null) {
            return false;
        } else {
	        StringBuffer buf = new StringBuffer();
	        // The separator goes only between items: paths "C:\a" and "D:\b" become
	        // "C:\a~#~#~#~D:\b", and a single entry is stored without it.
	        for (int i = 0; i < _units.size(); i++) {
	            String pathName = _units.get(i).getPathName();
	            buf.append(pathName);
	            if (i != (_units.size() - 1)) {
	                buf.append(_SplitString);
	            }
	        }
	        _preferences.put(_KeyLastUsedWorkspaces, buf.toString());
	
	        buf = new StringBuffer();
	        for (int i = 0; i < _units.size(); i++) {
	            String dbName = _units.get(i).getDbName();
	            buf.append(dbName);
	            if (i != (_units.size() - 1)) {
	                buf.append(_SplitString);
	            }
	        }
	        _preferences.put(_KeyLastUsedWorkspacesName, buf.toString());
	
            boolean ok = checkAndCreateWorkspaceRoot(str);
            if (!ok) {
                MessageDialog
                        .openError(
                                Display.getDefault().getActiveShell(),
                                "Error",
                                "Невозможно создать информационную базу, смотрите журнал"); //$NON-NLS-1$
                return false;
            }
            _selectedWorkspaceRootLocation = str;
	        _preferences.put(_KeyWorkspaceRootDir, str);
	        _preferences.put(_KeyWorkspaceRootDirName, strName);
	        return true;
        }
    }
    
    /**
     * Same persistence as saveAndCheckWorkspace but without checkWorkspaceDirectory, so no prompts
     * appear; the only directory test is checkAndCreateWorkspaceRoot.
     */
    private boolean saveWorkspace(Workspace workspace) {
        String str = workspace.getPathName();
        String strName = workspace.getDbName();
        if (str.length() == 0 || strName.length() == 0) {
			setMessage(_StrError, IMessageProvider.ERROR);
            return false;
        }
                
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < _units.size(); i++) {
            String pathName = _units.get(i).getPathName();
            buf.append(pathName);
            if (i != (_units.size() - 1)) {
                buf.append(_SplitString);
            }
        }
        _preferences.put(_KeyLastUsedWorkspaces, buf.toString());

        buf = new StringBuffer();
        for (int i = 0; i < _units.size(); i++) {
            String dbName = _units.get(i).getDbName();
            buf.append(dbName);
            if (i != (_units.size() - 1)) {
                buf.append(_SplitString);
            }
        }
        _preferences.put(_KeyLastUsedWorkspacesName, buf.toString());

        boolean ok = checkAndCreateWorkspaceRoot(str);
        if (!ok) {
            MessageDialog
                    .openError(
                            Display.getDefault().getActiveShell(),
                            "Error",
                            "Невозможно создать информационную базу, смотрите журнал");
            return false;
        }
        _selectedWorkspaceRootLocation = str;
        _preferences.put(_KeyWorkspaceRootDir, str);
        _preferences.put(_KeyWorkspaceRootDirName, strName);
        return true;
    }

    /**
     * Writes empty strings instead of removing keys; createDialogArea treats an empty path list as
     * no entries.
     */
    private void saveNullWorkspace() {
        _preferences.put(_KeyLastUsedWorkspaces, "");
        _preferences.put(_KeyLastUsedWorkspacesName, "");
        _preferences.put(_KeyWorkspaceRootDir, "");
        _preferences.put(_KeyWorkspaceRootDirName, "");
    }    
    
    /**
     * Returns null on success or an error message otherwise, and shows a dialog for most failures.
     * When the path is missing and askCreate is set, the user may create it with its marker. With
     * fromDialog set, an existing directory without the marker may be turned into a workspace;
     * without it, a missing marker is an error.
     */
    public static String checkWorkspaceDirectory(Shell parentShell, String workspaceLocation, boolean askCreate, boolean fromDialog) {
        File f = new File(workspaceLocation);
        if (!f.exists() && askCreate) {
            boolean create = MessageDialog.openConfirm(parentShell,
                    "Новый каталог",
                    "Каталог не существует. Вы хотите его создать?"); //$NON-NLS-1$
            if (create) {
                try {
                    // The result of mkdirs is not read; success is judged by the exists check
                    // below. createNewFile throws if the directory is still missing, which the
                    // catch reports.
                    f.mkdirs();
                    File wsDot = new File(workspaceLocation + File.separator
                            + WS_IDENTIFIER);
                    wsDot.createNewFile();
                } catch (Exception e) {
                    MessageDialog.openError(Display
                            .getDefault().getActiveShell(), "Error",
                            "Ошибка при создании каталога");
                    return "Ошибка при создании каталога";
                }
            }
            // Reached when the user declines creation or creation left no directory; this path
            // returns a message without showing a dialog.
            if (!f.exists())
                return "Выбранного каталога не существует"; //$NON-NLS-1$
        }
        if (!f.canRead()) {
            MessageDialog.openError(Display.getDefault()
                    .getActiveShell(), "Error",
                    "Нет доступа к выбранному каталогу");
            return "Нет доступа к выбранному каталогу"; //$NON-NLS-1$
        }
        if (!f.isDirectory()) {
            MessageDialog.openError(Display.getDefault()
                    .getActiveShell(), "Error",
                    "Указанный путь не каталог");
            return "Указанный путь не каталог"; //$NON-NLS-1$
        }
        File wsTest = new File(workspaceLocation + File.separator
                + WS_IDENTIFIER);
        // Only in dialog mode is a directory without the marker offered as a new workspace;
        // declining is treated as an error.
        if (fromDialog) {
        	if (!wsTest.exists()) {
                boolean create = MessageDialog.openConfirm(parentShell, "Новая информационная база", 
                		"Каталог '" + wsTest.getParent() + "'не является рабочим какой-либо организации. " + 
                		"Обратите внимание, что файлы информационной базы будут создаваться непосредственно в " +
                		"указанном месте. \n\n" + 
                		"Вы хотите создать новую информационную базу в выбранном каталоге?"); //$NON-NLS-1$
                if (create) {
                    try {
                        f.mkdirs();
                        File wsDot = new File(workspaceLocation + File.separator
                                + WS_IDENTIFIER);
                        wsDot.createNewFile();
                    } catch (Exception e) {
                        MessageDialog.openError(Display
                                .getDefault().getActiveShell(), "Error",
                                "Ошибка создания каталога, проверьте права на каталог");
                        return "Ошибка создания каталога, проверьте права на каталог"; //$NON-NLS-1$
                    }
                    // Success here requires the marker file itself to exist after creation.
                    if (!wsTest.exists()) {
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), "Error",
								"Выбранного каталога не существует"); //$NON-NLS-1$
						return "Выбранного каталога не существует"; //$NON-NLS-1$
                    } else
                    	return null;
                } else {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), "Error",
							"Пожалуйста, выберите каталог для новой информационной базы");
					return "Пожалуйста, выберите каталог для новой БД"; //$NON-NLS-1$

                }            		
        	}
        } else if (!wsTest.exists()) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
            		"Выбранный каталог не является каталогом информационной базы");
            return "Выбранный каталог не является каталогом информационной базы"; //$NON-NLS-1$
        }        
        return null;
    }
    
    /**
     * Quiet variant: it shows no dialogs, creates nothing and does not look for the marker.
     */
    public static String checkWorkspaceDirectory(String workspaceLocation) {
        File f = new File(workspaceLocation);
        if (!f.exists())
            return "Выбранного каталога не существует"; //$NON-NLS-1$

        if (!f.canRead()) {
            return "Нет доступа к выбранному каталогу";
        }
        if (!f.isDirectory()) {
        	return "Указанный путь не каталог";
        }
        return null;
    }    

    /**
     * False if the root directory is missing and true if the marker already exists. Otherwise the
     * result is whether createNewFile created it; any exception is printed and gives false.
     */
    public static boolean checkAndCreateWorkspaceRoot(String wsRoot) {
        try {
            File fRoot = new File(wsRoot);
            if (!fRoot.exists()) {
                return false;
            }
            File dotFile = new File(wsRoot + File.separator + WS_IDENTIFIER);
            if (dotFile.exists()) {
                return true;
            }
            return dotFile.createNewFile();
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Internal class for recent workspaces
     */
    private class Workspace {
        /**
         * No equals or hashCode override, so Vector lookups such as indexOf and remove match these
         * objects by identity.
         */
        private String dbName, pathName;

        public Workspace(String pathName, String dbName) {
            this.dbName = dbName;
            this.pathName = pathName;
        }

        public String getDbName() {
            return dbName;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public String getPathName() {
            return pathName;
        }

        public void setPathName(String pathName) {
            this.pathName = pathName;
        }
    }

    /**
     * Pops up the menu just below the tool item, converted from toolbar to display coordinates,
     * but only for clicks on the arrow (detail SWT.ARROW); a click on the text does nothing.
     */
    private static void addDropDown(final ToolItem item, final Menu menu) {

        item.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {

                if (event.detail == SWT.ARROW) {

                    Rectangle rect = item.getBounds();
                    // Bottom-left corner of the item. With bounds y 2 and height 22 the menu opens
                    // at toolbar y 24 before conversion.
                    Point pt = new Point(rect.x, rect.y + rect.height);

                    pt = item.getParent().toDisplay(pt);
                    menu.setLocation(pt.x, pt.y);
                    menu.setVisible(true);

                }

            }
        });
    }    
}
