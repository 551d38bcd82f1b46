package ru.telronor.bclient.model;

/**
 * Класс описывает реквизиты для заполнения платежных поручений в
 * адрес бюджетных учреждений
 *
 * @see Ed101Fields
 */

public class DepartmentalInfo {

    private static final long serialVersionUID = 1L;

    /**
     * All eight fields are strings that start empty, so getters return null only after a setter
     * was given null. Periods, dates and codes are not parsed or checked here.
     */
    private String drawerStatus = ""; // Статус составителя
    private String cbc = ""; // Код бюджетной классификации
    private String okato = ""; // Код по ОКАТО
    private String paytReason = ""; // Основание платежа
    private String taxPeriod = ""; // Налоговый период
    /**
     * The document number here is a String, while AccDoc keeps its number as an int.
     */
    private String docNo = ""; // Номер документа
    private String docDate = ""; // Дата документа
    private String taxPaytKind = ""; // Тип платежа

    /**
     * Установка статуса составителя
     */
    public void setDrawerStatus(String drawerStatus) {
        this.drawerStatus = drawerStatus;
    }

    /**
     * Получение  статуса составителя
     */
    public String getDrawerStatus() {
        return this.drawerStatus;
    }

    /**
     * Установка кода бюджетной классификации
     */
    public void setCbc(String cbc) {
        this.cbc = cbc;
    }

    /**
     * Получение  кода бюджетной классификации
     */
    public String getCbc() {
        return this.cbc;
    }

    /**
     * Установка кода по ОКАТО
     */
    public void setOkato(String okato) {
        this.okato = okato;
    }

    /**
     * Получение  кода по ОКАТО
     */
    public String getOkato() {
        return this.okato;
    }

    /**
     * Установка основания платежа
     */
    public void setPaytReason(String paytReason) {
        this.paytReason = paytReason;
    }

    /**
     * Получение  основания платежа
     */
    public String getPaytReason() {
        return this.paytReason;
    }

    /**
     * Установка налогового периода
     */
    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    /**
     * Получение  налогового периода
     */
    public String getTaxPeriod() {
        return this.taxPeriod;
    }

    /**
     * Установка номера документа
     */
    public void setDocNo(String docNo) {
        this.docNo = docNo;
    }

    /**
     * Получение  номера документа
     */
    public String getDocNo() {
        return this.docNo;
    }

    /**
     * Установка даты документа
     */
    public void setDocDate(String docDate) {
        // The date is free text, not a Date as in AccDoc, so no format is enforced.
        this.docDate = docDate;
    }

    /**
     * Получение  даты документа
     */
    public String getDocDate() {
        return this.docDate;
    }

    /**
     * Установка типа платежа
     */
    public void setTaxPaytKind(String taxPaytKind) {
        this.taxPaytKind = taxPaytKind;
    }

    /**
     * Получение  типа платежа
     */
    public String getTaxPaytKind() {
        return this.taxPaytKind;
    }

    /**
     * Получение строкового представления полей (для дебага)
     */
    public String toString() {
        // Prints only drawerStatus, cbc and okato; the other five fields do not appear in the
        // debug text.
        StringBuilder text = new StringBuilder(this.getClass().getName());
        text.append(new StringBuilder(": drawerStatus=").append(this.drawerStatus).toString());
        text.append(new StringBuilder(", cbc=").append(this.cbc).toString());
        text.append(new StringBuilder(", okato=").append(this.okato).toString());
        return text.toString();
    }
}
