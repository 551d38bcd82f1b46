/*
 * Shows the running client version next to an available newer one, a hint on where to get the
 * update, a warning panel that appears only when the update is marked important, and the new
 * version's description. The constructor only stores the two version objects. The JFace framework
 * later calls createDialogArea to build the widgets from them. A toggle button flips the shared
 * miniState flag and resizes the shell between two fixed heights, growing or shrinking the space
 * left for the description. configureShell sets the window icon and title, and the button bar
 * holds a single OK button.
 */
package ru.telronor.bclient.dialogs;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.Activities;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.net.VersionInfo;

public class UpdateInfoDialog extends Dialog {
	
	/**
	 * Label for the toggle while collapsed. The expanded label is an inline literal in the
	 * listener, so a text change must be made in both places.
	 */
	private static final String DETAIL_BUTTON_TEXT_MINI = "Описание >>";
	/**
	 * Shell heights in pixels. They are applied only when the toggle is clicked; the first-shown
	 * size comes from the dialog's default sizing.
	 */
	private static final int MINI_HEIGHT = 288;
	private static final int MAXI_HEIGHT = 445;
	private Text newVersionText;
	private Text currVersionText;
	private Text hintText;
	private Activities.ClientVersionInfo currentVersion;
	private VersionInfo newVersion;
	private StyledText descriptionText;
	/**
	 * True means collapsed, matching the initial button text. The first click sets it false and
	 * resizes the shell to MAXI_HEIGHT.
	 */
	private boolean miniState = true;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public UpdateInfoDialog(Shell parentShell, Activities.ClientVersionInfo currentVersion, VersionInfo newVersion) {
		super(parentShell);
		this.currentVersion = currentVersion;
		this.newVersion = newVersion;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Both versions are dereferenced below without null checks, so this fails fast before any
		// widget is built.
		Assert.isNotNull(currentVersion);
		Assert.isNotNull(newVersion);
		
		// The base area is given a single-column GridLayout, so each child below stacks vertically
		// in creation order.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout containerLayout = new GridLayout();
		containerLayout.verticalSpacing = 10;
		containerLayout.marginWidth = 10;
		containerLayout.marginHeight = 10;
		containerLayout.horizontalSpacing = 10;
		container.setLayout(containerLayout);
		
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		label.setText("Доступна обновленная версия программы");
		label.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
		
		Composite versionComposite = new Composite(container, SWT.NONE);
		versionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout versionLayout = new GridLayout();
		versionLayout.horizontalSpacing = 20;
		// Two columns pair each caption label with its read-only value field.
		versionLayout.numColumns = 2;
		versionComposite.setLayout(versionLayout);
		
		Label currVersionLabel = new Label(versionComposite, SWT.NONE);
		currVersionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		currVersionLabel.setText("Текущая версия");
		
		currVersionText = new Text(versionComposite, SWT.NONE);
		currVersionText.setEditable(false);
		currVersionText.setForeground(SWTResourceManager.getColor(0, 0, 128));
		GridData gd_currVersionText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		currVersionText.setLayoutData(gd_currVersionText);
		// Formats major.minor.build plus the build date. For example, 1, 4 and 27 give "1.4.27 от
		// " followed by Utils.dateToString of the date.
		currVersionText.setText(String.format("%d.%d.%d от %s", 
				currentVersion.getMajorVersion(), 
				currentVersion.getMinorVersion(),
				currentVersion.getBuild(),
				Utils.dateToString(currentVersion.getBuildDate())));
		
		
		Label newVersionLabel = new Label(versionComposite, SWT.NONE);
		newVersionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		newVersionLabel.setText("Новая версия");
		
		newVersionText = new Text(versionComposite, SWT.NONE);
		newVersionText.setEditable(false);
		newVersionText.setForeground(SWTResourceManager.getColor(0, 0, 128));
		GridData gd_newVersionText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		newVersionText.setLayoutData(gd_newVersionText);
		newVersionText.setText(String.format("%d.%d.%d от %s", 
			newVersion.getMajorVersion(), 
			newVersion.getMinorVersion(),
			newVersion.getBuild(),
			Utils.dateToString(newVersion.getBuildDate())));
		
		Label updateHintLabel = new Label(container, SWT.NONE);
		updateHintLabel.setText("Обновление можно получить через меню \"Справка\" - \"Обновление\"");
		
		// Created hidden, then shown or hidden by the importance flag further down. Because its
		// GridData is not excluded, GridLayout still reserves its 45-pixel row even when it is
		// invisible.
		final Composite hintComposite = new Composite(container, SWT.BORDER);
		hintComposite.setVisible(false);
		GridData gd_hintComposite = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_hintComposite.heightHint = 45;
		hintComposite.setLayoutData(gd_hintComposite);
		GridLayout hintLayout = new GridLayout();
		hintLayout.numColumns = 2;
		hintComposite.setLayout(hintLayout);
		
		Label warnIconLabel = new Label(hintComposite, SWT.NONE);
		warnIconLabel.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/warn.png"));
		
		hintText = new Text(hintComposite, SWT.MULTI | SWT.WRAP);
		GridData gd_hintText = new GridData(SWT.LEFT, SWT.TOP, false, false);
		hintText.setLayoutData(gd_hintText);
		hintText.setEditable(false);
		hintText.setText("Обновление содержит важные изменения.\nРекомендуется обновить программу как можно раньше.");
		hintText.setForeground(SWTResourceManager.getColor(255, 0, 0));
		// Only an update marked important reveals the warning icon and red text.
		hintComposite.setVisible(newVersion.isImportant());
		
		// SWT.TOGGLE keeps the button's pressed state visually in step with the expanded state.
		final Button detailButton = new Button(container, SWT.TOGGLE);
		detailButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The flag is flipped first, so both the size and the label below read the new
				// state.
				miniState = !miniState;
				
				// Keeps the current width and changes only the height.
				getShell().setSize(
						getShell().getSize().x, 
						miniState ? MINI_HEIGHT : MAXI_HEIGHT);
				
				detailButton.setText(miniState ? DETAIL_BUTTON_TEXT_MINI : "Описание <<");
			}
		});
		detailButton.setText(DETAIL_BUTTON_TEXT_MINI);

		// Fills and grabs the remaining space in both directions, so the shell height set by the
		// toggle decides how much of the description is visible; V_SCROLL handles longer text.
		descriptionText = new StyledText(container, SWT.BORDER | SWT.V_SCROLL);
		descriptionText.setEditable(false);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// A null description gets a placeholder instead of an empty box.
		if (newVersion.getDescription() != null)
			descriptionText.setText(newVersion.getDescription());
		else
			descriptionText.setText("(Описания нет)");
		
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// No cancel button is created; OK is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Set the icon and title of the dialog window.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		// The base setup runs first, then the icon and title are applied on top of it.
		super.configureShell(newShell);
		newShell.setImage(ResourceManager.getPluginImage(BcPlugin.getDefault(), "icons/update.png"));
		newShell.setText("Информация об обновлении");
	}
}
