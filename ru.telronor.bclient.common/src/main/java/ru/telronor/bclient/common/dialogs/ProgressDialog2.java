/*
 * A modal, resizable dialog that logs a sequence of tasks. Each task is a row in a two-column
 * table showing an action and its result, and a read-only details box below shows the message of
 * the selected row. Callers append InfoElem entries through addNewEntry, change an entry's state
 * or message themselves, then call updateEntry. Each of these calls refreshes the viewer and
 * forces a repaint. beginProcess and endProcess disable and re-enable the OK button around a run.
 * All public mutators are synchronized on the dialog instance.
 */
package ru.telronor.bclient.common.dialogs;

import com.swtdesigner.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.common.Plugin;
import ru.telronor.bclient.common.TableColorFontLabelProvider;
import ru.telronor.bclient.common.Utils;

public class ProgressDialog2 extends Dialog {
	private Text text;
	private Table table;
	/**
	 * Serves as the viewer's input list itself. Entries are kept in insertion order, duplicates
	 * are not checked, and entries added before the dialog area exists still appear once it is
	 * built.
	 */
	private List<InfoElem> model = new ArrayList<InfoElem>();
	private TableViewer tableViewer;
	/**
	 * Stays null until createButtonsForButtonBar runs, which is why beginProcess and endProcess
	 * check it before use.
	 */
	private Button okButton = null;

