/*
 * Stand-in for com.jasperassistant.designer.viewer.ViewerApp of JasperAssistant, which no
 * registry serves: a window holding a ReportViewer.
 */
package com.jasperassistant.designer.viewer;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ViewerApp {
	private final ReportViewer viewer = new ReportViewer();

	public ReportViewer getReportViewer() {
		return viewer;
	}

	/** Shows the window and returns; the application's event loop runs it until the user closes it. */
	public void open() {
		Shell shell = new Shell(Display.getDefault());
		shell.setText("Просмотр: " + viewer.getDocument().getName());
		shell.setLayout(new GridLayout());
		viewer.createControl(shell);
		Rectangle screen = shell.getDisplay().getPrimaryMonitor().getClientArea();
		shell.setSize(Math.min(screen.width, viewer.getDocument().getPageWidth() + 80), screen.height * 9 / 10);
		shell.open();
	}
}
