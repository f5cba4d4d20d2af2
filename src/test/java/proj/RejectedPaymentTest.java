/*
 * A pay check that the server rejects must leave the purchase owned, and the next payment must
 * check it again.
 */
package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.u8.sdk.gpay.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Payment from the game: a check the server rejects (state 0) consumes nothing; the next pay checks it again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RejectedPaymentTest {
	@Test
	public void rejectedCheckConsumesNothing() throws Exception {
		IabHelper.setTestPaid(true);
		PayGame.boot();
		// Rejection is switched on after boot, so only the pay check below gets the rejecting
		// answer.
		AppTestSupport.server().setRejectPay(true);
		PayGame.pay("gem60");
		assertTrue(AppTestSupport.runUntil(() -> PayGame.resulted(10) && PayGame.checks.size() == 1, 10000));
		// The condition is never true, so this call just runs the app for one second, which gives
		// a wrongful consume time to happen.
		AppTestSupport.runUntil(() -> false, 1000);
		assertEquals(1, PayGame.owned().size());
		AppTestSupport.server().setRejectPay(false);
		PayGame.pay("gem60");
		// At least two checks are expected, because the second payment checks the purchase that is
		// still owned.
		assertTrue(AppTestSupport.runUntil(() -> PayGame.checks.size() >= 2, 10000));
	}
}
