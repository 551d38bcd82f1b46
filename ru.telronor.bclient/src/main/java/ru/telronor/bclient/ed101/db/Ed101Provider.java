/*
 * Reads and writes Ed101 payment documents in the ED101 table through JDBC. All callers share one
 * provider from getProvider, which also adds it to the application's list of providers of
 * documents to send. Listing methods start from getSelectSQL, add filters, and pass the rows to
 * convertResultSetToEntityList, which also loads each document's signature and completeness info
 * through other providers. save, saveStatus and delete change rows and then call
 * fireDocListChanged; save also writes the signature and a status-time record. New documents and
 * copies get today's date and a number from getNextDocNo2. The date range and status filter are
 * fields that must be set before populate or populateTyped runs.
 */
package ru.telronor.bclient.ed101.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.Application;
import ru.telronor.bclient.IDocNumberer;
import ru.telronor.bclient.common.Globals;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.db.AllDocProvider;
import ru.telronor.bclient.db.BanksDictProvider;
import ru.telronor.bclient.db.DatabaseException;
import ru.telronor.bclient.db.GenericProvider;
import ru.telronor.bclient.db.IDocCopyProvider;
import ru.telronor.bclient.db.IDocProvider;
import ru.telronor.bclient.db.ObjectValueProvider;
import ru.telronor.bclient.db.PayerDictProvider;
import ru.telronor.bclient.db.SignProvider;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Bank;
import ru.telronor.bclient.model.BanksDict;
import ru.telronor.bclient.model.BaseObject;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.DocCompleteInfo;
import ru.telronor.bclient.model.Ed101;
import ru.telronor.bclient.model.IStatusDoc;
import ru.telronor.bclient.model.ObjectValue;
import ru.telronor.bclient.model.OidGenerator;
import ru.telronor.bclient.model.Payer;
import ru.telronor.bclient.model.Sign;
import ru.telronor.bclient.model.VerificationStatus;

/**
 * Besides the generic document-provider contract, IDocCopyProvider lets this provider build a
 * fresh unsaved Ed101 from an existing one through getDocCopy.
 */
