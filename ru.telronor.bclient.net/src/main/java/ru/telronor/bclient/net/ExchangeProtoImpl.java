/*
 * Implements the client side of the exchange with the bank server. Each remote operation builds a
 * fresh ServiceExchange aimed at the servlet path on the scheme-and-host part of the configured
 * URL, and makes one call on it. The operation then reads that exchange's state flag and state
 * message. A false state becomes an ExchangeException carrying the server's message, while a
 * missing result, or a good state with a message other than "OK", comes back as null. startSession
 * validates the URL and proxy settings before the calls, and status messages go to listeners at
 * session start, session end and when a signed packet is sent. getServicesList works apart from
 * ServiceExchange: it fetches a plain-text list with Commons HttpClient, using the same proxy
 * settings.
 */
package ru.telronor.bclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.eclipse.core.runtime.ListenerList;

import ru.telronor.bclient.common.ConfigurationException;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.BankLoad;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Cash;
import ru.telronor.bclient.model.ClientAccess;
import ru.telronor.bclient.model.Credit;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.DocStatus;
import ru.telronor.bclient.model.DocumentConfirm;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.Letter;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.Statement;
import ru.telronor.bclient.model.ZpDoc;
import ru.telronor.bclient.server.exchange.ServiceExchange;

/**
 * Класс обмена с сервером банка через ServiceExchange<br>
 *
 */
public class ExchangeProtoImpl implements IExchange
{
  /**
   * Shared by both catch branches of getServicesList, so an HTTP protocol failure and an I/O
   * failure reach the caller with the same text and differ only in their cause.
   */
  private static final String SERVICE_LIST_GETTING_ERROR = "Ошибка получения списка служб";	// $NON-NLS$

  /** Таймаут сетевого соединения */
  private static final int DEFAULT_NETWORK_TIMEOUT = 60;
  /**
   * Pattern used to parse the date strings returned by getRemoteDate and getLastSprUpdateDate. It
   * is one instance field, so every call on this object parses through the same formatter.
   */
  private DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  /** Имя сервлета обработки обмена */
  private static final String SERVLET_NAME = "/cbcs/exchange3";	// $NON-NLS$


  /** Параметры прокси*/
  private ProxySettings proxySettings;

  /** Исходный URL сервиса */
  private String serviceUrl;

  /** Обработчики событий изменения состояния */
  private ListenerList listeners = null;
  /**
   * Set to true only when checkConfiguration passes both of its checks. Once true, startSession
   * skips validation, so URL or proxy changes made afterwards are not checked again.
   */
  private boolean configLoaded = false;


  /**
   * serviceUrl starts as null, so setServiceUrl must be called before any remote method, since
   * each of them goes through getServiceUrl().
   */
  public ExchangeProtoImpl(){
  }


  @Override
  public void setServiceUrl(String serviceUrl) {
    // Stored without checks; a null or malformed value is only caught by startSession or when
    // getServiceUrl parses it.
    this.serviceUrl = serviceUrl;
  }


  @Override
  public String getServiceUrl() {
    return serviceUrl.substring(0, serviceUrl.indexOf("/", serviceUrl.indexOf("//") + 2));
  }

  @Override
  public void setProxySettings(ProxySettings proxySettings) {
    // Takes effect from the next remote call, because getService passes the current settings to a
    // new ServiceExchange each time.
    this.proxySettings = proxySettings;

  }

  @Override
  public void startSession() throws ExchangeException
  {
    // Listeners are told about the start before validation, so they see it even when the
    // configuration turns out to be invalid.
    fireChangeStatusMessage("Начало обмена");	// $NON-NLS$
    // After a successful check the flag stays set, so repeated sessions validate only once.
    if (!configLoaded) {
      try {
        checkConfiguration();
      } catch (ConfigurationException e) {
        // The ConfigurationException becomes the cause, so callers of startSession deal with
        // ExchangeException only.
        throw new ExchangeException("Ошибка загрузки конфигурации", e);	// $NON-NLS$
      }
    }
  }

  @Override
  public void endSession() throws ExchangeException {
    // Only notifies listeners. This class keeps no connection object between calls, so there is
    // nothing to close here.
    fireChangeStatusMessage("Обмен завершен");	// $NON-NLS$
  }


