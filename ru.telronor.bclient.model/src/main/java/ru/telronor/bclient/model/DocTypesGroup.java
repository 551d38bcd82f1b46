package ru.telronor.bclient.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Группа (узел) дерева типов документов: содержит вложенные группы и элементы.
 */
public class DocTypesGroup extends DocTypeFolder {

	private final String name;
	private final DocTypesGroup parent;
	private final List<DocType> entries = new ArrayList<DocType>();
	private final List<IDocTypesListener> listeners = new ArrayList<IDocTypesListener>();

	/**
	 * parent is null for the root of the tree.
	 */
	public DocTypesGroup(DocTypesGroup parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DocTypesGroup getParent() {
		return parent;
	}

	/**
	 * Children in the order they were added.
	 */
	public DocType[] getEntries() {
		return entries.toArray(new DocType[entries.size()]);
	}

	/**
	 * Adds a group or an entry and tells the listeners of this group and of every group above it.
	 * The entry argument of the notification is null when a group was added.
	 */
	public void addEntry(DocType entry) {
		entries.add(entry);
		fireDocTypesChanged(this, entry instanceof DocTypesEntry ? (DocTypesEntry) entry : null);
	}

	public void addDocTypesListener(IDocTypesListener listener) {
		listeners.add(listener);
	}

	private void fireDocTypesChanged(DocTypesGroup group, DocTypesEntry entry) {
		for (IDocTypesListener listener : listeners) {
			listener.docTypesChanged(group, entry);
		}
		if (parent != null) {
			parent.fireDocTypesChanged(group, entry);
		}
	}
}
