/*
 * Keeps a bank directory entry in a viewer when its BIC starts with the filter text or its
 * lowercased name contains it. An empty filter matches every entry, because every string starts
 * with "".
 */
package ru.telronor.bclient.editors;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import ru.telronor.bclient.model.BanksDict;

public class BanksDictEditorFilter extends ViewerFilter {

	private String filterString;
	
	public BanksDictEditorFilter(String filterString) {
		// The text is lowercased once here, so a null argument throws NullPointerException.
		this.filterString = filterString.toLowerCase();
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		BanksDict dict = (BanksDict) element;
		String bicString = Long.toString(dict.getBic());
		String name = dict.getName().toLowerCase();
		String filterBicString = filterString;
		if (!filterString.isEmpty()) {
			// a numeric filter loses its leading zeros, like the BIC string it is compared with
			try {
				// A filter of "0445" becomes "445". Non-numeric text such as letters stays
				// unchanged, so only the name test can match it.
				long l = Long.parseLong(filterBicString);
				filterBicString = Long.toString(l);
			} catch (NumberFormatException nfe) { }
		}
		
		return bicString.startsWith(filterBicString) || name.contains(filterString);
	}

}
