package ru.telronor.bclient;

/**
 * Process exit codes for startup and login failures. Each value is distinct, so the code alone
 * tells the cause.
 */
public interface AppConst {
	/**
	 * Код завершения работы при неудачном прохождении самопроверки при запуске
	 */
	int EXIT_CODE_SELFSCHECK = 1;

	/**
	 * Код завершения работы если файл ключа не найден
	 */
	int EXIT_CODE_KEYFILE_NOT_FOUND = 2;

	/**
	 * Код завершения работы если лицензия неверна
	 */
	int EXIT_CODE_WRONG_LIC = 3;

	/**
	 * Код завершения работы если при проверке лицензии произошла ошибка
	 */
	int EXIT_CODE_LIC_CHECK_ERROR = 4;

	/**
	 * Код завершения работы при ошибке запуска
	 */
	int EXIT_CODE_STARTUP_ERROR = 5;

	/**
	 * Код завершения работы если не заполнены регистрационные данные
	 */
	int EXIT_CODE_REGDATA_NOT_FILLED = 6;

	/**
	 * Код завершения работы если вход не выполнен
	 */
	int EXIT_CODE_NOT_LOGGED_IN = 7;
}
