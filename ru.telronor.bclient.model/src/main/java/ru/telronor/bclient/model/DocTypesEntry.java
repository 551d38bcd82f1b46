package ru.telronor.bclient.model;

/**
 * Объекты-элементы дерева типов документов
 *
 */

public class DocTypesEntry extends DocType {
    /**
     * All fields are final and set once in the constructor.
     */
    private final String name;
    private final DocTypesGroup group;
    /**
     * id действия, вызванного при выборе типа документа
     */
    private final String actionID;

    /**
     * actionID is the key executeAction looks up; with null, selecting this entry does nothing.
     */
    public DocTypesEntry(DocTypesGroup group, String name, String actionID) {
        this.group = group;
        this.name = name;
        this.actionID = actionID;
    }

    /**
     * Наименование типа документов
     *
     * @return ИМЯ
     */
    public String getName() {
        return name;
    }

    /**
     * Родительская группа (узел)
     *
     * @return объект - родитель данного узла
     */
    public DocTypesGroup getParent() {
        return group;
    }

    /**
     * id действия, вызванного при выборе типа документа
     *
     * @return String
     */
    public String getActionID() {
        return this.actionID;
    }

}
