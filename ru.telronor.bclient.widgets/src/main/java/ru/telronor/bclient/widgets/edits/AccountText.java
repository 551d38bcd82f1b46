/*
 * Provides a digit-only text field for a 20-character account, checked against the bank code held
 * in bic. The Verify listener filters each edit before it is applied. The Modify listener then
 * resets and recomputes valid and message, and recolours the text. The focus and mouse-move
 * listeners copy the shared message into the tooltip. setBic re-fires Modify, so the check reruns
 * whenever the bank code changes, not only when the text is edited.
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

import ru.telronor.bclient.common.Utils;

public class AccountText extends CustomStyledText {
	/**
	 * Starts false and stays false until the first Modify event; after that, empty text also
	 * counts as valid.
	 */
	private boolean valid = false;
	/**
	 * Zero means no bank code is set, and then a full 20-character account is shown red with a
	 * message instead of being checked.
	 */
	private long bic = 0;
	/**
	 * Written by the Modify listener and read by the focus and mouse-move listeners. Empty when
	 * the text is valid.
	 */
	private String message = "";
	
	private final class InternalVerifyListener implements Listener {
		private StyledText control;

		public InternalVerifyListener(StyledText control) {
			this.control = control;
		}

		@Override
		public void handleEvent(Event e) {
            // Reject by default. Only an edit that inserts digits and keeps the resulting text
            // length within 20 is let through. A pure deletion has empty text and always
            // passes.
            e.doit = false;
            String string = e.text;
            // Computes the length the text would have after e.text replaces the range
            // e.start..e.end. E.g. 18 characters with 2 replaced by 4 digits gives 18-2+4=20 and
            // passes; 5 digits would give 21 and be rejected.
            if(control.getText().length()-(e.end-e.start)+string.length() > 20) {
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
			// Both fields are reset first so that each branch below sets only what it changes.
			message="";
			valid=false;
			if(len==0) {
				valid=true;
				return;
			}
				
			if(len==20) {
				// Clears the colour over the whole text so that an account fixed after an error
				// loses its red.
				StyleRange sr = new StyleRange(0, len, null, null);
				this.control.setStyleRange(sr);
				if (bic!=0) {
					String acc = this.control.getText();
					// Any difference between the returned string and the entered text counts as an
					// error, and the returned string is shown in the message.
					String rightAcc = Utils.CheckAccount(bic, acc);
					if (!acc.equals(rightAcc)) {
						Display display = this.control.getDisplay();
						// On a mismatch only the character at index 8, the ninth digit, is
						// coloured red.
						sr = new StyleRange(8, 1, display.getSystemColor(SWT.COLOR_RED), null);
						this.control.setStyleRange(sr);
						message = "Счет неверен. Верный счет "+rightAcc;
					} else {
						valid = true;	
					}
				} else {
					Display display = this.control.getDisplay();
					// Without a bank code the whole account is red and valid stays false.
					sr = new StyleRange(0, len, display.getSystemColor(SWT.COLOR_RED), null);
					this.control.setStyleRange(sr);
					message="Невозможно проверить счет - БИК банка не указан";
				}
			} else {
				// Covers lengths 1 to 19, since the Verify listener caps the text at 20.
				Display display = this.control.getDisplay();
				StyleRange sr = new StyleRange(0, len, display.getSystemColor(SWT.COLOR_RED), null);
				this.control.setStyleRange(sr);
				message="Счет, 20 цифр";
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
			// Reads message at event time, so the tooltip shows the result of the latest edit.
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

	public AccountText(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.Verify, new InternalVerifyListener(this));
		addModifyListener(new InternalModifyListenet(this));
		addFocusListener(new InternalFocusListener(this));
		addMouseMoveListener(new InternalMouseMoveListener(this));
	}

	public long getBic() {
		return bic;
	}

	public void setBic(long bic) {
		this.bic = bic;
		// Sends a Modify event with no event data so modifyText reruns against the new code
		// without the text being edited.
		notifyListeners(SWT.Modify, null);
	}

	@Override
	public boolean isValid() {
		return valid;
	}

}
