/*
 * Wizard page that offers two radio choices, a signing key or a work key without signing rights,
 * and reports the choice through getTypeCert. The page starts incomplete, and selecting either
 * radio marks it complete, so the wizard cannot move on until a type is chosen.
 */
package ru.telronor.bclient.generatecert;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Страница выбора типа ключа
 *
 */
public class TypeKeyPage extends WizardPage {
	
	private Composite container;
     
	private Button  signTypeButton, workTypeButton;
	
	/**
	 * Create the page.
	 */
	public TypeKeyPage(int step) {
		super("First Page");
		setDescription("Выберите тип ключа");
		setTitle("Регистрация нового ключа");	 
	}
	 
	/**
	 * Create contents of the page.
	 */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);	 
		GridLayout layout = new GridLayout();
		container.setLayout(layout);	 
		setControl(container);
		signTypeButton = new Button(container, SWT.RADIO);
		signTypeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(true);
			}
		});
		signTypeButton.setText("Новый ключ для подписи документов");
		
		workTypeButton = new Button(container, SWT.RADIO);
		workTypeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(true);
			}
		});
		workTypeButton.setText("Новый рабочий ключ (без права подписи)");
		
	    // This is called after both buttons exist, so the page stays incomplete until a selection
	    // listener fires.
	    setPageComplete(false);
	}
	
	/**
	 * Maps the selection to 1 for a signing key, 0 for a work key, and -1 when neither radio is
	 * selected.
	 */
	protected int getTypeCert(){
		if (signTypeButton == null) // page not in the wizard (mode 3, certificate registration): no type chosen
			return -1;
		if (signTypeButton.getSelection()) {
			return 1;
		} else if (workTypeButton.getSelection()) {
			return 0;
		}
		return -1;
	}
}
