/*
 * Checks the crash reporter against a local HTTP server that holds a crash post and then refuses
 * it. reportError returns before the answer, and the refused report is stored. A later crash keeps
 * that report and reaches the default handler.
 */
package proj;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.testin.agent.crash.CrashHandler;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashBadAnswerTest extends CrashCase {
	@Test
	public void errorIsSentWithoutWaitingAndRefusedReportsAreKept() throws Exception {
		CountDownLatch received = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The two latches let the test see the post arrive while the answer waits until the test
		// releases it.
		http.createContext("/cpi/crash", ex -> { // holds the post, then refuses it
			received.countDown();
			try {
				answer.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 8);
			ex.getResponseBody().write("{\"en\":1}".getBytes("UTF-8"));
			ex.close();
		});
		// A thread pool lets the held exchange run without blocking other requests.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		Field base = Class.forName("com.testin.agent.util.NetworkUtils").getDeclaredField("base");
		base.setAccessible(true);
		base.set(null, "http://127.0.0.1:" + http.getAddress().getPort());
		network(true);

		CrashHandler.getInstance(app()).reportError(0, "caught", "");
		assertTrue(received.await(10, TimeUnit.SECONDS)); // returned; its post is still held
		// Nothing is saved while the answer is still held.
		assertTrue(saved().isEmpty());
		answer.countDown();
		assertTrue(AppTestSupport.runUntil(() -> saved().size() == 1, 5000));

		assertFalse(crash("boom").isAlive());
		// The refused report stays first, and the crash from crash("boom") is saved after it.
		assertEquals("exception:caught", saved().get(0)); // refused: the pending one stays
		assertTrue(saved().get(1).startsWith("submit:java.lang.IllegalStateException: boom"));
		assertEquals("boom", defaultHandled.get(0).getMessage());
		http.stop(0);
	}
}
