package ru.telronor.bclient.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Модель типов документов для отображения на основном дереве rcp.
 *
 */

public class DocTypeModel {
    // единственный экземпляр модели.
    private static DocTypeModel model;
    /**
     * Set once the singleton's tree is built; after that, initializeModel returns at once on every
     * later call.
     */
    private static boolean initialized = false;
    /**
     * Корень дерева типов документов
     */
    private DocTypesGroup rootGroup;
    /**
     * Корень дерева платежных документов
     */
    private DocTypesGroup rubDocs;
    /**
     * Корень дерева счетов
     */
    private DocTypesGroup extractDocs;

    private DocTypesGroup sprDocs;

    private DocTypesGroup correspondence;

    private DocTypesGroup statements;

    private DocTypesGroup zpproject;
    /**
     * Корень дерева функций для работы с ключами
     */
    private DocTypesGroup keys;

    private boolean accessEd101;

    private boolean accessExtract;

    private boolean accessMessage;

    private boolean accessSpr;

    private boolean accessZpDoc;

    /**
     * Keys are action ids, and values are an IAction or a delegate; executeAction tells them apart
     * by type.
     */
    private Map actions = new HashMap(); // ActionID->IAction

    /**
     * Создание модели по информации, полученной из базы клиента по правам доступа
     */
    private DocTypeModel(boolean notAccessEd101, boolean notAccessExtract,
                         boolean notAccessMessage, boolean notAccessSpr,
                         boolean notAccessZpDoc) {
        // Преобразовать отрицание в позитив для участков с доступом
        this.accessEd101 = !notAccessEd101;
        this.accessExtract = !notAccessExtract;
        this.accessMessage = !notAccessMessage;
        this.accessSpr = !notAccessSpr;
        this.accessZpDoc = !notAccessZpDoc;
    }

    /**
     * Приватный конструктор
     */
    private DocTypeModel() {
    }

    /**
     * Получение модели по информации, полученной из базы клиента по правам
     * доступа
     */
    static public DocTypeModel getModel(boolean notAccessEd101,
                                        boolean notAccessExtract, boolean notAccessMessage,
                                        boolean notAccessSpr, boolean notAccessZpDoc) {
        // Only the first getModel call, from either overload, builds the model; rights passed on
        // later calls are ignored.
        if (model == null) {
            model = new DocTypeModel(notAccessEd101, notAccessExtract,
                    notAccessMessage, notAccessSpr, notAccessZpDoc);
            // initializeModel must run before initialized is set, otherwise its own guard would
            // skip building the tree.
            model.initializeModel();
            initialized = true;

        }

        return model;
    }

    /**
     * Получение модели по умолчанию (все участки без доступа, только ключи)
     */
    static public DocTypeModel getModel() {
        // The no-argument constructor leaves all access flags false, so the tree gets only the
        // keys group.
        if (model == null) {
            model = new DocTypeModel();
            model.initializeModel();
            initialized = true;
        }
        return model;
    }


    /**
     * Инициализация - заполнение деревьев, в зависимости от полученных извне
     * данных о правах доступа
     */

