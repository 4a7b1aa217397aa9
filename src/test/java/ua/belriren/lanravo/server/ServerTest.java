/*
 * Runs the fusion server's main on its own thread against a local HTTPS receiver for the IM, and
 * drives it with MMI messages POSTed to /IM/<session>/<modality>. Each message the server sends to
 * the IM lands in a queue for its request path, and the tests poll those queues with timeouts to
 * check both what arrives and when. Standard input is piped, so the class teardown can stop the
 * server by writing a newline. One server and one receiver serve the whole class, so each test
 * uses its own session name to keep its queues apart.
 */
package ua.belriren.lanravo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import im.InteractionManager;

/** The fusion server as its main starts it, with the IM stand-in receiving on localhost:8000. */
public class ServerTest {

	/**
	 * Passed to Server.main as its first argument, and probed by the startup loop to learn when
	 * the server listens.
	 */
	private static final int PORT = 18443;
	/** fusion.scxml waits this long for the second input */
	private static final long WINDOW = 2000;

	/**
	 * Keyed by the request path the receiver saw, such as /IM/fuse/FUSION; it is concurrent
	 * because the HTTPS server's threads add while test threads poll.
	 */
	private static final Map<String, BlockingQueue<String>> im = new ConcurrentHashMap<>();
	/**
	 * Writing to this end feeds the server's System.in and acts as a key press at the console.
	 */
	private static final PipedOutputStream keyboard = new PipedOutputStream();
	private static HttpsServer imServer;
	private static Thread main;

