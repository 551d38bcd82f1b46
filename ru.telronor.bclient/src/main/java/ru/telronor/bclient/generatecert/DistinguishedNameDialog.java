/*
 * Modal dialog that collects the data for a new certificate request and writes it into a Payer:
 * region, locality, organization name, INN, key owner name and post. The constructor makes sure a
 * Payer exists. createDialogArea pre-fills the widgets from that Payer. On OK, buttonPressed runs
 * updatePayer, which checks the required fields and only then copies the widget text into the
 * Payer. A failed check is shown in an error box and keeps the dialog open, while Cancel closes it
 * without touching the Payer; callers read the result through getPayer once the dialog closes.
 */
package ru.telronor.bclient.generatecert;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.widgets.FilteredKeyAdapter;

public class DistinguishedNameDialog extends Dialog
{

    /**
     * Template for validation messages, where %s receives the field name shown to the user, for
     * example "ИНН" when the INN is blank.
     */
    private final static String FILL_THE_FIELD = "Данные не заполнены: %s";

    private Text           nameText;
    private Combo          subject;
    private Combo          state;
    private Text           inn;
    private Text           keyOwnerName;
    private Text           keyOwnerPost;

    /**
     * Never null after construction, and it is the caller's own object when one was passed in, so
     * updatePayer changes that object in place.
     */
    private Payer payer;

    /**
     * Returns the same Payer instance the dialog was built with, or the one it created, and it
     * holds the entered values only if OK passed validation.
     */
    public Payer getPayer()
    {
        return payer;
    }

    public DistinguishedNameDialog(Shell parentShell, Payer payer)
    {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.MAX | SWT.BORDER | SWT.APPLICATION_MODAL);
        // A null payer is replaced by a fresh Payer, so later code can call its getters and
        // setters directly.
        if (payer == null)
            payer = new Payer();
        this.payer = payer;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        final Composite container = (Composite) super.createDialogArea(parent);
        final GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 10;
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        gridLayout.horizontalSpacing = 10;
        gridLayout.numColumns = 2;
        container.setLayout(gridLayout);

        // Nested four-column row holding a label, the region combo, a label and the locality
        // combo; it spans both columns of the outer grid.
        final Composite addressComposite = new Composite(container, SWT.NONE);
        addressComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        final GridLayout addressLayout = new GridLayout();
        addressLayout.numColumns = 4;
        addressComposite.setLayout(addressLayout);

        final Label label_states = new Label(addressComposite, SWT.NONE);
        label_states.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        label_states.setText("Регион:");

        subject = new Combo(addressComposite, SWT.BORDER);
        subject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // A stored region goes first and is selected, so it shows as the combo text, and the
        // presets follow it, so a stored value equal to a preset appears twice. getSubject() must
        // return a non-null string, because isEmpty() is called on it directly. With an empty
        // value nothing is selected and the combo starts blank, which updatePayer rejects until
        // the user picks or types a region.
        if (!payer.getSubject().isEmpty())
        {
            subject.add(payer.getSubject());
            subject.select(0);
        }
        subject.add("респ. Марий Эл");
        subject.add("респ. Татарстан");
        subject.setTextLimit(100);

        final Label a_label_states = new Label(addressComposite, SWT.NONE);
        a_label_states.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        a_label_states.setText("Нас. пункт:");

        state = new Combo(addressComposite, SWT.BORDER);
        state.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The locality follows the same pattern as the region: a stored value becomes item 0 and
        // is selected, with the presets listed after it.
        if (!payer.getState().isEmpty())
        {
            state.add(payer.getState());
            state.select(0);
        }
        state.add("г. Йошкар-Ола");
        state.add("г. Волжск");
        state.add("г. Козьмодемьянск");
        state.add("г. Казань");
        state.add("п. Медведево");
        state.add("п. Советский");
        state.add("п. Параньга");
        state.setTextLimit(100);

        final Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        nameLabel.setText("Наименование организации (ФИО предпринимателя):");

        // Wrapping multi-line field capped at 160 characters; besides being required, its content
        // must pass Utils.checkTextFieldValid in updatePayer.
        nameText = new Text(container, SWT.WRAP | SWT.BORDER);
        nameText.setTextLimit(160);

        final GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd_nameText.heightHint = 60;
        gd_nameText.widthHint = 300;
        nameText.setLayoutData(gd_nameText);

        if (payer != null)
            nameText.setText(payer.getName());

        nameText.addKeyListener(new FilteredKeyAdapter());

