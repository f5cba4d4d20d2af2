/*
 * A purchase made before the game starts must be checked and consumed as part of sign-in.
 */
package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Payment: after sign-in, a purchase still owned is checked with the server and consumed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SignInCheckTest {
	@Test
	public void ownedPurchaseIsCheckedAfterSignIn() throws Exception {
		// Buying before boot leaves one owned purchase for the sign-in to find.
		PayGame.buy("gem60");
		assertEquals(1, PayGame.owned().size());
		PayGame.boot();
		assertTrue(AppTestSupport.runUntil(() -> PayGame.checks.size() == 1 && PayGame.owned().isEmpty(), 10000));
		// The payload "earlier" comes from PayGame.buy, which proves that the checked purchase is
		// the pre-bought one.
		assertTrue(PayGame.checks.get(0).get("purchaseJsonData").contains("\"developerPayload\":\"earlier\""));
		// No payment was requested, so neither pay result 10 nor 11 may appear.
		assertFalse(PayGame.resulted(10) || PayGame.resulted(11));
	}
}
