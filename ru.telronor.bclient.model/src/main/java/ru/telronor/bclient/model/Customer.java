package ru.telronor.bclient.model;

/**
 * Класс описывает плательщика или получателя платежа.
 * </p>
 * Используется в полях {@link Ed101Fields#Payer Ed101Fields.Payer} и
 * {@link Ed101Fields#Recipient Ed101Fields.Recipient}.
 * 
 * @see Account
 * @see Bank
 * @see Ed101Fields
 */

public class Customer {
    private static final long serialVersionUID = 1L;

    /**
     * All fields start non-null: empty strings, a new Bank and an account with an empty number.
     * Setters accept null.
     */
    private String name = ""; // Наименование плательщика/получателя
    private Bank bank = new Bank(); // Банк плательщика/получателя
    private Account personalAcc = new Account(""); // Счёт плательщика/получателя
    private String inn = ""; // ИНН плательщика/получателя

    private String kpp = ""; // КПП плательщика/получателя

    /**
     * Установка наименование плательщика/получателя
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Получение наименование плательщика/получателя
     */
    public String getName() {
        return this.name;
    }

    /**
     * Установка банка плательщика/получателя
     */
    public void setBank(Bank bank) {
        this.bank = bank;
    }

    /**
     * Получение банка плательщика/получателя
     */
    public Bank getBank() {
        // Returns the held Bank itself; changes made through it change this customer.
        return this.bank;
    }

    /**
     * Установка счёта плательщика/получателя
     */
    public void setPersonalAcc(Account acc) {
        this.personalAcc = acc;
    }

    /**
     * Получение счёта плательщика/получателя
     */
    public Account getPersonalAcc() {
        return this.personalAcc;
    }

    /**
     * Установка ИНН плательщика/получателя
     */
    public void setInn(String inn) {
        this.inn = inn;
    }

    /**
     * Получение ИНН плательщика/получателя
     */
    public String getInn() {
        return this.inn;
    }

    /**
     * Установка КПП плательщика/получателя
     */
    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    /**
     * Получение КПП плательщика/получателя
     */
    public String getKpp() {
        return this.kpp;
    }

    /**
     * Получение строкового представления полей (для дебага)
     */
    public String toString() {
        // Only the account number is printed, not the whole Account; the bank is printed with
        // Bank.toString.
        StringBuilder text = new StringBuilder(this.getClass().getName());
        text.append(new StringBuilder(" name=").append(this.name).toString());
        // A null account or bank prints as an empty string instead of throwing.
        text.append(", account=").append(this.personalAcc != null ? this.personalAcc.getNumber() : "");
        text.append(", bank=").append(this.bank != null ? this.bank.toString() : "");
        text.append(new StringBuilder(", inn=").append(this.inn).toString());
        text.append(new StringBuilder(", kpp=").append(this.kpp).toString());
        return text.toString();
    }
}
