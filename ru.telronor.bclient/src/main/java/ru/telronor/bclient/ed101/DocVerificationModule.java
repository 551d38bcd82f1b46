/*
 * Checks an Ed101 payment document and returns a list of DocVerificationResult entries, each
 * flagged as an error or a warning. checkDocument is the entry point. It checks the document
 * number and date, asks Ed101Provider whether the number is a duplicate, and runs checkCustomer
 * for the payer and then the payee. checkCustomer in turn calls checkBank, which looks the bank up
 * in the dictionary through BanksDictProvider. After that it checks the sum, purpose, priority,
 * the payment identifier and its control key, and the departmental info. Every helper appends to
 * the one list created in checkDocument, so entries appear in the order the checks run.
 */
package ru.telronor.bclient.ed101;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.ed101.db.Ed101Provider;
import ru.telronor.bclient.model.AccDoc;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IVerifiedDoc;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;

/**
 * The only fields are the two providers, so each checkDocument call builds and returns its own
 * result list.
 */
public class DocVerificationModule implements IDocVerificationModule {
     
    /**
     * The boolean sets the entry's error flag: callers pass true for hard errors and false for
     * softer warnings.
     */
    private void addErrorOrWarning(List<DocVerificationResult> results, boolean error, String fieldName, String description){
        DocVerificationResult res = new DocVerificationResult();
        res.setError(error);
        res.setFieldName(fieldName);
        res.setDescription(description);
        results.add(res);       
    }
 
    /**
     * Returns the genitive form used to build field labels such as "БИК банка плательщика", so
     * payer and payee results read differently.
     */
    private String getCustomerName(boolean payer){
        if(payer)
            return "плательщика";
        else
            return "получателя";
    }
    
    /**
     * Adds an error for a missing or non-positive BIC. Adds a warning if the BIC is not in the
     * dictionary or the bank is marked inactive. Adds an error if the correspondent account
     * differs from the dictionary's or the lookup throws.
     */
    private void checkBank(List<DocVerificationResult> results, Bank bank, boolean payer){
        String fieldName = "БИК банка " + getCustomerName(payer);

        if(bank == null) {
            addErrorOrWarning(results, true, fieldName, "Поле должно быть заполнено");
            return ;
        }
        
        if (bank.getBic() <= 0) 
            addErrorOrWarning(results, true, fieldName, "Поле должно быть заполнено");
        else {
            try {
                BanksDict dict = banksDictProvider.getBanksDictByBic(bank.getBic());
                // A missing dictionary entry stops here, because the correspondent-account
                // comparison below needs dict.
                if(dict == null) {
                    addErrorOrWarning(results, false, fieldName, "Банк с указанным БИК не найден в справочнике. Возможно справочник устарел");
                    return;
                }                
                // An inactive bank is only a warning and does not return, so the correspondent
                // account is still compared.
                if(!dict.isActive()) {
                    addErrorOrWarning(results, false, fieldName, "Банк помечен в справочнике как не действующий");
                }                                    
                if(!dict.getCorrAccount().getNumber().equals(bank.getCorrAccount().getNumber())) {                    
                    addErrorOrWarning(results, true, 
                            "Корреспондентский счет банка " + getCustomerName(payer), 
                            String.format("Корреспондентский счет банка не совпадает со справочным: Указано %s, в справочнике %s", 
                                    bank.getCorrAccount().getNumber(), dict.getCorrAccount().getNumber()));
                }        
            } catch (DatabaseException ex) {
                addErrorOrWarning(results, true, "БИК банка " + getCustomerName(payer), "Ошибка при поиске в справочнике");
            }
        }          
    }
    
