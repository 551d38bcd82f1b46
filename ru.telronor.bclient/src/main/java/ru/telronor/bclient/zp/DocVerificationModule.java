/*
 * Verification module for ZpDoc documents. checkDocument warns when the date is more than 12 days
 * old or at least a day ahead. It then checks each recipient's personal account and sum,
 * collecting errors and warnings into a new list. checkRecepient runs only the account check for
 * one recipient. The bank code for the account key check is read from preferences once, when the
 * module is created.
 */
package ru.telronor.bclient.zp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;

import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.ZpProvider;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.IVerifiedDoc;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.model.ZpRecepient;
import ru.telronor.bclient.verification.DocVerificationResult;
import ru.telronor.bclient.verification.IDocVerificationModule;

public class DocVerificationModule implements IDocVerificationModule {

	private BcPlugin plugin = BcPlugin.getDefault();
	private IPreferenceStore prefs = plugin.getPreferenceStore();
	/**
	 * Read when the module is constructed, so later changes to the preference are not seen by this
	 * instance; a value of 0 turns the account key check off.
	 */
	private long bic = prefs.getInt("client_bankbic");
	private BanksDictProvider banksDictProvider = BanksDictProvider.getProvider();
	private ZpProvider zpProvider = ZpProvider.getProvider();
	private static final String EMPTY_FIELD = "Поле не заполнено";
	private static final String FILL_THE_FIELD = "Поле должно быть заполнено";
	private static final String DOC_DATE = "Дата документа";

	public DocVerificationModule() {
		
	}

	/**
	 * Results with isError set are errors and the rest are warnings.
	 */
	private void addErrorOrWarning(List<DocVerificationResult> list, boolean isError, String fieldName, String description) {
		DocVerificationResult result = new DocVerificationResult();
		result.setError(isError);
		result.setFieldName(fieldName);
		result.setDescription(description);
		list.add(result);
	}

	private void checkAcc(List<DocVerificationResult> list, Account acc) {
		// The length check and the key check are independent, so one bad account can add two
		// results.
		if(!acc.getNumber().matches("\\d{20}"))
			addErrorOrWarning(list, true, "Счет "+acc.getNumber(), "Неверная длина счета");
		if(bic != 0) {
			// The account passes only if it equals what Utils.CheckAccount returns for this bank
			// code; the message shows both numbers.
			String rightAcc = Utils.CheckAccount(bic, acc.getNumber());
			if(!acc.getNumber().equals(rightAcc))
				addErrorOrWarning(list, true, "Счет "+acc.getNumber(), String.format("Неверный ключ счета. Указано %s, должно быть %s", acc.getNumber(), rightAcc));
		}
	}

	private void checkSum(List<DocVerificationResult> list, Double sum) {
		// Zero and negative sums are both errors.
		if(sum <= 0.)
			addErrorOrWarning(list, true, "Сумма "+Double.toString(sum), "Неверная сумма");
	}

	@Override
	public List<DocVerificationResult> checkDocument(IVerifiedDoc verifiedDoc) {
		if(verifiedDoc == null)
			return null;
		// A document of any other type makes Assert.isLegal throw IllegalArgumentException.
		Assert.isLegal(verifiedDoc instanceof ZpDoc);
		List<DocVerificationResult> list = new ArrayList<DocVerificationResult>();
		ZpDoc doc = (ZpDoc) verifiedDoc;
		doc.getHead();
		//check date
		Date docDate = new Date(Long.parseLong(doc.getDt()));
		// The date is stored as epoch milliseconds in a string. A document whose date equals
		// IConst.NULL_DATE skips both date checks.
		if(docDate != null && !docDate.equals(IConst.NULL_DATE)) {
			Calendar cal = Calendar.getInstance();
			// The limit is this moment minus 12 days. Run at noon on the 20th, a document dated
			// 11:00 on the 8th is older and gets the warning, while one dated 13:00 on the 8th
			// does not.
			cal.add(Calendar.DATE, -12);
			if(docDate.compareTo(cal.getTime()) < 0)
				addErrorOrWarning(list, false, "Дата документа", "Документ возможно устарел");
			cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			// The limit is this moment plus one day, so a date 24 hours or more ahead is flagged
			// and a later hour today is not.
			if(docDate.compareTo(cal.getTime()) >= 0)
				addErrorOrWarning(list, false, "Дата документа", "Документ c будущей датой");
		}
		// A null recipient list is treated as empty and adds no results.
		if(doc.getRecepients() != null)
			for(ZpRecepient recepient: doc.getRecepients()) {
				checkAcc(list, recepient.getPersonalAcc());
				checkSum(list, recepient.getSum());
			}
		return list;
	}

	public List<DocVerificationResult> checkRecepient(ZpRecepient recepient) {
		// A null recipient gives null rather than an empty list, just as a null document does in
		// checkDocument.
		if(recepient == null)
			return null;
		List<DocVerificationResult> list = new ArrayList<DocVerificationResult>();
		checkAcc(list, recepient.getPersonalAcc());
		return list;
	}

}
