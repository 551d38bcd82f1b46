package ru.telronor.bclient.trial;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

import ru.telronor.bclient.db.CreditDicProvider;
import ru.telronor.bclient.db.CreditProvider;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.dialogs.LoginDialog;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.ed101.editors.DocListEditor;
import ru.telronor.bclient.editors.CreditEditor;
import ru.telronor.bclient.editors.ZpEditor;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CreditField;
import ru.telronor.bclient.model.DocType;
import ru.telronor.bclient.model.DocTypeModel;
import ru.telronor.bclient.model.DocTypesEntry;
import ru.telronor.bclient.model.DocTypesGroup;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.VerificationStatus;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpHead;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.views.DocTypesView;

/**
 * Self-test of the trial start (-Dbclient.trial.selftest=RESULT). During the start it answers the
 * dialogs: the login dialog gets the test key's password and its OK button pressed; any other dialog
 * is noted and closed with its default button. Once the main window is open it selects every entry
 * of the document-type tree in the tree itself (which runs the entry's action as a click does), one
 * per step (-Dbclient.trial.step, ms), and notes the editor that opened or what went wrong: a dialog,
 * an error in the platform log or in log4j. Then it runs the scenarios below. RESULT gets a line per
 * finding and "done"; then the workbench closes.
 */
final class SelfTest {

	private final Display display = Display.getCurrent();
	private final File result;
	private final String pass;
	private final int stepMs = Integer.getInteger("bclient.trial.step", 1000);
	private final List<String> lines = new ArrayList<>();
	private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
	private final List<DocTypesEntry> entries = new ArrayList<>();
	private DocTypesEntry current;
	private IEditorPart before;
	private IWorkbenchPage page;
	private StructuredViewer viewer;
	private int logins;

