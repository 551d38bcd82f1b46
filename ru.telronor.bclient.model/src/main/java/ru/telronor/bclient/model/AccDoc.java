package ru.telronor.bclient.model;

import java.util.Date;

/**
 * Класс описывает счётный платёжный документ.
 * Используется вместе с классом
 * {@link Account Account}
 * в полях
 * </p>
 * {@link Ed101Fields#RecBills Ed101Fields.RecBills} и
 * {@link Ed101Fields#PayerBills Ed101Fields.PayerBills}
 *
 * @see Account
 * @see Ed101Fields
 */
public class AccDoc {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults are 0 and the epoch date rather than null, so a fresh document can be printed and
     * read without null checks.
     */
    private int docNo = 0; // Номер счёта
    private Date docDate = new Date(0); // Дата счёта

    /**
     * Установка номера счётного документа
     */
    public void setDocNo(int docNo) {
        this.docNo = docNo;
    }

    /**
     * Получение номера счётного документа
     */
    public int getDocNo() {
        return this.docNo;
    }

    /**
     * Установка даты счётного документа
     */
    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    /**
     * Получение даты счётного документа
     */
    public Date getDocDate() {
        // Returns the stored Date itself, so changing that object changes this document too.
        return this.docDate;
    }

    /**
     * Получение строкового представления полей (для дебага)
     */
    public String toString() {
        // For a fresh object the output starts with "ru.telronor.bclient.model.AccDoc: docNo=0,
        // docDate=".
        StringBuilder text = new StringBuilder(this.getClass().getName());
        text.append(new StringBuilder(": docNo=").append(this.docNo).toString());
        text.append(new StringBuilder(", docDate=").append(this.docDate).toString());
        return text.toString();
    }
}
