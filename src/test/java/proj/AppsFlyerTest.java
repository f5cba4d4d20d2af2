package proj;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.u8.sdk.AppsFlyerSDK;
import com.u8.sdk.U8SDK;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AppsFlyer (issue 6, a library call) on an Activity where U8SDK.init has run. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	@Test
	public void tracksWithTheDevKeyAndLogsLogins() throws Exception {
		U8SDK.getInstance().init(Robolectric.setupActivity(Activity.class));
		int callbacks = PayGame.activityCallbacks();
		AppsFlyerSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
		assertEquals(callbacks + 1, PayGame.activityCallbacks());
		AppsFlyerLib lib = AppsFlyerLib.getInstance();
		assertEquals(AppTestSupport.sdkParams().getProperty("AppsFlyerATDevKey"), lib.getDevKey());
		AppsFlyerSDK.getInstance().login("42");
		AppsFlyerSDK.getInstance().login(null);
		assertEquals(Arrays.asList("af_login"), lib.getTrackedEvents());
		assertEquals(Collections.singletonMap("af_customer_user_id", "42"), lib.getTrackedEventValues().get(0));
	}
}
