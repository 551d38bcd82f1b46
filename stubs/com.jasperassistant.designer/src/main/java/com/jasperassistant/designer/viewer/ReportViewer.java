/*
 * Stand-in for com.jasperassistant.designer.viewer.ReportViewer of JasperAssistant, which no
 * registry serves: shows a filled JasperPrint page by page (drawn by JasperReports' own
 * JasperPrintManager), with page and zoom buttons, saving as PDF and printing.
 */
package com.jasperassistant.designer.viewer;

import java.awt.image.BufferedImage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class ReportViewer {
	private JasperPrint document;
	private int page;
	private float zoom = 1f;
	private Label pageNo;
	private Label view;
	private ScrolledComposite scroll;

	public void setDocument(JasperPrint document) {
		this.document = document;
		page = 0;
		if (view != null)
			showPage();
	}

	JasperPrint getDocument() {
		return document;
	}

	void createControl(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		RowLayout row = new RowLayout();
		row.center = true;
		bar.setLayout(row);
		button(bar, "<", "Предыдущая страница", () -> turn(page - 1));
		pageNo = new Label(bar, SWT.NONE);
		button(bar, ">", "Следующая страница", () -> turn(page + 1));
		button(bar, "-", "Уменьшить", () -> zoom(zoom / 1.25f));
		button(bar, "+", "Увеличить", () -> zoom(zoom * 1.25f));
		button(bar, "PDF...", "Сохранить в PDF", this::savePdf);
		button(bar, "Печать...", "Напечатать", this::print);
		scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		view = new Label(scroll, SWT.NONE);
		scroll.setContent(view);
		view.addDisposeListener(e -> {
			if (view.getImage() != null)
				view.getImage().dispose();
		});
		showPage();
	}

	private void button(Composite bar, String text, String tip, Runnable action) {
		Button b = new Button(bar, SWT.PUSH);
		b.setText(text);
		b.setToolTipText(tip);
		b.addListener(SWT.Selection, e -> {
			try {
				action.run();
			}
			catch (RuntimeException ex) {
				MessageBox box = new MessageBox(bar.getShell(), SWT.ICON_ERROR | SWT.OK);
				box.setMessage(String.valueOf(ex.getMessage()));
				box.open();
			}
		});
	}

	private void turn(int to) {
		if (to >= 0 && to < document.getPages().size()) {
			page = to;
			showPage();
		}
	}

	private void zoom(float to) {
		if (to >= 0.25f && to <= 5f) {
			zoom = to;
			showPage();
		}
	}

	private void showPage() {
		int pages = document.getPages().size();
		pageNo.setText(pages == 0 ? "Нет страниц" : "Стр. " + (page + 1) + " из " + pages);
		pageNo.getParent().layout();
		Image old = view.getImage();
		view.setImage(pages == 0 ? null : render(view.getDisplay(), page, zoom));
		if (old != null)
			old.dispose();
		Point size = view.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		view.setSize(size);
		scroll.setMinSize(size);
	}

	/** One page drawn by JasperReports at zoom (1 = 72 dots per inch). */
	private Image render(Device device, int index, float scale) {
		try {
			BufferedImage img = (BufferedImage) JasperPrintManager.printPageToImage(document, index, scale);
			int w = img.getWidth(), h = img.getHeight();
			ImageData data = new ImageData(w, h, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				img.getRGB(0, y, w, 1, row, 0, w);
				data.setPixels(0, y, w, row, 0);
			}
			return new Image(device, data);
		}
		catch (Exception e) {
			throw new IllegalStateException("Ошибка отображения отчета: " + e.getMessage(), e);
		}
	}

	private void savePdf() {
		FileDialog dialog = new FileDialog(view.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.pdf" });
		dialog.setFileName(document.getName() + ".pdf");
		dialog.setOverwrite(true);
		String file = dialog.open();
		if (file == null)
			return;
		try {
			JasperExportManager.exportReportToPdfFile(document, file);
		}
		catch (Exception e) {
			throw new IllegalStateException("Ошибка сохранения в PDF: " + e.getMessage(), e);
		}
	}

	/** Every page, drawn at 216 dots per inch and laid on the printer's page at its own resolution. */
	private void print() {
		PrinterData data = new PrintDialog(view.getShell()).open();
		if (data == null)
			return;
		Printer printer = new Printer(data);
		try {
			if (!printer.startJob(document.getName()))
				throw new IllegalStateException("Принтер не начал печать");
			Point dpi = printer.getDPI();
			GC gc = new GC(printer);
			for (int i = 0; i < document.getPages().size(); i++) {
				Image img = render(printer, i, 3f);
				printer.startPage();
				gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height, 0, 0,
						document.getPageWidth() * dpi.x / 72, document.getPageHeight() * dpi.y / 72);
				printer.endPage();
				img.dispose();
			}
			gc.dispose();
			printer.endJob();
		}
		finally {
			printer.dispose();
		}
	}
}
