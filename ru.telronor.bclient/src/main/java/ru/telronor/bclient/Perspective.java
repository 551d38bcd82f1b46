/*
 * Builds the start layout: no editor area, only the doctypes view, placed left with ratio 0.25,
 * shown without a title and not closable.
 */
package ru.telronor.bclient;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {

		layout.setEditorAreaVisible(false);
		
		layout.addStandaloneView("ru.telronor.bclient.views.doctypes", false, IPageLayout.LEFT, 0.25f, layout.getEditorArea());
		layout.getViewLayout("ru.telronor.bclient.views.doctypes").setCloseable(false);
	}

}