    /**
     * Accepts exactly 10 or 12 digits. matches() requires the whole string to fit, so
     * "12345678901" (11 digits) fails.
     */
    private static final Pattern innPatter = Pattern.compile("\\d{10}|\\d{12}"); 
    /**
     * Returns true for "0" without any checksum, and false for null, empty or wrongly sized input.
     * Otherwise it delegates to INNStep with offsets that line up the weights for each length.
     */
    private static boolean isValidINN(String inn) {
        if(inn == null || inn.isEmpty())
            return false;
        
        // "0" is compared before trimming, so " 0 " goes on to the pattern check and fails.
        if(inn.equals("0"))
            return true;
        
        inn = inn.trim();
        if(!innPatter.matcher(inn).matches())
            return false;
        
        // A 10-digit value is checked by INNStep(inn, 1, 2): the first 9 digits are weighted by
        // checkArr[2..10] (2,4,10,3,5,9,4,6,8) and compared with the 10th digit.
        int len = inn.length();
        
        // a 12-digit INN carries two check digits, a 10-digit one carries one
        if(len == 12) {
            // The first step weights digits 1–10 by checkArr[1..10] and compares with digit 11.
            // The second weights digits 1–11 by the full checkArr and compares with digit 12.
            if(!INNStep(inn, 2, 1))
                return false;
            if(!INNStep(inn, 1, 0))
                return false;
            return true;
        } else
           return INNStep(inn, 1, 2);       
    }
    
    /**
     * Eleven weights. offset selects where a shorter INN starts in this table, so i+offset never
     * exceeds index 10 for the three calls made above.
     */
    private static final int[] checkArr = {3,7,2,4,10,3,5,9,4,6,8};
    // weighted sum of the leading digits mod 11 mod 10 must equal the check digit
    private static boolean INNStep(String inn, int lengthOffset, int offset) {
        // Sums len-lengthOffset digits and compares with the digit right after them. For example,
        // a sum of 32 gives 32%11=10, then 10%10=0, so the check digit must be 0.
        int check = 0;
        int len = inn.length();
        for(int i = 0; i < len-lengthOffset; i++) {
            check = check + (inn.charAt(i)-'0')*checkArr[i+offset];
        }
        if(check%11%10 != inn.charAt(len-lengthOffset)-'0')
            return false;
        return true;
    }

    /**
     * Expects customer, name, INN, KPP and personal account to be non-null, since each is
     * dereferenced without a check. The bank may be null; that case is reported by checkBank.
     */
    private void checkCustomer(List<DocVerificationResult> results, Customer customer, boolean payer) {
        Bank bank = customer.getBank();
        checkBank(results, bank, payer);

        if(customer.getName().trim().isEmpty())
            addErrorOrWarning(results, true, "Наименование " + getCustomerName(payer), "Поле должно быть заполнено");
        else if(!Utils.checkTextFieldValid(customer.getName())) {
            addErrorOrWarning(results, true, "Наименование " + getCustomerName(payer), "Текст содержит недопустимые символы");
        }
        // An empty INN or anything other than 10 digits, 12 digits or "0" is a hard error.
        if((customer.getInn().isEmpty()) || 
                (!customer.getInn().isEmpty() && !customer.getInn().matches("\\d{10}") && !customer.getInn().matches("\\d{12}") && 
                  !customer.getInn().equals("0")))
            
            addErrorOrWarning(results, true, "ИНН " + getCustomerName(payer), 
                "ИНН должен состоять из 10 или 12 цифр, или принимать значение '0'");
        
        // The checksum runs only on well-formed 10/12-digit values. A failed checksum is just a
        // warning, so a mistyped INN does not block the document.
        if(!customer.getInn().isEmpty() && (customer.getInn().matches("\\d{10}") || customer.getInn().matches("\\d{12}")) &&
          !isValidINN(customer.getInn())) {              
            addErrorOrWarning(results, false, "ИНН " + getCustomerName(payer), "ИНН введен неправильно");
        }
        
        // KPP is optional: empty passes. Otherwise it must be 9 digits or "0".
        if((!customer.getKpp().isEmpty()) && !customer.getKpp().matches("\\d{9}") && !customer.getKpp().equals("0"))
                addErrorOrWarning(results, true, "КПП " + getCustomerName(payer), 
                        "КПП должен состоять из 9 цифр или принимать значение '0'");  
        // A 9-digit KPP beginning with "00", such as "001234567", is rejected.
        if((!customer.getKpp().isEmpty()) && customer.getKpp().matches("\\d{9}") && 
                customer.getKpp().subSequence(0, 2).equals("00"))
                addErrorOrWarning(results, true, "КПП " + getCustomerName(payer), 
                        "У КПП не может принимать значения 00 первые два разряда");
        if(!customer.getPersonalAcc().getNumber().matches("\\d{20}")) 
            addErrorOrWarning(results, true, "Счет " + getCustomerName(payer), "Неверная длина счета");
        
        // Utils.CheckAccount returns the account as it should be for this BIC. Any difference from
        // the entered number is reported with both values. This step is skipped when the bank is
        // missing or the BIC is 0.
        if((bank != null) && (bank.getBic() != 0)){
            String checkAcc = Utils.CheckAccount(bank.getBic(), customer.getPersonalAcc().getNumber());
            if(!customer.getPersonalAcc().getNumber().equals(checkAcc)) {
                addErrorOrWarning(results, true, "Счет " + getCustomerName(payer), 
                        String.format("Неверный ключ счета. Указано %s, должно быть %s", 
                                customer.getPersonalAcc().getNumber(), checkAcc));
            }
        }
    }
    
