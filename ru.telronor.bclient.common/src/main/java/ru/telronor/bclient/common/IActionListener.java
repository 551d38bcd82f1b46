package ru.telronor.bclient.common;

/**
 * Интерфейс для уведомления клиентского кода об изменении состояния задачи
 */
public interface IActionListener<T> {
	/**
	 * Начало новой задачи
	 */
	void startNewAction(T eventText);

	/**
	 * Обновление текстовой информации о состоянии задачи
	 */
	void actionUpdate(T eventText);
	/**
	 * Окончание выполнения задачи
	 */
	void actionComplete(T eventText);

}
