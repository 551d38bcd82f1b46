/*
 * Stand-in for com.wdev91.comp4swt.core.DateChooser of Comp4SWT, which no registry serves:
 * a date field (dd.MM.yyyy) whose calendar, SWT's own DateTime, drops down on a click or
 * Alt+Down; its footer offers today's date.
 */
package com.wdev91.comp4swt.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DateChooser extends Composite {
	private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
	private final Text text;
	private Date value;
	private boolean footer;

	public DateChooser(Composite parent, int style) {
		super(parent, style & ~SWT.BORDER);
		setLayout(new FillLayout());
		format.setLenient(false);
		text = new Text(this, SWT.SINGLE | (style & SWT.BORDER));
		// used when a caller puts a GridLayout on the chooser
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setToolTipText("Календарь: щелчок или Alt+стрелка вниз");
		text.addListener(SWT.MouseDown, e -> openCalendar());
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ARROW_DOWN && (e.stateMask & SWT.ALT) != 0)
				openCalendar();
		});
		text.addListener(SWT.Verify, e -> e.doit = e.text.matches("[0-9.]*"));
		// a text that is no date gives way to the last value
		text.addListener(SWT.FocusOut, e -> {
			if (getValue() == null)
				setValue(value);
		});
	}

	/** The day in the field with the time of day of the last value set; null if it holds no date. */
	public Date getValue() {
		Calendar c = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		try {
			day.setTime(format.parse(text.getText().trim()));
		}
		catch (ParseException e) {
			return null;
		}
		if (value != null)
			c.setTime(value);
		c.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	public void setValue(Date value) {
		this.value = value;
		text.setText(value == null ? "" : format.format(value));
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	public void setFooterVisible(boolean visible) {
		footer = visible;
	}

	private void openCalendar() {
		if (!text.getEditable())
			return;
		Shell popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		popup.setLayout(new GridLayout());
		DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		Calendar c = Calendar.getInstance();
		if (getValue() != null)
			c.setTime(getValue());
		calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		calendar.addListener(SWT.Selection, e -> show(calendar.getYear(), calendar.getMonth(), calendar.getDay()));
		calendar.addListener(SWT.DefaultSelection, e -> popup.close());
		if (footer) {
			Button today = new Button(popup, SWT.PUSH);
			today.setText("Сегодня: " + format.format(new Date()));
			today.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			today.addListener(SWT.Selection, e -> {
				Calendar t = Calendar.getInstance();
				show(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
				popup.close();
			});
		}
		popup.addListener(SWT.Deactivate, e -> popup.close());
		popup.pack();
		popup.setLocation(text.toDisplay(0, text.getSize().y));
		popup.open();
	}

	private void show(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		text.setText(format.format(c.getTime()));
	}
}
