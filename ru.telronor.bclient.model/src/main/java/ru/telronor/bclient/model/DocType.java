/*
 * Abstract node of the document type tree: subclasses supply the name and parent group, while the
 * image path is kept here and stays null until set.
 */
package ru.telronor.bclient.model;

import org.eclipse.core.runtime.PlatformObject;

public abstract class DocType extends PlatformObject {

    private String imagePath = null;

    /**
     * Название типа документов
     *
     * @return ИМЯ
     */
    public abstract String getName();

    public abstract DocTypesGroup getParent();

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