	public ProgressDialog2(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// The table grabs spare space in both directions; the hints only set its preferred size of
		// 600 by 150 pixels.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 150;
		gridData.widthHint = 600;
		table.setLayoutData(gridData);

		TableColumn colActionName = new TableColumn(table, SWT.NONE);
		colActionName.setWidth(420);
		colActionName.setText("Действие");

		TableColumn colResult = new TableColumn(table, SWT.NONE);
		colResult.setText("Результат");
		colResult.setWidth(165);

		Label label = new Label(container, SWT.NONE);
		label.setText("Детали:");

		text = new Text(container, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		text.setEditable(false);
		// Fills horizontally but not vertically, so when the dialog is resized the extra height
		// goes to the table.
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_text.heightHint = 80;
		text.setLayoutData(gd_text);

		tableViewer.setContentProvider(new ArrayContentProvider());

		// Иконки
		final Image iconNew = null;
		// The NEW icon above is null, so rows in the NEW state show no image.
		final Image iconInProgress = ResourceManager.getPluginImage(Plugin.getDefault(), "icons/progress.png");
		final Image iconOk = ResourceManager.getPluginImage(Plugin.getDefault(), "icons/ok.png");
		final Image iconWarn = ResourceManager.getPluginImage(Plugin.getDefault(), "icons/warn.png");
		final Image iconError = ResourceManager.getPluginImage(Plugin.getDefault(),  "icons/error.png");
		// Цвета
		final Color colorOk = ResourceManager.getColor(SWT.COLOR_DARK_GREEN);
		final Color colorError = ResourceManager.getColor(SWT.COLOR_RED);
		final Color colorWarn = ResourceManager.getColor(SWT.COLOR_MAGENTA);
		final Color colorConfirm = ResourceManager.getColor(SWT.COLOR_BLUE);
		// Шрифты (полужирный - для выполняемой задачи)
		final Font fontDefault = table.getFont();
		// Derived from the table's own font and applied only to the name cell of the row currently
		// in progress.
		final Font boldFont = ResourceManager.getBoldFont(fontDefault);

		tableViewer.setLabelProvider(new TableColorFontLabelProvider() {
			// Only column 0 gets an icon. COMPLETE_WARN, WARN and CONFIRM_REQUIRE all share the
			// warning icon, and other columns fall back to the superclass.
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				InfoElem elem = (InfoElem)element;
				if (columnIndex == 0) {
					switch (elem.getState()) {
					case INPROCESS:
						return iconInProgress;
					case NEW:
						return iconNew;
					case COMPLETE_OK:
						return iconOk;
					case COMPLETE_WARN:
						return iconWarn;
					case COMPLETE_ERROR:
						return iconError;
					case WARN:
						return iconWarn;
					case CONFIRM_REQUIRE:
						return iconWarn;
					}
				}
				return super.getColumnImage(element, columnIndex);
			}

			// Column 0 shows the action name, and column 1 shows a fixed label per state. NEW and
			// INPROCESS stay blank, WARN and CONFIRM_REQUIRE share the same text, and any other
			// column index gets an empty string.
			@Override
			public String getColumnText(Object element, int columnIndex) {
				InfoElem elem = (InfoElem)element;
				if (columnIndex == 0) {
					return Utils.safeString(elem.getActionName());
				} else if (columnIndex == 1) {
					InfoElem.ElemState state = elem.getState();
					if (state == InfoElem.ElemState.NEW) {
						return "";
					} else if (state == InfoElem.ElemState.INPROCESS) {
						return "";
					} else if (state == InfoElem.ElemState.COMPLETE_ERROR) {
						return "Ошибка!";
					} else if (state == InfoElem.ElemState.COMPLETE_OK) {
						return "Завершено";
					} else if (state == InfoElem.ElemState.COMPLETE_WARN) {
						return "Завершено с замечаниями";
					} else if (state == InfoElem.ElemState.CONFIRM_REQUIRE) {
						return "Внимание!";
					} else if (state == InfoElem.ElemState.WARN) {
						return "Внимание!";
					}
				}
				return "";
			}

			// Colours only the result column. WARN is shown in the same red as an error, while NEW
			// and INPROCESS use the superclass colour.
			@Override
			public Color getForeground(Object element, int columnIndex) {
				InfoElem elem = (InfoElem)element;
				if (columnIndex == 1) {
					InfoElem.ElemState state = elem.getState();
					if (state == InfoElem.ElemState.COMPLETE_ERROR ||
						state == InfoElem.ElemState.WARN) {
						return colorError;
					} else if (state == InfoElem.ElemState.COMPLETE_OK) {
						return colorOk;
					} else if (state == InfoElem.ElemState.COMPLETE_WARN) {
						return colorWarn;
					} else if (state == InfoElem.ElemState.CONFIRM_REQUIRE) {
						return colorConfirm;
					}
				}
				return super.getForeground(element, columnIndex);
			}

			@Override
			public Font getFont(Object element, int columnIndex) {
				InfoElem elem = (InfoElem)element;
				if (columnIndex == 0 && elem.getState() == InfoElem.ElemState.INPROCESS) {
					return boldFont;
				}
				return super.getFont(element, columnIndex);
			}
		});
		// Copies the selected entry's message into the details box, passing it through
		// Utils.safeString. An empty selection clears the box.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (!event.getSelection().isEmpty() &&
					((IStructuredSelection) event.getSelection()).getFirstElement() != null) {
					text.setText(Utils.safeString(((InfoElem)((IStructuredSelection) event.getSelection()).getFirstElement()).getMessage()));
				} else {
					text.setText("");
				}
			}
		});
		// The list is passed by reference, so a later refresh picks up any elements appended to
		// model.
		tableViewer.setInput(model);

		return container;
	}

	/**
	 * Adds a row for the given name. Once the table exists, the row is refreshed and then selected
	 * with reveal set to true, so it scrolls into view and the selection listener shows its
	 * message. Display.update then flushes pending paints so the new row appears even while the UI
	 * thread is busy. Before the dialog is opened, only the model changes.
	 */
	public synchronized InfoElem addNewEntry(String actionName) {
		InfoElem elem = new InfoElem(actionName);
		elem.setActionName(actionName);
		model.add(elem);
		if (table != null && !table.isDisposed()) {
			tableViewer.refresh();
			tableViewer.setSelection(new StructuredSelection(elem), true);
			getShell().getDisplay().update();
		}
		return elem;
	}

	/**
	 * Works the same way for an entry the caller has already built; the element is appended even
	 * if it is already in the list.
	 */
	public synchronized void addNewEntry(InfoElem elem) {
		model.add(elem);
		if (table != null && !table.isDisposed()) {
			tableViewer.refresh();
			tableViewer.setSelection(new StructuredSelection(elem), true);
			getShell().getDisplay().update();
		}
	}

	/**
	 * Repaints only the given row, so the caller must have changed the element beforehand. A
	 * non-null message overwrites the details box whatever row is selected, while a null message
	 * leaves the box as it was.
	 */
	public synchronized void updateEntry(InfoElem elem) {
		if (table != null && !table.isDisposed()) {
			tableViewer.refresh(elem);
			getShell().getDisplay().update();
			if (elem.getMessage() != null)
				text.setText(elem.getMessage());
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, marked as the default; no Cancel button is added.
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		// Centres the dialog on the shell's monitor. For example, with bounds x=0, width=1920 and
		// a size of 640, x is 0 + (1920 - 640) / 2 = 640.
		int x = bounds.x + (bounds.width - initialSize.x) / 2;
		int y = bounds.y + (bounds.height - initialSize.y) / 2;
		return new Point(x, y);
	}

	public synchronized void beginProcess() {
		// Keeps the user from closing the dialog through OK while a run is active. Before the
		// buttons exist this does nothing.
		if (okButton != null && !okButton.isDisposed())
			okButton.setEnabled(false);
	}

	public synchronized void endProcess() {
		if (okButton != null && !okButton.isDisposed())
			okButton.setEnabled(true);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Журнал выполнения задач");
	}

}
