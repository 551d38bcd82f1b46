/*
 * Holds one current selection and tells every registered listener each time it is set, so any site
 * that needs an ISelectionProvider can use it and feed it from its own widgets.
 */
package ru.telronor.bclient.common;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Поставщик выделения для сайта редактора: хранит выделение и извещает слушателей о его смене.
 */
public class SelectionProviderAdapter implements ISelectionProvider {
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();
	/**
	 * Starts as the empty structured selection, so getSelection is not null before the first set.
	 */
	private ISelection selection = StructuredSelection.EMPTY;

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	public ISelection getSelection() {
		return selection;
	}

	/**
	 * Listeners are told on every call, even when the new selection equals the old one; a null
	 * argument is stored as given.
	 */
	public void setSelection(ISelection selection) {
		this.selection = selection;
		// The event is built from getSelection(), so an override of it in a subclass decides what
		// listeners receive.
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		// ListenerList ignores a listener added twice, so each one is called once per change.
		for (ISelectionChangedListener listener : listeners)
			listener.selectionChanged(event);
	}
}
