package ru.telronor.bclient.db;

/**
 * Интерфейс к провайдеру БД для выполнения создания дублированного документа
 *
 */
public interface IDocCopyProvider <E> {

	/**
	 * Класс для возврата связи оригинального документа и дублированного
	 */
	public class DuplicateDocWrapper <E> {
		
		private E doc;
		
		private String docDescription;
		
		/**
		 * Both values are stored as given, with no null checks.
		 */
		public DuplicateDocWrapper(E doc, String docDescription){
			this.doc = doc;
			this.docDescription = docDescription;
		}
		
		/**
		 * @return the doc
		 */
		public E getDoc() {
			return doc;
		}
		
		/**
		 * @return the docDescription
		 */
		public String getDocDescription() {
			return docDescription;
		}
	}
	
	/**
	 * Создание копии документа 
	 * @param docOrig исходный документ
	 * @throws Exception 
	 */
	DuplicateDocWrapper<E> getDocCopy(E docOrig) throws Exception;
}
