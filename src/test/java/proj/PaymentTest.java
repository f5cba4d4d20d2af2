/*
 * Runs an unpaid payment, where billing starts but the purchase fails with result 11. The test
 * expects no server check and nothing left owned.
 */
package proj;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Payment from the game, unpaid: billing set up, nothing owned, the purchase fails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PaymentTest {
	@Test
	public void unpaidPaymentFromTheGameFails() throws Exception {
		PayGame.boot();
		// The results list is passed as the failure message, so a missing "1 init success" line
		// shows what did arrive.
		assertTrue(PayGame.results.toString(), PayGame.results.stream().anyMatch(r -> r.startsWith("1 init success")));
		PayGame.pay("gem60");
		assertTrue(AppTestSupport.runUntil(() -> PayGame.resulted(11), 5000));
		assertTrue(PayGame.checks.isEmpty());
		assertTrue(PayGame.owned().isEmpty());
	}
}
