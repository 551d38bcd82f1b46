package ru.telronor.bclient.commands;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.BcPlugin;
import ru.telronor.bclient.ISignableDocListPart;
import ru.telronor.bclient.common.ApplicationException;
import ru.telronor.bclient.common.ExceptionHandler;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.crypto.CryptoModuleFactory;
import ru.telronor.bclient.crypto.ICryptoModule;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.ExtractProvider;
import ru.telronor.bclient.db.IDataProvider;
import ru.telronor.bclient.dialogs.LoginDialog;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.CryptoProvider;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IPersistentObject;
import ru.telronor.bclient.model.ISignableDoc;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.IVerifiedDoc;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;

/**
 * Signs the documents selected in the active ISignableDocListPart. The Integer result tells how it
 * ended: 0 when signing ran, was declined at the final question or failed; 1 when the active part
 * is not a signable list; 2 when nothing was selected; 3 when every selected document was skipped;
 * 4 on verification errors; 5 or 6 when a confirmation was declined; 7 when the login was
 * cancelled.
 */
public class SignDocsMenuHandler extends AbstractHandler {

	private Log log = LogFactory.getLog(SignDocsMenuHandler.class);
	private static final String NO_DOC_SELECTED = "Для подписания выберите документы в списке с помощью указателя мыши, удерживаю клавишу Ctrl или Shift";
	private ExtractProvider extractProvider = ExtractProvider.getProvider();
	private String p12key;
    public SignDocsMenuHandler() {
	}