	@BeforeClass
	public static void start() throws Exception {
		// The IM receiver is up before the server starts, since the server posts to it; received
		// creates a path's queue on first use, so no path needs registering.
		imServer = InteractionManager.start((path, body) -> received(path).add(body));
		// Set before main starts, so the server reads the pipe rather than the real console.
		System.setIn(new PipedInputStream(keyboard));
		main = new Thread(() -> Server.main(new String[] {String.valueOf(PORT)}));
		main.start();
		// Tries to connect every 100 ms and rethrows the last error after 101 failed tries, about
		// ten seconds of waiting.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", PORT)) {
				return;
			} catch (java.io.IOException notYet) {
				if (tries == 100) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopsOnAKey() throws Exception {
		// The server must still be running after every test, and a newline on the pipe should then
		// make main return within five seconds.
		assertTrue(main.isAlive());
		keyboard.write('\n');
		keyboard.flush();
		main.join(5000);
		assertFalse(main.isAlive());
		imServer.stop(0);
	}

	/**
	 * Because of computeIfAbsent, the receiver and a poller share one queue for a path, whichever
	 * of them touches it first.
	 */
	private static BlockingQueue<String> received(String path) {
		return im.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
	}

	/**
	 * Returns null if nothing reaches the path within millis, which the tests use to assert that a
	 * message has not been sent yet.
	 */
	private static String nextAt(String path, long millis) throws InterruptedException {
		return received(path).poll(millis, TimeUnit.MILLISECONDS);
	}

	private static HttpsURLConnection open(String session, String modality) throws Exception {
		return (HttpsURLConnection) new URL("https://localhost:" + PORT + "/IM/" + session + "/" + modality).openConnection();
	}

	/** POSTs an extensionNotification whose EMMA command recognized the given list. */
	private static String post(String session, String modality, String recognized) throws Exception {
		// The modality fills mmi:source, the request id and the EMMA id and mode, so TOUCH gives
		// emma:id TOUCH-1; recognized is pasted in as the inside of the JSON array, so each item
		// must already be quoted.
		String message = "<mmi:mmi xmlns:mmi=\"http://www.w3.org/2008/04/mmi-arch\" mmi:version=\"1.0\">"
				+ "<mmi:extensionNotification mmi:name=\"input\" mmi:source=\"" + modality + "\" mmi:target=\"IM\""
				+ " mmi:context=\"ctx-1\" mmi:requestId=\"" + modality + "-1\"><mmi:data>"
				+ "<emma:emma xmlns:emma=\"http://www.w3.org/2003/04/emma\" emma:version=\"1.0\">"
				+ "<emma:interpretation emma:id=\"" + modality + "-1\" emma:mode=\"" + modality + "\">"
				+ "<command>{\"recognized\":[" + recognized + "],\"text\":\"\"}</command>"
				+ "</emma:interpretation></emma:emma></mmi:data></mmi:extensionNotification></mmi:mmi>";
		return postMessage(session, modality, message);
	}

	private static String postMessage(String session, String modality, String message) throws Exception {
		HttpsURLConnection conn = open(session, modality);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response completes the exchange and returns the server's reply, which is
		// event_done for an accepted input.
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void touchAndSpeechInTheWindowAreFusedIntoOneMessage() throws Exception {
		// Both inputs reach the same session within one window, so the IM should get a single
		// fused message at the FUSION path.
		assertEquals("event_done", post("fuse", "TOUCH", "\"EVENTO1\""));
		assertEquals("event_done", post("fuse", "SPEECH", "\"RIGHT\""));

		String fused = nextAt("/IM/fuse/FUSION", WINDOW);
		assertNotNull(fused);
		assertTrue(fused.contains("<mmi:ExtensionNotification"));
		// TOUCH EVENTO1 with SPEECH RIGHT fuses into SWIPE2, and the message still carries each
		// input's interpretation.
		assertTrue(fused.contains("{\"recognized\" : [\"SWIPE2\"]}"));
		assertTrue(fused.contains("emma:id=\"TOUCH-1\""));
		assertTrue(fused.contains("emma:id=\"SPEECH-1\""));
		// the second input cancelled the window's timer, so it does not end the next touch's window early
		Thread.sleep(WINDOW / 2);
		post("fuse", "TOUCH", "\"EVENTO1\"");
		// The new touch arrives about 1000 ms after the first one, so a timer still running would
		// end its window within 1000 ms; seeing nothing for 1500 ms shows it was cancelled.
		assertNull(nextAt("/IM/fuse/FUSION", WINDOW * 3 / 4));
		// The touch's own window ends about 500 ms later, and, being alone, it is sent with its
		// command unchanged.
		assertTrue(nextAt("/IM/fuse/FUSION", WINDOW).contains("{\"recognized\" : [\"EVENTO1\"]}"));
	}

	@Test
	public void anInputLeftAloneIsSentWhenTheWindowEnds() throws Exception {
		post("alone", "SPEECH", "\"RIGHT\"");

		// Half a window in, a lone input is still waiting for a partner.
		assertNull(nextAt("/IM/alone/FUSION", WINDOW / 2));
		// Leaves a second beyond the window for the timer and the HTTPS round trip.
		String single = nextAt("/IM/alone/FUSION", WINDOW + 1000);
		assertNotNull(single);
		assertTrue(single.contains("{\"recognized\" : [\"RIGHT\"]}"));
		assertTrue(single.contains("emma:id=\"SPEECH-1\""));
	}

	@Test
	public void sessionsHaveTheirOwnStateMachines() throws Exception {
		// These two would fuse in one session; sent to different sessions, each comes back unfused
		// under its own session path.
		post("first", "TOUCH", "\"EVENTO1\"");
		post("second", "SPEECH", "\"RIGHT\"");

		assertTrue(nextAt("/IM/first/FUSION", WINDOW + 1000).contains("{\"recognized\" : [\"EVENTO1\"]}"));
		assertTrue(nextAt("/IM/second/FUSION", WINDOW + 1000).contains("{\"recognized\" : [\"RIGHT\"]}"));
	}

	@Test
	public void unknownCommandsAreForwardedToTheIm() throws Exception {
		// LEFT fuses with nothing, so it is sent straight on under its own modality path, with
		// FUSION as source and its JSON as posted.
		post("forward", "SPEECH", "\"LEFT\"");
		String forwarded = nextAt("/IM/forward/SPEECH", WINDOW);
		assertNotNull(forwarded);
		assertTrue(forwarded.contains("mmi:source=\"FUSION\""));
		assertTrue(forwarded.contains("mmi:target=\"IM\""));
		assertTrue(forwarded.contains("{\"recognized\":[\"LEFT\"]"));

		// a startRequest whose mmi:data holds the command with no EMMA
		postMessage("forward", "SPEECH", "<mmi:mmi xmlns:mmi=\"http://www.w3.org/2008/04/mmi-arch\" mmi:version=\"1.0\">"
				+ "<mmi:startRequest mmi:source=\"SPEECH\" mmi:target=\"IM\" mmi:context=\"ctx-1\" mmi:requestId=\"SPEECH-2\">"
				+ "<mmi:data>{\"recognized\":[\"UP\"],\"text\":\"\"}</mmi:data></mmi:startRequest></mmi:mmi>");
		assertTrue(nextAt("/IM/forward/SPEECH", WINDOW).contains("{\"recognized\":[\"UP\"]"));

		// the whole list makes one event, [EVENTO1][RIGHT], which no rule knows
		post("forward", "TOUCH", "\"EVENTO1\",\"RIGHT\"");
		assertNotNull(nextAt("/IM/forward/TOUCH", WINDOW));
	}

	@Test
	public void pollAnswersRenewAfterFiveSeconds() throws Exception {
		long start = System.nanoTime();
		// A GET with no body is held open and answered RENEW; the 4500 ms lower bound leaves room
		// for timer slack.
		String answer = new String(open("poll", "TOUCH").getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("RENEW", answer);
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(4500));
	}
}
