/*
 * Starts a local HTTP server that records each request, points Wlogger at it, and checks that
 * Wlogger.send makes no request before ToLog is set, and then one GET whose path joins the three
 * arguments under /log.
 */
package ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WloggerTest {

	@Test
	public void sendsTheLogRequestOnlyWhileToLogIsSet() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer logServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		logServer.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		logServer.start();
		try {
			Wlogger.address = "localhost:" + logServer.getAddress().getPort();
			Wlogger.send("startRequest", "TOUCH", "IM");
			assertTrue(requests.isEmpty());

			Wlogger.ToLog = true;
			Wlogger.send("startRequest", "TOUCH", "IM");
			assertEquals(List.of("GET /log/startRequest/TOUCH/IM"), requests);
		} finally {
			// ToLog is static, so it is reset here so that other tests are not left sending logs.
			Wlogger.ToLog = false;
			logServer.stop(0);
		}
	}
}
