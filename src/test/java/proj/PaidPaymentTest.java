/*
 * Runs a paid purchase through the game and checks that it is verified with the server exactly
 * once, then consumed. It also checks the fields of the form that was posted for the check.
 */
package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.u8.sdk.gpay.IabHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import proj.syjt.LoginGameActivity;

/** Payment from the game, paid: the purchase is checked with the server, then consumed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PaidPaymentTest {
	@Test
	public void paidPaymentIsCheckedAndConsumed() throws Exception {
		// Paid mode has to be on before boot so that the billing helper completes the purchase as
		// paid.
		IabHelper.setTestPaid(true);
		PayGame.boot();
		PayGame.pay("gem60");
		assertTrue(AppTestSupport.runUntil(() -> PayGame.resulted(10) && PayGame.checks.size() == 1, 10000));
		// Consumption follows the check, so the owned list is polled on its own until it is empty.
		assertTrue(AppTestSupport.runUntil(() -> PayGame.owned().isEmpty(), 5000));
		// After consumption there must still be exactly one check and no failure result 11.
		assertTrue(PayGame.checks.size() == 1 && !PayGame.resulted(11));
		Map<String, String> check = PayGame.checks.get(0);
		assertEquals("1", check.get("channelID"));
		// The check carries the user id that was stored at sign-in.
		assertEquals(LoginGameActivity.userId, check.get("userID"));
		JSONArray purchases = new JSONArray(check.get("purchaseJsonData"));
		assertEquals(1, purchases.length());
		JSONObject p = purchases.getJSONObject(0);
		assertEquals("gem60", p.getString("productId"));
		assertEquals("gem60", p.getString("title"));
		assertTrue(p.getString("developerPayload").startsWith("1Z1Z"));
	}
}
