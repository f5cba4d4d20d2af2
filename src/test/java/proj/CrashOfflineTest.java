/*
 * Checks that a crash with the network down is not posted to the server but kept on the device as
 * one saved report, and that the handler set before the app still gets the exception.
 */
package proj;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashOfflineTest extends CrashCase {
	@Test
	public void crashWithoutNetworkIsKeptOnTheDeviceThenTheSavedHandlerRuns() throws Exception {
		AppTestSupport.server();
		network(false);
		assertFalse(crash("offline boom").isAlive());
		assertTrue(AppTestSupport.server().getCrashReports().isEmpty());
		// Exactly one non-empty report file must exist; its message starts with the submit type
		// and the crash's exception text.
		assertEquals(1, saved().size());
		assertTrue(saved().get(0).startsWith("submit:java.lang.IllegalStateException: offline boom"));
		assertEquals("offline boom", defaultHandled.get(0).getMessage());
	}
}
