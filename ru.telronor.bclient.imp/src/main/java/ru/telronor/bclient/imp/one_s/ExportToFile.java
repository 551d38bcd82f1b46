/*
 * Writes a bank statement for a date range to a text file as "name=value" lines grouped into
 * sections. Save fills the shared buffer through the helper methods in a fixed order: a header, an
 * account section with the opening and closing balances and the credit and debit turnovers, one
 * document section per selected transaction, and an end marker. Only then does it write the buffer
 * to disk. Which transaction fields appear, and under what names, is read from the plugin's
 * preference store. Save returns false when the account list cannot be loaded or the file cannot
 * be written.
 */
package ru.telronor.bclient.imp.one_s;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.imp.Activator;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Transaction;

/**
 * Holds the output buffer as a field that each Save call replaces, so two Save calls must not run
 * on the same instance at once.
 */
public class ExportToFile {

	/**
	 * Always prints two decimals, at least one integer digit and no grouping, so 1234.5 becomes
	 * "1234.50" and 0.5 becomes "0.50".
	 */
	private DecimalFormat plainDecFmt;
	private StringBuffer sb;
	/**
	 * When Save receives exactly this text as its account, it lists every account from the payer
	 * dictionary instead of a single one.
	 */
	private static final String ALL_ACCOUNTS = "(Все счета)";

	public ExportToFile() {
		// The symbols start from the default locale, so the separator is forced to a point;
		// otherwise some locales would print a comma.
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');
		plainDecFmt = new DecimalFormat("########0.00");
		plainDecFmt.setDecimalFormatSymbols(dfs);
	}

    /**
     * Comes from the provider's static factory when the object is built; only the all-accounts
     * case uses it.
     */
    private PayerDictProvider payerProvider = PayerDictProvider.getProvider();

	/**
	 * Appends one "name=value" line ending in CRLF, with no escaping; a null value is written as
	 * the text "null" by string concatenation.
	 */
	private void addParam(String name, String value) {
	    sb.append(name+"="+value+"\r\n");
	}

	/** Every account of the list, or the one account when there is no list. */
	private void addAccounts(List<String> accounts, String account) {
		// A null list means single-account mode, so the caller's account string is written as-is.
		if(accounts != null) {
			for(String acc : accounts)
				addParam("РасчСчет", acc);
		}
		else
			addParam("РасчСчет", account);
	}

