package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Payment for a product already owned: the owned copy is checked with the order, its pay
 * result reaches the listeners (the Facebook plug-in logs the purchase), then it is consumed and bought anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OwnedProductPayTest {
	@Test
	public void ownedCopyGivesAPayResultThatFacebookLogs() throws Exception {
		PayGame.boot();
		PayGame.buy("gem60");
		PayGame.pay("gem60");
		assertTrue(AppTestSupport.runUntil(() -> PayGame.checks.size() == 2 && PayGame.owned().isEmpty(), 10000));
		assertEquals(Arrays.asList("6.0 TWD"), AppEventsLogger.getLoggedPurchases());
		assertTrue(PayGame.checks.get(0).get("purchaseJsonData").contains("\"developerPayload\":\"earlier\""));
		assertTrue(PayGame.resulted(10));
	}
}
