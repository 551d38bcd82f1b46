/*
 * Finds a working server endpoint for an IExchange and reports progress to subscribed listeners.
 * establishVerifiedServiceSession asks populateServiceUrlList for candidate service URLs. These
 * are a single configured URL in manual mode, otherwise a cached, server-provided or built-in
 * list. It then tries them in turn, starting at the last URL that worked, with proxy preferences
 * applied via setupProxy. Each stage is published as an InfoElem, announced with New and finished
 * with Complete through fireActionChanged; the URL cache and last successful URL persist in
 * fields, so one call shapes the next.
 */
package ru.telronor.bclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;

import ru.telronor.bclient.common.IActionListener;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.common.dialogs.InfoElem;
import ru.telronor.bclient.net.AccessViolationException;
import ru.telronor.bclient.net.ExchangeException;
import ru.telronor.bclient.net.IExchange;

public class NetworkExchangeHelper {

	private static final String CANT_FIND_SERVER = "Не удалось определить адрес подключения к серверу. Проверьте сетевые настройки.";

	protected enum ActionChangeType {
		/**
		 * Новое действие
		 */
		New,
		/**
		 * Изменялось существующее действие
		 */
		Update,
		/**
		 * Заданное как аргумент действие завершено (действие больше не обновляется)
		 */
		Complete
	}

	private Log log = LogFactory.getLog(NetworkExchangeHelper.class);
	private BcPlugin plugin = BcPlugin.getDefault();

	/**
	 * Created on first subscription and reset to null when the last listener is removed, so
	 * fireActionChanged can return at once when nobody listens.
	 */
	private ListenerList listeners = null;

	/** Добавляет обработчик действий */
	public void addListChangeListener(IActionListener<InfoElem> listener) {
		if (listeners == null) {
			listeners = new ListenerList();
		}
		listeners.add(listener);
	}

	/** Удаление обработчика действий */
	public void removeListChangeListener(IActionListener<InfoElem> listener) {
		if (listeners != null) {
			listeners.remove(listener);
			if (listeners.isEmpty())
				listeners = null;
		}
	}

	/**
	 * Оповещение подписчиков изменения списка действий
	 * 
	 * @param infoElem Измененный информационный элемент
	 * @param type Тип его изменения
	 */
	protected void fireActionChanged(InfoElem infoElem, ActionChangeType type) {
		if (listeners == null)
			return;
		Object[] listenerArray = listeners.getListeners();
		for (int i = 0; i < listenerArray.length; i++) {
			// The cast relies on addListChangeListener accepting only IActionListener<InfoElem>;
			// the change type picks which of the three callbacks runs.
			@SuppressWarnings("unchecked")
			IActionListener<InfoElem> listener = (IActionListener<InfoElem>) listenerArray[i];
			if (type == ActionChangeType.New)
				listener.startNewAction(infoElem);
			else if (type == ActionChangeType.Update)
				listener.actionUpdate(infoElem);
			else if (type == ActionChangeType.Complete)
				listener.actionComplete(infoElem);
		}
	}

	/**
	 * Устанавливает настройки прокси-сервера из сохраненых настроек пользователя
	 * 
	 * @param exch объект обмена с сервером
	 */
	private void setupProxy(IExchange exch) {
		IPreferenceStore store = plugin.getPreferenceStore();

		boolean isProxyEnabled = store.getBoolean("proxy_enable");
		boolean isProxyAuthorization = store.getBoolean("proxy_authorization");

		// When the proxy is disabled, null is passed so settings from an earlier call are cleared;
		// the authorization flag only matters when the proxy itself is enabled.
		if (isProxyEnabled) {
			IExchange.ProxySettings proxySettings = new IExchange.ProxySettings();
			proxySettings.setEnabled(true);
			proxySettings.setHostName(store.getString("proxy_host"));
			proxySettings.setPort(store.getInt("proxy_port"));
			if (isProxyAuthorization) {
				proxySettings.setEnabledAuthorization(true);
				proxySettings.setUser(store.getString("proxy_user"));
				// The password is kept encoded in the preference store and passed through
				// Utils.Decode before use.
				proxySettings.setPassword(Utils.Decode(store.getString("bb")));
			}
			exch.setProxySettings(proxySettings);
		} else {
			exch.setProxySettings(null);
		}
	}

	/**
	 * These getters read the same keys as setupProxy straight from the store on each call, so they
	 * reflect current preferences rather than what was last applied to an exchange.
	 */
	public boolean isProxyEnabled() {
		return plugin.getPreferenceStore().getBoolean("proxy_enable");
	}

