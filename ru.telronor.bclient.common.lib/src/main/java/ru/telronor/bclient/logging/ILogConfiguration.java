package ru.telronor.bclient.logging;

public interface ILogConfiguration {

    /**
     * Активировать режим протоколирования
     * 
     * @param debugMode
     * 	true - активировать расширенный режим протоколирования, иначе − штатный режим
     * @throws Exception
     */
    void activateDebugMode(boolean debugMode) throws Exception;
    
    /**
     * Проверяет, активирован ли расширенный режим протоколирования 
     * 
     * @return true, если активирован расширенный режим
     */
    boolean isDebugModeActivated();

}
