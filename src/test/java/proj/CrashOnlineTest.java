/*
 * Checks that a crash with the network up is posted in one request together with a report that was
 * saved while offline, that nothing stays saved afterwards, and that the handler set before the
 * app still gets the exception.
 */
package proj;

import static org.junit.Assert.*;

import com.testin.agent.crash.CrashHandler;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CrashOnlineTest extends CrashCase {
	@Test
	public void crashIsPostedWithThePendingReportThenTheSavedHandlerRuns() throws Exception {
		GameServer server = AppTestSupport.server();
		network(false);
		// With no network this caught report cannot be sent, so the wait below polls up to 5000 ms
		// until it shows up as a saved file.
		CrashHandler.getInstance(app()).reportError(0, "caught offline", "");
		assertTrue(AppTestSupport.runUntil(() -> saved().size() == 1, 5000));

		network(true);
		assertFalse(crash("boom").isAlive());
		assertEquals(1, server.getCrashReports().size());
		JSONArray sent = new JSONArray(server.getCrashReports().get(0));
		// The request is a JSON array: the crash comes first, then the report kept from before.
		assertEquals(2, sent.length());
		assertTrue(message(sent.getJSONObject(0)).startsWith("submit:java.lang.IllegalStateException: boom"));
		assertEquals("exception:caught offline", message(sent.getJSONObject(1)));
		assertTrue(saved().isEmpty()); // "en" 0: the pending one is sent, the crash not kept
		assertEquals("boom", defaultHandled.get(0).getMessage());
	}
}