	/**
	 * Подписываем выделенные в списке документы.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if (window == null)
			return null;

		BcPlugin plugin = BcPlugin.getDefault();

		if (BcPlugin.isDebugging("ru.telronor.bclient/debug/SignDocAction"))
			log.trace("Вход в процедуру подписания");

		IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);

		if (part != null && (part instanceof ISignableDocListPart)) {
			// Начальная инициализация
			Iterable<ISignableDoc> docsToCheckSign = ((ISignableDocListPart) part).getSignableDocs();
			
			// Проверка статуса документов. Документы со статусом "исполнен", "отвергнут", "принято", "на исполнении", "прочитан", "доставлен" подписываться уже не могут
			// При этом пользователю сообщается, сколько конкретно не подписаных документов было выбрано для подписи
			// Используем интерфейс IStatusDoc
			int docCountToSign = 0; // Количество документов, подлежащих подписанию
			int docAlreadySignedCount = 0; // Информация о количестве документов, которые уже были подписаны ранее
			int docSkippedCount = 0; // Информация о количестве документов, которые были пропущены, так как в соответствии со статусом, их подписание недопустимо
			int docWithErrors = 0; 	 // Документы, при верификации которых обнаружены ошибки. Если такие есть, подписание прерывается.
			int docWithWarns = 0; 	// 	Документы, при верификации которых обнаружены замечания. Если такие есть, пользователю делается запрос на подтверждение.
			int docUnverified = 0;	// Документы, по которым верификация не выполнялась. Если такие есть, пользователю делается запрос на подтверждение.
			
			// First pass only counts. A document that is not an IStatusDoc never adds to
			// docCountToSign, though its verification status is still counted. Skipped statuses
			// stop before the verification check. For example, one "исполнен" document and two new
			// ones give docSkippedCount=1 and docCountToSign=2.
			for (ISignableDoc theSignableDoc : docsToCheckSign) {
				if (theSignableDoc instanceof IStatusDoc) {
					String status = ( (IStatusDoc) theSignableDoc ).getStatus();	
					   if (status.equals( "исполнен") ||
						   status.equals( "отвергнут") ||
						   status.equals( "принято") ||
						   status.equals( "на исполнении") ||
						   status.equals( "прочитан") ||
						   status.equals( "доставлен")
						   )
					   {
						   docSkippedCount++;
						   // Пропущенные документы не участвуют в проверке результатов верификации
						   continue;
					   } else { // Для всех прочих статусов документ остается подлежащим подписи
						// Отметим, что документ уже ранее был подписан
						   if (theSignableDoc.getSign() != null) 
							   docAlreadySignedCount++;
						   docCountToSign++;
					   }
				}
				// Проверим и резульраты верификации документов. Если есть документы с ошибками - подписание прерывается
				if (theSignableDoc instanceof IVerifiedDoc) {
					VerificationStatus status = ( (IVerifiedDoc) theSignableDoc ).getVerificationStatus();

					if (status == null || status == VerificationStatus.NOT_VERIFIED) {
						docUnverified++;
					} else if (status == VerificationStatus.ERROR) {
						docWithErrors++;
					} else if (status == VerificationStatus.WARN) {
						docWithWarns++;
					}
				}
			}

			if (BcPlugin.isDebugging("ru.telronor.bclient/debug/SignDocAction")) {
				log.trace(String.format( "docCountToSign=%d, docAlreadySignedCount=%d, docSkippedCount=%d" , docCountToSign, docAlreadySignedCount, docSkippedCount ));
				log.trace(String.format( "docUnverified=%d, docWithErrors=%d, docWithWarns=%d", docUnverified, docWithErrors, docWithWarns ));
			}				
			
			// A selection made only of documents without a status leaves both counters at zero and
			// gets the "nothing selected" message.
			if ( docCountToSign == 0 && docSkippedCount == 0 ) {
				
				MessageDialog.openInformation(
						window.getShell(),
						"Информация",
						NO_DOC_SELECTED);
				
				return new Integer(2);

			} else if ( docCountToSign == 0 && docSkippedCount > 0 ) {
				
				MessageDialog dlg = new MessageDialog(
						window.getShell(), 
						"Информация", 
						null, 
						"Выбранные документ(ы) не могут быть подписаны", 
						MessageDialog.INFORMATION, 
						new String[] { "OK" }, 
						0);
				dlg.open();
			
				return new Integer(3);
			
			}
			
			// Errors abort before any question is asked. Then unverified documents and then
			// warnings are confirmed, in that order. Declining either one returns without signing.
			if ( docWithErrors > 0 ) {
				
				MessageDialog.openError(window.getShell(),
						"Ошибка",
						String.format( "Среди выбранных документов есть документы, содержащие ошибки (%d).\nОперация прервана.", docWithErrors ) );
				
				return new Integer(4);
				
			}

			if ( docUnverified > 0 ) {

				if ( !MessageDialog.openConfirm(window.getShell(),
						  "Требуется подтверждение",
						  String.format( "Среди выбранных документов есть документы (%d), которые не проверялись.\nПродолжить?", docUnverified ) ) ) {
				
					return new Integer(5);
					
				}
			}
				
			if ( docWithWarns > 0 ) {

				if ( !MessageDialog.openConfirm(window.getShell(),
						  "Требуется подтверждение",
						  String.format( "Среди выбранных документов есть документы (%d), к которым есть замечания.\nПродолжить?", docWithWarns ) ) ) {
					
					return new Integer(6);

				}
			}

			// Теперь предложим пользователю подтвердить свой выбор документов для подписания
			String msg = String.format("Подписать %d документ(ов)? ", docCountToSign);
			if ( docAlreadySignedCount > 0 )
				msg += String.format("Внимание! Выбрано %d документ(ов), которые уже имеют подпись. В этом случае подпись будет заменена.", docAlreadySignedCount);
			
			// The dialog is built here but opened only after the credit check below. Button index
			// 0 is "Да".
			MessageDialog dlg = new MessageDialog(
				window.getShell(), 
				"Требуется подтверждение", 
				null, 
				msg, 
				MessageDialog.QUESTION, 
				new String[] { "Да", "Нет" }, 
				0);

			// Walks the whole selection again, including documents skipped above. One Ed101 with a
			// blocked credit sum above zero and typeDoc 0 is enough to ask once. A
			// DatabaseException for a document is printed and leaves the flag as it was.
			boolean CheckCredSum = false;
			/*проверяем наличие платежек, которые можно оплатить за счет кредитных средств*/ 
			for(ISignableDoc theSignableDoc : docsToCheckSign){		
				if (theSignableDoc instanceof Ed101){
					try {
						double LackofMoneyFlag = extractProvider.getActualSaldoFromDate(((Ed101)theSignableDoc).getPayer().getPersonalAcc().getNumber()).getSummaBlockedByCreditUser();
						/*есть заблокированная сумма кредитных средств и документ нужного типа*/
						if (LackofMoneyFlag > 0 && ((Ed101)theSignableDoc).getTypeDoc()==0)
							CheckCredSum = true;	
					
					}catch(DatabaseException e){
						e.printStackTrace();
					}
				}}	
			 
			
			/*и запрашиваем подтверждение*/
			if (CheckCredSum==true){										
				if ( !MessageDialog.openConfirm(window.getShell(),
					  "Требуется подтверждение",
					  String.format( "Среди выбранных документов есть документы, которые можно оплачивать за счет кредитных средств.\nПродолжить?", docWithWarns ) ) ) {
				
				return new Integer(6);}
				
			}
			