    public void initializeModel() {
        // Stops the groups from being added twice to the same root.
        if (initialized) return;

        // root
        DocTypesGroup root = getRoot();

        // root->Платёжные документы
        if (accessEd101) {
            // Each group is created only when its right is granted; otherwise its field and getter
            // stay null.
            rubDocs = new DocTypesGroup(root, "Платежное поручение");
            root.addEntry(rubDocs);

            // root->Платёжные документы->Импорт
            rubDocs.addEntry(new DocTypesEntry(rubDocs, "Импорт документов",
                    "ru.telronor.bclient.actions.ImportAction"));

            // root->Платёжные документы->Рабочие
            rubDocs.addEntry(new DocTypesEntry(rubDocs, "Рабочие",
                    "ru.telronor.bclient.ed101.actions.DocListWithStatusAction"));

            // root->Платёжные документы->Завершенные
            rubDocs.addEntry(new DocTypesEntry(rubDocs, "Завершенные",
                    "ru.telronor.bclient.ed101.actions.DocListNoStatusAction"));
        }

        // root->Счета
        if (accessExtract) {
            extractDocs = new DocTypesGroup(root, "Счета");
            root.addEntry(extractDocs);

            // root->Счета->Выписки
            extractDocs.addEntry(new DocTypesEntry(extractDocs, "Выписки",
                    "ru.telronor.bclient.actions.ExtractAction"));

            // root->Счета->Список счетов
            extractDocs.addEntry(new DocTypesEntry(extractDocs, "Список счетов",
                    "ru.telronor.bclient.editors.payers"));

        }
        // The message right also controls the statements group below.
        if (accessMessage) {
            correspondence = new DocTypesGroup(root, "Переписка с банком");
            root.addEntry(correspondence);

            // root->Переписка->Сообщения от клиента
            correspondence.addEntry(new DocTypesEntry(correspondence,
                    "Исходящие сообщения",
                    "ru.telronor.bclient.actions.MessageAction"));

            // root->Переписка->Сообщения от банка
            correspondence.addEntry(new DocTypesEntry(correspondence,
                    "Входящие сообщения",
                    "ru.telronor.bclient.actions.MessageActionIn"));

            // No getter returns statements or zpproject; they are reachable only through the root.
            statements = new DocTypesGroup(root, "Заявления и заявки");
            root.addEntry(statements);

            // root->Заявления - Справка о любых неснижаемых остатках по счетам
            statements.addEntry(new DocTypesEntry(statements,
                    "Неснижаемый остаток",
                    "ru.telronor.bclient.actions.StatementAction"));

            // root->Заявка на выдачу наличных
            statements.addEntry(new DocTypesEntry(statements,
                    "Заявки на наличные",
                    "ru.telronor.bclient.actions.CashAction"));

            // root->Заявки на получение кредита
            statements.addEntry(new DocTypesEntry(statements,
                    "Заявления на получение кредита",
                    "ru.telronor.bclient.actions.CreditAction"));
        }

        if (accessZpDoc) {
            zpproject = new DocTypesGroup(root, "Зарплатный проект");
            root.addEntry(zpproject);

            // root->Зарплатный проект->Рабочие
            zpproject.addEntry(new DocTypesEntry(zpproject, "Рабочие",
                    "ru.telronor.bclient.actions.ZpWithStatusAction"));

            // root->Зарплатный проект->Завершенные
            zpproject.addEntry(new DocTypesEntry(zpproject, "Завершенные",
                    "ru.telronor.bclient.actions.ZpNoStatusAction"));
        }
        if (accessSpr) {
            sprDocs = new DocTypesGroup(root, "Справочники");
            root.addEntry(sprDocs);

            // root->Справочники->Справочник банков
            sprDocs.addEntry(new DocTypesEntry(sprDocs, "Справочник банков",
                    "ru.telronor.bclient.actions.banksdict"));

            // root->Справочники->Справочник корреспондентов
            sprDocs.addEntry(new DocTypesEntry(sprDocs,
                    "Справочник корреспондентов",
                    "ru.telronor.bclient.actions.PayeeDictAction"));
        }
        // root->Ключи
        keys = new DocTypesGroup(root, "Ключи");
        // Keys are added whatever the access rights, so the root always has at least this group.
        root.addEntry(keys);
        // root->Ключи->Обновление ключей
        keys.addEntry(new DocTypesEntry(keys, "Обновление ключей",
                "ru.telronor.bclient.actions.KeysAction"));
    }

    /**
     * Корень дерева типов документов
     */
    public DocTypesGroup getRoot() {
        // Creates the root on first use with a null parent; initializeModel fills it through this
        // getter.
        if (rootGroup == null) {
            rootGroup = new DocTypesGroup(null, "Все типы документов");
        }
        return rootGroup;
    }

    /**
     * Корень дерева платежных документов
     */
    public DocTypesGroup getRubDocs() {
        return rubDocs;
    }

    /**
     * Корень дерева сообщений
     */
    public DocTypesGroup getСorrespondence() {
        return correspondence;
    }

    /**
     * Корень дерева выписок
     */
    public DocTypesGroup getExtractDocs() {
        return extractDocs;
    }

    /**
     * Корень дерева справочников
     */
    public DocTypesGroup getSprDocs() {
        return sprDocs;
    }

    /**
     * Действие, соответствующее данному элементу дерева
     *
     * @param entry элемент дерева
     */
    public void executeAction(DocTypesEntry entry) {
        // Prints the entry name on every call, even when no action follows.
        System.out.println(entry.getName());
        // An entry with no action id or no registered action is ignored without error.
        if (entry.getActionID() == null) return;
        Object action = actions.get(entry.getActionID());
        if (action == null) return;
        // Types are checked in this order; delegates are run with a null action argument.
        if (action instanceof IAction) {
            ((IAction) action).run();
        } else if (action instanceof IActionDelegate) {
            ((IActionDelegate) action).run(null);
        } else if (action instanceof IWorkbenchWindowActionDelegate) {
            ((IWorkbenchWindowActionDelegate) action).run(null);
        }
    }

    /**
     * Регистрация действий для пунктов меню
     *
     * @param id     - идентификатор действия
     * @param action действие
     */
    public void registerAction(String id, IAction action) {
        // The id must match an actionID string used in initializeModel. A repeated id replaces the
        // earlier action.
        actions.put(id, action);
    }

    /**
     * Регистрация действий для пунктов меню
     *
     * @param id     - идентификатор действия
     * @param action делегат действия
     */
    public void registerAction(String id, IActionDelegate action) {
        actions.put(id, action);
    }

    /**
     * Регистрация действий окна для пунктов меню
     *
     * @param id     - идентификатор действия
     * @param action делегат действия окна
     */
    public void registerAction(String id, IWorkbenchWindowActionDelegate action) {
        actions.put(id, action);

    }

}
