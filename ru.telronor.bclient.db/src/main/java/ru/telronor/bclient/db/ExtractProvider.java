/*
 * Reads and writes account statements, each made of one saldo row (balances and turnovers) and the
 * EXTRACTS transaction rows, keyed by date and account over the `conn` inherited from
 * GenericProvider. Callers set date and account, or dtIn, dtOut and account, on the shared
 * instance and then call populate or populateForPeriod. Each of those checks the fields, reads the
 * saldo first, then the transactions, and packs both into one Extract. save works the other way:
 * it deletes the rows for the extract's date and account, then inserts the saldo and each
 * transaction again. Other helpers list the accounts that have saldo rows, fetch saldo rows from a
 * given date, or fetch the latest saldo of an account.
 */
package ru.telronor.bclient.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Assert;

import ru.telronor.bclient.common.IConst;
import ru.telronor.bclient.common.Utils;
import ru.telronor.bclient.model.Account;
import ru.telronor.bclient.model.Customer;
import ru.telronor.bclient.model.DepartmentalInfo;
import ru.telronor.bclient.model.Extract;
import ru.telronor.bclient.model.Saldo;
import ru.telronor.bclient.model.Transaction;

/**
 * One shared provider per process, built on first call to getProvider. The date, period, account
 * and account-list fields are shared by every caller, so they must be set right before populate or
 * populateForPeriod runs.
 */
public class ExtractProvider extends GenericProvider {
	
	/**
	 * Created lazily by getProvider and kept from then on; the private constructor makes
	 * getProvider the only way to get an instance.
	 */
	private static ExtractProvider instance;
	
	/**
	 * Statement date used by populate; checkParameters rejects it when it is null or equals
	 * IConst.NULL_DATE.
	 */
	private Date date;  
	/**
	 * Start of the period for populateForPeriod; both queries use between, so rows on dtIn and on
	 * dtOut are both included.
	 */
	private Date dtIn;
	private Date dtOut;
	private List<String> accounts;
	/**
	 * Second key beside the date in both populate methods; it must be set and non-empty before
	 * either one runs.
	 */
	private String account;
	
	/**
	 * Bank dictionary used to turn payer and payee BICs into bank objects; fetched on the first
	 * populate call and reused after that.
	 */
	private BanksDictProvider bankProvider;

	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public List<String> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<String> accounts) {
		this.accounts = accounts;
	}

	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Date getDtIn() {
		return dtIn;
	}

	public void setDtIn(Date dtIn) {
		this.dtIn = dtIn;
	}

	public Date getDtOut() {
		return dtOut;
	}

	public void setDtOut(Date dtOut) {
		this.dtOut = dtOut;
	}

	/**
	 * Returns the same object on every call after the first, so field values set by one caller
	 * stay visible to the next.
	 */
	public static ExtractProvider getProvider() {
		if (instance == null) {
			instance = new ExtractProvider();
		}
		return instance;
	}
	
	private ExtractProvider() {
	}
	
	/**
	 * Guard for populate: date and account must both be present, otherwise a DatabaseException
	 * with a null cause is thrown before any statement is prepared.
	 */
	private void checkParameters() throws DatabaseException {
		if (date == null || date.equals(IConst.NULL_DATE)) {
			throw new DatabaseException("Не указана дата выписки", null);
		}
		if (account == null || account.equals("")) {
			throw new DatabaseException("Не указан счет выписки", null);
		}
	}
	
/**
 * Guard for populateForPeriod. before is strict, so dtIn equal to dtOut passes and asks for a
 * one-day period, while a dtOut one day earlier than dtIn is rejected. The date checks run first,
 * so when several fields are missing the start-date message is the one reported.
 */
