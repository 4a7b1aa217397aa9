/*
 * Stand-in for the Interaction Manager, which is another program: HTTPS on localhost:8000 with
 * keys/keystore2.jks, it takes each POST under /IM/, prints its path and body and answers 200.
 */
package im;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class InteractionManager {

	/** Listens on localhost:8000 and hands the path and body of each message to the receiver. */
	public static HttpsServer start(BiConsumer<String, String> receiver) throws Exception {
		char[] password = "KEYSTORE_PASSWORD".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("keys/keystore2.jks"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8000), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/IM/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			receiver.accept(exchange.getRequestURI().getPath(), body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start((path, body) -> System.out.println("POST " + path + "\n" + body));
		System.out.println("IM stand-in listening on https://localhost:8000/IM/ (Ctrl+C stops it)");
	}
}
