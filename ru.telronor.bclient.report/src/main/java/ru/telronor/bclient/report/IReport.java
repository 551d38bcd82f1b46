/*
 * Declares the single reporting operation: fill a named report with a collection of objects and
 * parameters.
 */
package ru.telronor.bclient.report;

import java.util.Collection;
import java.util.Map;

public interface IReport {
	public void prepareDocsForPrintAndPreview(String jrxmlName, Collection<Object> printObjectCollection, Map parameters) throws ReportException;	
}