			try {

				if ( dlg.open() == 0 ) {

					// Пользователь подтвердил свой выбор документов
					// Выбор ключа
					ICryptoModule cm = null;
					Object key = null; // Закрытый ключ выбранной учетной записи
					String keyOwnerID = null; // Идентификатор владельца (пользователя) ключа
					String keyOwnerName = ""; // ФИО владельца (пользователя) ключа
					String subject = ""; // Наименование организации-владельца ключа
					

					LoginDialog loginDialog = new LoginDialog(window.getShell(), 1);
					boolean isPass = false;
					// The login dialog reopens after every failed attempt, such as a wrong
					// password or an unsuitable key. The loop is left with isPass true only
					// through the break. Cancelling leaves isPass false.
					while (loginDialog.open() == Window.OK) {
						try {
							// Получим криптомодуль выбранного провайдера
							cm = CryptoModuleFactory.getInstance(loginDialog.getKeysInfo().getProvider()); 
							// Откроем хранилище ключей и сертификатов выбранного ключа
							Object ks;
							
							// For BC the store is opened by the alias and the first alias inside
							// it is used. Other providers open by type and use the alias picked in
							// the dialog.
							if (loginDialog.getKeysInfo().getProvider() == CryptoProvider.BC) {
							ks = cm.openKeyStore(loginDialog.getKeysInfo().getAlias(), loginDialog.getPass());	
							}else {
							ks = cm.openKeyStore(loginDialog.getKeysInfo().getType(), loginDialog.getPass());	
							}
							
							String keyAlias;
							
							keyAlias = loginDialog.getKeysInfo().getAlias();
							if (loginDialog.getKeysInfo().getProvider() == CryptoProvider.BC)
							keyAlias = cm.getKeysAliases(ks)[0];
							String keyUsage = cm.getKeyUsage(ks, keyAlias);
							// A key without digitalSignature usage is rejected. The exception is
							// handled below and the login dialog opens again.
							if (!keyUsage.contains("digitalSignature"))
								throw new ApplicationException("Выбранный ключ " + keyAlias + " не подходит для подписания документов");
							key = cm.getPrivateKeyOfKeyStore(ks, keyAlias ); // закрытый ключ
							
							// Идентификатор владельца ключа
							keyOwnerID = cm.getKeyOwnerID( ks, keyAlias ); 
							
							/* имя владельца ключа берется из сведений о ключе;
							 * если его нет, используется subject сертификата
							 */
							String certCNInfo = cm.getKeysInfo(ks).get(0).getOrgName();
							keyOwnerName = Utils.getOwnerName(certCNInfo);
							// The store object is used as a java.security.KeyStore here, whatever
							// the provider.
							Certificate cert = ((KeyStore) ks).getCertificate(keyAlias);
							subject = cm.getCertsSubjectName(cert).toString(); 
							
							if (keyOwnerName == null || keyOwnerName.isEmpty())
								keyOwnerName = subject; 
							
							log.debug(keyOwnerID + ":" + keyOwnerName);
							System.out.println( keyOwnerID + ":" + keyOwnerName );
							Date date = new Date();
							Date NotAfter = cm.getNotAfter(ks, keyAlias);
							// The warning window starts 14 days before NotAfter. With NotAfter on
							// the 20th, the "ends soon" note shows after the 6th and before the
							// 20th, and the "expired" note shows after the 20th. Both are
							// information only, and signing goes on.
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(NotAfter); // конечная дата
							calendar.add(Calendar.DAY_OF_MONTH, -14);
							if (date.after(NotAfter))
								MessageDialog.openInformation(window.getShell(),
									"Проверка ключа",	"Сегодня "+Utils.dateToString(date)+".\n"+Utils.dateToString(NotAfter)+" закончилось  действие  вашего ключа!"
									);
							else if (date.after(calendar.getTime()) && date.before(NotAfter))
								MessageDialog.openInformation(window.getShell(),
										"Проверка ключа",	"Сегодня "+Utils.dateToString(date)+".\n"+Utils.dateToString(NotAfter)+" заканчивается действие вашего ключа!"
								);
						
							isPass = true;
							break; // Введен верный пароль, данные получены
						} catch (Exception e) {
							ExceptionHandler.handleException(e);
							isPass = false;
						}
					}
					if (!isPass)
						return new Integer(7); // Пользователь отменил ввод пароля
					
					// Теперь пользователь ввел верный пароль, и ключ получен
					// Обработаем все документы, выбранные для подписания
					for (ISignableDoc theSignableDoc : docsToCheckSign) { 
						
						// The same statuses as in the first pass are skipped here.
						if (theSignableDoc instanceof IStatusDoc) {
							String status = ((IStatusDoc) theSignableDoc).getStatus();	
							if (status.equals( "исполнен") ||
								status.equals( "отвергнут") ||
								status.equals( "принято") ||
								status.equals( "на исполнении") ||
								status.equals( "прочитан") ||
								status.equals( "доставлен")
							) {
								if (BcPlugin.isDebugging( "ru.telronor.bclient/debug/SignDocAction") )
									log.debug(String.format("Пропущен %s", theSignableDoc.toString()));	
								
								continue;
							}
						}
							
						if (BcPlugin.isDebugging( "ru.telronor.bclient/debug/SignDocAction") )
							log.info(String.format("Обрабатывается %s", theSignableDoc.toString()));
						
						// Обнуление подписи
						theSignableDoc.setSign(null);
						// The signature is cleared above, and the payer name here, before the
						// document is stored. So the signed bytes hold neither an earlier
						// signature nor the owner name, which is set again only after signing. The
						// check matches the exact class, so subclasses are not cleared.
						if (theSignableDoc.getClass() == Ed101.class) 
						((Ed101)theSignableDoc).setKeyOwnerName("");
						
						// Сериализация документа перед подписанием
						String storePath = plugin.getSigDocStore().storeBaseObject((BaseObject) theSignableDoc);
						// The signature covers the bytes read back from the store by oid, which is
						// the form just stored.
						log.info(storePath);
						// Получаем подпись
						// Для получения представления документа в виде массива байт вызываем BcPlugin.getSigDocStore().readBaseObjectToByteArray()
						byte[] signBytes = cm.getDataSignature(
								plugin.getSigDocStore().readBaseObjectToByteArray(((BaseObject) theSignableDoc).getOid()),
								key); 

						Sign sign = new Sign(
								((BaseObject) theSignableDoc).getOid(),
								keyOwnerID,
								new Date(), 
								signBytes);
						sign.setAlgName(cm.getSignAlgName(key));
						// Credits carry the certificate subject. Every other document carries the
						// key owner name.
						sign.setKeyOwnerName(theSignableDoc.getClass() == Credit.class ? subject : keyOwnerName);
						theSignableDoc.setSign(sign);
						
						/* вызываем е-sign для кредита */
						if (theSignableDoc.getClass() == Credit.class) {
							System.out.println("---------------------------------------------");
							Credit cr = (Credit)theSignableDoc;
							
							System.out.println(loginDialog.getKeysInfo().getAlias());
							
							System.out.println(cr);
							// Only credits whose dictionary id is 2 start the external process. It
							// is started and not waited on, and its result is not checked. Its
							// relative paths resolve against the working directory.
							if (cr.getCreditDic().getId() == 2) {
							final ProcessBuilder p = new ProcessBuilder(String.join(File.separator, "jre8", "bin", "java"), "-jar", "plugins" + File.separator + "ru.telronor.bclient.esign_1.0.3.jar", cr.getOid() ,
									loginDialog.getKeysInfo().getAlias().replace(".p12", ""), loginDialog.getPass());						
								// Пароль (последний аргумент) в вывод не попадает
								System.out.println(p.command().subList(0, p.command().size() - 1));
							p.start();
							System.out.println(p.toString());
							}							
							System.out.println("==============================================");
						}
							
							
						// Если документ является платежкой, вводим ФИО плательщика - владельца ключа
						if (theSignableDoc.getClass() == Ed101.class) { 
							((Ed101) theSignableDoc).setKeyOwnerName(keyOwnerName);
						}
						
						// Установка статуса документа "подписан"
						if (theSignableDoc instanceof IStatusDoc) 
							((IStatusDoc) theSignableDoc).setStatus( "подписан");

						// Сохранение документа в БД
						if (theSignableDoc instanceof IPersistentObject) {
							 
							// The document is saved only when a provider is registered for its
							// exact class. Otherwise its new sign and status stay in memory only.
							IDataProvider docDataProvider = ((Application) Globals.getApplication()).getDocMetadata().getDataProvider(theSignableDoc.getClass());
							if (docDataProvider != null) 
								docDataProvider.save(theSignableDoc);
						    
						}
					}						
					
				} 

			} catch (Exception e) {
				// Any exception stops the remaining documents. Documents processed before it keep
				// their saved state. After the dialog the method still returns 0.
				IStatus status = new Status(Status.ERROR,
						"ru.telronor.bclient",
						1,
						e.getMessage(),
						e);
				ErrorDialog.openError(window.getShell(), "Ошибка",
						"Ошибка при подписании документа", status);
			}

			if (BcPlugin.isDebugging( "ru.telronor.bclient/debug/SignDocAction") )
				log.trace("Выход из процедуры подписания");
					
			return new Integer(0);
		}
		return new Integer(1);		
	}
}
