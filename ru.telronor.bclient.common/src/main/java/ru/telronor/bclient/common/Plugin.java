/*
 * UI plugin; the constructor stores the instance so that getDefault returns the last one created,
 * or null before any.
 */
package ru.telronor.bclient.common;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Plugin extends AbstractUIPlugin {
	private static Plugin plugin;

	public Plugin() {
		plugin = this;
	}

	public static Plugin getDefault() {
		return plugin;
	}
}
