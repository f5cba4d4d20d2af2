/*
 * Removing the dev key from the SDK params still lets the game start and sign in, while no key
 * reaches the tracking library.
 */
package proj;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AppsFlyer: with settings that have no dev key, the app starts without tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppsFlyerNoKeyTest {
	@Test
	public void withoutDevKeyTrackingDoesNotStart() throws Exception {
		// The key is removed before GameRun.start, so start-up reads params without it.
		AppTestSupport.sdkParams().remove("AppsFlyerATDevKey");
		assertTrue(GameRun.start(true).isLogined());
		assertNull(AppsFlyerLib.getInstance().getDevKey());
	}
}
