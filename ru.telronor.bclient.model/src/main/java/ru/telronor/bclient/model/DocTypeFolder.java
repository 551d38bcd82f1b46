package ru.telronor.bclient.model;

/**
 * Узел дерева типов документов, который можно раскрыть (папка). The tree view keeps the opened
 * flag in step with the tree and shows an open or closed folder icon from it.
 */
public abstract class DocTypeFolder extends DocType {

	private boolean opened = false;

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}
}