    /**
     * null gives an "empty" warning. A value shorter than fullLen gives an "incomplete" warning
     * unless it is "0". For example, a CBC of "1234" against length 20 warns. Longer values pass
     * silently.
     */
    private void checkDepartamentalField(List<DocVerificationResult> results, String fieldName, String value, int fullLen) {
        if(value == null) {
            addErrorOrWarning(results, false, fieldName, "Поле не заполено");
        }
        else if(value.length() < fullLen && !value.equals("0")) {
            addErrorOrWarning(results, false, fieldName, "Возможно поле заполнено не полностью");
        }
    }
    
    /**
     * Each field is checked against its full length: drawer status 2, CBC 20, OKATO 8, reason 2,
     * tax period 10, document number 1, document date 10. Every finding is a warning.
     */
    private void checkDepartamentalInfo(List<DocVerificationResult> results, DepartmentalInfo info) {
        if(info == null)
            return ;
        checkDepartamentalField(results, "Статус составителя", info.getDrawerStatus(), 2);
        
        // Dereferences drawer status directly; checkDocument only calls this method when that
        // value is non-null and non-empty.
        if(info.getDrawerStatus().equals("15"))
            addErrorOrWarning(results, false, "Статус составителя", "Документ не сводный, нельзя заполнять поле 101 номером 15");
            
        checkDepartamentalField(results, "Код бюджетной классификации", info.getCbc(), 20);
                
        checkDepartamentalField(results, "Код муниципального образования ОКАТО", info.getOkato(), 8);
        
        checkDepartamentalField(results, "Основание налогового платежа", info.getPaytReason(), 2);
        
        checkDepartamentalField(results, "Налоговый период", info.getTaxPeriod(), 10);
        
        checkDepartamentalField(results, "Номер налогового документа", info.getDocNo(), 1);
        
        checkDepartamentalField(results, "Дата налогового документа", info.getDocDate(), 10);
    }
    
