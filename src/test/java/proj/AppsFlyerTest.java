/*
 * Starts the signed-in game and checks that the tracking library got the configured dev key and
 * logs login events.
 */
package proj;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.u8.sdk.AppsFlyerSDK;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AppsFlyer: the analytics plug-in named in the U8 settings starts tracking with the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppsFlyerTest {
	@Test
	public void tracksFromTheAppStartWithTheDevKeyAndLogsLogins() throws Exception {
		GameRun.start(true);
		AppsFlyerLib lib = AppsFlyerLib.getInstance();
		assertEquals(AppTestSupport.sdkParams().getProperty("AppsFlyerATDevKey"), lib.getDevKey());
		AppsFlyerSDK.getInstance().login("42");
		// A null user id must log nothing, so only one af_login event is expected, holding the id
		// 42.
		AppsFlyerSDK.getInstance().login(null);
		assertEquals(Arrays.asList("af_login"), lib.getTrackedEvents());
		assertEquals(Collections.singletonMap("af_customer_user_id", "42"), lib.getTrackedEventValues().get(0));
	}
}
