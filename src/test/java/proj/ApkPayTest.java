package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.u8.sdk.APKPaySDK;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.plugin.U8User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pay through another app (issue 6, APKPaySDK: a library call) on an Activity where U8SDK.init has run and the user signed in. */
@RunWith(RobolectricTestRunner.class)
public class ApkPayTest {
	private static final String EXT = "{\"packageName\":\"com.example.pay\",\"payClassName\":\"com.example.pay.PayActivity\","
			+ "\"apkUrl\":\"http://127.0.0.1:18080/apk/pay.apk\"}";
	private Activity activity;
	private final PayParams order = new PayParams();

	@Before
	public void signIn() throws Exception {
		AppTestSupport.server();
		activity = Robolectric.setupActivity(Activity.class);
		U8SDK.getInstance().init(activity);
		U8User.getInstance().login();
		assertTrue(AppTestSupport.runUntil(() -> U8SDK.getInstance().getUToken() != null, 5000));
		shadowOf(activity.getApplication()).checkActivities(true); // an app that is not installed cannot be started
		APKPaySDK.getInstance().init(U8SDK.getInstance().getSDKParams());
		order.setProductId("gem60");
		order.setExtension(EXT);
	}

	@Test
	public void payStartsThePayApp() throws Exception {
		ActivityInfo app = new ActivityInfo();
		app.packageName = "com.example.pay";
		app.name = "com.example.pay.PayActivity";
		shadowOf(activity.getPackageManager()).addOrUpdateActivity(app);
		APKPaySDK.getInstance().pay(order);
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.pay", "com.example.pay.PayActivity"), it.getComponent());
		assertEquals("gem60", new JSONObject(it.getStringExtra("payparams")).getString("productId"));
		assertEquals(U8SDK.getInstance().getUToken().getUserID(), it.getIntExtra("userID", 0));
		assertEquals(1, it.getIntExtra("channelID", 0));
		assertEquals(U8SDK.getInstance().getSDKParams().getString("notifyServerUrl_google"), it.getStringExtra("notifyUrl"));
	}

	@Test
	public void withoutThePayAppADialogOffersTheDownload() {
		APKPaySDK.getInstance().pay(order);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(activity.getApplication()).checkActivities(false); // the device's browser takes the link
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://127.0.0.1:18080/apk/pay.apk", it.getDataString());
		assertFalse(dialog.isShowing());
	}
}
