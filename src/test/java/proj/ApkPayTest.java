/*
 * Robolectric tests of paying through a separate pay app, with the APK pay plug-in selected before
 * sign-in. When the pay app's activity is registered, paying starts it with the order. When it is
 * not registered, a dialog offers the app's download link instead.
 */
package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.u8.sdk.U8SDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import proj.syjt.LoginGameActivity;
import proj.unions.cppmanager.CPPManager;

/**
 * Pay through another app: with U8_PAY_PLUGIN naming APKPay, the C++ pay message goes
 * through CPPManager, ThirdMrg.doPay and U8Pay to APKPay and APKPaySDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ApkPayTest {
	/**
	 * This is the order extension naming the pay app's package, its activity and the APK link that
	 * the dialog opens.
	 */
	private static final String EXT = "{\"packageName\":\"com.example.pay\",\"payClassName\":\"com.example.pay.PayActivity\","
			+ "\"apkUrl\":\"http://127.0.0.1:18080/apk/pay.apk\"}";
	private LoginGameActivity game;

	@Before
	public void signIn() throws Exception {
		// This is changed before PayGame.boot runs, so the booted game sees this plug-in name.
		AppTestSupport.sdkParams().setProperty("U8_PAY_PLUGIN", "com.u8.sdk.APKPay");
		game = PayGame.boot();
		shadowOf(game.getApplication()).checkActivities(true); // an app that is not installed cannot be started
	}

	@Test
	public void payStartsThePayApp() throws Exception {
		ActivityInfo app = new ActivityInfo();
		app.packageName = "com.example.pay";
		app.name = "com.example.pay.PayActivity";
		// Registering the activity makes the pay app look installed, so the start passes the
		// activity check turned on in signIn.
		shadowOf(game.getPackageManager()).addOrUpdateActivity(app);
		pay();
		// The start may come only after queued main-looper work, so the looper is run for up to
		// five seconds.
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 5000));
		Intent it = shadowOf(game).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.pay", "com.example.pay.PayActivity"), it.getComponent());
		assertEquals("gem60", new JSONObject(it.getStringExtra("payparams")).getString("productId"));
		// userID must equal the signed-in token's id, and notifyUrl must equal the SDK's
		// notifyServerUrl_google setting.
		assertEquals(U8SDK.getInstance().getUToken().getUserID(), it.getIntExtra("userID", 0));
		assertEquals(1, it.getIntExtra("channelID", 0));
		assertEquals(U8SDK.getInstance().getSDKParams().getString("notifyServerUrl_google"), it.getStringExtra("notifyUrl"));
	}

	@Test
	public void withoutThePayAppADialogOffersTheDownload() throws Exception {
		pay();
		// With no registered pay activity, nothing is started and a dialog appears instead.
		assertTrue(AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 5000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(game.getApplication()).checkActivities(false); // the device's browser takes the link
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent it = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://127.0.0.1:18080/apk/pay.apk", it.getDataString());
		// Clicking the positive button both opens the link and closes the dialog.
		assertFalse(dialog.isShowing());
	}

	/** The C++ side asks to pay for "gem60" with the pay app named in the order's extension. */
	private static void pay() {
		// The order's ten fields are joined with '#', and the eighth one is the JSON extension.
		CPPManager.getInstance().recvMsgFromCPlusPlus("Third_Show_Payment_C2J", "1#7#u1#gem60#Gem#6#1#" + EXT + "#hero#30", "{}");
	}
}
