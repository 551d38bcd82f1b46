/*
 * Provides a digit-only text field of up to 9 characters for a bank code, validated by length and,
 * when findBank is set, by a dictionary lookup. The Verify listener limits input before it lands.
 * The Modify listener recomputes valid, message and bankLocated and recolours the text. The focus
 * and mouse-move listeners show message as the tooltip. The provider is fetched on the first
 * lookup and reused after that.
 */
package ru.telronor.bclient.widgets.edits;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.model.BanksDict;

public class BicText extends CustomStyledText {
	/**
	 * Also stays false for empty text, since modifyText returns early then.
	 */
	private boolean valid = false;
	/**
	 * When false, text of an accepted length is marked valid with no lookup.
	 */
	private boolean findBank = true;
	/**
	 * Result of the last successful lookup, including a bank found but inactive. Left unchanged
	 * when a lookup throws.
	 */
	private BanksDict bankLocated = null;
	private String message = "";
	/**
	 * Obtained lazily on the first lookup and reused.
	 */
	private BanksDictProvider provider = null;

	private final class InternalVerifyListener implements Listener {
		private StyledText control;

		public InternalVerifyListener(StyledText control) {
			this.control = control;
		}

		@Override
		public void handleEvent(Event e) {
            // Only digits are accepted, and the resulting text length may not exceed
            // 9.
            e.doit = false;
            String string = e.text;
            // Same length arithmetic as for a replacement edit, with a cap of 9.
            if(control.getCharCount() - (e.end - e.start) + string.length() >9) {
        		return;
            }
            char[] chars = new char[string.length()];
            string.getChars(0, chars.length, chars, 0);
            for (int i = 0; i < chars.length; i++) {
                if ('0' > chars[i] || chars[i] > '9') {
                    return;
                }
            }
            e.doit = true;
		}
	}
	
	private final class InternalModifyListenet implements ModifyListener {
		private StyledText control;

		public InternalModifyListenet(StyledText control) {
			this.control = control;
		}
		
		@Override
		public void modifyText(ModifyEvent e) {
			int len = this.control.getText().length();
			valid = false;
			message="";
			// Empty text leaves the styles as they are and shows no message.
			if(len==0) 
				return;
			// Fewer than 8 digits is shown red, with no message and no lookup.
			if(len<8) {
				Display display = this.control.getDisplay();
				StyleRange sr = new StyleRange(0, len, display.getSystemColor(SWT.COLOR_RED), null);
				this.control.setStyleRange(sr);
			} else if (len==8 && this.control.getText().charAt(0) == '0') {
				Display display = this.control.getDisplay();
				StyleRange sr = new StyleRange(0, len, display.getSystemColor(SWT.COLOR_RED), null);
				this.control.setStyleRange(sr);
			}else if(findBank){
				if (provider == null)
					provider = BanksDictProvider.getProvider();
				try {
					// The text is digits only, so parsing cannot fail. Long.valueOf drops leading
					// zeros, so 012345678 is looked up as 12345678.
					bankLocated = provider.getBanksDictByBic(Long.valueOf(control.getText()));
					// Not found leaves valid false with the not-found message. Found and active
					// sets valid true. Found but inactive leaves valid false with its own message.
					if (bankLocated==null || bankLocated.isActive()) {
						valid = bankLocated != null;
						if (!valid) 
							message = "Банк с указанным БИК не найден в справочнике";
					} else {
						message = "Банк недействителен";
					}
				} catch (DatabaseException e1) {
					message = "Ошибка поиска по справочнику"; 
				}
				if(valid) {
					StyleRange sr = new StyleRange(0, len, null, null);
					this.control.setStyleRange(sr);
				} else {
					Display display = this.control.getDisplay();
					StyleRange sr = new StyleRange(0, len, display.getSystemColor(SWT.COLOR_RED), null);
					this.control.setStyleRange(sr);
				}
			} else {
				// With the lookup off, any text that reached here (9 digits, or 8 digits not
				// starting with '0') is valid and uncoloured.
				StyleRange sr = new StyleRange(0, len, null, null);
				this.control.setStyleRange(sr);
				valid = true;
			}
		}
	}

	private final class InternalFocusListener implements FocusListener {
		private StyledText control;

		public InternalFocusListener(StyledText control) {
			this.control = control;
		}

		@Override
		public void focusGained(FocusEvent e) {
			this.control.setToolTipText(message);
		}

		@Override
		public void focusLost(FocusEvent e) {
		}
	}

	private final class InternalMouseMoveListener implements MouseMoveListener {
		private StyledText control;

		public InternalMouseMoveListener(StyledText control) {
			this.control = control;
		}

		@Override
		public void mouseMove(MouseEvent e) {
			this.control.setToolTipText(message);
		}
	}

	public BicText(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.Verify, new InternalVerifyListener(this));
		addModifyListener(new InternalModifyListenet(this));
		addFocusListener(new InternalFocusListener(this));
		addMouseMoveListener(new InternalMouseMoveListener(this));
	}


	@Override
	public boolean isValid() {
		return valid;
	}


	public boolean isFindBank() {
		return findBank;
	}


	public void setFindBank(boolean findBank) {
		// Does not fire Modify, so valid and the colours keep their old state until the next edit.
		this.findBank = findBank;
	}


	public BanksDict getBankLocated() {
		// Hides a stored result while the lookup is off.
		if (findBank)
			return bankLocated;
		else
			return null;
	}


}
