/*
 * Contract for the client's exchange with a remote service, configured with a service URL and
 * optional proxy settings. Almost every operation takes an AuthenticationData first and declares
 * both ExchangeException and AccessViolationException, so callers handle the two cases apart. The
 * session calls, getServicesList and the settings and listener methods do not take
 * AuthenticationData. For ZpDoc, Letter, Statement, Cash and Credit the operations come in pairs:
 * one sends a signed document and one fetches statuses for a list.
 */
package ru.telronor.bclient.net;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

public interface IExchange {
	/**
	 * Interface fields are implicitly public static final, so VERSION is a compile-time constant
	 * copied into calling classes, and changing it means recompiling them.
	 */
	int VERSION = 3;
	
	void setServiceUrl(String serviceUrl);
	String getServiceUrl();
	void setProxySettings(ProxySettings proxySettings);
	
	void startSession() throws ExchangeException;
	void endSession() throws ExchangeException;
	Calendar getRemoteDate(AuthenticationData authData) throws ExchangeException, AccessViolationException;
	String sendTextPacket(AuthenticationData authData, Object data) throws ExchangeException, AccessViolationException;
	DocumentConfirm sendDocumentsForConfirm(AuthenticationData authData, List<Ed101> data) throws ExchangeException, AccessViolationException;
	/**
	 * Takes a document id and a code alongside an Ed101 list, and returns the same DocumentConfirm
	 * type as sendDocumentsForConfirm.
	 */
	DocumentConfirm sendDocConfirmCode(AuthenticationData authData, String documentId, String code, List<Ed101> data)
			throws ExchangeException, AccessViolationException;
	/**
	 * Accepts any BaseObject with a separate Sign and answers with a DocStatus, whereas the typed
	 * send methods below return their own document type.
	 */
	DocStatus sendSignedPacket(AuthenticationData authData, Sign sign, BaseObject data) throws ExchangeException, AccessViolationException;
	Packet getPacketStatus(AuthenticationData authData, String packetId) throws ExchangeException, AccessViolationException;
	/**
	 * The values of the String-keyed map are the documents to check. Each returned EdPacket can
	 * hold one such IStatusDoc together with its Packet, DocStatus, DocCompleteInfo and hash.
	 */
	List<EdPacket> getEdPacketsStatus(AuthenticationData authData, HashMap<String,IStatusDoc> edPackets) throws ExchangeException, AccessViolationException;
	DocStatus getDocStatus(AuthenticationData authData, String docId, String digest) throws ExchangeException, AccessViolationException;
	/**
	 * getAccountExtract covers a single date, while getAccountExtracts takes a from/to range and
	 * returns an array rather than a List.
	 */
	Extract getAccountExtract(AuthenticationData authData, String account, Date date) throws ExchangeException, AccessViolationException;
	Extract[] getAccountExtracts(AuthenticationData authData, String account, Date dateFrom, Date dateTo) throws ExchangeException, AccessViolationException;
	DocCompleteInfo getDocCompleteInfo(AuthenticationData authData, String docId) throws ExchangeException, AccessViolationException;
	VersionInfo getVersionInfo(AuthenticationData authData, Date date) throws ExchangeException, AccessViolationException;
	/**
	 * For a given sprName, getLastSprUpdateDate returns a Date, getSprUpdate returns data from a
	 * date as a raw InputStream, and getBankSprUpdate returns it as a List of BankLoad.
	 */
	Date getLastSprUpdateDate(AuthenticationData authData, String sprName) throws ExchangeException, AccessViolationException;
	InputStream getSprUpdate(AuthenticationData authData, String sprName, Date date) throws ExchangeException, AccessViolationException;
	List<BankLoad> getBankSprUpdate(AuthenticationData authData, String sprName, Date date) throws ExchangeException, AccessViolationException;
	ClientAccess getAccess(AuthenticationData authData) throws ExchangeException, AccessViolationException;
	void sendProcessList(AuthenticationData authData, String data) throws ExchangeException, AccessViolationException;
	ZpDoc sendZpDoc(AuthenticationData authData, ZpDoc doc, Sign sign) throws ExchangeException, AccessViolationException;
	List<ZpDoc> getStatusZpDoc(AuthenticationData authData, List<ZpDoc> data) throws ExchangeException, AccessViolationException;
	List<Letter> getLetter(AuthenticationData authData, String equipmentId) throws ExchangeException, AccessViolationException;
	void sendLetterIds(AuthenticationData authData, List<Letter> data) throws ExchangeException, AccessViolationException;
	Letter sendLetter(AuthenticationData authData, Letter data, Sign sign) throws ExchangeException, AccessViolationException;
	List<Letter> getStatusLetter(AuthenticationData authData, List<Letter> data) throws ExchangeException, AccessViolationException;
	void addExchangeStatusListener(IExchangeStatusListener listener);
	void removeExchangeStatusListener(IExchangeStatusListener listener);
	/**
	 * Takes a service URL as an argument and no AuthenticationData, and declares only
	 * ExchangeException.
	 */
	String[] getServicesList(String serviceUrl) throws ExchangeException;
	/**
	 * Every key detail, including datetime and status, is a plain String, so formatting these
	 * values is left to the caller; nothing is returned.
	 */
	void sendKey(AuthenticationData authData,
				 String keyId,
				 String key,
				 String status,
				 String hostName,
				 String datetime,
				 String userName,
				 String comment)
			throws ExchangeException, AccessViolationException;

