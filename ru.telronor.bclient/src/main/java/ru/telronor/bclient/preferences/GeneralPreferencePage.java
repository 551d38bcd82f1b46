/*
 * Preference page for the program's general settings: it lays out checkbox and drop-down editors
 * bound to the plugin's preference store. On OK, it saves the values and then applies three of
 * them to the running application: document numbering, debug logging and the time zone. The other
 * checkbox values are only stored here. The order matters: values are saved first, then read back
 * from the store.
 */
package ru.telronor.bclient.preferences;

import com.swtdesigner.preference.ComboFieldEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.ContinuousDocNumberer;
import ru.telronor.bclient.PeriodicDocNumberer;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.logging.ILogConfiguration;
import ru.telronor.bclient.logging.LogConfigurationFactory;

/**
 * Страница настройки общих параметров программы
 */
public class GeneralPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	private Log log = LogFactory.getLog(GeneralPreferencePage.class);
	/**
	 * Its preference store backs every editor and is read again in performOk.
	 */
	private BcPlugin plugin;

	public GeneralPreferencePage() {
		super(GRID);
		this.plugin = BcPlugin.getDefault();
		setTitle("Общие настройки");
		// The store is set here, before createFieldEditors runs, so the editors load from and save
		// to the plugin's store.
		setPreferenceStore(plugin.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		// Keys are the store keys; only "doc_numbering", "enable_debug_logging" and "timezone" are
		// read back on this page.
		addField(new BooleanFieldEditor("gen_autocheck_updates",
				"Проверять версию программы при каждом запуске",
				getFieldEditorParent()));

		addField(new BooleanFieldEditor("gen_autocheck_updates_show_important_only",
				"Сообщать только о важных обновлениях",
				getFieldEditorParent()));

		// Each pair is a shown label and a stored value, and performOk matches the stored values
		// exactly.
		addField(new ComboFieldEditor("doc_numbering",
				"Нумерация документов начинается",
				new String[][]{
						{"(нет периодичности)", "continuous"},
						{"ежедневно", "daily"},
						{"еженедельно", "weekly"},
						{"ежемесячно", "monthly"},
						{"ежеквартально", "quarterly"},
						{"каждые полгода", "semiannual"},
						{"ежегодно", "annual"}
				},
				getFieldEditorParent()
		));

		addField(new BooleanFieldEditor("enable_debug_logging",
				"Включить подробное журналирование",
				getFieldEditorParent()));

		addField(new BooleanFieldEditor("old_style_extract_editor",
				"Отображение выписок из локальной БД",
				getFieldEditorParent()));

		addField(new BooleanFieldEditor("enable_open_file",
				"Разрешить открытие вложенных файлов",
				getFieldEditorParent()));

		addField(new ComboFieldEditor("timezone",
				"Временная зона",
				new String[][]{
						{"Москва", "Europe/Minsk"},
						{"Самара", "Europe/Moscow"}
				},
				getFieldEditorParent()
		));
	}

	/**
	 * Does nothing; all setup happens in the constructor.
	 */
	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// The parent call writes the editors' values into the store, so the reads below see the
		// new choices; if it fails, nothing is applied.
		if (!super.performOk()) {
			return false;
		}
		Application app = (Application) Globals.getApplication();

		String sDocNumering = plugin.getPreferenceStore().getString("doc_numbering");
		if (sDocNumering == null
				|| sDocNumering.equals("continuous")) {
			app.setDocNumberer(new ContinuousDocNumberer());
		} else {
			// Year is the fallback, so any stored value not listed below gives yearly numbering;
			// for example, "quarterly" gives Quarter.
			PeriodicDocNumberer.Period period = PeriodicDocNumberer.Period.Year;
			if (sDocNumering.equals("daily")) {
				period = PeriodicDocNumberer.Period.Daily;
			} else if (sDocNumering.equals("weekly")) {
				period = PeriodicDocNumberer.Period.Week;
			} else if (sDocNumering.equals("monthly")) {
				period = PeriodicDocNumberer.Period.Month;
			} else if (sDocNumering.equals("quarterly")) {
				period = PeriodicDocNumberer.Period.Quarter;
			} else if (sDocNumering.equals("semiannual")) {
				period = PeriodicDocNumberer.Period.HalfYear;
			} else if (sDocNumering.equals("annual")) {
				period = PeriodicDocNumberer.Period.Year;
			}

			app.setDocNumberer(new PeriodicDocNumberer(period));
		}
		log.info(String.format("Установлен нумератор '%s'", app.getDocNumberer()));

		ILogConfiguration logConfig = LogConfigurationFactory.getInstance();
		boolean newMode = plugin.getPreferenceStore()
				.getBoolean("enable_debug_logging");
		// Logging is reconfigured only when the mode actually changes.
		if (logConfig.isDebugModeActivated() != newMode) {
			try {
				logConfig.activateDebugMode(
						plugin.getPreferenceStore().getBoolean("enable_debug_logging"));
			} catch (Exception e) {
				// If switching fails, the flag reverts to the old mode; for example, a failed
				// enable stores false, matching the logging that stayed off. performOk still
				// returns true.
				plugin.getPreferenceStore().setValue("enable_debug_logging", !newMode);
				ExceptionHandler.handleException(e);
			}
		}

		// The stored string, the second element of the chosen pair, is passed unchanged.
		app.setTimeZone(plugin.getPreferenceStore().getString("timezone"));

		return true;
	}

}
