package ru.telronor.bclient.imp;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle: it keeps the import/export settings
 * (preference store) and the import and export handlers that the application registers.
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "ru.telronor.bclient.imp"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	private IImportHandler importAction;
	private IExportHandler exportAction;

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public void registerImportAction(IImportHandler importAction) {
		this.importAction = importAction;
	}

	public void registerExportAction(IExportHandler exportAction) {
		this.exportAction = exportAction;
	}

	public IExportHandler getExportAction() {
		return exportAction;
	}
}