    /**
     * Returns null (not an empty list) for a null document. Any non-Ed101 document fails
     * Assert.isLegal, which throws IllegalArgumentException.
     */
    @Override
    public List<DocVerificationResult> checkDocument(IVerifiedDoc doc) {
        if(doc == null)
            return null;
        Assert.isLegal(doc instanceof Ed101);
        
        List<DocVerificationResult> results = new ArrayList<DocVerificationResult>();
        Ed101 ed101Doc = (Ed101)doc;
        
        AccDoc accDoc = ed101Doc.getAccDoc();
        
        if(accDoc.getDocNo() <= 0) {
            addErrorOrWarning(results, true, "Номер документа", "Неверный номер документа");
        }
                
        Date date = accDoc.getDocDate();
        if(date != null && !date.equals(IConst.NULL_DATE)) {
            Calendar now = Calendar.getInstance();
            // The lower bound keeps the current time of day. A date with a midnight time part
            // exactly 12 days back already falls below it and gets the "outdated" warning.
            now.add(Calendar.DAY_OF_MONTH, -12);
            if(date.compareTo(now.getTime()) < 0) {                
                addErrorOrWarning(results, false, "Дата документа", "Документ возможно устарел");
            }
            now = Calendar.getInstance();
            // Flags dates at or after this moment tomorrow. A date whose time part is midnight
            // tomorrow is normally still earlier than this, so only later days warn.
            now.add(Calendar.DAY_OF_MONTH, 1);
            if(date.compareTo(now.getTime()) >= 0) {
                addErrorOrWarning(results, false, "Дата документа", "Документ c будующей датой");
            }
        } else {
            addErrorOrWarning(results, true, "Дата документа", "Не указана дата документа");
        }
        
        // Runs even when the date is missing. The document's own oid is passed with the number and
        // date, and a true result is reported as a duplicate number. Any exception becomes an
        // error rather than propagating.
        try {
            if(ed101Provider.getDocNo(accDoc.getDocNo(), date, ed101Doc.getOid())) {
                addErrorOrWarning(results, true, "Номер документа", "Несколько документов с одинаковыми номерами за указанную дату");
            }
        } catch(Exception e) {
            addErrorOrWarning(results, true, "Номер документа", "Ошибка при поиске документов с одинаковыми номерами");
        }
        
        // The payer is checked before the payee, so the payer's entries come first in the list.
        Customer customer = ed101Doc.getPayer();
        checkCustomer(results, customer, true);
       
        customer = ed101Doc.getPayee();
        checkCustomer(results, customer, false); 
        
        // Same account number plus same BIC on both sides is an error. If either bank is null,
        // this check is skipped.
        if(ed101Doc.getPayer().getPersonalAcc().getNumber().equals(ed101Doc.getPayee().getPersonalAcc().getNumber()) &&
          ed101Doc.getPayer().getBank() != null && ed101Doc.getPayee().getBank() != null &&
          ed101Doc.getPayer().getBank().getBic() == ed101Doc.getPayee().getBank().getBic()) {
            addErrorOrWarning(results, true, "Счета плательщика и получателя ", "Счет плательшика совпадает со счетом получателя!");
        }
        
        if(ed101Doc.getSum() <= 0) 
            addErrorOrWarning(results, true, "Сумма", "Поле должно быть заполнено");
        
        if(ed101Doc.getPurpose().trim().isEmpty()) {
            addErrorOrWarning(results, true, PURPOSE, FILL_THE_FIELD);
        } else if(!Utils.checkTextFieldValid(ed101Doc.getPurpose())) {
            addErrorOrWarning(results, true, PURPOSE, "Текст содержит недопустимые символы");
        }      
        // Priority must lie in 1..5 inclusive; 0 and 6 are errors.
        if(ed101Doc.getPriority() < 1 || ed101Doc.getPriority() > 5) {
            addErrorOrWarning(results, true, PRIORITY, PRIORITY_ERROR);
        }    
        // The identifier and coded purpose are optional (null passes). Only their maximum lengths,
        // 25 and 35, are enforced.
        if(ed101Doc.getKoduin() != null && ed101Doc.getKoduin().length() > 25) {
            addErrorOrWarning(results, true, KODUIN, KODUIN_ERROR);
        }    
        if(ed101Doc.getCodePurpose() != null && ed101Doc.getCodePurpose().length() > 35) {
            addErrorOrWarning(results, true, CODE_PURPOSE, CODE_PURPOSE_ERROR);
        }
        // the first digit of a 25-char payment identifier is a control key over the following 21 digits
        if(ed101Doc.getKoduin() != null && ed101Doc.getKoduin().length() == 25) {
            // Only the payee account length is used below, as a guard: shorter than 20 characters
            // skips the key check.
            char[] accNumber = ed101Doc.getPayee().getPersonalAcc().getNumber().toCharArray();
            char[] koduin = ed101Doc.getKoduin().toCharArray();
            if(accNumber.length >= 20) {
                int kontrKey = 0;
                int rate;
                // Takes each product of a weight and a digit mod 10 and adds it up. For example,
                // if characters 1..21 are all '1', the products repeat 3,7,1 seven times, giving
                // 77. Then 7*3%10 = 1, so character 0 must be '1'. Each step is also printed to
                // standard output.
                for(int i = 0; i < 21; i++) {
                    rate = ((int)koduin[i+1])-'0';
                    kontrKey += (KodUinRate[i]*rate)%10;
                    System.out.println(i + ": " + KodUinRate[i] + " x " + rate + " : " + kontrKey%10);
                }
                // A mismatch is only a warning and includes the computed key.
                kontrKey = (kontrKey%10)*3%10;
                if(((int)koduin[0])-'0' != kontrKey) {
                    addErrorOrWarning(results, false, KODUIN,
                            "Возможно неверно заполенено поле \"Код\": контрольный ключ=" + kontrKey);
                }
            }
        }
        
        DepartmentalInfo departmentalInfo = ed101Doc.getDepartmentalInfo();
        // Departmental info is validated only when a drawer status is present. Once it is, an
        // empty payer or payee INN after trimming is also warned about.
        if((departmentalInfo != null) && (departmentalInfo.getDrawerStatus() != null) &&
          !departmentalInfo.getDrawerStatus().isEmpty()) {
            checkDepartamentalInfo(results, ed101Doc.getDepartmentalInfo());
            if(ed101Doc.getPayer().getInn().trim().isEmpty()) {
                addErrorOrWarning(results, false, "ИНН " + getCustomerName(true), INN_WITH_DEPART_INFO);
            }
            if(ed101Doc.getPayee().getInn().trim().isEmpty()) {
                addErrorOrWarning(results, false, "ИНН " + getCustomerName(false), INN_WITH_DEPART_INFO);
            }
        }
        
        return results;
    }
    
