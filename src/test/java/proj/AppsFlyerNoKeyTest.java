package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.u8.sdk.AppsFlyerSDK;
import com.u8.sdk.U8SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AppsFlyer (issue 6): settings without a dev key register nothing and start no tracking. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerNoKeyTest {
	@Test
	public void withoutDevKeyNothingStarts() throws Exception {
		U8SDK.getInstance().init(Robolectric.setupActivity(Activity.class));
		AppTestSupport.sdkParams().remove("AppsFlyerATDevKey");
		int callbacks = PayGame.activityCallbacks();
		AppsFlyerSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
		assertEquals(callbacks, PayGame.activityCallbacks());
		assertNull(AppsFlyerLib.getInstance().getDevKey());
	}
}