        final Composite detailsComposite = new Composite(container, SWT.NONE);
        detailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        final GridLayout detailsLayout = new GridLayout();
        detailsLayout.numColumns = 2;
        detailsComposite.setLayout(detailsLayout);

        final Label lblEmail = new Label(detailsComposite, SWT.NONE);
        lblEmail.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblEmail.setText("ИНН:");

        inn = new Text(detailsComposite, SWT.BORDER);
        final GridData gd_inn = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_inn.widthHint = 150;
        inn.setLayoutData(gd_inn);
        inn.setTextLimit(30);
        if (payer != null)
            inn.setText(payer.getInn());

        final Label lblKeyOwner = new Label(detailsComposite, SWT.NONE);
        lblKeyOwner.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblKeyOwner.setText("Владелец ключа:");

        keyOwnerName = new Text(detailsComposite, SWT.BORDER);
        final GridData gd_keyOwnerName = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_keyOwnerName.widthHint = 150;
        keyOwnerName.setLayoutData(gd_keyOwnerName);
        keyOwnerName.setTextLimit(60);
        if (payer != null)
            keyOwnerName.setText(payer.getKeyOwnerName());

        final Label lblKeyOwnerPost = new Label(detailsComposite, SWT.NONE);
        lblKeyOwnerPost.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        lblKeyOwnerPost.setText("Должность:");

        keyOwnerPost = new Text(detailsComposite, SWT.BORDER);
        final GridData gd_keyOwnerPost = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_keyOwnerPost.widthHint = 150;
        keyOwnerPost.setLayoutData(gd_keyOwnerPost);
        keyOwnerPost.setTextLimit(60);
        if (payer != null)
            keyOwnerPost.setText(payer.getKeyOwnerPost());

        // Focus starts in the name field rather than in the region combo, which was created first.
        nameText.setFocus();

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Отмена", false);
    }

    @Override
    protected Point getInitialLocation(Point initialSize)
    {
        Shell shell = getShell();
        Monitor primary = shell.getMonitor();
        
        Rectangle bounds = primary.getBounds();
        // Centers the dialog on the monitor holding the shell. For example, bounds x=0 and
        // width=1920 with an initial width of 400 give x = 0 + (1920 - 400) / 2 = 760. A dialog
        // wider or taller than the monitor gets a coordinate before the monitor's origin.
        int x = bounds.x + (bounds.width - initialSize.x) / 2;
        int y = bounds.y + (bounds.height - initialSize.y) / 2;
        return new Point(x, y);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("Данные для нового сертификата");
    }

    /**
     * Checks run in a fixed order (region, locality, name present, name characters, INN) and the
     * first failure throws, so each message names one field. Key owner name and post are optional.
     * The Payer is written only after every check passes, so a rejected attempt leaves it
     * unchanged. Only the name is trimmed before storing; the other values keep any surrounding
     * spaces exactly as typed.
     */
    private void updatePayer() throws ApplicationException
    {
        if( subject.getText().trim().isEmpty() )
            throw new ApplicationException(String.format(FILL_THE_FIELD, "Регион"));
        
        if( state.getText().trim().isEmpty() )
            throw new ApplicationException(String.format(FILL_THE_FIELD, "Населенный пункт"));

        if (nameText.getText().trim().isEmpty())
            throw new ApplicationException(String.format(FILL_THE_FIELD, "Наименование") );

        if (!Utils.checkTextFieldValid(nameText.getText()))
            throw new ApplicationException(String.format("Текст содержит недопустимые символы: %s", "Наименование") );

        if (inn.getText().trim().isEmpty())
            throw new ApplicationException(String.format(FILL_THE_FIELD, "ИНН"));

        payer.setName(nameText.getText().trim());
        payer.setSubject(subject.getText());
        payer.setState(state.getText());
        payer.setInn(inn.getText());
        payer.setKeyOwnerName(keyOwnerName.getText());
        payer.setKeyOwnerPost( keyOwnerPost.getText() );
    }

    @Override
    protected void buttonPressed(int buttonId)
    {
        // Only OK is validated. A failed check shows the error and returns before
        // super.buttonPressed, so the dialog stays open with the input intact. Cancel goes
        // straight to super and closes without updating the Payer.
        if (buttonId == IDialogConstants.OK_ID)
        {
            try
            {
                updatePayer();
            } 
            catch (ApplicationException e)
            {
                MessageDialog.openError(getShell(), "Ошибка", e.getMessage());
                return; 
            }
        }
        super.buttonPressed(buttonId);
    }
}
