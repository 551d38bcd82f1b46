package ru.telronor.bclient.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Общая часть входов редакторов-списков: заголовок и ключ (строка фильтра и заголовок). Входы одного
 * класса с одинаковым ключом равны, поэтому повторное открытие активирует уже открытый редактор.
 * Вход не сохраняется между запусками (exists() == false).
 */
public abstract class SimpleEditorInput implements IEditorInput {
	protected final String filter;
	private final String name;

	protected SimpleEditorInput(String filter, String name) {
		this.filter = filter == null ? "" : filter;
		this.name = name;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return name;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return name;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		SimpleEditorInput other = (SimpleEditorInput) obj;
		return filter.equals(other.filter) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return 31 * filter.hashCode() + name.hashCode();
	}
}
