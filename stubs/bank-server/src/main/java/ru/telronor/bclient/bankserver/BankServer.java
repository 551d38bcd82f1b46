// Stand-in for the bank's exchange server: a JDK HTTP server on a loopback port that serves every
// ExchangeService2 method with the framing of the client's ServiceExchange.call (POST body: int
// method index, int length, request bytes; answer: int length, response bytes).
package ru.telronor.bclient.bankserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.telronor.bclient.protos.exchange.EnvelopeProtos.Envelope;
import ru.telronor.bclient.protos.exchange.ExchangeServiceProtos.ExchangeService2;

public final class BankServer {

	/** Usage: [port (default 8089, or -Dbank.port)] [data folder (or -Dbank.data; none: state in memory only)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("bank.port", 8089);
		String data = args.length > 1 ? args[1] : System.getProperty("bank.data");
		File dir = data == null ? null : new File(data);
		if (dir != null)
			dir.mkdirs();
		start(port, dir, Long.getLong("bank.stepSeconds", 5) * 1000);
		log("Банк-заглушка: http://127.0.0.1:" + port + "/cbcs/exchange3 (адрес для клиента: http://127.0.0.1:" + port
				+ "/services/exchange3), данные: " + (dir == null ? "только в памяти" : dir.getAbsolutePath()));
	}

	static HttpServer start(int port, File dir, long step) throws Exception {
		Bank bank = new Bank(dir, step);
		bank.save();
		BlockingService service = ExchangeService2.newReflectiveBlockingService(bank);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", x -> {
			try {
				handle(x, service, bank);
			} finally {
				x.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange x, BlockingService service, Bank bank) throws IOException {
		if ("GET".equals(x.getRequestMethod())) {
			// the list of service addresses the client may ask for (lines separated by CRLF)
			reply(x, 200, ("http://127.0.0.1:" + x.getLocalAddress().getPort() + "/services/exchange3\r\n").getBytes(StandardCharsets.US_ASCII));
			return;
		}
		if (!"POST".equals(x.getRequestMethod())) {
			reply(x, 405, new byte[0]);
			return;
		}
		MethodDescriptor method = null;
		try {
			DataInputStream in = new DataInputStream(x.getRequestBody());
			int index = in.readInt(), length = in.readInt();
			List<MethodDescriptor> methods = ExchangeService2.getDescriptor().getMethods();
			if (index < 0 || index >= methods.size() || length < 0)
				throw new IllegalArgumentException("неизвестный метод " + index + " или длина " + length);
			method = methods.get(index);
			byte[] body = in.readNBytes(length);
			if (body.length != length)
				throw new EOFException("запрос короче объявленной длины");
			Message request = service.getRequestPrototype(method).getParserForType().parseFrom(body);
			Message response;
			synchronized (bank) {
				log(method.getName() + " " + envelope(request).getClientInstallationCode());
				response = service.callBlockingMethod(method, null, request);
				bank.save();
			}
			byte[] r = response.toByteArray();
			ByteArrayOutputStream b = new ByteArrayOutputStream(r.length + 4);
			DataOutputStream out = new DataOutputStream(b);
			out.writeInt(r.length);
			out.write(r);
			reply(x, 200, b.toByteArray());
		} catch (IllegalArgumentException | InvalidProtocolBufferException | EOFException e) {
			log("неверный запрос (" + (method == null ? "?" : method.getName()) + "): " + e);
			reply(x, 400, new byte[0]);
		} catch (Exception e) {
			log("ошибка обработки " + (method == null ? "?" : method.getName()) + ": " + e);
			reply(x, 500, new byte[0]);
		}
	}

	/** The request's envelope: the request itself for the methods that take a bare Envelope. */
	private static Envelope envelope(Message m) {
		if (m instanceof Envelope)
			return (Envelope) m;
		FieldDescriptor f = m.getDescriptorForType().findFieldByName("envelope");
		return f == null ? Envelope.getDefaultInstance() : (Envelope) m.getField(f);
	}

	private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", status == 200 && "GET".equals(x.getRequestMethod()) ? "text/plain" : "application/octet-stream");
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	static void log(String s) {
		System.out.println(Bank.fmt(Bank.DT, System.currentTimeMillis()) + " " + s);
	}
}
