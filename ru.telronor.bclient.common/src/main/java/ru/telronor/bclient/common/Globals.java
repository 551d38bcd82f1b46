/*
 * Static holder for the single IMyApplication instance; stays null until setApplication is called.
 */
package ru.telronor.bclient.common;

public class Globals {
	private static IMyApplication application = null;

	public static IMyApplication getApplication() {
		return application;
	}

	public static void setApplication(IMyApplication application) {
		Globals.application = application;
	}
}
