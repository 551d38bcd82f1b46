/*
 * Exposes a document list's selection and report template, and edits the selected document.
 */
package ru.telronor.bclient;

import java.util.Collection;

public interface IDocListPart
{
	public Object getSelectedDoc();
	public Collection<Object> getSelectedDocs();
	public String getReportTemplate();
	void editSelectedDoc(boolean readOnly) throws Exception;
}