  @Override
  public InputStream getSprUpdate(AuthenticationData authData, String sprId, Date startDate) throws ExchangeException, AccessViolationException {
    return null;
  }  // end <getSprUpdate>


	  /**
	   * The result of getConnectionResult is read from the given exchange after its request, so it
	   * describes that request. The plain Exception thrown here is wrapped by the caller's catch
	   * into an ExchangeException with the same text.
	   */
	  private void checkConnection(ServiceExchange service_exchange) throws Exception {

          if(!service_exchange.getConnectionResult())
              throw new Exception("Невозможно соединиться с Банком, проверьте соединение с сетью Интернет");
      }

  @Override
	public Calendar getRemoteDate(AuthenticationData authData) throws ExchangeException, AccessViolationException {
          try{
	  	// The address argument is ignored by getService; the URL is rebuilt there from
	  	// getServiceUrl().
	  	ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
	  	String sRet = service_exchange.getRemoteDate(authData);

                // проверка соединения с банком
                checkConnection(service_exchange);

	  	// An empty reply, a false state or a message other than "OK" all end the call. Only the
	  	// false state throws; the other cases return null.
	  	if(sRet.isEmpty()||!service_exchange.getState() || !service_exchange.getStateMesage().equals("OK")){
                  if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                  else return null;
                }

                Calendar calendar = Calendar.getInstance();
                // Text that does not match the formatter pattern makes parse throw ParseException,
                // which the catch below turns into an ExchangeException.
                calendar.setTime(formatter.parse(sRet)); // Пример формата: 05.07.2013 09:59:58

	  	return calendar;
          }
          catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }


  @Override
  public String sendTextPacket(AuthenticationData authData, Object obj) throws ExchangeException, AccessViolationException {

    return null;
  }  // end <sendTextPacket>

  @Override
  public Packet getPacketStatus(AuthenticationData authData, String poid) throws ExchangeException, AccessViolationException
  {
  	  try{

              ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
              // Unlike getRemoteDate, no connection check is made; failure shows only through the
              // state flag or an exception from the call.
              Packet packet = service_exchange.getPacketStatus(authData, poid);

              // Three ways to get no packet: a null packet, a false state, or a message other than
              // "OK". Of these, only the false state throws, and it does so with the server's
              // message as text. The others return null, so null means the server answered without
              // an error flag but gave nothing usable.
              if(  packet == null
                      || !service_exchange.getState()
                      || !service_exchange.getStateMesage().equals("OK") ){

                  if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                  else return null;
              }
              return packet;
         }
         catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }  // end <getPacketStatus>

  @Override
  public DocStatus getDocStatus(AuthenticationData authData, String docOid, String docTypeId) throws ExchangeException, AccessViolationException
  {
      try{
          ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
          // Looks up the status by document oid only; the result is returned as the server built
          // it.
          DocStatus result= service_exchange.getDocStatus(authData, docOid);
          if(  result == null
                  || !service_exchange.getState()
                  || !service_exchange.getStateMesage().equals("OK") ){

              if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
              else return null;
          }
          return result;
      }
      catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }  // end <getDocStatus>

	@Override
	public DocCompleteInfo getDocCompleteInfo(AuthenticationData authData, String docOid) throws ExchangeException, AccessViolationException
	{
		try{
			ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
			DocCompleteInfo result= service_exchange.getDocCompleteInfo(authData, docOid);
			// Same three-way test as the other lookups: a false state throws, while a null result
			// or a message other than "OK" with a good state yields null.
			if(  result == null
					|| !service_exchange.getState()
					|| !service_exchange.getStateMesage().equals("OK") ){

				if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
				else return null;
			}
			return result;
		}
		catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
	}  // end <getDocCompleteInfo>

  @Override
  public Extract getAccountExtract(AuthenticationData authData, String account, Date date) throws ExchangeException, AccessViolationException
  {
      try{
          ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
          // Asks for the extract of one account for a single date and returns one object, or null
          // under the shared checks.
          Extract result= service_exchange.getExtract(authData, account, date);
          if(  result == null
                  || !service_exchange.getState()
                  || !service_exchange.getStateMesage().equals("OK") ){

              if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
              else return null;
          }
          return result;
      }
      catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }   // end <getAccountExtract>

