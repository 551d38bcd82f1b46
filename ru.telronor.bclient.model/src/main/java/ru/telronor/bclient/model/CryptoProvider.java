package ru.telronor.bclient.model;

/**
 * Тип используемого крипто ядра 
 * */
public enum CryptoProvider {
	/**
	 * Declaration order fixes ordinal() values; adding new constants at the end keeps existing
	 * ordinals.
	 */
	BC,     // Язык JAVA, используется пакет bcprov.
	MSCAPI, // Используется платформа Microsoft, только для работы с электронно цифровой подписью.
	JCSP	// Используется платформа CryptoPro, для работы с электронно цифровой подписью и для работы с шифрованием информации.
}