	/**
	 * The certificate is passed as the byte array pkcs12Certificate, with a password and validity
	 * bounds given as Strings.
	 */
	void sendCertificate(AuthenticationData authData,
						 String cn,
						 String hostname,
						 String password,
						 byte[] pkcs12Certificate,
						 String validFrom,
						 String validTo,
						 String additionalData)
			throws ExchangeException, AccessViolationException;

	String getKey(AuthenticationData authData,
				  String id,
				  String retrKey,
				  String advKey,
				  String machineName,
				  String userName)
			throws ExchangeException, AccessViolationException;
	/**
	 * sendHwKey posts one String and returns nothing. getHwKey takes an hwIdentCode, a value that
	 * AuthenticationData also carries, and returns a String.
	 */
	void sendHwKey(AuthenticationData authData, String sendHwKey) throws ExchangeException, AccessViolationException;
	String getHwKey(AuthenticationData authData, String hwIdentCode) throws ExchangeException, AccessViolationException;
	Statement sendStatement(AuthenticationData authData, Statement statement, Sign sign)
			throws ExchangeException, AccessViolationException;
	List<Statement> getStatusStatement(AuthenticationData authData, List<Statement> statement)
			throws ExchangeException, AccessViolationException;
	Cash sendCash(AuthenticationData authData, Cash cash, Sign sign)
			throws ExchangeException, AccessViolationException;
	List<Cash> getStatusCash(AuthenticationData authData, List<Cash> cash)
			throws ExchangeException, AccessViolationException;
	Credit sendCredit(AuthenticationData authData, Credit credit, Sign sign)
			throws ExchangeException, AccessViolationException;
	List<Credit> getStatusCredit(AuthenticationData authData, List<Credit> credit)
			throws ExchangeException, AccessViolationException;

	/**
	 * A class nested in an interface is implicitly public and static, so it is created with new
	 * IExchange.ProxySettings() and needs no IExchange instance. Fields start at Java defaults:
	 * both flags false, port 0 and the strings null.
	 */
	class ProxySettings {
		private boolean enabled;
		private String hostName;
		private int port;
		private boolean enabledAuthorization;
		private String user;
		private String password;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public String getHostName() {
			return hostName;
		}

		public void setHostName(String hostName) {
			this.hostName = hostName;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public boolean isEnabledAuthorization() {
			return enabledAuthorization;
		}

		public void setEnabledAuthorization(boolean enabledAuthorization) {
			this.enabledAuthorization = enabledAuthorization;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
}