  @Override
  public Extract[] getAccountExtracts(AuthenticationData authData, String account, Date startDate, Date endDate) throws ExchangeException, AccessViolationException
  {
      try{
          ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
          // Range variant returning an array. Only null is tested, so an empty array with an "OK"
          // state is passed to the caller as is, unlike the list methods that turn an empty list
          // into null.
          Extract[] result= service_exchange.getExtracts(authData, account, startDate, endDate);
          if(  result == null
                  || !service_exchange.getState()
                  || !service_exchange.getStateMesage().equals("OK") ){
              if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
              else return null;
          }

          return result;
      }
      catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }  // end <getAccountExtracts>

  @Override
  public VersionInfo getVersionInfo(AuthenticationData authData, Date currBuildDate) throws ExchangeException, AccessViolationException
  {
      try{
          ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
          // Forwards the caller's build date; the VersionInfo object is returned unchanged when
          // the state checks pass.
          VersionInfo result= service_exchange.getVersionInfo(authData, currBuildDate);
          if(  result == null
                  || !service_exchange.getState()
                  || !service_exchange.getStateMesage().equals("OK") ){

              if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
              else return null;
          }
          return result;
      }
      catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }   // end <getVersionInfo>

  @Override
  public void addExchangeStatusListener(IExchangeStatusListener listener)
  {
  }

  @Override
  public void removeExchangeStatusListener(IExchangeStatusListener listener)
  {
  }

  @Override
  public ClientAccess getAccess(AuthenticationData authData) throws ExchangeException, AccessViolationException {

    try{
                ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                // The client's access rights come from getAccessDocumentTypes on the server side.
                ClientAccess result= service_exchange.getAccessDocumentTypes(authData);
                if(  result == null
                        || !service_exchange.getState()
                        || !service_exchange.getStateMesage().equals("OK") ){

                    if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                    else return null;
                }
                return result;
            }
            catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }

  @Override
  public void sendProcessList(AuthenticationData authData, String processes) throws ExchangeException, AccessViolationException
  {
	  try{
          ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
		  // Nothing is returned and neither the state flag nor the message is read; only an
		  // exception thrown by the call itself reaches the caller, wrapped in ExchangeException.
		  service_exchange.sendProcessList(authData, processes);
      }
      catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }   // end <sendProcessList>