private void checkPeriodParameters() throws DatabaseException {
		
		if (dtIn == null || dtIn.equals(IConst.NULL_DATE)) {
			throw new DatabaseException("Не указана начальная дата выписки за период", null);
		}
		if (dtOut == null || dtOut.equals(IConst.NULL_DATE)) {
			throw new DatabaseException("Не указана конечная дата выписки за период", null);
		}
		if (dtOut.before(dtIn)){
			throw new DatabaseException("Неправильно указан период выписки", null);
		}
		if (account == null || account.equals("")) {
			throw new DatabaseException("Не указан счета выписки за период", null);
		}
	}
	
	/**
	 * Выписка по счету account за дату date.
	 * @return массив из одного объекта, содержащего полную информацию выписки
	 * @throws DatabaseException 
	 */
	@Override
	public Object[] populate(boolean refetch) throws DatabaseException {
		// Both checks run before any statement is prepared, so a missing field never reaches the
		// database.
		checkConnection();
		checkParameters();
		Extract extract = null;
		try {

			PreparedStatement ps = conn.prepareStatement(
					"select PREVDT, INSUM, OUTSUM, DEBITTURN, CREDITTURN, TM, SUMBLOCK, ISSTOP, SUMBlOCKCRED from saldo where dt=? and account=?");
			try {
				int i;

				ps.setDate(1, Utils.toSqlDate(date));


				ps.setString(2, account);
				// Columns are read in select-list order, from index 1 (PREVDT) to index 9
				// (SUMBlOCKCRED). Adding or moving a column in the query means moving the matching
				// getter too.
				i = 1; 
				ResultSet rs = ps.executeQuery();
				try {
					// With no saldo row for the date and account, the method returns null instead
					// of an array, and the transaction query never runs.
					if (! rs.next()) {
						return null;
					}

					Saldo saldo = new Saldo();
					saldo.setAccount(account); // Присвоено не по ДБ
					saldo.setDate(date); 
					saldo.setPrevWorkDate(Utils.safeDate(rs.getDate(i++)));
					saldo.setInSum(rs.getDouble(i++));
					saldo.setOutSum(rs.getDouble(i++));
					saldo.setDebitTurn(rs.getDouble(i++));
					saldo.setCreditTurn(rs.getDouble(i++));
					saldo.setTm(rs.getTimestamp(i++));
					saldo.setSumBlock(rs.getDouble(i++));
					saldo.setStop(rs.getBoolean(i++));
					saldo.setSummaBlockedByCreditUser(rs.getDouble(i++));
					
					extract = new Extract();

					extract.setDate(date); 
					extract.setAccount(account); // Присвоено не по ДБ
					extract.setSaldo(saldo);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			
            // The extract built above always exists at this point, because the no-row case has
            // already returned.
            StringBuilder sb = new StringBuilder(
            		"select DOCTYPECODE, DOCDATE, DOCNO, SUMMA,\n");
            sb.append("PAYER_BANKBIC, PAYER_NAME, PAYER_INN, PAYER_KPP, PAYER_ACCOUNT,\n");
            sb.append("PAYEE_BANKBIC, PAYEE_NAME, PAYEE_INN, PAYEE_KPP, PAYEE_ACCOUNT,\n");
            sb.append("PURPOSE, PRIORITY, DRAWERSTATUS, CBC, OKATO, PAYTREASON, TAXPERIOD,\n");                        
            sb.append("TAXDOCNO, TAXDOCDATE, TAXPAYTKIND, DELIVERYDATE, KODUIN, CODEPURPOSE from EXTRACTS\n"); 
            sb.append("where dt=? and account=?\n");
            // Transactions come back ordered by amount, not by document number or time.
            sb.append("order by summa");
			ps = conn.prepareStatement(sb.toString());
			try {
				ps.setDate(1, Utils.toSqlDate(date));
				ps.setString(2, account); 
				// The dictionary is fetched here rather than in the constructor, on the first
				// populate or populateForPeriod call.
				if (bankProvider == null) {
					bankProvider = BanksDictProvider.getProvider();
				}
				ResultSet rs = ps.executeQuery();
				try {
					int i;
					List<Transaction> list = new ArrayList<Transaction>();
					while (rs.next()) {
						// The column index restarts at 1 for every row; the getters below follow
						// the 27-column select list in order.
						i = 1;
						Transaction tran = new Transaction();
						tran.setDocTypeCode(rs.getInt(i++));
						tran.getAccDoc().setDocDate(Utils.safeDate(rs.getDate(i++)));
						tran.getAccDoc().setDocNo(rs.getInt(i++));
						tran.setSum(rs.getDouble(i++));			
						// This query does not select dt, so every transaction gets the requested
						// statement date as its operation date.
						tran.setOpDate(date);					
								
						Customer cust = tran.getPayer();
						// The BIC column is read as a long and looked up in the bank dictionary;
						// the result becomes the customer's bank.
						cust.setBank(bankProvider.getBanksDictByBic(rs.getLong(i++)));
						cust.setName(Utils.safeString(rs.getString(i++)));
						cust.setInn(Utils.safeString(rs.getString(i++)));
						cust.setKpp(Utils.safeString(rs.getString(i++)));
						cust.setPersonalAcc(new Account(Utils.safeString(rs.getString(i++))));
						cust = tran.getPayee();
						cust.setBank(bankProvider.getBanksDictByBic(rs.getLong(i++)));
						cust.setName(Utils.safeString(rs.getString(i++)));
						cust.setInn(Utils.safeString(rs.getString(i++)));
						cust.setKpp(Utils.safeString(rs.getString(i++)));
						cust.setPersonalAcc(new Account(Utils.safeString(rs.getString(i++))));
						tran.setPurpose(Utils.safeString(rs.getString(i++)));
						tran.setPriority(rs.getInt(i++));
						
						DepartmentalInfo di = tran.getDepartmentalInfo();		
						di.setDrawerStatus(Utils.safeString(rs.getString(i++)));
						di.setCbc(Utils.safeString(rs.getString(i++)));
						di.setOkato(Utils.safeString(rs.getString(i++)));
						di.setPaytReason(Utils.safeString(rs.getString(i++)));
						di.setTaxPeriod(Utils.safeString(rs.getString(i++)));
						di.setDocNo(Utils.safeString(rs.getString(i++)));
						di.setDocDate(Utils.safeString(rs.getString(i++)));
						di.setTaxPaytKind(Utils.safeString(rs.getString(i++)));
						tran.setDeliveryDate(Utils.safeDate(rs.getDate(i++)));
						
						tran.setKoduin(Utils.safeString(rs.getString(i++)));
						tran.setCodePurpose(Utils.safeString(rs.getString(i++)));
						
						
						list.add(tran);
					}
					// toArray with an empty array returns a new array of the list's size; with no
					// transaction rows the extract gets an empty array, not null.
					Transaction[] trans = new Transaction[0];
					trans = list.toArray(trans);

					extract.setTransactions(trans);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {throw new DatabaseException( "Ошибка получения данных", e); 
		}
		// On success the result always holds exactly one Extract.
		return new Extract[] { extract };
	}
	
	/**
	 * Выписка по счету account за период с dtIn по dtOut.
	 * @return массив из одного объекта Extract, содержащего полную информацию выписки
	 * @throws DatabaseException 
	 */
	public Object[] populateForPeriod(boolean refetch) throws DatabaseException {
		checkConnection();
		checkPeriodParameters();
		Extract extract = null;
		try {

			PreparedStatement ps = conn.prepareStatement(
					"select PREVDT, INSUM, OUTSUM, DEBITTURN, CREDITTURN, TM, dt, SUMBLOCK, ISSTOP, SUMBlOCKCRED from saldo where (dt between ? and ?) and account=? order by dt");
			try {
				int i;

				ps.setDate(1, Utils.toSqlDate(dtIn)); 
				ps.setDate(2, Utils.toSqlDate(dtOut));
				ps.setString(3, account);
				i = 1; 
				ResultSet rs = ps.executeQuery();
				try {
					// Saldo rows come in date order: the first gives the opening balance, later rows
					// add their turnovers and the last gives the closing balance. No row at all returns null.
					if (! rs.next()) {
						return null;
					}

					Saldo saldo = new Saldo();
					saldo.setAccount(account); // Присвоено не по ДБ
					saldo.setPrevWorkDate(Utils.safeDate(rs.getDate(i++)));
					saldo.setInSum(rs.getDouble(i++));
					saldo.setOutSum(rs.getDouble(i++));
					saldo.setDebitTurn(rs.getDouble(i++));
					saldo.setCreditTurn(rs.getDouble(i++));
					saldo.setTm(rs.getTimestamp(i++));
					// The saldo date, PREVDT, TM, block sums and stop flag all come from the first
					// (earliest) row of the period.
					saldo.setDate(Utils.safeDate(rs.getDate(i++)));
					saldo.setSumBlock(rs.getDouble(i++));
					saldo.setStop(rs.getBoolean(i++));
					saldo.setSummaBlockedByCreditUser(rs.getDouble(i++));
					
					extract = new Extract();

					// Indices 3, 4 and 5 are OUTSUM, DEBITTURN and CREDITTURN. Example: three rows
					// with DEBITTURN 10, 20 and 5 and OUTSUM 100, 120 and 90 leave a debit turn of
					// 35 and an out sum of 90, while InSum keeps the first row's value.
					while (rs.next()) {
						saldo.setOutSum(rs.getDouble(3));
						saldo.setDebitTurn(saldo.getDebitTurn() + rs.getDouble(4));
						saldo.setCreditTurn(saldo.getCreditTurn() + rs.getDouble(5));
					}

					// The extract's date is the start of the period; dtOut is not stored on the
					// extract.
					extract.setDate(dtIn);
					extract.setAccount(account); // Присвоено не по ДБ

					extract.setSaldo(saldo);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			
            StringBuilder sb = new StringBuilder(
            		"select DOCTYPECODE, DOCDATE, DOCNO, SUMMA,\n");
            sb.append("PAYER_BANKBIC, PAYER_NAME, PAYER_INN, PAYER_KPP, PAYER_ACCOUNT,\n");
            sb.append("PAYEE_BANKBIC, PAYEE_NAME, PAYEE_INN, PAYEE_KPP, PAYEE_ACCOUNT,\n");
            sb.append("PURPOSE, PRIORITY, DRAWERSTATUS, CBC, OKATO, PAYTREASON, TAXPERIOD,\n");                        
            // Here dt sits between TAXPAYTKIND and DELIVERYDATE, so from that point on the reading
            // order is one column later than in populate.
            sb.append("TAXDOCNO, TAXDOCDATE, TAXPAYTKIND, dt, DELIVERYDATE, KODUIN, CODEPURPOSE from EXTRACTS\n"); 
            
            sb.append("where (dt between ? and ?) and account=?\n");
            sb.append("order by summa");
			ps = conn.prepareStatement(sb.toString());
			try {
				ps.setDate(1, Utils.toSqlDate(dtIn));
				ps.setDate(2, Utils.toSqlDate(dtOut));
				ps.setString(3, account); 
				if (bankProvider == null) {
					bankProvider = BanksDictProvider.getProvider();
				}
				ResultSet rs = ps.executeQuery();
				try {
					int i;
					List<Transaction> list = new ArrayList<Transaction>();
					while (rs.next()) {
						i = 1;
						Transaction tran = new Transaction();
						tran.setDocTypeCode(rs.getInt(i++));
						tran.getAccDoc().setDocDate(Utils.safeDate(rs.getDate(i++)));
						tran.getAccDoc().setDocNo(rs.getInt(i++));
						// Unlike populate, the operation date is not taken from a field; each row
						// supplies its own through the dt column read further down.
						tran.setSum(rs.getDouble(i++));			
								
						Customer cust = tran.getPayer();
						cust.setBank(bankProvider.getBanksDictByBic(rs.getLong(i++)));
						cust.setName(Utils.safeString(rs.getString(i++)));
						cust.setInn(Utils.safeString(rs.getString(i++)));
						cust.setKpp(Utils.safeString(rs.getString(i++)));
						cust.setPersonalAcc(new Account(Utils.safeString(rs.getString(i++))));
						cust = tran.getPayee();
						cust.setBank(bankProvider.getBanksDictByBic(rs.getLong(i++)));
						cust.setName(Utils.safeString(rs.getString(i++)));
						cust.setInn(Utils.safeString(rs.getString(i++)));
						cust.setKpp(Utils.safeString(rs.getString(i++)));
						cust.setPersonalAcc(new Account(Utils.safeString(rs.getString(i++))));
						tran.setPurpose(Utils.safeString(rs.getString(i++)));
						tran.setPriority(rs.getInt(i++));
						
						DepartmentalInfo di = tran.getDepartmentalInfo();		
						di.setDrawerStatus(Utils.safeString(rs.getString(i++)));
						di.setCbc(Utils.safeString(rs.getString(i++)));
						di.setOkato(Utils.safeString(rs.getString(i++)));
						di.setPaytReason(Utils.safeString(rs.getString(i++)));
						di.setTaxPeriod(Utils.safeString(rs.getString(i++)));
						di.setDocNo(Utils.safeString(rs.getString(i++)));
						di.setDocDate(Utils.safeString(rs.getString(i++)));
						di.setTaxPaytKind(Utils.safeString(rs.getString(i++)));
						// дата проведения транзакции
						tran.setOpDate(Utils.safeDate(rs.getDate(i++)));
						
						tran.setDeliveryDate(Utils.safeDate(rs.getDate(i++)));
						
						tran.setKoduin(Utils.safeString(rs.getString(i++)));
						tran.setCodePurpose(Utils.safeString(rs.getString(i++)));
						
						
						list.add(tran);
					}
					Transaction[] trans = new Transaction[0];
					trans = list.toArray(trans);

					extract.setTransactions(trans);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {throw new DatabaseException( "Ошибка получения данных", e); 
		}
		return new Extract[] { extract };
	}

	
	// сохранение выписки
	@Override
	public String save(Object obj) throws DatabaseException {
		
		// Eclipse Assert.isLegal throws IllegalArgumentException when the test fails, so a null or
		// non-Extract argument stops here before any database work.
		Assert.isLegal(obj instanceof Extract);
		Extract extract = (Extract) obj;
		checkConnection();
		
		try {
			// Existing rows are deleted first, so saving the same date and account again replaces
			// them instead of duplicating them. The deletes use the extract's own date and
			// account.
			PreparedStatement ps = conn.prepareStatement("delete from saldo where dt=? and account=?");
			try {
				ps.setDate(1, Utils.toSqlDate(extract.getDate()));
				ps.setString(2, Utils.sqlString(extract.getAccount()));
				ps.execute();
				// The first statement is closed here before the variable is reused. The finally
				// block then closes the second statement, or the first one if its execute threw.
				ps.close();

				ps = conn.prepareStatement("delete from extracts where dt=? and account=?");
				ps.setDate(1, Utils.toSqlDate(extract.getDate()));
				ps.setString(2, Utils.sqlString(extract.getAccount()));
				ps.execute();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка удаления", e);
		}
		// The saldo insert uses the saldo's date and account, not the extract's.
		StringBuilder sb = new StringBuilder(
				"insert into SALDO (DT, ACCOUNT, PREVDT, INSUM, OUTSUM, DEBITTURN, CREDITTURN, TM, SUMBlOCK, ISSTOP, SUMBlOCKCRED)\n");
		sb.append("values (?,?,?,?,?,?,?,?,?,?,?)");
		try {
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			Saldo saldo;
			try {
				int i = 1;
				saldo = extract.getSaldo();
				ps.setDate(i++, Utils.toSqlDate(saldo.getDate()));
				ps.setString(i++, Utils.sqlString(saldo.getAccount()));
				
				ps.setDate(i++, Utils.toSqlDate(saldo.getPrevWorkDate()));
				ps.setDouble(i++, saldo.getInSum());
				ps.setDouble(i++, saldo.getOutSum());
				ps.setDouble(i++, saldo.getDebitTurn());
				ps.setDouble(i++, saldo.getCreditTurn());
				// A missing Tm is stored as SQL null; otherwise its millisecond time is copied
				// into a new Timestamp.
				ps.setTimestamp(i++, saldo.getTm() == null ? null : new Timestamp(saldo.getTm().getTime()));
				
				ps.setDouble(i++, saldo.getSumBlock());
				ps.setBoolean(i++, saldo.isStop());
				ps.setDouble(i++, saldo.getSummaBlockedByCreditUser());
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			// теперь вставим саму выписку
			sb = new StringBuilder(
					"insert into EXTRACTS (DT, ACCOUNT, DOCTYPECODE, DOCDATE, DOCNO,\n");
			sb.append("SUMMA, PAYER_BANKBIC, PAYER_NAME, PAYER_INN, PAYER_KPP,\n");
			sb.append("PAYER_ACCOUNT, PAYEE_BANKBIC, PAYEE_NAME, PAYEE_INN, PAYEE_KPP,\n" );
			sb.append("PAYEE_ACCOUNT, PURPOSE, PRIORITY, DRAWERSTATUS, CBC, OKATO,\n");			
			sb.append("PAYTREASON, TAXPERIOD, TAXDOCNO, TAXDOCDATE, TAXPAYTKIND, DELIVERYDATE, KODUIN, CODEPURPOSE\n");		
			sb.append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps = conn.prepareStatement(sb.toString());
			try {
				int i;
				// One insert per transaction runs on the same prepared statement, with every
				// parameter bound again on each pass; an empty array writes no rows.
				for (Transaction tran: extract.getTransactions()) {
					i = 1;
					// Every transaction row takes its date and account from the saldo. The 29
					// setters follow the column list of the insert in order.
					ps.setDate(i++, Utils.toSqlDate(saldo.getDate())); 
					ps.setString(i++, Utils.sqlString(saldo.getAccount()));
					ps.setInt(i++, tran.getDocTypeCode());
					ps.setDate(i++, Utils.toSqlDate(tran.getAccDoc().getDocDate()));
					ps.setInt(i++, tran.getAccDoc().getDocNo());
					ps.setDouble(i++, tran.getSum());	
					
					Customer cust = tran.getPayer();
					ps.setLong(i++, cust.getBank().getBic());
					ps.setString(i++, Utils.sqlString(cust.getName()));
					ps.setString(i++, Utils.sqlString(cust.getInn()));
					ps.setString(i++, Utils.sqlString(cust.getKpp()));
					ps.setString(i++, Utils.sqlString(cust.getPersonalAcc().getNumber()));
					cust = tran.getPayee();
					ps.setLong(i++, cust.getBank().getBic());
					ps.setString(i++, Utils.sqlString(cust.getName()));
					ps.setString(i++, Utils.sqlString(cust.getInn()));
					ps.setString(i++, Utils.sqlString(cust.getKpp()));
					ps.setString(i++, Utils.sqlString(cust.getPersonalAcc().getNumber()));
					ps.setString(i++, Utils.sqlString(tran.getPurpose()));
					
					ps.setInt(i++, tran.getPriority());
					
					DepartmentalInfo di = tran.getDepartmentalInfo();		
					ps.setString(i++, Utils.sqlString(di.getDrawerStatus()));
					ps.setString(i++, Utils.sqlString(di.getCbc()));
					ps.setString(i++, Utils.sqlString(di.getOkato()));
					ps.setString(i++, Utils.sqlString(di.getPaytReason()));
					ps.setString(i++, Utils.sqlString(di.getTaxPeriod()));
					ps.setString(i++, Utils.sqlString(di.getDocNo()));
					ps.setString(i++, Utils.sqlString(di.getDocDate()));
					ps.setString(i++, Utils.sqlString(di.getTaxPaytKind()));
					ps.setDate(i++, Utils.toSqlDate(tran.getDeliveryDate()));
					
					ps.setString(i++, Utils.sqlString(tran.getKoduin()));
					ps.setString(i++, Utils.sqlString(tran.getCodePurpose()));
					
					ps.executeUpdate();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException("Ошибка обновления данных", e);
		}
		// Always returns null; failures are reported only as a DatabaseException.
		return null;
	}
	
	/**
	 * Stores nothing and always returns null.
	 */
	@Override
	public String saveStatus(Object obj) throws DatabaseException {
		return null;
	}
	
	/**
	 * @return массив строк с номерами счетов, вкотрых есть вып писки,
	 * данные по которым можно выбрать
	 * @throws DatabaseException
	 */
	public List<String> getAvailableAccounts() throws DatabaseException {
		
		checkConnection();
		try {
			// Lists the distinct accounts in ascending order of the single selected column. An
			// account that has EXTRACTS rows but no saldo row is not included.
			PreparedStatement ps = 
				conn.prepareStatement("select distinct(account) from saldo order by 1");
			try {
				ResultSet rs = ps.executeQuery();
				try {
					List<String> names = new ArrayList<String>();
					while (rs.next()) {
						names.add(rs.getString(1));
					}
					return names;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException( "Ошибка получения списка счетов", e); 
		}
	}
	
	/**
	 * Получение сальдо начиная с определенной даты
	 * @param startDate исходная дата
	 * @param account - счет, для которого получаем сальдо
	 * @return список сальдовых записей
	 * @throws DatabaseException
	 */
	public List<Saldo> getSaldoFromDate(Date startDate, String account) throws DatabaseException {
		checkConnection();
		try {
			
			// Columns are read by name below, so their order in the table does not matter, unlike
			// in the populate methods.
			StringBuilder sb = new StringBuilder("select * from saldo where\n");
			sb.append("dt >= ?");
			// The account filter and its parameter depend on the same test. With a null or empty
			// account the query has one parameter and returns rows of every account from startDate
			// onward.
			if (!Utils.isStringNullOrEmpty(account)) {
				sb.append(" and account=?");
			}
			// Newest dates come first in the returned list.
			sb.append("\norder by dt desc");

			PreparedStatement ps = conn.prepareStatement(sb.toString());
			try {
				ps.setDate(1, Utils.toSqlDate(startDate));
				if (!Utils.isStringNullOrEmpty(account)) {
					ps.setString(2, account);
				}
				ResultSet rs = ps.executeQuery();
				try {
					List<Saldo> saldos = new ArrayList<Saldo>();
					while (rs.next()) {
						Saldo saldo = new Saldo();
						saldo.setAccount(rs.getString("ACCOUNT"));
						saldo.setCreditTurn(rs.getDouble("CREDITTURN"));
						saldo.setDate(Utils.fromSqlDate(rs.getDate("DT")));
						saldo.setDebitTurn(rs.getDouble("DEBITTURN"));
						saldo.setInSum(rs.getDouble("INSUM"));
						saldo.setOutSum(rs.getDouble("OUTSUM"));
						saldo.setPrevWorkDate(Utils.fromSqlDate(rs.getDate("PREVDT")));
						saldo.setTm(rs.getTimestamp("TM"));
						saldo.setSumBlock(rs.getDouble("SUMBlOCK"));
						saldo.setStop(rs.getBoolean("ISSTOP"));
						saldo.setSummaBlockedByCreditUser(rs.getDouble("SUMBlOCKCRED"));
						
						saldos.add(saldo);
					}
					return saldos;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException( "Ошибка получения информации сальдо", e);
		}
	}
	
	/**
	 * Получение последнего сальдо по счету
	 * @return последнее сальдо или пустой объект, если записей нет
	 * @throws DatabaseException
	 */
	public Saldo getActualSaldoFromDate(String account) throws DatabaseException {
		checkConnection();
		try {
			
			// Rows are ordered newest first, so the single row read below is the latest saldo and
			// any later rows are ignored.
			StringBuilder sb = new StringBuilder("select * from saldo where account=? order by dt desc \n");

			PreparedStatement ps = conn.prepareStatement(sb.toString());
			try {
				if (!Utils.isStringNullOrEmpty(account)) {
					ps.setString(1, account);
				}
				ResultSet rs = ps.executeQuery();
				try {
					// Created before reading, so with no rows the caller gets a Saldo with default
					// field values instead of null.
					Saldo actual = new Saldo();
					if (rs.next()) {
						actual.setAccount(rs.getString("ACCOUNT"));
						actual.setCreditTurn(rs.getDouble("CREDITTURN"));
						actual.setDate(Utils.fromSqlDate(rs.getDate("DT")));
						actual.setDebitTurn(rs.getDouble("DEBITTURN"));
						actual.setInSum(rs.getDouble("INSUM"));
						actual.setOutSum(rs.getDouble("OUTSUM"));
						actual.setPrevWorkDate(Utils.fromSqlDate(rs.getDate("PREVDT")));
						actual.setTm(rs.getTimestamp("TM"));
						actual.setSumBlock(rs.getDouble("SUMBlOCK"));
						actual.setStop(rs.getBoolean("ISSTOP"));
						actual.setSummaBlockedByCreditUser(rs.getDouble("SUMBlOCKCRED"));
					}
					return actual;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DatabaseException( "Ошибка получения информации сальдо", e);
		}
	}
	
}