	public String getHostName() {
		return plugin.getPreferenceStore().getString("proxy_host");
	}

	public int getPort() {
		return plugin.getPreferenceStore().getInt("proxy_port");
	}

	public boolean isProxyAuthorization() {
		return plugin.getPreferenceStore().getBoolean("proxy_authorization");
	}

	public String getUser() {
		return plugin.getPreferenceStore().getString("proxy_user");
	}

	public String getPassword() {
		return Utils.Decode(plugin.getPreferenceStore().getString("bb"));
	}

	/**
	 * Holds the automatic-mode list across calls; null means it must be rebuilt. It is cleared in
	 * manual mode so a later switch back to automatic fetches anew.
	 */
	private List<String> cachedServiceUrlList = null;

	/**
	 * Формирует список URL сервисов. В ручном режиме настройки используется единственный URL из настроек. В
	 * автоматическом режиме используется ранее сохраненный список, либо список, полученный с сервера (только
	 * URL сервисов), а если его получить не удалось - встроенный список.
	 * 
	 * @param exch объект обмена с сервером
	 * @return список URL сервисов
	 */
	private List<String> populateServiceUrlList(IExchange exch) {
		log.debug(">> Enter BcPlugin.populateServiceUrlList(...)");

		List<String> list = new ArrayList<String>();
		IPreferenceStore store = plugin.getPreferenceStore();

		boolean isAutoSettings = store.getBoolean("service_autosettings");
		if (!isAutoSettings) {
			log.debug("Установлен ручной режим настройки. В списке сервисов будет только один URL");
			list.add(store.getString("service_url_default"));
			cachedServiceUrlList = null;
		} else if (cachedServiceUrlList != null) {
			log.debug("Используем ранее сохраненный список URL сервисов");
			list.addAll(cachedServiceUrlList);
		} else {
			log.debug("Пытаемся получить список URL сервисов с сервера");

			setupProxy(exch);
			// getDefaultString reads the default value registered for the key, not a value the
			// user changed.
			String serviceProviderUrl = store.getDefaultString("services_info_provider_url");
			log.debug(String.format("ProviderUrl=%s", serviceProviderUrl));

			String[] urls = null;
			try {
				urls = exch.getServicesList(serviceProviderUrl);
			} catch (ExchangeException e) {
				log.error(e);
			}

			if (urls != null && urls.length > 0) {
				for (String url : urls) {
					if (url.replaceAll("^http.+/services/.+", "").isEmpty()) {
						list.add(url);
					}
				}

				log.debug(String.format("Получено %d URLs сервисов", list.size()));
				// The cache is the same object as the returned list, and it is set only when some
				// URL passed the filter.
				if (!list.isEmpty())
					cachedServiceUrlList = list;
			}

			// С сервера ничего не получено - берем встроенный список
			if (cachedServiceUrlList == null || cachedServiceUrlList.isEmpty()) {
				// Also reached when the server answered but no URL passed the filter; built-in
				// URLs are then appended to the same list without filtering.
				log.debug("Не удалось получить список сервисов с сервера. Будем использовать встроенный список");
				Activities activities = new Activities();
				try {
					urls = activities.getDefaultServicesList();
				} catch (IOException e) {
					log.error(e);
				}
				if (urls != null && urls.length > 0) {
					log.debug(String.format("Встроенных URLs сервисов - %s", urls.length));
					for (String url : urls)
						list.add(url);
					cachedServiceUrlList = list;
				} else {
					log.debug("Не найдено ни одного встроенного URL сервиса");
				}
			}
		}

		log.debug("<< Leave BcPlugin.populateServiceUrlList(...)");
		return list;
	}

	/**
	 * Set only after a successful check and used to reorder the next call's attempts; it is
	 * cleared before each round of attempts, so it stays null when every URL fails.
	 */
	private String lastSuccessServiceUrl = null;