	SelfTest(File result, String pass) {
		this.result = result;
		this.pass = pass;
		Platform.addLogListener((status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add("platform log: " + status.getMessage() + " " + status.getException());
		});
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent e) {
				if (e.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add("log4j: " + e.getRenderedMessage()
							+ (e.getThrowableInformation() != null ? " " + e.getThrowableInformation().getThrowable() : ""));
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		});
		display.timerExec(200, this::answerDialogs);
		// a start that ends before the main window (a refused login ends the process) still writes RESULT
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!lines.contains("done"))
				write();
		}));
	}

	/** Answers the topmost open dialog, if any, every 200 ms (also inside modal loops), the next time set first. */
	private void answerDialogs() {
		display.timerExec(200, this::answerDialogs);
		for (Shell s : display.getShells())
			if (s.isVisible() && s.getData() instanceof Dialog && !(s.getData() instanceof ProgressMonitorDialog)
					&& !hasVisibleChild(s)) {
				answer(s, (Dialog) s.getData());
				break;
			}
	}

	private void answer(Shell s, Dialog d) {
		if (d instanceof LoginDialog) {
			if (logins++ > 0 && page == null || logins > 3) { // in the main window: signing
				lines.add("ERROR\tstart\tthe test key did not log in");
				press(s, IDialogConstants.CANCEL_ID);
				return;
			}
			for (Control c : controls(s, new ArrayList<>()))
				if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0)
					((Text) c).setText(pass);
			lines.add("login\tLoginDialog filled, OK pressed");
			press(s, IDialogConstants.OK_ID);
			return;
		}
		StringBuilder text = new StringBuilder(s.getText()).append(':');
		for (Control c : controls(s, new ArrayList<>()))
			if (c instanceof Label && ((Label) c).getText().length() > 0)
				text.append(' ').append(((Label) c).getText().replace('\n', ' '));
		if (current != null)
			errors.add("dialog " + text);
		else if (page == null)
			lines.add((d instanceof ErrorDialog || s.getText().startsWith("Ошибка") ? "ERROR" : "dialog") + "\tstart\t" + text);
		Button b = s.getDefaultButton();
		if (b != null)
			b.notifyListeners(SWT.Selection, new Event());
		else
			s.close();
	}

	/** Called once the main window is open: runs the tree's entries one per step. */
	void openTree() {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart view = page.findView(DocTypesView.ID);
		moveErrors("start");
		if (view == null) {
			lines.add("ERROR\ttree\tthe main window shows no document-type tree");
			finish();
			return;
		}
		viewer = (StructuredViewer) view.getSite().getSelectionProvider();
		Tree tree = (Tree) viewer.getControl();
		collect(DocTypeModel.getModel().getRoot());
		lines.add("tree\t" + tree.getItemCount() + " groups, " + entries.size() + " entries, visible " + tree.isVisible());
		display.timerExec(stepMs, this::next);
	}

	private void next() {
		if (current != null) {
			IEditorPart ed = page.getActiveEditor();
			boolean ok = ed != null && ed != before && ed.getClass().getName().startsWith("ru.telronor.") && errors.isEmpty();
			lines.add((ok ? "OK\t" : "FAIL\t") + name(current) + "\t"
					+ (ed == null ? "no editor" : ed.getSite().getId() + " \"" + ed.getTitle() + "\"") + (ok ? "" : " " + errors));
			errors.clear();
		}
		if (entries.isEmpty()) {
			current = null;
			scenarios();
			return;
		}
		current = entries.remove(0);
		before = page.getActiveEditor();
		viewer.setSelection(new StructuredSelection(current), true);
		display.timerExec(stepMs, this::next);
	}

	/**
	 * Then, one step each, what the user does in the lists: a payment order copied through the list's copy command
	 * (the copy carries its check result); an urgent commitment (credit type 2 with OID.pdf in the working folder)
	 * signed through the sign command, which has the e-sign program write OID_signed.pdf; a salary register with a
	 * recipient copied through its list's copy command, then that list closed and the register saved again.
	 */
	private void scenarios() {
		try {
			Ed101Provider orders = Ed101Provider.getProvider();
			Ed101 order = orders.createAndInitialize();
			order.setSum(100);
			orders.save(order);
			CreditDicProvider dics = CreditDicProvider.getProvider();
			Credit urgent = new Credit();
			urgent.setCreditDic(dics.getCreditDicById(2));
			urgent.setFields(new ArrayList<>(List.of(new CreditField("", "100000", dics.populateField(104)))));
			urgent.setStatus("новый");
			urgent.setCreated(new Date());
			urgent.setVerificationStatus(VerificationStatus.OK);
			CreditProvider credits = CreditProvider.getProvider();
			credits.save(urgent);
			ZpProvider zps = ZpProvider.getProvider();
			ZpDoc zp = new ZpDoc();
			zp.setDt(new Date());
			zp.setStatus("новый");
			zp.setVerificationStatus(VerificationStatus.NOT_VERIFIED);
			zp.setHead(new ZpHead());
			zp.getHead().setOrganization("ООО Проба " + System.currentTimeMillis());
			zps.save(zp);
			ZpRecepient rec = new ZpRecepient();
			rec.setNumber(1);
			rec.setPersonalAcc(new Account("40817810000000000001"));
			rec.setSum(1000);
			rec.setLastName("Иванов");
			zps.saveZpRecepient(zp.getOid(), rec);
			File pdf = new File(urgent.getOid() + ".pdf"), signed = new File(urgent.getOid() + "_signed.pdf");
			Files.writeString(pdf.toPath(), "%PDF-1.4 trial");
			List<Callable<String>> steps = new ArrayList<>(List.of(() -> select(DocListEditor.ID, order.getOid()),
					() -> command("ru.telronor.bclient.commands.CopyDoc"), () -> {
						orders.setStatus(orders.getDocStatuses()[0]); // the working list of the order's day
						orders.setDateFrom(order.getAccDoc().getDocDate());
						orders.setDateTo(order.getAccDoc().getDocDate());
						for (Object o : orders.populate(true))
							if (((Ed101) o).getAccDoc().getDocNo() == order.getAccDoc().getDocNo() + 1)
								return ((Ed101) o).getVerificationStatus() != VerificationStatus.NOT_VERIFIED ? "OK\tcopy\tchecked"
										: "FAIL\tcopy\tthe copy is not checked";
						return "FAIL\tcopy\tno copy";
					}, () -> select(CreditEditor.ID, urgent.getOid()), () -> command("ru.telronor.bclient.commands.SignDocs"),
					() -> null, () -> {
						String status = credits.getDocsWithStatus("подписан", new Date(0)).isEmpty() ? "not signed" : "signed";
						boolean ok = signed.isFile() && status.equals("signed");
						pdf.delete();
						signed.delete();
						return (ok ? "OK" : "FAIL") + "\turgent commitment\t" + status + ", " + signed.getName() + (signed.exists() ? "" : " missing");
					}, () -> select(ZpEditor.ID, zp.getOid()), () -> command("ru.telronor.bclient.commands.CopyZp"), () -> {
						int copies = 0;
						for (ZpDoc d : zps.getZpFiles(true))
							if (d.getHead().getOrganization().equals(zp.getHead().getOrganization()) && d.getRecepients().size() == 1)
								copies++;
						String kept = ((ZpEditor) page.getActiveEditor()).getSelectedDoc().getRecepients().get(0).getOid();
						return (copies == 2 && kept.equals(rec.getOid()) ? "OK" : "FAIL") + "\tzp copy\t" + copies
								+ " registers with the recipient, the source's recipient " + (kept.equals(rec.getOid()) ? "kept" : "became " + kept);
					}, () -> {
						page.closeEditor(page.getActiveEditor(), false); // the working salary list
						zps.save(zp);
						return (errors.isEmpty() ? "OK" : "FAIL") + "\tzp editor closed\ta later change reaches no closed list";
					}));
			step(steps);
		} catch (Exception e) {
			lines.add("FAIL\tscenarios\t" + e);
			finish();
		}
	}

	private void step(List<Callable<String>> steps) {
		if (steps.isEmpty()) {
			finish();
			return;
		}
		try {
			String line = steps.remove(0).call();
			if (line != null)
				lines.add(line + (errors.isEmpty() ? "" : " " + errors));
			errors.clear();
		} catch (Exception e) {
			lines.add("FAIL\tscenarios\t" + e);
		}
		display.timerExec(stepMs * 2, () -> step(steps));
	}

	/** Activates the open editor ID that lists the document OID and selects it in the editor's table, as a click does. */
	private String select(String id, String oid) throws Exception {
		for (IEditorReference ref : page.getEditorReferences()) {
			IEditorPart ed = ref.getEditor(true);
			if (!ref.getId().equals(id))
				continue;
			Field f = ed.getClass().getDeclaredField("tableViewer");
			f.setAccessible(true);
			TableViewer table = (TableViewer) f.get(ed);
			for (TableItem item : table.getTable().getItems())
				if (oid.equals(((BaseObject) item.getData()).getOid())) {
					page.activate(ed);
					table.setSelection(new StructuredSelection(item.getData()), true);
					return null;
				}
		}
		return "FAIL\t" + id + "\tdoes not list " + oid;
	}

	private String command(String id) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
		return null;
	}

	private void finish() {
		current = null;
		lines.add("done");
		write();
		PlatformUI.getWorkbench().close();
	}

	private void write() {
		try {
			Files.write(result.toPath(), lines);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void moveErrors(String step) {
		synchronized (errors) {
			for (String e : errors)
				lines.add("ERROR\t" + step + "\t" + e);
			errors.clear();
		}
	}

	private void collect(DocTypesGroup g) {
		for (DocType t : g.getEntries())
			if (t instanceof DocTypesGroup)
				collect((DocTypesGroup) t);
			else if (t instanceof DocTypesEntry)
				entries.add((DocTypesEntry) t);
	}

	private static String name(DocTypesEntry e) {
		return e.getParent().getName() + "/" + e.getName();
	}

	private static boolean hasVisibleChild(Shell s) {
		for (Shell c : s.getShells())
			if (c.isVisible())
				return true;
		return false;
	}

	private static void press(Shell s, int id) {
		for (Control c : controls(s, new ArrayList<>()))
			if (c instanceof Button && Integer.valueOf(id).equals(c.getData()))
				c.notifyListeners(SWT.Selection, new Event());
	}

	private static List<Control> controls(Composite parent, List<Control> all) {
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite)
				controls((Composite) c, all);
		}
		return all;
	}
}