    private static final String INN_WITH_DEPART_INFO = "ИНН должно быть заполнено, если заполнена ведомственная информация";
    private static final String EMPTY_FIELD = "Поле не заполено";
    private static final String INVALID_FIELD_LENGTH = "Возможно поле заполнено не полностью";
    private static final String PURPOSE = "Назначение платежа";
    private static final String FILL_THE_FIELD = "Поле должно быть заполнено";
    private static final String DOC_DATE = "Дата документа";
    private static final String PAYER = "плательщика";
    private static final String PAYEE = "получателя";
    private static final String PRIORITY = "Значение очередности";
    private static final String KODUIN = "Уникальный идентификатор платежа";
    private static final String CODE_PURPOSE = "Назначение платежа кодовое";
    
    private static final String PRIORITY_ERROR = "Неверное значение очередности, должно быть от 1 до 5";
    private static final String KODUIN_ERROR = "длина должна быть не более 25 символов";
    private static final String CODE_PURPOSE_ERROR = "длина должна быть не более 35 символов";
    
    /**
     * Both providers are obtained once per instance, when it is created, and reused by checkBank
     * and checkDocument.
     */
    private BanksDictProvider banksDictProvider = BanksDictProvider.getProvider();
    private Ed101Provider ed101Provider = Ed101Provider.getProvider();
    
    /**
     * 21 weights cycling 3,7,1, one for each identifier character at positions 1..21 in the
     * control-key loop.
     */
    private static final int[] KodUinRate = {3,7,1,3,7,1,3,7,1,3,7,1,3,7,1,3,7,1,3,7,1};
}
