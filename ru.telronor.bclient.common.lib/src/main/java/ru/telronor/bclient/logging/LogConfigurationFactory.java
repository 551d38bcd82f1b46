package ru.telronor.bclient.logging;

public class LogConfigurationFactory {

    private static class LogConfigurationHolder {
        static ILogConfiguration instance = new Log4jConfiguration();
    }

    /**
     * Возвращает реализацию настроек протоколирования работы приложения
     * 
     * @return реализация интерфейса
     */
    public static ILogConfiguration getInstance() {
        return LogConfigurationHolder.instance;
    }
}