  @Override
  public ZpDoc sendZpDoc(AuthenticationData authData, ZpDoc zpDoc, Sign signature) throws ExchangeException, AccessViolationException
    {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // Returns the document object the server sends back for the signed ZpDoc, not
                  // the argument passed in.
                  ZpDoc result= service_exchange.sendZpDoc(authData, zpDoc, signature);
                  if(  result == null
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public List<ZpDoc> getStatusZpDoc(AuthenticationData authData, List<ZpDoc> zpDocs_list) throws ExchangeException, AccessViolationException
    {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  List<ZpDoc> result= service_exchange.getStatusZpDoc(authData, zpDocs_list);
                  // An empty list counts the same as null here, so an "OK" answer with no statuses
                  // returns null rather than an empty list.
                  if(  result == null
                          || result.size() <=0
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public List<Letter> getLetter(AuthenticationData authData, String pathInFiles) throws ExchangeException, AccessViolationException
    {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // pathInFiles is forwarded as given. As with the status lists, an empty result
                  // with a good state becomes null.
                  List<Letter> result= service_exchange.getLetter(authData, pathInFiles);
                  if(  result == null
                          || result.size() <= 0
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public void sendLetterIds(AuthenticationData authData, List<Letter> letters) throws ExchangeException, AccessViolationException
    {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // Like sendProcessList, this only forwards the letters through sendGetLetterIds
                  // and does not inspect state; exceptions from the call are wrapped.
                  service_exchange.sendGetLetterIds(authData, letters);
           }
      catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public Letter sendLetter(AuthenticationData authData, Letter letter, Sign signature) throws ExchangeException, AccessViolationException
    {
      try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Returns the server's Letter for the signed letter, or null under the shared checks.
            Letter result= service_exchange.sendLetter(authData, letter, signature);
            if(  result == null
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){

                if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public Statement sendStatement(AuthenticationData authData, Statement statement, Sign signature) throws ExchangeException, AccessViolationException
    {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Same send-and-check flow as sendLetter, for a signed Statement.
            Statement result= service_exchange.sendStatement(authData, statement, signature);
            if(  result == null
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){

                if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public List<Letter> getStatusLetter(AuthenticationData authData, List<Letter> letters) throws ExchangeException, AccessViolationException
    {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Status refresh for a batch of letters. An empty answer list returns null, so callers
            // cannot tell "no updates" from "no usable answer".
            List<Letter> result= service_exchange.getStatusLetter(authData, letters);
            if(  result == null
                    || result.size() <=0
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){

                if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public Date getLastSprUpdateDate(AuthenticationData authData, String sprId) throws ExchangeException, AccessViolationException
    {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // Returns the last update date as text, which is then parsed with the same
                  // formatter as getRemoteDate; no connection check is made here.
                  String sRet = service_exchange.getLastSprUpdateDate(authData, sprId);

                   // An empty string, a false state or a message other than "OK" stop the parse.
                   // Only the false state throws.
                   if(sRet.isEmpty()||!service_exchange.getState() || !service_exchange.getStateMesage().equals("OK")){
                            if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                            else return null;
                         }

                          Calendar calendar = Calendar.getInstance();
                          calendar.setTime(formatter.parse(sRet)); // Пример формата: 05.07.2013 09:59:58

                          // The Calendar is used only to carry the parsed time, so the value
                          // returned equals what parse produced.
                          return calendar.getTime();
                  }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public List<BankLoad> getBankSprUpdate(AuthenticationData authData, String sprId, Date startDate) throws ExchangeException, AccessViolationException
    {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // The list of BankLoad records is returned even when empty, because only null is
                  // tested, unlike getStatusZpDoc.
                  List<BankLoad> result= service_exchange.getSprUpdate(authData, sprId, startDate);
                  if(  result == null
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public DocStatus sendSignedPacket(AuthenticationData authData, Sign sign, BaseObject bo) throws ExchangeException, AccessViolationException
  {
      // A null document gets the message without an oid.
      if(bo != null){
          // The document oid goes into the status text so listeners can tell which document is
          // being sent.
          fireChangeStatusMessage("Отправка документа "+bo.getOid());
      }else {
          fireChangeStatusMessage("Отправка документа");
      }

      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // The signature and document go out through ServiceExchange.sendTextPacket, and
                  // the answer is a DocStatus.
                  DocStatus result= service_exchange.sendTextPacket(authData, sign, bo);
                  // Besides the usual checks, the status must carry a non-empty pack oid. A status
                  // without one returns null when the state is good, and throws only when the
                  // state is false.
                  if(  result == null || result.getPackOid()==null || result.getPackOid().isEmpty()
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }  // end <sendSignedPacket>

  @Override
  public List<EdPacket> getEdPacketsStatus(AuthenticationData authData, HashMap<String, IStatusDoc> incompleteDocsCollection) throws ExchangeException, AccessViolationException
  {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // The map of incomplete documents keyed by string is forwarded unchanged; the
                  // packets are returned only if the state checks pass.
                  List<EdPacket> result= service_exchange.getEdPacketsStatus(authData, incompleteDocsCollection);
                  if(  result == null
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }

  @Override
  public DocumentConfirm sendDocumentsForConfirm(AuthenticationData authData, List<Ed101> docs) throws ExchangeException, AccessViolationException
  {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // Sends the list of Ed101 documents for confirmation and returns the server's
                  // DocumentConfirm, or null under the shared checks.
                  DocumentConfirm result= service_exchange.sendDocumentsForConfirm(authData, docs);
                  if(  result == null
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
              }
              catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }

  @Override
  public DocumentConfirm sendDocConfirmCode(AuthenticationData authData, String code, String code_id, List<Ed101> docs) throws ExchangeException, AccessViolationException
  {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // Passes the code and code_id together with the documents; the server's
                  // DocumentConfirm is returned under the same checks.
                  DocumentConfirm result= service_exchange.sendDocConfirmCode(authData, code, code_id, docs);
                  if(  result == null
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
  }

  @Override
  public void sendKey(AuthenticationData authData, String login, String pass, String keyId, String key, String typekey, String signature, String signKeyId) throws ExchangeException, AccessViolationException {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // The outcome is a boolean, so the null and "OK" tests used elsewhere do not
                  // apply.
                  boolean result= service_exchange.sendKey(authData, login, pass, keyId, key, typekey, signature, signKeyId);
                  // A false result throws either way: with the server's message if the state is
                  // false, otherwise with a fixed request-failed text.
                  if(  !result ){
                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else throw new Exception("Ошибка отправки запроса на новый ключ");
                  }
                  // Even a true result fails when the state flag is false. A message other than
                  // "OK" is not checked here.
                  if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public String getKey(AuthenticationData authData, String login, String pass, String keyId, String signature, String signKeyId) throws ExchangeException, AccessViolationException {

        try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  String result= service_exchange.getKey(authData, login, pass, keyId, signature, signKeyId);
                  // An empty string is treated like null: with a good state it returns null; with
                  // a false state it throws the server's message.
                  if(  result == null || result.isEmpty()
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

  @Override
  public String[] getServicesList(String url) throws ExchangeException
  {
    // A new client is built for each call, so proxy settings are read fresh every time.
    HttpClient http_client = new HttpClient();


    // The proxy is used only when settings exist, are enabled and name a non-empty host. The port
    // is not checked here, unlike in checkConfiguration.
    if (proxySettings != null && proxySettings.isEnabled() && !Utils.isStringNullOrEmpty(proxySettings.getHostName()))
    {
      if (proxySettings.isEnabledAuthorization())
      {
        UsernamePasswordCredentials creds = null;
        creds = new UsernamePasswordCredentials(proxySettings.getUser(), new String(proxySettings.getPassword()));

        // AuthScope.ANY offers these credentials to any host, port and realm that asks the client
        // for proxy authentication.
        http_client.getState().setProxyCredentials(AuthScope.ANY, creds);
      }
      HostConfiguration config = http_client.getHostConfiguration();
      config.setProxy(proxySettings.getHostName(), proxySettings.getPort());
    }

    GetMethod method = new GetMethod(url);
    // Up to 3 retries. The false flag means a request whose body was already fully sent is not
    // retried.
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

    try
    {
      // Execute the method.
      int statusCode = http_client.executeMethod(method);

      // Any status other than 200 yields null rather than an exception, so callers must handle a
      // null list.
      if (statusCode != HttpStatus.SC_OK)
        return null;

      // Read the response body.
      String responseText = method.getResponseBodyAsString().replaceAll("<.+>.*</.+>", "");

      if (responseText == null || responseText.isEmpty())
        return null;

      // Splits on CRLF only. The example above gives ["s1", "", "s2"]: empty middle entries are
      // kept, while trailing empty strings are dropped by split.
      return responseText.split("\r\n");

    }
    catch (HttpException e)
    {
      throw new ExchangeException(SERVICE_LIST_GETTING_ERROR, e);
    }
    catch (IOException e)
    {
      throw new ExchangeException(SERVICE_LIST_GETTING_ERROR, e);
    }
    finally
    {
      // Release the connection.
      method.releaseConnection();
    }
  }  // end <getServicesList>



  private void fireChangeStatusMessage(String message)
  {
    // With no listener list, status messages are silently dropped.
    if (listeners == null)
      return;

    // getListeners returns an array, so the loop runs over the listeners present at that moment.
    Object[] rls = listeners.getListeners();
    for (int i=0;i<rls.length;i++)
    {
      // Every registered listener must be an IExchangeStatusListener, or this cast throws
      // ClassCastException and stops the notification loop.
      IExchangeStatusListener listener = (IExchangeStatusListener)rls[i];
      listener.changeStatusMessage(message);
    }
  }

  private void checkConfiguration() throws ConfigurationException
  {
    // getServiceUrl and every remote call depend on this field, so a missing URL is rejected
    // before any call.
    if (serviceUrl == null)
      throw new ConfigurationException("URL сервиса неизвестен", null);	// $NON-NLS$

    if (proxySettings != null && proxySettings.isEnabled())
    {
      // An enabled proxy needs a non-empty host and a port above zero; a port of 0 or a negative
      // port is rejected.
      if(proxySettings.getHostName() == null || proxySettings.getHostName().isEmpty() || proxySettings.getPort() <= 0 )
        throw new ConfigurationException("Неверные настройки прокси-сервера, хост или порт не определен", null);	// $NON-NLS$
    }

    // Reached only after both checks pass, so a failed check leaves the flag false and the next
    // startSession validates again.
    configLoaded = true;
  }


  private void setupOptions()
  {
    if (proxySettings != null && proxySettings.isEnabled())
    {
    }
  }

  @Override
  public void sendHwKey(AuthenticationData authData, String code) throws ExchangeException, AccessViolationException
    {
          try{
                      ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                      // Same boolean handling as sendKey, with the same fixed error text when the
                      // result is false and the state is good.
                      boolean result= service_exchange.sendHwKey(authData, code);
                      if(  !result ){
                          if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                          else throw new Exception("Ошибка отправки запроса на новый ключ");
                      }
                      // A true result still throws if the state flag is false.
                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
            }
            catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public String getHwKey(AuthenticationData authData, String code) throws ExchangeException, AccessViolationException
    {

        try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // Like getKey: an empty or null code result with a good state returns null.
                  String result= service_exchange.getHwKey(authData, code);
                  if(  result == null || result.isEmpty()
                          || !service_exchange.getState()
                          || !service_exchange.getStateMesage().equals("OK") ){

                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else return null;
                  }
                  return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

   @Override
    public void sendCertificate(AuthenticationData authData, String login, String pass, String keyId, byte[] certificate, String typekey, String signature, String signKeyId) throws ExchangeException, AccessViolationException {
      try{
                  ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
                  // The certificate bytes are forwarded with the login and key data. A false
                  // result gives the server's message, or a fixed registration-failed text when
                  // the state is good.
                  boolean result= service_exchange.sendCertificate(authData, login, pass, keyId, certificate, typekey, signature, signKeyId);
                  if(  !result ){
                      if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                      else throw new Exception("Ошибка отправки запроса на регистрацию сертификата");
                  }
                  // As in sendKey, only the state flag is checked after a true result, not the
                  // "OK" message.
                  if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }



    // адрес сервиса всегда строится заново из getServiceUrl(), переданный адрес не используется
    private ServiceExchange getService(String address) {
        // Each call gets its own ServiceExchange, so the state flag and message read by the
        // callers belong to that single request and are never shared between operations.
        setupOptions();
        String url = getServiceUrl()+SERVLET_NAME;
        return new ServiceExchange(url, proxySettings);

    }

    @Override
    public List<Statement> getStatusStatement(AuthenticationData authData, List<Statement> statements) throws ExchangeException, AccessViolationException
    {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Empty or null status lists both become null under a good state; a false state throws
            // the server's message.
            List<Statement> result= service_exchange.getStatusStatement(authData, statements);
            if(  result == null
                    || result.size() <=0
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){

                if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public List<Cash> getStatusCash(AuthenticationData authData, List<Cash> cashs) throws ExchangeException, AccessViolationException
    {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Same list handling as getStatusStatement, for Cash items.
            List<Cash> result= service_exchange.getStatusCash(authData, cashs);
            if(  result == null
                    || result.size() <=0
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){

                if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public Cash sendCash(AuthenticationData authData, Cash cash, Sign signature) throws ExchangeException, AccessViolationException {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Returns the server's Cash for the signed document, or null under the shared checks.
            Cash result= service_exchange.sendCash(authData, cash, signature);
             if(  result == null
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){
                // The state message is printed to standard output before the branch, so it appears
                // both when this method throws and when it returns null.
                System.out.println(" { "+service_exchange.getStateMesage()+" } ");
                 if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

     @Override
    public List<Credit> getStatusCredit(AuthenticationData authData, List<Credit> cashs) throws ExchangeException, AccessViolationException
    {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Credit statuses follow the same empty-means-null rule as the other status lists.
            List<Credit> result= service_exchange.getStatusCredit(authData, cashs);
            if(  result == null
                    || result.size() <=0
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){

                if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

    @Override
    public Credit sendCredit(AuthenticationData authData, Credit cash, Sign signature) throws ExchangeException, AccessViolationException {
        try{
            ServiceExchange service_exchange = getService(getServiceUrl()+SERVLET_NAME);
            // Same flow as sendCash, for a Credit, including printing the state message on a
            // non-result.
            Credit result= service_exchange.sendCredit(authData, cash, signature);
             if(  result == null
                    || !service_exchange.getState()
                    || !service_exchange.getStateMesage().equals("OK") ){
                // Printed before deciding between the exception and the null return, as in
                // sendCash.
                System.out.println(" { "+service_exchange.getStateMesage()+" } ");
                 if(!service_exchange.getState()) throw new Exception(service_exchange.getStateMesage());
                else return null;
            }
            return result;
        }
        catch(Exception e){ throw new ExchangeException(e.getMessage(), e); }
    }

}
