/*
 * Editor input for the document list that carries a date range and a status flag, which the list
 * editor reads back through the getters. It is never persisted or adapted, and its name and
 * tooltip are the same fixed caption.
 */
package ru.telronor.bclient.ed101.editors;

import java.util.Date;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class DocListInput implements IEditorInput {

	private static final String DOC_LIST = "Список документов";
	private Date dateFrom;
	private Date dateTo;
	private boolean withStatus;
	
	public DocListInput(Date dateFrom, Date dateTo, boolean withStatus) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.withStatus = withStatus;
	}
	
	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return DOC_LIST;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return DOC_LIST;
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return null;
	}
	
	public Date getDateFrom() {
		return dateFrom;
	}
	
	public Date getDateTo() {
		return dateTo;
	}
	
	public boolean isWithStatus() {
		return withStatus;
	}
	
	/**
	 * Only withStatus feeds the hash, using the same two constants as Boolean.hashCode, so the
	 * result is 31 + 1231 = 1262 for true or 31 + 1237 = 1268 for false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (withStatus ? 1231 : 1237);
		return result;
	}
	
	/**
	 * Equality ignores both dates: two inputs with different ranges but the same withStatus
	 * compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DocListInput other = (DocListInput) obj;
		if (withStatus != other.withStatus)
			return false;
		return true;
	}

}
