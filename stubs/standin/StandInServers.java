/*
 * Stand-ins for the app's servers, which can't be had here, run on this machine: the registration
 * server (www.planner.example and apps-registration.example) and the Outlook tasks backend
 * (tasks-backend.example), both https on port 443. The JVM finds them through the hosts file
 * stubs/hosts (-Djdk.net.hosts.file) and trusts the key in stubs/standin.p12
 * (-Djavax.net.ssl.trustStore, which is also the server's key store). The start and the tests
 * start them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

	private static boolean sStarted;
	private static HttpsServer sServer;

	private StandInServers() {
	}

	/** Starts both servers once per JVM; later calls only clear what they have kept. */
	public static synchronized void start() throws Exception {
		RegistrationServer.clear();
		TasksServer.clear();
		if (sStarted) {
			return;
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/AppsReg/", RegistrationServer::handle);
		https.createContext("/resources/", TasksServer::handle);
		https.start();
		sServer = https;
		sStarted = true;
	}

	/** Stops the servers, as when the network is down; the next start() brings them back. */
	public static synchronized void stop() {
		sServer.stop(0);
		sStarted = false;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