	public void establishVerifiedServiceSession(IExchange exch) throws Exception {
		log.debug(">> Enter BcPlugin.establishVerifiedServiceSession(...)");

		InfoElem info = new InfoElem("Поиск серверов", InfoElem.ElemState.INPROCESS);
		fireActionChanged(info, ActionChangeType.New);

		List<String> urls = populateServiceUrlList(exch);
		// populateServiceUrlList never returns null, so this branch handles an empty list, which
		// arises in automatic mode when neither the server nor the built-in list yielded a URL.
		if (urls == null || urls.size() == 0) {
			log.debug("populateServiceUrlList вернул null");

			info.setState(InfoElem.ElemState.COMPLETE_ERROR);
			info.setMessage(CANT_FIND_SERVER);
			fireActionChanged(info, ActionChangeType.Complete);

			throw new ExchangeException(CANT_FIND_SERVER, null);
		} else {
			info.setState(InfoElem.ElemState.COMPLETE_OK);
			info.setMessage(String.format("Найдено серверов - %d", urls.size()));
			fireActionChanged(info, ActionChangeType.Complete);

			// Попытки подключения начинаются с последнего успешного URL
			List<String> connectList = new ArrayList<String>();

			int iLastSuccess = -1;
			if (lastSuccessServiceUrl == null) {
				log.debug("Ранее не было успешных подключений, пробуем URL сервисов по порядку");
				connectList.addAll(urls);
			} else if ((iLastSuccess = urls.indexOf(lastSuccessServiceUrl)) != -1) {
				log.debug(String.format("Будет построен список URL сервисов, начиная с %s", lastSuccessServiceUrl));

				for (int i = iLastSuccess; i < urls.size(); i++)
					connectList.add(urls.get(i));
				for (int i = 0; i < iLastSuccess; i++)
					connectList.add(urls.get(i));
			} else {
				log.debug("Последний успешный URL сервиса не найден в новом списке URL, пробуем URL сервисов по порядку");
				lastSuccessServiceUrl = null;
				connectList.addAll(urls);
			}

			// Applied again because populateServiceUrlList calls setupProxy only when it fetches
			// from the server.
			setupProxy(exch);
			lastSuccessServiceUrl = null;
			Exception lastException = null;
			for (String url : connectList) {
				// The filter is reapplied because manual and built-in URLs were never filtered;
				// non-matching entries are skipped without any event.
				if (url.replaceAll("^http.+/services/.+", "").isEmpty()) {
					log.info(String.format("Проверка соединения с %s ...", url));

					info = new InfoElem("Попытка соединения", InfoElem.ElemState.INPROCESS);
					fireActionChanged(info, ActionChangeType.New);

					exch.setServiceUrl(url);
					try {
						exch.startSession();
						// A URL counts as verified only if both the session start and a remote
						// date request succeed, using fresh random authentication data built from
						// the plugin's crypto module and private key.
						exch.getRemoteDate(AuthenticationDataFactory.newRandomAuthenticationData(plugin.getCryptoModule(), plugin.getPrivateKey()));

						log.info(String.format("Проверка соединения прошла успешно (%s)", url));

						lastSuccessServiceUrl = url;

						info.setState(InfoElem.ElemState.COMPLETE_OK);
						fireActionChanged(info, ActionChangeType.Complete);
					} catch (Exception e) {
						log.error(String.format("Проверка соединения завершена ошибкой (%s)", url), e);
						lastException = e;

						// An access violation is reported as an error with its own message, other
						// failures as a warning naming the URL, and the loop moves on to the next
						// URL.
						if (e instanceof AccessViolationException) {
							info.setState(InfoElem.ElemState.COMPLETE_ERROR);
							info.setMessage(e.getMessage());
						} else {
							info.setState(InfoElem.ElemState.COMPLETE_WARN);
							info.setMessage(String.format("Ошибка при подключении к  %s", url));
						}

						fireActionChanged(info, ActionChangeType.Complete);

						continue;
					}

					// The first verified URL ends the loop, leaving exch pointed at it with its
					// session started.
					break;
				}

			}

			info = new InfoElem("Результат подключения", InfoElem.ElemState.INPROCESS);
			fireActionChanged(info, ActionChangeType.New);

			if (lastSuccessServiceUrl == null) {
				info.setState(InfoElem.ElemState.COMPLETE_ERROR);
				info.setMessage("Не удалось подключиться к серверу");
				if (lastException != null)
					info.setMessage(lastException.getMessage());
				fireActionChanged(info, ActionChangeType.Complete);

				// The last failure is rethrown so the caller sees its real cause; a generic
				// ExchangeException is built only when no URL was attempted, for instance when
				// none matched the pattern.
				throw lastException != null ? lastException : new ExchangeException("Не удалось подключиться к серверу", null);
			} else {
				info.setState(InfoElem.ElemState.COMPLETE_OK);
				info.setMessage(String.format("Успешное подключение к службе: %s", lastSuccessServiceUrl));
				fireActionChanged(info, ActionChangeType.Complete);
			}

			log.debug("<< Leave BcPlugin.establishVerifiedServiceSession(...)");
		}
	}

}
