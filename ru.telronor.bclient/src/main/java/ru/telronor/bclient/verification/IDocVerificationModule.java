package ru.telronor.bclient.verification;

import java.util.List;

import ru.telronor.bclient.model.IVerifiedDoc;

/**
 * Модуль выполняющий проверку документа в соответствии с правилами заданными для данного типа документов
 * 
 * 
 */

public interface IDocVerificationModule {
	/**
	 * The list holds errors and warnings; an empty list means nothing was found.
	 */
	public List<DocVerificationResult> checkDocument(IVerifiedDoc doc);
}
