// Stand-in for the bank's side of ExchangeService2 (the bank server is not served by any registry):
// keeps what clients send and answers statuses, letters, extracts, dictionaries and version info
// from what it holds. The licence methods always refuse.
package ru.telronor.bclient.bankserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RpcController;

import ru.telronor.bclient.protos.exchange.AccessProtos.Access;
import ru.telronor.bclient.protos.exchange.AccessResponseProtos.AccessResponse;
import ru.telronor.bclient.protos.exchange.BanksBicProtos.BanksBic;
import ru.telronor.bclient.protos.exchange.BanksSprProtos.BanksSpr;
import ru.telronor.bclient.protos.exchange.CashResultsProtos.CashResults;
import ru.telronor.bclient.protos.exchange.CertRequestProtos.CertRequest;
import ru.telronor.bclient.protos.exchange.CertResponseProtos.CertResponse;
import ru.telronor.bclient.protos.exchange.CertificateX509Protos.CertificateX509;
import ru.telronor.bclient.protos.exchange.CreditFieldProtos.CreditField;
import ru.telronor.bclient.protos.exchange.CreditResultsProtos.CreditResults;
import ru.telronor.bclient.protos.exchange.CreditResultsProtos.CreditResults.CreditResult;
import ru.telronor.bclient.protos.exchange.DocCompleteInfoProtos.DocCompleteInfo;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeProtos.DocConfirmCode;
import ru.telronor.bclient.protos.exchange.DocConfirmCodeResultsProtos.DocConfirmCodeResults;
import ru.telronor.bclient.protos.exchange.DocConfirmProtos.DocConfirm;
import ru.telronor.bclient.protos.exchange.DocConfirmResultsProtos.DocConfirmResults;
import ru.telronor.bclient.protos.exchange.DocForConfirmProtos.DocForConfirm;
import ru.telronor.bclient.protos.exchange.DocPacketProtos.DocPacket;
import ru.telronor.bclient.protos.exchange.DocStatusProtos.DocStatus;
import ru.telronor.bclient.protos.exchange.ED101Protos.ED101;
import ru.telronor.bclient.protos.exchange.EdPacketsRequestProtos.EdPacketsRequest;
import ru.telronor.bclient.protos.exchange.EnvelopeProtos.Envelope;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos.ExchangeService2;
import ru.telronor.bclient.protos.exchange.ExtractProtos.Extract;
import ru.telronor.bclient.protos.exchange.ExtractRequestProtos.ExtractRequest;
import ru.telronor.bclient.protos.exchange.ExtractResponseProtos.ExtractResponse;
import ru.telronor.bclient.protos.exchange.GetLetterResponseProtos.GetLetterResponse;
import ru.telronor.bclient.protos.exchange.GetZpDocStatusRequestProtos.GetZpDocStatusRequest;
import ru.telronor.bclient.protos.exchange.HwKeyRequestProtos.HwKeyRequest;
import ru.telronor.bclient.protos.exchange.HwKeyResponseProtos.HwKeyResponse;
import ru.telronor.bclient.protos.exchange.KeyRequestProtos.KeyRequest;
import ru.telronor.bclient.protos.exchange.LetterResultsProtos.LetterResults;
import ru.telronor.bclient.protos.exchange.RemoteDateProtos.RemoteDate;
import ru.telronor.bclient.protos.exchange.SendCashRequestProtos.SendCashRequest;
import ru.telronor.bclient.protos.exchange.SendCreditRequestProtos.SendCreditRequest;
import ru.telronor.bclient.protos.exchange.SendLetterIdsProtos.SendLetterIds;
import ru.telronor.bclient.protos.exchange.SendLetterRequestProtos.SendLetterRequest;
import ru.telronor.bclient.protos.exchange.SendProcessListRequestProtos.SendProcessListRequest;
import ru.telronor.bclient.protos.exchange.SendStatementRequestProtos.SendStatementRequest;
import ru.telronor.bclient.protos.exchange.SendTextPacketProtos.SendTextPacket;
import ru.telronor.bclient.protos.exchange.SendZpDocRequestProtos.SendZpDocRequest;
import ru.telronor.bclient.protos.exchange.SignEnvelopeProtos.SignEnvelope;
import ru.telronor.bclient.protos.exchange.StateCashRequestProtos.StateCashRequest;
import ru.telronor.bclient.protos.exchange.StateCreditRequestProtos.StateCreditRequest;
import ru.telronor.bclient.protos.exchange.StateLetterRequestProtos.StateLetterRequest;
import ru.telronor.bclient.protos.exchange.StateStatementRequestProtos.StateStatementRequest;
import ru.telronor.bclient.protos.exchange.StatementResultsProtos.StatementResults;
import ru.telronor.bclient.protos.exchange.TransactionProtos.Transaction;
import ru.telronor.bclient.protos.exchange.VersionInfoProtos.VersionInfo;
import ru.telronor.bclient.protos.exchange.ZpDocResultsProtos.ZpDocResults;

public class Bank implements ExchangeService2.BlockingInterface {
	static final String DT = "dd.MM.yyyy HH:mm:ss", D = "dd.MM.yyyy";
	static final String DELIVERED = "доставлен", CONFIRM = "требует подтверждения", EXEC = "на исполнении",
			DONE = "исполнен", REJECTED = "отвергнут";
	static final String LICENCE_REFUSED = "Банк отказывает в регистрации лицензии: лицензионные ключи банком не выдаются";
	private static final String OPERATOR = "Операционист банка-заглушки";
	private static final long CODE_TTL = 5 * 60 * 1000;
	private static final int CODE_TRIES = 3;

	/** One thing the bank holds: the message bytes a client sent (or the bank queued) and its progress. */
	static final class Rec implements Serializable {
		private static final long serialVersionUID = 1L;
		String kind, oid, bankOid, poid = "", status = "", comment = "", owner = "", extra = "";
		int code;
		long received, changed;
		byte[] data;
	}

