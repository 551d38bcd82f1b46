package ru.telronor.bclient.trial;

import org.eclipse.ui.application.WorkbenchAdvisor;

import ru.telronor.bclient.Application;

/**
 * Application ru.telronor.bclient.trial: the real start (Application.start) running the trial
 * workbench advisor. For tests and tries only; this bundle is never part of the product.
 */
public class TrialApplication extends Application {

	@Override
	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new TrialWorkbenchAdvisor();
	}
}