	/**
	 * Section markers are bare lines with no "=" and use the same CRLF ending as parameters.
	 */
	private void addSection(String section) {
	    sb.append(section+"\r\n");
	}
	
	
	/**
	 * Requires non-null account and saldoExtract, because both are dereferenced outside any try
	 * and a null would throw rather than return false; null entries inside extracts are skipped.
	 */
	public boolean Save(String path,
            Extract[] extracts,
            Date dtIn, Date dtOut, String account,
            boolean inExport, boolean outExport, Extract saldoExtract) {

	    Activator plugin = Activator.getDefault();
	    IPreferenceStore store = plugin.getPreferenceStore(); 
	    String s = "";
	    // Starts a fresh buffer so a second Save on the same object does not append to the
	    // previous output.
	    sb = new StringBuffer();

	    // Stays null unless the all-accounts case loads a list; addAccounts relies on that.
	    List<String> accounts = null;
    	
    		addSection("1CClientBankExchange");
    		addParam("ВерсияФормата", "1.01");
    		addParam("Кодировка", "Windows");
    		addParam("Получатель", "\"1С-Предприятие\"");

    		if(account.equals(ALL_ACCOUNTS)) {
    			try {
    				accounts = payerProvider.getAllAccounts();
				} catch (DatabaseException e) {
					// Returns before anything is written to disk, so a failed lookup never leaves
					// a partial file.
					return false;
				}
    		}
    		// The same accounts are written twice, once in the header and again inside the account
    		// section.
    		addAccounts(accounts, account);

    		addParam("ДатаНачала", Utils.dateToString(dtIn));
    		addParam("ДатаКонца", Utils.dateToString(dtOut));
    			
    		addSection("СекцияРасчСчет");
    		addAccounts(accounts, account);
    		addParam("ДатаНачала", Utils.dateToString(dtIn));
    		addParam("ДатаКонца", Utils.dateToString(dtOut));

    		Extract saldoExt = saldoExtract;
    		// Reads all four balance figures from the separate saldoExtract, not from the extracts
    		// being listed.
    		addParam("НачальныйОстаток", plainDecFmt.format(saldoExt.getSaldo().getInSum()) + "");
    		addParam("ВсегоПоступило", plainDecFmt.format(saldoExt.getSaldo().getCreditTurn()) + "");
    		addParam("ВсегоСписано", plainDecFmt.format(saldoExt.getSaldo().getDebitTurn()) + "");
    		addParam("КонечныйОстаток", plainDecFmt.format(saldoExt.getSaldo().getOutSum()) + "");
    		addSection("КонецРасчСчет");

    		for (Extract extract : extracts) {
    		    if(extract == null)
    		        continue;
    		    for (Transaction transaction : extract.getTransactions()) {
    		        // A transaction counts as outgoing when the extract's own account equals the
    		        // payer's account number; every other transaction counts as incoming.
    		        boolean isPayer = extract.getAccount().equals(transaction.getPayer().getPersonalAcc().getNumber());
    		        // Equivalent to "isPayer ? outExport : inExport". For example, a payer
    		        // transaction with outExport false is skipped entirely, with no document
    		        // section and no end marker.
    		        if ((!(isPayer && !outExport)) && (!(!isPayer && !inExport))) {
    		            // Codes 14, 15 and any unlisted value write no document-type line, but the
    		            // rest of the section is still produced.
    		            switch (transaction.getDocTypeCode()) {
    		                case 1:
    		                    addParam("СекцияДокумент", "Платежное поручение");
    		                    break;
    		                case 2:
    		                    addParam("СекцияДокумент", "Платежное требование");
    		                    break;
    		                case 3:
    		                    addParam("СекцияДокумент", "Денежный чек");
    		                    break;
    		                case 4:
    		                    addParam("СекцияДокумент", "Объявление на взнос наличными");
    		                    break;
    		                case 5:
    		                    addParam("СекцияДокумент", "Требование-поручение");
    		                    break;
    		                case 6:
    		                    addParam("СекцияДокумент", "Инкассовое поручение");
    		                    break;
    		                case 7:
    		                    addParam("СекцияДокумент", "Расчетный чек");
    		                    break;
    		                case 8:
    		                    addParam("СекцияДокумент", "Аккредитив");
    		                    break;
    		                case 9:
    		                    addParam("СекцияДокумент", "Мемориальный ордер");
    		                    break;
    		                case 10:
    		                    addParam("СекцияДокумент", "Документ по погашению кредита");
    		                    break;
    		                case 11:
    		                    addParam("СекцияДокумент", "Документ по выдаче кредита");
    		                    break;
    		                case 12:
    		                    addParam("СекцияДокумент", "Авизо");
    		                    break;
    		                case 13:
    		                    addParam("СекцияДокумент", "Оплата банковской картой");
    		                    break;
    		                case 16:
    		                	addParam("СекцияДокумент", "Платежный ордер");
    		                	break;
    		                case 17:
    		                	addParam("СекцияДокумент", "Банковский ордер");
    		                	break;
    		            }
    		            
    		            try {
    		            	// Each block follows one pattern: a true "_b" flag hides the field,
    		            	// otherwise the name comes from the matching string preference, or the
    		            	// default when that string is empty. JFace returns false and "" for
    		            	// unset keys, so an unconfigured store writes every field under its
    		            	// default name.
    		            	if(!store.getBoolean("export_field_num_b")) {
    		            		s = store.getString("export_field_num");
                			if(s.equals(""))
                				s = "Номер";
    		            		addParam(s, String.format("%d", transaction.getAccDoc().getDocNo()));
    		            	}
    		            	
    		            	if(!store.getBoolean("export_field_date_b")) {
    		            		s = store.getString("export_field_date");
                			if(s.equals(""))
                				s = "Дата";
    		            		addParam(s, Utils.dateToString(transaction.getAccDoc().getDocDate()));
    		            	}

    		            	if(!store.getBoolean("export_field_sum_b")) {
    		            		s = store.getString("export_field_sum");
                			if(s.equals(""))
                				s = "Сумма";
    		            		// For example, a sum of 1500 with an empty name preference
    		            		// produces "Сумма=1500.00".
    		            		addParam(s, plainDecFmt.format(transaction.getSum()) + "");
    		            	}

    		            	if(!store.getBoolean("export_field_payer_name_b")) {
    		            		s = store.getString("export_field_payer_name");
                			if(s.equals(""))
                				s = "Плательщик1";
    		            		// Names and other free text pass through replace so that embedded
    		            		// line breaks cannot split one value across several lines.
    		            		addParam(s, replace(transaction.getPayer().getName()));
    		            	}

    		            	if(!store.getBoolean("export_field_payer_acc_b")) {
    		            		s = store.getString("export_field_payer_acc");
                			if(s.equals(""))
                				s = "ПлательщикСчет";
    		            		addParam(s, transaction.getPayer().getPersonalAcc().getNumber());
    		            	}

    		            	if(!store.getBoolean("export_field_payer_inn_b")) {
    		            		s = store.getString("export_field_payer_inn");
                			if(s.equals(""))
                				s = "ПлательщикИНН";
    		            		addParam(s, transaction.getPayer().getInn());
    		            	}

    		            	if(!store.getBoolean("export_field_payer_bank_bic_b")) {
    		            		s = store.getString("export_field_payer_bank_bic");
                			if(s.equals(""))
                				s = "ПлательщикБИК";
    		            		// A zero is prefixed to the decimal form of the BIC, so 12345678
    		            		// becomes "012345678"; a BIC that already has nine digits would
    		            		// gain a tenth.
    		            		addParam(s, "0" + String.format("%d", transaction.getPayer().getBank().getBic()));
    		            	}

    		            	if(!store.getBoolean("export_field_payer_bank_name_b")) {
    		            		s = store.getString("export_field_payer_bank_name");
                			if(s.equals(""))
                				s = "ПлательщикБанк1";
    		            		addParam(s, replace(transaction.getPayer().getBank().getName()));
    		            	}

    		            	if(!store.getBoolean("export_field_payer_bank_acc_b")) {
    		            		s = store.getString("export_field_payer_bank_acc");
                			if(s.equals(""))
                				s = "ПлательщикКорсчет";
    		            		addParam(s, transaction.getPayer().getBank().getCorrAccount().getNumber());
    		            	}

    		            	if(!store.getBoolean("export_field_payee_name_b")) {
    		            		s = store.getString("export_field_payee_name");
                			if(s.equals(""))
                				s = "Получатель1";
    		            		addParam(s, replace(transaction.getPayee().getName()));
    		            	}

    		            	if(!store.getBoolean("export_field_payee_acc_b")) {
    		            		s = store.getString("export_field_payee_acc");
                			if(s.equals(""))
                				s = "ПолучательСчет";
    		            		addParam(s, transaction.getPayee().getPersonalAcc().getNumber());
    		            	}

    		            	if(!store.getBoolean("export_field_payee_inn_b")) {
    		            		s = store.getString("export_field_payee_inn");
                			if(s.equals(""))
                				s = "ПолучательИНН";
    		            		addParam(s, transaction.getPayee().getInn());
    		            	}

    		            	if(!store.getBoolean("export_field_payee_bank_bic_b")) {
    		            		s = store.getString("export_field_payee_bank_bic");
                			if(s.equals(""))
                				s = "ПолучательБИК";
    		            		addParam(s, "0" + String.format("%d", transaction.getPayee().getBank().getBic()));
    		            	}
    		            	
    		            	if(!store.getBoolean("export_field_payee_bank_name_b")) {
    		            		s = store.getString("export_field_payee_bank_name");
                			if(s.equals(""))
                				s = "ПолучательБанк1";
    		            		addParam(s, replace(transaction.getPayee().getBank().getName()));
    		            	}

    		            	if(!store.getBoolean("export_field_payee_bank_acc_b")) {
    		            		s = store.getString("export_field_payee_bank_acc");
                			if(s.equals(""))
                				s = "ПолучательКорсчет";
    		            		addParam(s, transaction.getPayee().getBank().getCorrAccount().getNumber());
    		            	}

    		            	if(!store.getBoolean("export_field_purpose_b")) {
    		            		s = store.getString("export_field_purpose");
                			if(s.equals(""))
                				s = "НазначениеПлатежа";
    		            		addParam(s, replace(transaction.getPurpose()));
    		            	}
    		            

    		            // Both branches write the operation date but under different preference
    		            // keys and default names, depending on the direction found above.
    		            if(isPayer) {
    		            	if(!store.getBoolean("export_field_date_in_b")) {
    		            		s = store.getString("export_field_date_in");
                			if(s.equals(""))
                				s = "ДатаСписано";
    		            		addParam(s, Utils.dateToString(transaction.getOpDate()));
    		            	}
    		            }
    		            else {
    		            	if(!store.getBoolean("export_field_date_out_b")) {
    		            		s = store.getString("export_field_date_out");
                			if(s.equals(""))
                				s = "ДатаПоступило";
    		            		addParam(s, Utils.dateToString(transaction.getOpDate()));
    		            	}
    		            }

    		            	if(!store.getBoolean("export_field_doc_type_code_b")) {
    		            		s = store.getString("export_field_doc_type_code");
                			if(s.equals(""))
                				s = "ВидОплаты";
    		            		// Pads single-digit codes to two characters, so 1 gives "01" while
    		            		// 16 stays "16".
    		            		if(transaction.getDocTypeCode() < 10)
    		            			addParam(s, "0" + String.format("%d", transaction.getDocTypeCode()));
    		            		else
    		            			addParam(s, String.format("%d", transaction.getDocTypeCode()));
    		            	}

    		            	// Unlike most fields, these two have fixed names and no hide flag;
    		            	// they appear only when non-empty.
    		            	s = "Код";
    		            	if(transaction.getKoduin() != null && (!transaction.getKoduin().isEmpty()))
    		            		addParam(s, transaction.getKoduin());

    		            	s = "КодНазПлатежа";
    		            	if(transaction.getCodePurpose() != null && (!transaction.getCodePurpose().isEmpty()))
    		            		addParam(s, transaction.getCodePurpose());

    		            	if(!store.getBoolean("export_field_priority_b")) {
    		            		s = store.getString("export_field_priority");
                			if(s.equals(""))
                				s = "Очередность";
    		            		addParam(s,  String.format("%d", transaction.getPriority()));
    		            	}
    		            
    		            	// The departmental info object must be non-null; otherwise the
    		            	// exception ends this section at this point. Each of its values is
    		            	// written only when non-empty.
    		            	s = transaction.getDepartmentalInfo().getDrawerStatus();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("СтатусСоставителя", replace(s));
    		            
    		            	s = transaction.getDepartmentalInfo().getCbc();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ПоказательКБК", replace(s));
    		            
    		            	s = transaction.getDepartmentalInfo().getOkato();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ОКАТО", replace(s));

    		            	s = transaction.getDepartmentalInfo().getPaytReason();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ПоказательОснования", replace(s));
    		            
    		            	s = transaction.getDepartmentalInfo().getTaxPeriod();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ПоказательПериода", replace(s));

    		            	s = transaction.getDepartmentalInfo().getDocNo();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ПоказательНомера", replace(s));

    		            	s = transaction.getDepartmentalInfo().getDocDate();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ПоказательДаты", replace(s));

    		            	s = transaction.getDepartmentalInfo().getTaxPaytKind();
    		            	if(s != null && (!s.equals("")))
    		            		addParam("ПоказательТипа", replace(s));

    		            }
    		            catch(Exception e) {
    		                // a failing field ends the document section early; export goes on
    		            }
    		            // Sits outside the try block, so every section that was started is closed
    		            // even after a field throws.
    		            addSection("КонецДокумента");
    		        }
    		    }
    		}
    		
    		addSection("КонецФайла");
    		
            try {
                // Any failure while opening, writing or closing turns into a false result; the
                // finally block closes the writer even when the write fails.
                File file = new File(path);
                // false means overwrite; the bytes are in the Windows encoding the header declares.
                FileWriter fw = new FileWriter (file, Parser.ENCODING, false);     
                try {
                	fw.write(sb.toString());
                } finally {
                    fw.close();
                }
            } catch (Exception e) {
                return false;
            }    	


            // Reached only after the whole buffer has been written and the writer closed.
            return true;
    }

	/**
	 * replaceAll takes a regex, but "\n" and "\r" match only themselves, so all CR and LF
	 * characters are removed. A null argument throws, and since every caller is inside the
	 * per-field try, that ends the current document section.
	 */
	private String replace(String in) {
		String out = in;
           out = out.replaceAll("\n", "");
           out = out.replaceAll("\r", "");
        
        return out;
	}
	
}