	static final class State implements Serializable {
		private static final long serialVersionUID = 1L;
		final LinkedHashMap<String, Rec> recs = new LinkedHashMap<>();
		long seq;
		String version = "", buildDate = "";
	}

	final State st;
	private final File dir;
	private final long step;
	private final double opening, confirmLimit;
	private final BankCa ca;
	private final String name;
	private final SecureRandom rnd = new SecureRandom();

	/**
	 * @param dir data folder (state.bin, ca.p12, banks.csv, letters-out/), or null to keep everything in memory
	 * @param step milliseconds a document waits before its status moves on at the next status query
	 */
	public Bank(File dir, long step) throws Exception {
		this.dir = dir;
		this.step = step;
		opening = Double.parseDouble(System.getProperty("bank.openingBalance", "1000000.00"));
		confirmLimit = Double.parseDouble(System.getProperty("bank.confirmLimit", "100000.00"));
		File f = file("state.bin");
		if (f != null && f.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				st = (State) in.readObject();
			}
		} else
			st = new State();
		if (dir != null) {
			new File(dir, "letters-out").mkdirs();
			File b = file("banks.csv");
			if (!b.isFile())
				try (InputStream in = Bank.class.getResourceAsStream("/banks.csv")) {
					Files.copy(in, b.toPath());
				}
		}
		ca = new BankCa(dir);
		name = banks().get(0).getName();
		if (st.seq == 0)
			queueLetter("Добро пожаловать", String.format("%s приветствует вас.%nВ справочнике банка %d банков."
					+ "%nВходящий остаток каждого счета: %.2f руб.; платежи от %.2f руб. требуют подтверждения кодом.",
					name, banks().size(), opening, confirmLimit), null, null);
	}

	/** Writes what the bank holds to state.bin in the data folder. */
	public synchronized void save() throws IOException {
		if (dir == null)
			return;
		File tmp = file("state.tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp.toPath()))) {
			out.writeObject(st);
		}
		Files.move(tmp.toPath(), file("state.bin").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	// ---------------------------------------------------------------- helpers

	private File file(String n) {
		return dir == null ? null : new File(dir, n);
	}

	static String fmt(String pattern, long t) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	private static long day(long t) {
		try {
			return new SimpleDateFormat(D).parse(fmt(D, t)).getTime();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	static Envelope env(Envelope req, String error) {
		Envelope.Builder b = Envelope.newBuilder().setRequestId(req.getRequestId());
		if (error == null)
			return b.setResult(Envelope.Result.Ok).build();
		BankServer.log("  отказ: " + error);
		return b.setResult(Envelope.Result.Error).setErrorMsg(error).build();
	}

	private Rec rec(String kind, String oid) {
		return st.recs.get(kind + "/" + oid);
	}

	private Rec put(String kind, String oid, byte[] data) {
		Rec r = new Rec();
		r.kind = kind;
		r.oid = oid;
		r.bankOid = "B" + (++st.seq);
		r.data = data;
		r.received = r.changed = System.currentTimeMillis();
		st.recs.put(kind + "/" + oid, r);
		return r;
	}

	private List<Rec> all(String kind) {
		List<Rec> l = new ArrayList<>();
		for (Rec r : st.recs.values())
			if (r.kind.equals(kind))
				l.add(r);
		return l;
	}

	private static ED101 ed(Rec r) {
		try {
			return SignEnvelope.parseFrom(r.data).getData();
		} catch (InvalidProtocolBufferException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String acc(ED101.Customer c) {
		return c.getPersonalAcc().getNumber();
	}

	static String md5(byte[] b) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/**
	 * Moves a document one step on when it has waited long enough. Payment orders: received (packet 0)
	 * → checked (packet 4, "на исполнении", or held while it "требует подтверждения") → executed or
	 * rejected for lack of funds. Letters: delivered (0) → read (1). Other documents: delivered (2) →
	 * executed (4).
	 */
	void advance(Rec r) {
		long now = System.currentTimeMillis();
		if (now - r.changed < step)
			return;
		String s0 = r.status;
		int c0 = r.code;
		if (r.kind.equals("ed101")) {
			if (r.code == 0) {
				r.code = 4;
				if (DELIVERED.equals(r.status))
					r.status = EXEC;
			} else if (EXEC.equals(r.status)) {
				ED101 d = ed(r);
				boolean funds = balance(acc(d.getPayer()), Long.MAX_VALUE) >= d.getSum();
				r.status = funds ? DONE : REJECTED;
				r.comment = funds ? "Платеж проведен" : "Недостаточно средств на счете";
			}
		} else if (r.kind.equals("letter")) {
			if (r.code == 0)
				r.code = 1;
		} else if (r.code == 2) {
			r.code = 4;
			r.comment = "Исполнено";
		}
		if (c0 != r.code || !s0.equals(r.status)) {
			r.changed = now;
			BankServer.log("  " + r.kind + " " + r.oid + ": " + (r.kind.equals("ed101") ? r.status : "код " + r.code));
		}
	}

	/** Balance of an account from the opening balance and the payment orders executed before a time. */
	double balance(String acc, long before) {
		double b = opening;
		for (Rec r : all("ed101"))
			if (DONE.equals(r.status) && r.changed < before)
				b += turn(ed(r), acc);
		return round(b);
	}

	private static double turn(ED101 d, String acc) {
		return (acc.equals(acc(d.getPayee())) ? d.getSum() : 0) - (acc.equals(acc(d.getPayer())) ? d.getSum() : 0);
	}

	/** The result fields every document kind shares (oid, status, comment, oidBank, completion). */
	private static Message fill(Message.Builder b, Rec r) {
		set(b, "oid", r.oid);
		set(b, "status", r.code);
		set(b, "comment", r.comment);
		set(b, "oidBank", r.bankOid);
		if (r.changed > r.received) {
			set(b, "completeTime", String.valueOf(r.changed));
			set(b, "operatorCode", 1);
			set(b, "operatorName", OPERATOR);
		}
		return b.build();
	}

	private static void set(Message.Builder b, String field, Object v) {
		FieldDescriptor f = b.getDescriptorForType().findFieldByName(field);
		if (f != null)
			b.setField(f, v);
	}

	/** Answers a results message (…Results) for the ids, moving each known document on first when asked to. */
	private Message results(Message.Builder resp, Envelope e, String kind, List<String> ids, Supplier<Message.Builder> item,
			int notFound, boolean move) {
		set(resp, "envelope", env(e, null));
		FieldDescriptor list = resp.getDescriptorForType().getFields().stream().filter(FieldDescriptor::isRepeated).findFirst().get();
		for (String id : ids) {
			Rec r = rec(kind, id);
			Message.Builder b = item.get();
			if (r == null) {
				set(b, "oid", id);
				set(b, "status", notFound);
				set(b, "comment", "Документ не найден");
				resp.addRepeatedField(list, b.build());
				continue;
			}
			if (move)
				advance(r);
			if (b instanceof CreditResult.Builder && r.code == 4)
				urgent((CreditResult.Builder) b, r);
			resp.addRepeatedField(list, fill(b, r));
		}
		return resp.build();
	}

	/** Keeps a document the first time its oid arrives (later sends change nothing); false when it is unsigned. */
	private boolean keep(String kind, String oid, Message req, ByteString signature, String owner, int code) {
		if (rec(kind, oid) != null)
			return true;
		if (signature.isEmpty() || oid.isEmpty())
			return false;
		Rec r = put(kind, oid, req.toByteArray());
		r.owner = owner;
		r.code = code;
		r.comment = "Принят банком";
		BankServer.log("  принят " + kind + " " + oid + " от " + owner);
		return true;
	}

	private static Message refuse(Message.Builder b, Envelope e) {
		set(b, "envelope", env(e, "Документ не подписан или без идентификатора"));
		return b.build();
	}

	// ---------------------------------------------------------------- dictionaries, date, version, access

	List<BanksBic.Bank> banks() throws IOException {
		File f = file("banks.csv");
		List<BanksBic.Bank> l = new ArrayList<>();
		try (InputStream in = f != null && f.isFile() ? new FileInputStream(f) : Bank.class.getResourceAsStream("/banks.csv")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				String[] c = line.split(";");
				if (line.startsWith("#") || c.length < 5)
					continue;
				l.add(BanksBic.Bank.newBuilder().setBic(Long.parseLong(c[0].trim())).setCorrAccount(c[1].trim()).setName(c[2].trim())
						.setActive("1".equals(c[3].trim())).setModified(c[4].trim()).build());
			}
		}
		return l;
	}

	private static long time(String s) {
		try {
			return new SimpleDateFormat(DT).parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Неверная дата: " + s);
		}
	}

	@Override
	public BanksSpr getLastSprUpdateDate(RpcController c, BanksSpr q) {
		if (!"banks".equals(q.getSprType()))
			return BanksSpr.newBuilder().setEnvelope(env(q.getEnvelope(), "Справочник не поддерживается: " + q.getSprType())).build();
		try {
			long last = 0;
			for (BanksBic.Bank b : banks())
				last = Math.max(last, time(b.getModified()));
			return BanksSpr.newBuilder().setEnvelope(env(q.getEnvelope(), null)).setSprType("banks").setDatetime(fmt(DT, last)).build();
		} catch (IOException e) {
			return BanksSpr.newBuilder().setEnvelope(env(q.getEnvelope(), "Справочник банков недоступен: " + e.getMessage())).build();
		}
	}

	@Override
	public BanksBic getSprUpdate(RpcController c, BanksSpr q) {
		if (!"banks".equals(q.getSprType()))
			return BanksBic.newBuilder().setEnvelope(env(q.getEnvelope(), "Справочник не поддерживается: " + q.getSprType())).build();
		try {
			long since = q.hasDatetime() ? time(q.getDatetime()) : Long.MIN_VALUE;
			BanksBic.Builder b = BanksBic.newBuilder().setEnvelope(env(q.getEnvelope(), null));
			for (BanksBic.Bank bank : banks())
				if (time(bank.getModified()) > since)
					b.addBanks(bank);
			return b.build();
		} catch (IOException | IllegalArgumentException e) {
			return BanksBic.newBuilder().setEnvelope(env(q.getEnvelope(), e.getMessage())).build();
		}
	}

	@Override
	public RemoteDate getRemoteDate(RpcController c, Envelope q) {
		return RemoteDate.newBuilder().setEnvelope(env(q, null)).setRemoteDate(fmt(DT, System.currentTimeMillis())).build();
	}

	private static int[] version(String v) {
		String[] p = v.split("\\.");
		int[] n = new int[3];
		for (int i = 0; i < 3 && i < p.length; i++)
			n[i] = p[i].matches("\\d+") ? Integer.parseInt(p[i]) : 0;
		return n;
	}

	/**
	 * The newest version the bank knows: the one published in version.properties of the data folder,
	 * else the newest client version seen here, with the build date that client reported.
	 */
	@Override
	public VersionInfo getVersionInfo(RpcController c, RemoteDate q) {
		String v = q.getEnvelope().getClientVersion();
		if (!v.isEmpty() && (st.version.isEmpty() || java.util.Arrays.compare(version(v), version(st.version)) > 0)) {
			st.version = v;
			st.buildDate = q.getRemoteDate().isEmpty() ? fmt(DT, System.currentTimeMillis()) : q.getRemoteDate();
		}
		Properties p = new Properties();
		p.setProperty("version", st.version);
		p.setProperty("buildDate", st.buildDate);
		p.setProperty("description", "Последняя версия, известная банку");
		try {
			load(p, "version.properties");
		} catch (IOException e) {
			return VersionInfo.newBuilder().setEnvelope(env(q.getEnvelope(), e.getMessage())).build();
		}
		if (p.getProperty("version").isEmpty())
			return VersionInfo.newBuilder().setEnvelope(env(q.getEnvelope(), "Версия клиента неизвестна")).build();
		int[] n = version(p.getProperty("version"));
		return VersionInfo.newBuilder().setEnvelope(env(q.getEnvelope(), null))
				.setVersion(VersionInfo.Version.newBuilder().setMajorVersion(n[0]).setMinorVersion(n[1]).setBuild(n[2])
						.setBuildId(p.getProperty("version")).setBuildDate(p.getProperty("buildDate")).setDescription(p.getProperty("description"))
						.setModuleId("bclient").setImportant(Boolean.parseBoolean(p.getProperty("important")))).build();
	}

	/** Adds the settings of a file in the data folder, when there is one. */
	private void load(Properties p, String name) throws IOException {
		File f = file(name);
		if (f != null && f.isFile())
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
	}

	/** Access to each kind of document: 1 (granted) unless access.properties in the data folder sets ed101, extract, message, spr or zpdoc. */
	@Override
	public AccessResponse getAccess(RpcController c, Envelope q) {
		Properties p = new Properties();
		try {
			load(p, "access.properties");
		} catch (IOException e) {
			return AccessResponse.newBuilder().setEnvelope(env(q, e.getMessage())).build();
		}
		java.util.function.ToIntFunction<String> a = k -> Integer.parseInt(p.getProperty(k, "1").trim());
		return AccessResponse.newBuilder().setEnvelope(env(q, null)).setAccess(Access.newBuilder().setEd101Access(a.applyAsInt("ed101"))
				.setExtractAccess(a.applyAsInt("extract")).setMessageAccess(a.applyAsInt("message")).setSprAccess(a.applyAsInt("spr"))
				.setZpDocAccess(a.applyAsInt("zpdoc"))).build();
	}

	@Override
	public Envelope sendProcessList(RpcController c, SendProcessListRequest q) {
		String who = q.getEnvelope().getClientInstallationCode();
		st.recs.remove("proc/" + who);
		put("proc", who, q.toByteArray());
		BankServer.log("  список процессов клиента " + who + ": " + q.getProcessList().split("\r?\n").length + " строк");
		return env(q.getEnvelope(), null);
	}

	// ---------------------------------------------------------------- payment orders

	@Override
	public Envelope sendTextPacket(RpcController c, SendTextPacket q) {
		ED101 d = q.getContent().getData();
		Rec r = rec("ed101", d.getOid());
		if (r == null) {
			String why = d.getOid().isEmpty() ? "Нет идентификатора документа"
					: q.getContent().getSign().getSignature().isEmpty() ? "Документ не подписан"
					: d.getSum() <= 0 ? "Неверная сумма документа"
					: acc(d.getPayer()).isEmpty() || acc(d.getPayee()).isEmpty() ? "Не указан счет плательщика или получателя" : null;
			if (why != null)
				return env(q.getEnvelope(), why);
			r = put("ed101", d.getOid(), q.getContent().toByteArray());
			r.poid = UUID.randomUUID().toString();
			r.owner = q.getContent().getSign().getOwner();
			r.status = d.getSum() >= confirmLimit ? CONFIRM : DELIVERED;
			BankServer.log(String.format("  платежное поручение №%d на %.2f: %s", d.getAccDoc().getDocNo(), d.getSum(), r.status));
		}
		return env(q.getEnvelope(), null).toBuilder().setMsg(r.poid).setErrorMsg(r.status).build();
	}

	private Rec byPacket(String poid) {
		for (Rec r : all("ed101"))
			if (r.poid.equals(poid))
				return r;
		return null;
	}

	private DocPacket packet(Rec r) {
		return DocPacket.newBuilder().setOid(r.poid).setStatus(r.code).setComment(r.comment).setTm(fmt(DT, r.changed)).build();
	}

	@Override
	public DocPacket getPacketStatus(RpcController c, DocPacket q) {
		Rec r = byPacket(q.getOid());
		if (r == null)
			return DocPacket.newBuilder().setEnvelope(env(q.getEnvelope(), null)).setOid(q.getOid()).setStatus(6)
					.setComment("Пакет не известен банку").setTm(fmt(DT, System.currentTimeMillis())).build();
		advance(r);
		return packet(r).toBuilder().setEnvelope(env(q.getEnvelope(), null)).build();
	}

	@Override
	public DocStatus getDocStatus(RpcController c, DocStatus q) {
		Rec r = rec("ed101", q.getSenderDocOid());
		if (r == null)
			return DocStatus.newBuilder().setEnvelope(env(q.getEnvelope(), "Документ не известен банку")).build();
		advance(r);
		return DocStatus.newBuilder().setEnvelope(env(q.getEnvelope(), null)).setSenderDocOid(r.oid).setStatus(r.status)
				.setComment(r.comment).setTm(fmt(DT, r.changed)).build();
	}

	private DocCompleteInfo complete(Rec r) {
		return DocCompleteInfo.newBuilder().setBankOid(r.bankOid).setOperatorName(OPERATOR).setOperatorCode(1)
				.setCompleteTime(fmt(DT, r.changed)).build();
	}

	/** The client puts its own document oid into bankOid; the bank's oid is accepted as well. */
	@Override
	public DocCompleteInfo getDocCompleteInfo(RpcController c, DocCompleteInfo q) {
		Rec r = rec("ed101", q.getBankOid());
		for (Rec x : all("ed101"))
			if (r == null && x.bankOid.equals(q.getBankOid()))
				r = x;
		if (r == null || !(DONE.equals(r.status) || REJECTED.equals(r.status)))
			return DocCompleteInfo.newBuilder().setEnvelope(env(q.getEnvelope(), r == null ? "Документ не известен банку" : "Документ еще не исполнен")).build();
		return complete(r).toBuilder().setEnvelope(env(q.getEnvelope(), null)).build();
	}

	@Override
	public EdPacketsRequest getEdPacketsStatus(RpcController c, EdPacketsRequest q) {
		EdPacketsRequest.Builder b = EdPacketsRequest.newBuilder().setEnvelope(env(q.getEnvelope(), null));
		for (EdPacketsRequest.EdPacket p : q.getPacketsList()) {
			Rec r = byPacket(p.getPacketOid());
			if (r == null)
				r = rec("ed101", p.getDocOid());
			EdPacketsRequest.EdPacket.Builder e = EdPacketsRequest.EdPacket.newBuilder().setPacketOid(p.getPacketOid()).setDocOid(p.getDocOid());
			if (r == null) {
				b.addPackets(e.setPacket(DocPacket.newBuilder().setOid(p.getPacketOid()).setStatus(6).setComment("Документ не известен банку")
						.setTm(fmt(DT, System.currentTimeMillis()))));
				continue;
			}
			advance(r);
			e.setPacketHash(md5(r.data)).setPacket(packet(r));
			if (r.code == 4)
				e.setDocStatus(EdPacketsRequest.EdPacket.DocStatus.newBuilder().setOid(r.oid).setStatus(r.status).setComment(r.comment)
						.setTm(fmt(DT, r.changed)));
			if (DONE.equals(r.status) || REJECTED.equals(r.status))
				e.setDocCompleteInfo(complete(r));
			b.addPackets(e);
		}
		return b.build();
	}

	// ---------------------------------------------------------------- confirmation codes

	/** Issues a code for payment orders held for confirmation; only docs that match what the bank holds. */
	@Override
	public DocConfirmResults sendDocumentsForConfirm(RpcController c, DocConfirm q) {
		StringBuilder docs = new StringBuilder();
		for (DocForConfirm f : q.getDocsList()) {
			Rec r = rec("ed101", f.getDocOid());
			String why = r == null ? "не известен банку" : !CONFIRM.equals(r.status) ? "не требует подтверждения"
					: Math.abs(ed(r).getSum() - f.getSum()) >= 0.005 || !acc(ed(r).getPayee()).equals(f.getPayeeAccountNumber())
							? "не совпадает с полученным банком" : null;
			if (why != null)
				return DocConfirmResults.newBuilder().setEnvelope(env(q.getEnvelope(), "Документ №" + f.getDocno() + " " + why)).build();
			docs.append(String.format(" №%d на %.2f (%s)", f.getDocno(), f.getSum(), f.getPayeeName()));
		}
		if (q.getDocsCount() == 0)
			return DocConfirmResults.newBuilder().setEnvelope(env(q.getEnvelope(), "Нет документов для подтверждения")).build();
		Rec code = put("code", UUID.randomUUID().toString(), q.toByteArray());
		code.extra = String.format("%06d", rnd.nextInt(1000000));
		String line = "КОД ПОДТВЕРЖДЕНИЯ " + code.extra + " (действует 5 мин.) для документов" + docs;
		BankServer.log(line);
		File f = file("codes.log");
		if (f != null)
			try {
				Files.writeString(f.toPath(), fmt(DT, code.received) + " " + line + System.lineSeparator(), StandardCharsets.UTF_8,
						java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			} catch (IOException e) {
				BankServer.log("  codes.log: " + e.getMessage());
			}
		return DocConfirmResults.newBuilder().setEnvelope(env(q.getEnvelope(), null)).setCodeId(code.oid)
				.setPhoneMask(System.getProperty("bank.phoneMask", "+7 *** ***-**-00 (консоль банка)")).build();
	}

	/** Accepts only the code issued for that code id, within its lifetime and number of tries. */
	@Override
	public DocConfirmCodeResults sendDocConfirmCode(RpcController c, DocConfirmCode q) {
		Rec code = rec("code", q.getCodeId());
		if (code == null)
			return DocConfirmCodeResults.newBuilder().setEnvelope(env(q.getEnvelope(), "Код подтверждения не запрашивался")).build();
		DocConfirmCodeResults.Builder b = DocConfirmCodeResults.newBuilder().setEnvelope(env(q.getEnvelope(), null)).setCodeId(code.oid);
		boolean expired = System.currentTimeMillis() - code.received > CODE_TTL || code.code >= CODE_TRIES;
		if (expired || !code.extra.equals(q.getCode().trim())) {
			code.code++;
			BankServer.log("  код не принят" + (expired ? ": истек" : ""));
			return b.setConfirm(false).setExpires(expired).build();
		}
		st.recs.remove("code/" + code.oid);
		try {
			for (DocForConfirm f : DocConfirm.parseFrom(code.data).getDocsList()) {
				Rec r = rec("ed101", f.getDocOid());
				if (CONFIRM.equals(r.status)) {
					r.status = EXEC;
					r.code = 4;
					r.comment = "Подтвержден кодом";
					r.changed = System.currentTimeMillis();
				}
				b.addDocs(DocConfirmCodeResults.DocStatus.newBuilder().setSenderDocOid(r.oid).setStatus(r.status).setComment(r.comment)
						.setTm(fmt(DT, r.changed)));
			}
		} catch (InvalidProtocolBufferException e) {
			throw new UncheckedIOException(e);
		}
		BankServer.log("  код принят, документов подтверждено: " + b.getDocsCount());
		return b.setConfirm(true).setExpires(false).build();
	}

	// ---------------------------------------------------------------- extracts

	/** One extract per day of the period with operations on the account (or the last day when there were none). */
	@Override
	public ExtractResponse getExtract(RpcController c, ExtractRequest q) {
		long from, to;
		try {
			from = new SimpleDateFormat(D).parse(q.getDtIn()).getTime();
			to = new SimpleDateFormat(D).parse(q.getDtOut()).getTime();
		} catch (ParseException e) {
			return ExtractResponse.newBuilder().setEnvelope(env(q.getEnvelope(), "Неверный период выписки")).build();
		}
		String acc = q.getAccount();
		TreeSet<Long> days = new TreeSet<>();
		for (Rec r : all("ed101"))
			if (DONE.equals(r.status) && turnsOn(ed(r), acc) && day(r.changed) >= from && day(r.changed) <= to)
				days.add(day(r.changed));
		if (days.isEmpty())
			days.add(to);
		ExtractResponse.Builder b = ExtractResponse.newBuilder().setEnvelope(env(q.getEnvelope(), null));
		for (long day : days) {
			double in = balance(acc, day), debit = 0, credit = 0;
			Extract.Builder x = Extract.newBuilder().setAccount(acc).setDate(fmt(D, day));
			for (Rec r : all("ed101")) {
				ED101 d = ed(r);
				if (!DONE.equals(r.status) || !turnsOn(d, acc) || day(r.changed) != day)
					continue;
				debit += acc.equals(acc(d.getPayer())) ? d.getSum() : 0;
				credit += acc.equals(acc(d.getPayee())) ? d.getSum() : 0;
				// вид операции 01 - платежное поручение (typeDoc ED101 - признак оплаты за счет кредита)
				x.addTransactions(Transaction.newBuilder().setAccDoc(d.getAccDoc()).setDepartInfo(d.getDepartmentalInfo())
						.setDocTypeCode(1).setOpDate(fmt(D, r.changed)).setPayee(d.getPayee()).setPayer(d.getPayer())
						.setPriority(d.getPriority()).setPurpose(d.getPurpose()).setSum(d.getSum()).setDeliverydate(fmt(D, r.received))
						.setRezerv(d.getKoduin()).setKeyOwnerName(r.owner).setCodePurpose(d.getCodePurpose()));
			}
			x.setSaldo(Extract.Saldo.newBuilder().setAccount(acc).setDate(fmt(D, day)).setPrevWorkDate(fmt(D, day - 12 * 3600 * 1000))
					.setInSum(in).setDebitTurn(round(debit)).setCreditTurn(round(credit)).setOutSum(round(in - debit + credit))
					.setSumBlock(day == day(System.currentTimeMillis()) ? blocked(acc) : 0).setIsStop(false).setSummaBlockedByCreditUser(0));
			b.addExtrracts(x);
		}
		return b.build();
	}

	private static boolean turnsOn(ED101 d, String acc) {
		return acc.equals(acc(d.getPayer())) || acc.equals(acc(d.getPayee()));
	}

	/** Sum of the account's payment orders accepted but not yet executed. */
	private double blocked(String acc) {
		double s = 0;
		for (Rec r : all("ed101"))
			if ((DELIVERED.equals(r.status) || CONFIRM.equals(r.status) || EXEC.equals(r.status)) && acc.equals(acc(ed(r).getPayer())))
				s += ed(r).getSum();
		return round(s);
	}

	// ---------------------------------------------------------------- letters

	/** Puts a letter into the queue of letters the bank sends to the client. */
	void queueLetter(String subject, String body, String fileName, byte[] file) {
		String id = UUID.randomUUID().toString();
		GetLetterResponse.Letter.Builder l = GetLetterResponse.Letter.newBuilder().setId(id).setMsgdate(String.valueOf(System.currentTimeMillis()))
				.setSubject(subject).setBody(body).setRecipient("").setAccount("");
		if (file != null)
			l.setFilename(fileName).setFilepath("letters-out/" + fileName).setHashfile(md5(file)).setFile(ByteString.copyFrom(file));
		put("out", id, l.build().toByteArray());
		BankServer.log("  письмо клиенту в очереди: " + subject);
	}

	/** Files put into letters-out/ become letters (a .txt file: its text; any other file: an attachment). */
	private void pickUpLetters() throws IOException {
		File[] files = dir == null ? null : new File(dir, "letters-out").listFiles(File::isFile);
		if (files == null)
			return;
		File sent = new File(dir, "letters-out/sent");
		sent.mkdirs();
		for (File f : files) {
			byte[] b = Files.readAllBytes(f.toPath());
			if (f.getName().toLowerCase().endsWith(".txt"))
				queueLetter(f.getName().substring(0, f.getName().length() - 4), new String(b, StandardCharsets.UTF_8), null, null);
			else
				queueLetter(f.getName(), "Файл во вложении", f.getName(), b);
			Files.move(f.toPath(), new File(sent, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public GetLetterResponse getLetter(RpcController c, Envelope q) {
		GetLetterResponse.Builder b = GetLetterResponse.newBuilder();
		try {
			pickUpLetters();
			for (Rec r : all("out"))
				if (r.code == 0)
					b.addLet(GetLetterResponse.Letter.parseFrom(r.data));
		} catch (IOException e) {
			return b.setEnvelope(env(q, "Ошибка очереди писем: " + e.getMessage())).build();
		}
		return b.setEnvelope(env(q, null)).build();
	}

	/** The client reports the letters it received; they leave the queue. */
	@Override
	public Envelope sendGetLetterIds(RpcController c, SendLetterIds q) {
		for (String id : q.getIdsList()) {
			Rec r = rec("out", id);
			if (r != null && r.code == 0) {
				r.code = 1;
				r.changed = System.currentTimeMillis();
			}
		}
		return env(q.getEnvelope(), null);
	}

	@Override
	public LetterResults sendLetter(RpcController c, SendLetterRequest q) {
		boolean known = rec("letter", q.getId()) != null;
		if (!keep("letter", q.getId(), q, q.getSignature(), q.getOwner(), 0))
			return (LetterResults) refuse(LetterResults.newBuilder(), q.getEnvelope());
		if (!known && !q.getFile().isEmpty() && !md5(q.getFile().toByteArray()).equalsIgnoreCase(q.getHashfile())) {
			rec("letter", q.getId()).code = 2;
			rec("letter", q.getId()).comment = "Неверная хеш-сумма вложения";
		}
		if (!known)
			BankServer.log("  письмо от клиента: " + q.getSubject() + (q.getFilename().isEmpty() ? "" : " [" + q.getFilename() + "]"));
		return (LetterResults) results(LetterResults.newBuilder(), q.getEnvelope(), "letter", List.of(q.getId()),
				LetterResults.LetterResult::newBuilder, 3, false);
	}

	@Override
	public LetterResults getLetterState(RpcController c, StateLetterRequest q) {
		return (LetterResults) results(LetterResults.newBuilder(), q.getEnvelope(), "letter", q.getIdsList(),
				LetterResults.LetterResult::newBuilder, 3, true);
	}

	// ---------------------------------------------------------------- statements, cash, credit, salary

	@Override
	public StatementResults sendStatement(RpcController c, SendStatementRequest q) {
		if (!keep("statement", q.getOid(), q, q.getSignature(), q.getOwner(), 2))
			return (StatementResults) refuse(StatementResults.newBuilder(), q.getEnvelope());
		return (StatementResults) results(StatementResults.newBuilder(), q.getEnvelope(), "statement", List.of(q.getOid()),
				StatementResults.StatementResult::newBuilder, 6, false);
	}

	@Override
	public StatementResults getStatementState(RpcController c, StateStatementRequest q) {
		return (StatementResults) results(StatementResults.newBuilder(), q.getEnvelope(), "statement", q.getIdsList(),
				StatementResults.StatementResult::newBuilder, 6, true);
	}

	@Override
	public CashResults sendCash(RpcController c, SendCashRequest q) {
		if (!keep("cash", q.getOid(), q, q.getSignature(), q.getOwner(), 2))
			return (CashResults) refuse(CashResults.newBuilder(), q.getEnvelope());
		return (CashResults) results(CashResults.newBuilder(), q.getEnvelope(), "cash", List.of(q.getOid()),
				CashResults.CashResult::newBuilder, 6, false);
	}

	@Override
	public CashResults getCashState(RpcController c, StateCashRequest q) {
		return (CashResults) results(CashResults.newBuilder(), q.getEnvelope(), "cash", q.getIdsList(),
				CashResults.CashResult::newBuilder, 6, true);
	}

	@Override
	public CreditResults sendCredit(RpcController c, SendCreditRequest q) {
		boolean known = rec("credit", q.getOid()) != null;
		if (!keep("credit", q.getOid(), q, q.getSignature(), q.getOwner(), 2))
			return (CreditResults) refuse(CreditResults.newBuilder(), q.getEnvelope());
		if (!known && !q.getFilePDF().isEmpty() && !md5(q.getFilePDF().toByteArray()).equalsIgnoreCase(q.getFileHash())) {
			rec("credit", q.getOid()).code = 5;
			rec("credit", q.getOid()).comment = "Неверная хеш-сумма файла";
		}
		return (CreditResults) results(CreditResults.newBuilder(), q.getEnvelope(), "credit", List.of(q.getOid()),
				CreditResult::newBuilder, 6, false);
	}

	@Override
	public CreditResults getCreditState(RpcController c, StateCreditRequest q) {
		return (CreditResults) results(CreditResults.newBuilder(), q.getEnvelope(), "credit", q.getIdsList(),
				CreditResult::newBuilder, 6, true);
	}

	/**
	 * An executed credit application (kind 1) gets the urgent commitment: its data from the
	 * application's fields (1 agreement number, 2 its date, 3 sum, 4 date of receipt; CREDIT_DIC 1
	 * of the client's database) and a PDF of it. A signed commitment (kind 2) gets its file back.
	 */
	private void urgent(CreditResult.Builder b, Rec r) {
		SendCreditRequest q;
		try {
			q = SendCreditRequest.parseFrom(r.data);
		} catch (InvalidProtocolBufferException e) {
			throw new UncheckedIOException(e);
		}
		if (q.getIdDic() != 1) {
			b.setFile(q.getFilePDF());
			return;
		}
		Map<Integer, String> f = new HashMap<>();
		for (CreditField x : q.getFieldsList())
			f.put(x.getId(), x.getValue());
		String acc = q.getAccount(), tail = acc.length() > 12 ? acc.substring(acc.length() - 12) : acc;
		String today = fmt(D, r.changed), number = f.getOrDefault(1, r.bankOid), sum = f.getOrDefault(3, "0");
		String rate = System.getProperty("bank.creditRate", "12.5"), until = fmt(D, r.changed + 365L * 24 * 3600 * 1000);
		b.setUrgent(CreditResult.Urgent.newBuilder().setAgreementNumber(number).setAgreementDate(f.getOrDefault(2, today)))
				.setUgrentDate(f.getOrDefault(4, today)).setUrgentSum(sum).setUrgentBet(rate).setLoanerAddress("").setLoanerPhone("")
				.setAccountPrincipal("45207810" + tail).setAccountUsing("47427810" + tail).setLoanDate(until).setLender(name)
				.setBranch(name).setLoaner(r.owner).setMessage("Срочное обязательство по заявке " + r.bankOid)
				.setFile(ByteString.copyFrom(pdf("Srochnoe obyazatelstvo / urgent commitment " + r.bankOid,
						"Dogovor (agreement): " + number + " ot " + f.getOrDefault(2, today), "Summa (sum): " + sum + " RUB, stavka " + rate + "%",
						"Data (date): " + f.getOrDefault(4, today) + ", pogashenie do " + until, "Schet (account): " + acc,
						"Zaemshchik (borrower): " + r.owner, "Kreditor (lender): " + name)));
	}

	private static final String RU = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	private static final String[] LAT = "a b v g d e e zh z i y k l m n o p r s t u f kh ts ch sh shch  y  e yu ya".split(" ");

	static String latin(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			int i = RU.indexOf(Character.toLowerCase(ch));
			String t = i < 0 ? String.valueOf(ch < 128 ? ch : '?') : LAT[i];
			b.append(i >= 0 && Character.isUpperCase(ch) && !t.isEmpty() ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t);
		}
		return b.toString();
	}

	/** A one-page PDF (Helvetica) with the lines, transliterated to Latin letters. */
	static byte[] pdf(String... lines) {
		StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
		for (String l : lines)
			c.append('(').append(latin(l).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
		c.append("ET");
		String[] obj = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream" };
		StringBuilder p = new StringBuilder("%PDF-1.4\n");
		int[] off = new int[obj.length];
		for (int i = 0; i < obj.length; i++) {
			off[i] = p.length();
			p.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
		}
		int xref = p.length();
		p.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
		for (int o : off)
			p.append(String.format("%010d 00000 n \n", o));
		p.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return p.toString().getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public ZpDocResults sendZpDoc(RpcController c, SendZpDocRequest q) {
		if (!keep("zp", q.getId(), q, q.getSignature(), q.getOwner(), 2))
			return (ZpDocResults) refuse(ZpDocResults.newBuilder(), q.getEnvelope());
		return (ZpDocResults) results(ZpDocResults.newBuilder(), q.getEnvelope(), "zp", List.of(q.getId()),
				ZpDocResults.ZpResult::newBuilder, 6, false);
	}

	@Override
	public ZpDocResults getStatusZpDoc(RpcController c, GetZpDocStatusRequest q) {
		return (ZpDocResults) results(ZpDocResults.newBuilder(), q.getEnvelope(), "zp", q.getIdsList(),
				ZpDocResults.ZpResult::newBuilder, 6, true);
	}

	// ---------------------------------------------------------------- keys, certificates, licence

	/** Keeps a PKCS#10 request (it must parse and carry a valid self-signature) under its key id. */
	@Override
	public Envelope sendKey(RpcController c, KeyRequest q) {
		if (q.getKeyId().isEmpty() || q.getLogin().isEmpty())
			return env(q.getEnvelope(), "Не указан идентификатор ключа или логин");
		try {
			BankCa.request(q.getKey());
		} catch (Exception e) {
			return env(q.getEnvelope(), "Неверный запрос на сертификат: " + e.getMessage());
		}
		st.recs.remove("key/" + q.getKeyId());
		put("key", q.getKeyId(), q.toByteArray()).owner = q.getLogin();
		BankServer.log("  запрос на сертификат " + q.getKeyId() + " от " + q.getLogin());
		return env(q.getEnvelope(), null);
	}

	/** Answers the certificate issued for the request with that key id, to the login and password that sent it. */
	@Override
	public CertResponse getKey(RpcController c, CertRequest q) {
		Rec r = rec("key", q.getKeyId());
		try {
			KeyRequest k = r == null ? null : KeyRequest.parseFrom(r.data);
			if (k == null)
				return CertResponse.newBuilder().setEnvelope(env(q.getEnvelope(), "Запрос на сертификат не найден")).build();
			if (!k.getLogin().equals(q.getLogin()) || !k.getPass().equals(q.getPass()))
				return CertResponse.newBuilder().setEnvelope(env(q.getEnvelope(), "Неверный логин или пароль")).build();
			if (r.extra.isEmpty()) {
				r.extra = ca.issue(BankCa.request(k.getKey()), BigInteger.valueOf(st.seq + 1).add(BigInteger.valueOf(r.received).shiftLeft(16)));
				r.changed = System.currentTimeMillis();
				BankServer.log("  выдан сертификат по запросу " + r.oid);
			}
			return CertResponse.newBuilder().setEnvelope(env(q.getEnvelope(), null)).setCert(r.extra).build();
		} catch (Exception e) {
			return CertResponse.newBuilder().setEnvelope(env(q.getEnvelope(), "Ошибка выпуска сертификата: " + e.getMessage())).build();
		}
	}

	/** Keeps a client certificate sent for registration (it must be a DER X.509 certificate). */
	@Override
	public Envelope sendCertificate(RpcController c, CertificateX509 q) {
		try {
			BankServer.log("  сертификат на регистрацию: " + BankCa.parse(q.getBody().toByteArray()).getSubjectX500Principal());
		} catch (Exception e) {
			return env(q.getEnvelope(), "Неверный сертификат: " + e.getMessage());
		}
		st.recs.remove("cert/" + q.getKeyId());
		put("cert", q.getKeyId(), q.toByteArray()).owner = q.getLogin();
		return env(q.getEnvelope(), null);
	}

	@Override
	public Envelope sendHwKey(RpcController c, HwKeyRequest q) {
		return env(q.getEnvelope(), LICENCE_REFUSED);
	}

	@Override
	public HwKeyResponse getHwKey(RpcController c, HwKeyRequest q) {
		return HwKeyResponse.newBuilder().setEnvelope(env(q.getEnvelope(), LICENCE_REFUSED)).build();
	}
}