public class Ed101Provider extends GenericProvider
		implements IDocProvider, IDocCopyProvider<Ed101> {
	
	private Log log = LogFactory.getLog(Ed101Provider.class);
	
	/**
	 * Shared instance, created on the first getProvider call and returned on every later one.
	 */
	private static Ed101Provider instance;
	
	/**
	 * Pseudo-status for the status filter and the first entry of getDocStatuses; populate treats
	 * it as "every status except the three final ones" rather than as a value stored in the table.
	 */
	private static String ALL_DOCS = "(незавершенные)";
	/**
	 * Array from the most recent populate or populateTyped call; reset to null when a new load
	 * starts and by close.
	 */
	private Object[] fetched = null;
	
	/**
	 * Helper providers below are fetched lazily on first use, so each field stays null until the
	 * method that needs it runs.
	 */
	private BanksDictProvider bankProvider = null;
	private PayerDictProvider payerProvider = null;
	private SignProvider signProvider = null;
	private AllDocProvider allDocProvider = null;
	/**
	 * Status filter for populate: null selects only documents in the final statuses "исполнен",
	 * "отвергнут" and "не найден", ALL_DOCS selects every other status, and any other string must
	 * match exactly.
	 */
	private String status = null;
	/**
	 * Lower bound of the document date filter; populate calls getTime on it, so it has to be set
	 * before populate or populateTyped is called.
	 */
	private Date dateFrom = null;
	/**
	 * Optional upper bound; when null, the query has no upper date limit.
	 */
	private Date dateTo = null;
    
    private Application app = (Application) Globals.getApplication();
	
	/**
	 * Used by saveDocStatus to store the time a document got its current status.
	 */
	private ObjectValueProvider objectProvider = ObjectValueProvider.getProvider();
	
	public static Ed101Provider getProvider() {
		// On first use the new instance is added, under the list's own lock, to the application's
		// send-document providers, so documents it reports from getDocsToSend are picked up for
		// sending.
		if(instance==null) {
			instance = new Ed101Provider();
			/* Заносим данный провайдер в список провайдеров отправляемых документов */
			List list = Globals.getApplication().getSendDocProvidersList();
			synchronized (list) {
				list.add(instance);
			}
		}
		return instance;
	}
	
	@Override
	public void close() {
		// Drops the cached result before the base class releases its resources.
		this.fetched = null;
		super.close();
	}

    /**
     * Turns each row of a query built on getSelectSQL into an Ed101 and appends it to the list. It
     * reads columns by position, so the order of reads here must match the column order in
     * getSelectSQL exactly.
     */
    private void convertResultSetToEntityList(ResultSet rs, ArrayList<Ed101> list) throws DatabaseException {
        // Bank dictionary entries are looked up by BIC for both the payer and the payee of each
        // row.
        if (bankProvider==null) {
            bankProvider = BanksDictProvider.getProvider();
        }
        try {
            while (rs.next()) {
                Ed101 doc = new Ed101();
                int i=1;
                doc.setOid(rs.getString(i++));
                doc.setStatus(Utils.safeString(rs.getString(i++)));
                doc.getAccDoc().setDocDate(Utils.safeDate(rs.getDate(i++)));
                doc.getAccDoc().setDocNo(rs.getInt(i++));
                doc.setSum(rs.getDouble(i++));
                doc.setPaytKind(rs.getInt(i++));
                Customer payer = doc.getPayer();
                // When a BIC has no dictionary entry, the customer keeps whatever bank the new
                // Ed101 starts with.
                BanksDict dict = bankProvider.getBanksDictByBic(rs.getInt(i++));
                if(dict != null) payer.setBank(dict.toBank());
                payer.setName(Utils.safeString(rs.getString(i++)));
                payer.setInn(Utils.safeString(rs.getString(i++)));
                payer.setKpp(Utils.safeString(rs.getString(i++)));
                payer.getPersonalAcc().setNumber(Utils.safeString(rs.getString(i++)));
                Customer payee = doc.getPayee();
                dict = bankProvider.getBanksDictByBic(rs.getInt(i++));
                if(dict != null) payee.setBank(dict.toBank());
                payee.setName(Utils.safeString(rs.getString(i++)));
                payee.setInn(Utils.safeString(rs.getString(i++)));
                payee.setKpp(Utils.safeString(rs.getString(i++)));
                payee.getPersonalAcc().setNumber(Utils.safeString(rs.getString(i++)));
                doc.setPurpose(Utils.safeString(rs.getString(i++)));
                doc.setPriority(rs.getInt(i++));
                DepartmentalInfo di = doc.getDepartmentalInfo();
                di.setDrawerStatus(Utils.safeString(rs.getString(i++)));
                di.setCbc(Utils.safeString(rs.getString(i++)));
                di.setOkato(Utils.safeString(rs.getString(i++)));
                di.setPaytReason(Utils.safeString(rs.getString(i++)));
                di.setTaxPeriod(Utils.safeString(rs.getString(i++)));
                di.setDocNo(Utils.safeString(rs.getString(i++)));
                di.setDocDate(Utils.safeString(rs.getString(i++)));
                di.setTaxPaytKind(Utils.safeString(rs.getString(i++)));
                doc.setPacketOid(Utils.safeString(rs.getString(i++)));
                doc.setComment(Utils.safeString(rs.getString(i++)));
                int vs = rs.getInt(i++);
                // The stored code is used directly as an index into VerificationStatus.statuses,
                // so values outside the first-to-last code range stop the whole load with an
                // exception instead of causing an index error.
                if(vs<VerificationStatus.FIRST_STATUS.getCode() ||
                        vs>VerificationStatus.LAST_STATUS.getCode()) {
                    throw new DatabaseException(String.format("Неизвестный код проверки доукмента (%d)", vs), null);
                }
                doc.setVerificationStatus(VerificationStatus.statuses[vs]);
                doc.setSentTime(rs.getTimestamp(i++));
                doc.setKoduin(Utils.safeString(rs.getString(i++)));
                doc.setPacketHash(Utils.safeString(rs.getString(i++)));
                doc.setTypeDoc(rs.getInt(i++));
                doc.setOtherPayer(rs.getInt(i++));
                doc.setCodePurpose(Utils.safeString(rs.getString(i++)));
                doc.setKeyOwnerName(Utils.safeString(rs.getString(i++)));
                /* Загружаем ЭЦП документа */
                populateDocSign(doc);
                /* Загружаем информацию о комплекте документов */                
                populateDocCompleteInfo(doc);
                /* Сохраняем в лист */
                list.add(doc);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
    }

    /**
     * Lists 36 columns in the positional order that convertResultSetToEntityList reads. A column
     * added here must also be read there at the same place, and written in fillParameters and in
     * the insert and update statements in save.
     */
    private String getSelectSQL() {
        StringBuilder sb = new StringBuilder(
        		"select OID, STATUS, DOCDATE, DOCNO, SUMMA, PAYTKIND, PAYER_BANKBIC, PAYER_NAME,\n");
        sb.append("PAYER_INN, PAYER_KPP, PAYER_ACCOUNT,\n");
        sb.append("PAYEE_BANKBIC, PAYEE_NAME, PAYEE_INN, PAYEE_KPP, PAYEE_ACCOUNT, PURPOSE, PRIORITY,\n");
        sb.append("DRAWERSTATUS, CBC, OKATO, PAYTREASON, TAXPERIOD, TAXDOCNO, TAXDOCDATE, TAXPAYTKIND,\n");
        sb.append("POID, COMMENT, VERIFICATION_STATUS, SENT, KODUIN, PACKETHASH, TYPEDOC, OTHERPAYER, CODEPURPOSE, KEYOWNERNAME from ED101\n");
        return sb.toString();
    }
    
    /* Загружает документы за период с фильтром по статусу */
    public Object[] populate(boolean refetch) throws DatabaseException {
        // Clearing first means a failed load leaves no stale array in fetched.
        this.fetched = null;
        checkConnection();
        if (bankProvider==null) {
            bankProvider = BanksDictProvider.getProvider();
        }
        ArrayList<Ed101> list;
        try {
            StringBuilder sb = new StringBuilder(getSelectSQL());
            // Placeholders are appended in the same order they are bound below: the from-date, the
            // to-date only when set, then one or three status values depending on the filter.
            sb.append("where\n");
            sb.append("docdate>=? ");
            if(dateTo!=null) sb.append(" and docdate<=?");
            // With no filter, only finished documents are listed. With ALL_DOCS, the same three
            // statuses are excluded instead, so only unfinished documents remain.
            if(status==null) {
            	sb.append("and (status=? or status=? or status=?)");
            }else if(status.equals(ALL_DOCS)) {
            	sb.append("and not (status=? or status=? or status=?)");
            } else {
            	sb.append("and status=?");
            }
            sb.append("order by DOCDATE desc, DOCNO");                    
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int i=1;
            // Each setter advances i, so the status parameters land at index 2 when dateTo is null
            // and at 3 when it is set.
            ps.setDate(i++, new java.sql.Date(dateFrom.getTime()));
            if(dateTo!=null) ps.setDate(i++, new java.sql.Date(dateTo.getTime()));
            if(status==null) {
            	ps.setString(i++, "исполнен");
            	ps.setString(i++, "отвергнут");
            	ps.setString(i++, "не найден");
            }else if(status.equals(ALL_DOCS)) {
            	ps.setString(i++, "исполнен");
            	ps.setString(i++, "отвергнут");
            	ps.setString(i++, "не найден");
            } else {
            	ps.setString(i++, status);
            }
            ResultSet rs = ps.executeQuery();
            list = new ArrayList<Ed101>(101);
            convertResultSetToEntityList(rs, list);         
            rs.close();
            ps.close();

        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        this.fetched = list.toArray();
        return fetched;
    }
    
    
    
    /**
     * Runs the same query as populate, but returns a typed Ed101 array; fetched still gets the
     * untyped copy.
     */
    public Ed101[] populateTyped(boolean refetch) throws DatabaseException {
        this.fetched = null;
        checkConnection();
        if (bankProvider==null) {
            bankProvider = BanksDictProvider.getProvider();
        }
        ArrayList<Ed101> list;
        try {
            StringBuilder sb = new StringBuilder(getSelectSQL());
            sb.append("where\n");
            sb.append("docdate>=? ");
            if(dateTo!=null) sb.append(" and docdate<=?");
            if(status==null) {
            	sb.append("and (status=? or status=? or status=?)");
            }else if(status.equals(ALL_DOCS)) {
            	sb.append("and not (status=? or status=? or status=?)");
            } else {
            	sb.append("and status=?");
            }
            sb.append("order by DOCDATE desc, DOCNO");                    
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int i=1;
            ps.setDate(i++, new java.sql.Date(dateFrom.getTime()));
            if(dateTo!=null) ps.setDate(i++, new java.sql.Date(dateTo.getTime()));
            if(status==null) {
            	ps.setString(i++, "исполнен");
            	ps.setString(i++, "отвергнут");
            	ps.setString(i++, "не найден");
            }else if(status.equals(ALL_DOCS)) {
            	ps.setString(i++, "исполнен");
            	ps.setString(i++, "отвергнут");
            	ps.setString(i++, "не найден");
            } else {
            	ps.setString(i++, status);
            }
            ResultSet rs = ps.executeQuery();
            list = new ArrayList<Ed101>(100);
            convertResultSetToEntityList(rs, list);         
            rs.close();
            ps.close();

        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
        this.fetched = list.toArray();
        return list.toArray(new Ed101[list.size()]);
    }

    /* Получает количество подписанных п\п */
    public int getSignedEd101() throws DatabaseException{
    	this.checkConnection();
    	int i = 1;
    	try{
    		PreparedStatement ps = this.conn.prepareStatement("select count(*) from ED101 where status = ?");
    		ps.setString(1, "подписан");
    		ResultSet rs = ps.executeQuery();
    		rs.next();
    		i = rs.getInt(1);
    		rs.close();
    		ps.close();
    	}catch (SQLException e) {
    		throw new DatabaseException("Ошибка получения количества подписанных документов", e);
    	}
    	
    	return i;
    	
    }
    
	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	
	/** Получение уникальных статусов документа*/
	public String[] getDocStatuses() throws DatabaseException {
		this.checkConnection();
		ArrayList<String> list = new ArrayList<String>(3);
		list.add(ALL_DOCS);
            	try {
			Statement stmt = this.conn.createStatement();
			ResultSet rs = stmt.executeQuery("select distinct(status) from Ed101");
			while(rs.next()){	
				String status = Utils.safeString(rs.getString(1));
                if(status.equals("исполнен")) continue;
                list.add(status);
			}
			rs.close();
			stmt.close();
			
		}catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
		return list.toArray(new String[list.size()]);
	}

    /**
     * Binds every document field in the column order shared by the insert and update statements in
     * save, with the oid last. This order matches the insert, where OID is the final column, and
     * the update, where oid is the where parameter.
     */
    private void fillParameters(String oid, Ed101 doc, PreparedStatement ps) throws SQLException {
        int i=1;
        ps.setString(i++, Utils.sqlString(doc.getStatus()));
        ps.setDate(i++, Utils.toSqlDate(doc.getAccDoc().getDocDate()));
        ps.setInt(i++, doc.getAccDoc().getDocNo());
        ps.setDouble(i++, doc.getSum());
        ps.setInt(i++, doc.getPaytKind());
        Customer payer = doc.getPayer();
        // getBic is called on the bank without a null check, so both payer and payee must have a
        // bank set before saving.
        ps.setLong(i++, payer.getBank().getBic());
        ps.setString(i++, Utils.sqlString(payer.getName()));
        ps.setString(i++, Utils.sqlString(payer.getInn()));
        ps.setString(i++, Utils.sqlString(payer.getKpp()));
        ps.setString(i++, Utils.sqlString(payer.getPersonalAcc().getNumber()));
        Customer payee = doc.getPayee();
        ps.setLong(i++, payee.getBank().getBic());
        ps.setString(i++, Utils.sqlString(payee.getName()));
        ps.setString(i++, Utils.sqlString(payee.getInn()));
        ps.setString(i++, Utils.sqlString(payee.getKpp()));
        ps.setString(i++, Utils.sqlString(payee.getPersonalAcc().getNumber()));
        ps.setString(i++, Utils.sqlString(doc.getPurpose()));
        ps.setInt(i++, doc.getPriority());
        DepartmentalInfo di = doc.getDepartmentalInfo();
        ps.setString(i++, Utils.sqlString(di.getDrawerStatus()));
        ps.setString(i++, Utils.sqlString(di.getCbc()));
        ps.setString(i++, Utils.sqlString(di.getOkato()));
        ps.setString(i++, Utils.sqlString(di.getPaytReason()));
        ps.setString(i++, Utils.sqlString(di.getTaxPeriod()));
        ps.setString(i++, Utils.sqlString(di.getDocNo()));
        ps.setString(i++, Utils.sqlString(di.getDocDate()));
        ps.setString(i++, Utils.sqlString(di.getTaxPaytKind()));
        ps.setString(i++, Utils.sqlString(doc.getPacketOid()));
        ps.setString(i++, Utils.sqlString(doc.getComment()));
        ps.setInt(i++, doc.getVerificationStatus().getCode());
        // A missing sent time is stored as SQL NULL.
        ps.setTimestamp(i++, doc.getSentTime()!=null? new Timestamp(doc.getSentTime().getTime()) : null);
        // A payment code longer than 25 characters is cut to its first 25 before binding. The
        // shortened value is also written back into the document, so the caller sees the stored
        // form.
        if(doc.getKoduin()!=null) {
        	if(doc.getKoduin().length() > 25) doc.setKoduin(doc.getKoduin().substring(0, 25));
        	ps.setString(i++, Utils.sqlString(doc.getKoduin()));
        } else {
        	ps.setString(i++, null);
        }
        ps.setString(i++, Utils.sqlString(doc.getPacketHash()));
        ps.setInt(i++, doc.getTypeDoc());
        ps.setInt(i++, doc.getOtherPayer());
        ps.setString(i++, Utils.sqlString(doc.getCodePurpose()));
        ps.setString(i++, Utils.sqlString(doc.getKeyOwnerName()));
       	ps.setString(i++, Utils.sqlString(oid));
    }

    @Override
    public String save(Object obj) throws DatabaseException {
    	
    	log.info("Сохранение документа");
    	
    	Assert.isLegal(obj instanceof Ed101);
        Ed101 doc = (Ed101)obj;
        
        log.info(String.format("Документ №%d за дату %s", doc.getAccDoc().getDocNo(), Utils.dateToString(doc.getAccDoc().getDocDate())));
        
        checkConnection();
        // Only the "новый" and "подписан" statuses refresh the status time. Other statuses keep
        // the time already on the document, or get the current time later in saveDocStatus if none
        // is set.
        if (doc.getStatus().equals("новый") || 
        		doc.getStatus().equals("подписан")) doc.setStatusTime(new Date()); 
        String oid = doc.getOid();
        
        try {
            /* Проверим, надо ли инстертить или апдейтить документ */
            boolean isNew;
            // A document counts as new when it has no oid, or when its oid is not found in ED101.
            // In the second case a fresh oid replaces the one it carried.
            if (oid ==null || oid.equals("")) {
            	isNew = true;
            } else {
                PreparedStatement ps = conn.prepareStatement("select oid from ED101 where oid=?");
                ps.setString(1, oid);
                ResultSet rs = ps.executeQuery();
                isNew = !rs.next();
                rs.close();
                ps.close();
            }
            if (isNew) {
                // The new oid is set on the document only after the insert succeeds, so a failed
                // insert leaves the document's old oid in place.
                oid = OidGenerator.generate();
                StringBuilder sb = new StringBuilder(
                		"insert into ED101 (STATUS, DOCDATE, DOCNO, SUMMA, PAYTKIND,\n");
                sb.append("PAYER_BANKBIC, PAYER_NAME, PAYER_INN, PAYER_KPP, PAYER_ACCOUNT,\n");
                sb.append("PAYEE_BANKBIC, PAYEE_NAME, PAYEE_INN, PAYEE_KPP, PAYEE_ACCOUNT,\n");
                sb.append("PURPOSE, PRIORITY, DRAWERSTATUS, CBC, OKATO, PAYTREASON, TAXPERIOD,\n");
                sb.append("TAXDOCNO, TAXDOCDATE, TAXPAYTKIND, POID, COMMENT, VERIFICATION_STATUS, SENT, KODUIN, PACKETHASH, TYPEDOC, OTHERPAYER, CODEPURPOSE, KEYOWNERNAME, \n");
                sb.append("OID) values \n");
                sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                PreparedStatement ps = conn.prepareStatement(sb.toString());
                fillParameters(oid, doc, ps);
                ps.executeUpdate();
                ps.close();
                doc.setOid(oid);
                
                log.info("Документ успешно добавлен, oid="+oid);
                
            } else {
                StringBuilder sb = new StringBuilder("update ED101 set\n");
                sb.append("STATUS = ?, DOCDATE = ?, DOCNO = ?, SUMMA = ?, PAYTKIND = ?,\n");
                sb.append("PAYER_BANKBIC = ?, PAYER_NAME = ?, PAYER_INN = ?, PAYER_KPP = ?, PAYER_ACCOUNT = ?,\n");
                sb.append("PAYEE_BANKBIC = ?, PAYEE_NAME = ?, PAYEE_INN = ?, PAYEE_KPP = ?, PAYEE_ACCOUNT = ?,\n");
                sb.append("PURPOSE = ?, PRIORITY = ?, DRAWERSTATUS = ?, CBC = ?, OKATO = ?, PAYTREASON = ?, TAXPERIOD = ?,\n");
                sb.append("TAXDOCNO = ?, TAXDOCDATE = ?, TAXPAYTKIND = ?, POID = ?, COMMENT = ?, VERIFICATION_STATUS = ?, SENT = ?, KODUIN = ?, PACKETHASH=?, TYPEDOC=?, OTHERPAYER=?, CODEPURPOSE=?, KEYOWNERNAME=? \n");
                sb.append("where oid=?");
                PreparedStatement ps = conn.prepareStatement(sb.toString());
                fillParameters(oid, doc, ps);
                ps.executeUpdate();
                
                ps.close();
                log.info("Документ успешно обновлен, oid="+oid);
                
            }
            
            // Runs only after the row write has finished, so the signature and status record refer
            // to an oid that now exists in ED101.
            saveDocSign(doc);
            saveDocStatus(doc);
            
            log.info("Документ успешно сохранен");
            
            fireDocListChanged(Ed101.class);
            return (null); 
        } catch (SQLException e) {
        	
            log.error(String.format("Ошибка сохранения документа (%s): %s", e.getClass().getName(), e.getMessage()));
            
        	throw new DatabaseException("Ошибка получения данных", e);
        }
    }
    
    @Override
    public String saveStatus(Object obj) throws DatabaseException {
    	log.info("Сохранение статуса документа");
    	Assert.isLegal(obj instanceof Ed101);
        Ed101 doc = (Ed101)obj;
        log.info(String.format("Документ %s, статус %s", doc.getOid(), doc.getStatus()));
        checkConnection();
        try {
        	StringBuilder sb = new StringBuilder("update ED101 set\n");
           	sb.append("STATUS = ?\n");
          	sb.append("where oid=?");
           	PreparedStatement ps = conn.prepareStatement(sb.toString());
          	ps.setString(1, Utils.sqlString(doc.getStatus()));
                ps.setString(2, Utils.sqlString(doc.getOid()));
               	ps.executeUpdate();
               	ps.close();
               	log.info("Документ успешно сохранен");
               	fireDocListChanged(Ed101.class);
               	return (null);
        } catch (SQLException e) {
        	log.error(String.format("Ошибка сохранения статуса документа"));
        	throw new DatabaseException("Ошибка получения данных", e);
        }
    }
    
    /* Номер следующего документа от последней даты документа */
    private int getNextDocNo1(Date currDocDate) throws DatabaseException {
        checkConnection();
        int lastDocNo = 1;
        try {
            PreparedStatement ps = conn.prepareStatement("select max(docdate) from ED101");
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        Date lastDocDate = Utils.fromSqlDate(rs.getDate(1));
                        rs.close();
                        ps.close();
                        
                        // ps and rs are reassigned to the second query after the first is closed.
                        // The finally blocks then close the second statement and result set, and
                        // the earlier rs.close is repeated on the new one.
                        ps = conn.prepareStatement("select max(docno) from ED101 where docdate=?");
                        ps.setDate(1, Utils.toSqlDate(lastDocDate));
                        rs = ps.executeQuery();
                        rs.next();
                        // The highest number on the latest date; for example, if that date's
                        // documents are numbered up to 41, the next number is 42 when no numberer
                        // is set.
                        lastDocNo = rs.getInt(1);
                        /* Вычисляем следующий номер через нумератор, если он задан */
                        IDocNumberer numbering = ((Application)Globals.getApplication()).getDocNumberer();
                        if(numbering==null) {
                            lastDocNo++;
                        } else {
                            lastDocNo = numbering.getNextDocNo(currDocDate, lastDocDate, lastDocNo);
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally  {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения номера следующего документа", e);
        }
        return lastDocNo;
    }

    /* Номер следующего документа в пределах периода нумерации */
    private int getNextDocNo2(Date currDocDate) throws DatabaseException {
        checkConnection();
        /* Сначала получим наш нумератор */
        IDocNumberer numbering = ((Application)Globals.getApplication()).getDocNumberer();
        if(numbering==null) return getNextDocNo1(currDocDate);
        /* На какой период действует этот документ в принципе? */
        Date dtStart, dtEnd;
        dtStart = numbering.getStartPeriodDate(currDocDate);
        dtEnd = numbering.getEndPeriodDate(currDocDate);
        int lastDocNo = 0;
        /* Если даты начала и конца периода совпадают, берем максимальный номер
         * по всем документам.
         */
        if(dtStart.equals(dtEnd)) {
            try {
                PreparedStatement ps = conn.prepareStatement("select max(docno) from ED101");
                try {
                    ResultSet rs = ps.executeQuery();
                    try {
                        rs.next();
                        // max over no rows yields SQL NULL, which getInt reads as 0, so an empty
                        // table gives number 1.
                        lastDocNo = rs.getInt(1);
                    } finally {
                        rs.close();
                    }
                } finally  {
                    ps.close();
                }
                lastDocNo++;
            } catch (SQLException e) {
                throw new DatabaseException("Ошибка получения номера следующего документа", e);
            }
            return lastDocNo;
        }

        /* Иначе берем максимальный номер внутри периода нумерации. */
        try {
            // The period is half-open, including the start date and excluding the end date. For
            // example, if documents dated inside the period go up to number 57, the next number is
            // 58, even if a later period already has higher numbers.
            PreparedStatement ps = conn.prepareStatement("select max(docno) from ED101 where docdate>=? and docdate<?");
            ps.setDate(1, Utils.toSqlDate(dtStart));
            ps.setDate(2, Utils.toSqlDate(dtEnd));
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    rs.next();
                    lastDocNo = rs.getInt(1);
                } finally {
                    rs.close();
                }
            } finally  {
                ps.close();
            }

            lastDocNo++;
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения номера следующего документа", e);
        }

        return lastDocNo;
    }

    
    /**
     * Returns true when a different document, one with another oid, already uses the same number
     * on the same date. This lets a caller detect a duplicate number before saving.
     */
    public boolean getDocNo(int currDocNo, Date currDocDate, String oid) throws DatabaseException {
        checkConnection();
        boolean result = false;
        try {
            PreparedStatement ps = conn.prepareStatement("select docdate from ED101 where docdate=? and docno=? and not oid=?");
            ps.setDate(1, Utils.toSqlDate(currDocDate));
            ps.setInt(2, currDocNo);
            ps.setString(3,oid);
            ResultSet rs = ps.executeQuery();
            try {
                if(rs.next()) {
                    result = true;
                }
            } finally {
                rs.close();
                ps.close();
            }
        } catch (Exception e) {
            throw new DatabaseException("Ошибка получения номера следующего документа", e);
        }
        return result;
    }

    /**
     * Builds an unsaved document dated today with the time removed, numbered by getNextDocNo2,
     * with payment kind 0, priority 6, status "новый" and an empty payment code. It has no oid
     * yet, so the first save inserts it.
     */
    public Ed101 createAndInitialize() throws DatabaseException {
    	log.info("Создание нового платежного поручения");
    	checkConnection();
        Ed101 doc = new Ed101();
        Date dt = Utils.stripTimeFromDate(new Date());
        doc.getAccDoc().setDocDate(dt);
        doc.getAccDoc().setDocNo(getNextDocNo2(dt));
        
        log.info(String.format("Новое платежное поручение №%d, дата %s", doc.getAccDoc().getDocNo(), doc.getAccDoc().getDocDate()));
        
        doc.setPaytKind(0);
        doc.setPriority(6);
        doc.setStatus("новый");
        doc.setKoduin("");
        doc.setTypeDoc(0);
        /* Заполняем плательщика по умолчанию */
        if(payerProvider==null) payerProvider = PayerDictProvider.getProvider();
        // The payer is filled from the default payer dictionary entry only when one exists;
        // otherwise the new document keeps the payer Ed101 starts with.
        Payer payer = payerProvider.getDefaultPayer(false);
        if(payer!=null) {
            doc.setPayer(payer.toCustomer());
        }
        
        log.info(doc.toString());
        
        return doc;
    }

    /**
     * Loads the signatures stored for the document's oid and attaches only the first one, or null
     * when there is none.
     */
    private Sign populateDocSign(Ed101 doc) throws DatabaseException {
        Assert.isNotNull(doc);
        checkConnection();
        if(signProvider==null) signProvider = SignProvider.getProvider();
        // SignProvider is shared and filtered by its current document oid, which this line
        // overwrites for every later caller.
        signProvider.setDocOid(doc.getOid());
        Object[] signs = signProvider.populate(true);
        Sign sign = null;
        if (signs!=null && signs.length>0) {
            sign = (Sign)signs[0];
        }
        doc.setSign(sign);
        return sign;
    }

    /**
     * Attaches the completeness info that AllDocProvider reports for the document's oid.
     */
    private DocCompleteInfo populateDocCompleteInfo(Ed101 doc) throws DatabaseException {
        Assert.isNotNull(doc);
        checkConnection();
        if(allDocProvider==null) allDocProvider = AllDocProvider.getProvider();
        DocCompleteInfo info = allDocProvider.getDocCompleteInfo(doc.getOid());
        doc.setDocCompleteInfo(info);
        return info;
    }

    /**
     * A document without a signature has all stored signatures for its oid deleted; otherwise its
     * single signature is saved again.
     */
    private void saveDocSign(Ed101 doc) throws DatabaseException {
        Assert.isNotNull(doc);
        checkConnection();
        if(signProvider==null) signProvider = SignProvider.getProvider();
        if(doc.getSign()==null) {
            /* Удаляем все ЭЦП к данному документу */
            signProvider.setDocOid(doc.getOid());
            signProvider.delete(null);
        } else {
            /* На всякий случай еще раз сохраняем ЭЦП */
            signProvider.save(doc.getSign());
        }
    }

    /* Cохранение последнего статуса документа и времени присвоения этого статуса */
    private void saveDocStatus(Ed101 doc) throws DatabaseException {
    	Assert.isNotNull(doc);
        checkConnection();
        if(objectProvider==null) objectProvider = ObjectValueProvider.getProvider();
        ObjectValue object = new ObjectValue();
        object.setObjOid(doc.getOid());
        object.setName(doc.getStatus());
        if(doc.getStatusTime()==null) doc.setStatusTime(new Date());
        object.setValue(Utils.dateTimeToString(doc.getStatusTime()));
        objectProvider.prepareAndSave(object);
    }
    
    /**
     * Loads the documents with exactly the given status, oldest date first and then by number
     * within a date.
     */
    private ArrayList<Ed101> getDocsWithStatus(String status) throws DatabaseException {
    	checkConnection();
        try {
            StringBuilder sb = new StringBuilder(getSelectSQL());
            sb.append("where status=?\n");
            sb.append("order by DOCDATE, DOCNO");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            ps.setString(1, status);
            ResultSet rs = ps.executeQuery();
            ArrayList<Ed101> list = new ArrayList<Ed101>(10);
            convertResultSetToEntityList(rs, list);
            rs.close();
            ps.close();
            return list;
        } catch (SQLException e) {
        	throw new DatabaseException("Ошибка получения данных", e);
        }        
    }
    
    @Override
    public Iterable<BaseObject> getDocsToSend() throws DatabaseException {
    	// The double cast through a raw Iterable is needed because Java generics do not allow
    	// converting a list of Ed101 directly to an Iterable of BaseObject.
    	return (Iterable<BaseObject>) (Iterable)getDocsWithStatus("подписан");
    }
    
    @Override
    public Iterable<IStatusDoc> getIncompleteDocs() throws DatabaseException {
     	checkConnection();
        try {
            StringBuilder sb = new StringBuilder(getSelectSQL());
            sb.append("where not (status=? or status=? or status=? or status=? or status=?)\n");
            sb.append("or ((status=? or status=?) and sent>=?) \n");
            sb.append("order by DOCDATE, DOCNO");
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            int i=1;
            ps.setString(i++, "новый");
            ps.setString(i++, "подписан");
            ps.setString(i++, "исполнен");
            ps.setString(i++, "отвергнут");
            ps.setString(i++, "не найден");
            ps.setString(i++, "исполнен");
            ps.setString(i++, "отвергнут");
            // The cutoff is the current moment minus ten calendar days, time of day included. i is
            // not advanced after this bind because it is the last parameter.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -10);
            ps.setTimestamp(i,  new Timestamp(cal.getTime().getTime()));
            ResultSet rs = ps.executeQuery();
            ArrayList<Ed101> list = new ArrayList<Ed101>(10);
            convertResultSetToEntityList(rs, list);
            rs.close();
            ps.close();
            return (Iterable<IStatusDoc>)(Iterable)list;
        } catch (SQLException e) {
        	throw new DatabaseException("Ошибка получения данных", e);
        }
    }

    @Override
    public boolean isStored(Object[] keyValues) throws DatabaseException {
        Assert.isNotNull(keyValues);
        Assert.isLegal(keyValues.length==1 || keyValues.length==2);
        if(keyValues.length==1) {
            Assert.isLegal(keyValues[0] instanceof String);
        } else if(keyValues.length==2) {
            Assert.isLegal(keyValues[0] instanceof Date);
            Assert.isLegal(keyValues[1] instanceof Integer);
        }
        checkConnection();
        StringBuilder sb = new StringBuilder("select oid from ED101 where\n");
        if(keyValues.length==1) {
            sb.append("oid=?");
        } else {
            sb.append("docdate=? and docno=?");
        }
        try {
            PreparedStatement ps = conn.prepareStatement(sb.toString());
            if(keyValues.length==1) {
                ps.setString(1, (String)keyValues[0]);
            } else {
                ps.setDate(1, Utils.toSqlDate((Date)keyValues[0]));
                ps.setInt(2, (Integer)keyValues[1]);
            }
                        
            ResultSet rs = ps.executeQuery();
            boolean result = rs.next();
            rs.close();
            ps.close();
            return result;

        } catch (SQLException e) {
            throw new DatabaseException("Ошибка получения данных", e);
        }
    }

    @Override
    public void delete(Object obj) throws DatabaseException {
        Assert.isNotNull(obj);
        Assert.isLegal(obj instanceof Ed101);
        Ed101 doc = (Ed101)obj;
        String oid = doc.getOid();
        // A document that was never saved has no oid and no row, so nothing is deleted and no
        // change event fires.
        if (oid==null || oid.equals("")) return;        
        checkConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("delete from ED101 where oid=?");
            ps.setString(1, Utils.sqlString(oid));
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            throw new DatabaseException("Ошибка удаления", e);
        }
        /* Удаляем все ЭЦП к данному документу */
        if(signProvider==null) signProvider = SignProvider.getProvider();
        signProvider.setDocOid(oid);
        signProvider.delete(null);
        
        fireDocListChanged(Ed101.class);
    }

    
    @Override
	public DuplicateDocWrapper<Ed101> getDocCopy(Ed101 src)
			throws Exception {
		Ed101 dst=null;
		try {
			if (src==null) {
				log.error("src document is null");
				return null;
			}
			dst = new Ed101();
            dst.setPurpose(src.getPurpose());
            dst.setPriority(src.getPriority());
            dst.setKoduin(src.getKoduin());
            DepartmentalInfo departmentalInfo = new DepartmentalInfo();
            departmentalInfo.setDrawerStatus(src.getDepartmentalInfo().getDrawerStatus());
            departmentalInfo.setCbc(src.getDepartmentalInfo().getCbc());
            departmentalInfo.setOkato(src.getDepartmentalInfo().getOkato());
            departmentalInfo.setPaytReason(src.getDepartmentalInfo().getPaytReason());
            departmentalInfo.setTaxPeriod(src.getDepartmentalInfo().getTaxPeriod());
            departmentalInfo.setDocNo(src.getDepartmentalInfo().getDocNo());
            departmentalInfo.setDocDate(src.getDepartmentalInfo().getDocDate());
            departmentalInfo.setTaxPaytKind(src.getDepartmentalInfo().getTaxPaytKind());
            dst.setDepartmentalInfo(departmentalInfo);
            Customer payer = new Customer();
            payer.setName(src.getPayer().getName());
            Bank bank = new Bank();
            // The payer's and payee's banks, correspondent accounts and personal accounts must all
            // be non-null on src, because each is dereferenced without a check.
            bank.setName(src.getPayer().getBank().getName());
            bank.setBic(src.getPayer().getBank().getBic());
            Account corrAccount = new Account(src.getPayer().getBank().getCorrAccount().getNumber());
            bank.setCorrAccount(corrAccount);
            payer.setBank(bank);
            Account personalAcc = new Account(src.getPayer().getPersonalAcc().getNumber());
            payer.setPersonalAcc(personalAcc);
            payer.setInn(src.getPayer().getInn());
            payer.setKpp(src.getPayer().getKpp());
            dst.setPayer(payer);
            Customer payee = new Customer();
            payee.setName(src.getPayee().getName());
            bank = new Bank();
            bank.setName(src.getPayee().getBank().getName());
            bank.setBic(src.getPayee().getBank().getBic());
            corrAccount = new Account(src.getPayee().getBank().getCorrAccount().getNumber());
            bank.setCorrAccount(corrAccount);
            payee.setBank(bank);
            personalAcc = new Account(src.getPayee().getPersonalAcc().getNumber());
            payee.setPersonalAcc(personalAcc);
            payee.setInn(src.getPayee().getInn());
            payee.setKpp(src.getPayee().getKpp());
            dst.setPayee(payee);
            dst.setPaytKind(src.getPaytKind());
            dst.setSum(src.getSum());
            dst.setTypeDoc(src.getTypeDoc());
            dst.setOtherPayer(src.getOtherPayer());
            dst.setCodePurpose(src.getCodePurpose());
            dst.setKeyOwnerName(src.getKeyOwnerName());
            // The empty oid makes the first save insert the copy as a new row. Signature, packet
            // data and sent time are not carried over, and verification starts again as
            // NOT_VERIFIED.
            dst.setOid("");
            dst.setStatus("новый");
            dst.setComment("");
            Date dt = Utils.stripTimeFromDate(new Date());
            dst.getAccDoc().setDocDate(dt);
            // Like createAndInitialize, the copy is dated today and numbered within today's
            // numbering period, not with the source's date or number.
            dst.getAccDoc().setDocNo(getNextDocNo2(dt));
            dst.setVerificationStatus(VerificationStatus.NOT_VERIFIED);
            // With debug logging on, the whole new document is logged; otherwise only its number,
            // date and formatted sum are logged.
            if (log.isDebugEnabled()) {
    			log.debug(String.format("Сделана копия документа. Новый документ: %s", dst));
    		} else {
    			log.info(String.format("Сделана копия документа. Новый документ - Платежное поручение №%d на дату %s, сумма %s",
    					dst.getAccDoc().getDocNo(), Utils.dateToString(dst.getAccDoc().getDocDate()), 
    					app.getDecFmt().format(dst.getSum())));
    		}
	    return new DuplicateDocWrapper<Ed101>(dst,
				String.format("Платежное поручение №%d на дату %s, сумма %s.\n"+
						"Документ помещен в папку рабочих документов.", 
						dst.getAccDoc().getDocNo(), Utils.dateToString(dst.getAccDoc().getDocDate()),
						app.getDecFmt().format(dst.getSum())));
		}  catch (Exception e) {
			// Any failure, including a null part of src, is logged with its message and rethrown
			// unchanged to the caller.
			log.error("Ошибка при копировании документа: "+e.getMessage());
			throw e;
		}
		
	}
}
