/*
 * Package-private user-facing error texts in Russian; PacketDeliveryErrorMsg holds one %s slot to
 * fill with String.format.
 */
package ru.telronor.bclient.net;

interface Constants {
	String ServiceErrorMsg = "Невозможно соединиться с Банком, проверьте соединение с сетью Интернет";
	String ConfigErrorMsg = "Ошибка загрузки конфигурации";
    String PacketDeliveryErrorMsg = "Ошибка отправки пакета: %s";
    String NullResponseErrorMsg = "Получен пустой ответ";
}
