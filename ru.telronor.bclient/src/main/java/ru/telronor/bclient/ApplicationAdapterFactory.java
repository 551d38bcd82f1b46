package ru.telronor.bclient;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import ru.telronor.bclient.model.DocTypesEntry;
import ru.telronor.bclient.model.DocTypesGroup;

/**
 * Lets workbench viewers get labels, icons and tree structure for document type groups and
 * entries. Any other object or adapter type gets null.
 */
public class ApplicationAdapterFactory implements IAdapterFactory {
	/**
	 * The casts below hold because getAdapter hands this adapter out only for DocTypesGroup
	 * objects.
	 */
	private IWorkbenchAdapter docTypeGroupAdapter = new IWorkbenchAdapter() {

		public Object[] getChildren(Object o) {
			DocTypesGroup group = (DocTypesGroup) o;
			return group.getEntries();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			DocTypesGroup group = (DocTypesGroup) object;
			String imgPath = group.getImagePath();
			// A group without its own image path gets the default group icon.
			if (imgPath == null) {
				return AbstractUIPlugin.imageDescriptorFromPlugin(
						"ru.telronor.bclient", "icons/doctypes.png");
			} else {
				return AbstractUIPlugin.imageDescriptorFromPlugin(
						"ru.telronor.bclient", imgPath);
			}
		}

		public String getLabel(Object o) {
			DocTypesGroup group = (DocTypesGroup) o;
			return group.getName();
		}

		public Object getParent(Object o) {
			DocTypesGroup group = (DocTypesGroup) o;
			return group.getParent();
		}

	};

	/**
	 * Адаптер для типов документов
	 */
	private IWorkbenchAdapter docTypeEntryAdapter = new IWorkbenchAdapter() {
		// Entries are leaves and never have children.
		public Object[] getChildren(Object object) {
			return new Object[0];
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			DocTypesEntry entry = (DocTypesEntry) object;
			String imgPath = entry.getImagePath();
			if (imgPath == null) {
				return AbstractUIPlugin.imageDescriptorFromPlugin(
						"ru.telronor.bclient", "icons/bullet_green.png");
			} else {
				return AbstractUIPlugin.imageDescriptorFromPlugin(
						"ru.telronor.bclient", imgPath);
			}
		}

		public String getLabel(Object object) {
			DocTypesEntry entry = (DocTypesEntry) object;
			return entry.getName();
		}

		public Object getParent(Object object) {
			DocTypesEntry entry = (DocTypesEntry) object;
			return entry.getParent();
		}
	};

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == IWorkbenchAdapter.class
				&& adaptableObject instanceof DocTypesGroup) {
			return docTypeGroupAdapter;
		} else if (adapterType == IWorkbenchAdapter.class
				&& adaptableObject instanceof DocTypesEntry) {
			return docTypeEntryAdapter;
		} else {
			return null;
		}
	}

	/**
	 * Must list every adapter type that getAdapter can return.
	 */
	public Class[] getAdapterList() {
		return new Class[] { IWorkbenchAdapter.class };
	}
}
