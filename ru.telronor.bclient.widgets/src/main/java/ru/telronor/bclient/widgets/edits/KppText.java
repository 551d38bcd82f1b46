/*
 * Provides a digit-only text field of up to 9 characters. It is valid when empty, when exactly 9
 * digits long, or when it is the single text "0". The Verify listener caps and filters input
 * before it is applied. The Modify listener recomputes valid and colours invalid text red. Focus
 * sets a fixed hint as the tooltip.
 */
package ru.telronor.bclient.widgets.edits;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class KppText extends CustomStyledText {
	/**
	 * Starts true so that an untouched, empty field counts as valid.
	 */
	private boolean valid = true;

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
            // The replaced range is subtracted and the inserted text added, so replacing a full
            // 9-digit selection with 9 digits still passes.
            if(control.getCharCount()-(e.end-e.start)+string.length() > 9) {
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
			// Reset first, so empty text returns valid without any restyling.
			valid = true;
			int len = this.control.getText().length();
			if(len==0) 
				return;
			// E.g. 9 digits and "0" pass, while "00" or 8 digits fail and are shown red.
			if(len != 9 && !(len==1 && this.control.getText().equals("0"))) {
				valid = false;
				Display display = this.control.getDisplay();
				StyleRange sr = new StyleRange(0, len, display.getSystemColor(SWT.COLOR_RED), null);
				this.control.setStyleRange(sr);
			} else {
				// Clears any earlier red once the text becomes acceptable.
				StyleRange sr = new StyleRange(0, len, null, null);
				this.control.setStyleRange(sr);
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
			// A fixed hint, set on focus only, since this field has no mouse-move listener.
			this.control.setToolTipText("КПП, до 9 цифр");
		}

		@Override
		public void focusLost(FocusEvent e) {
		}
	}

	public KppText(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.Verify, new InternalVerifyListener(this));
		addModifyListener(new InternalModifyListenet(this));
		addFocusListener(new InternalFocusListener(this));
	}

	@Override
	public boolean isValid() {
		return valid;
	}

}
