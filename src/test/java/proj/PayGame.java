package proj;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.u8.sdk.DefaultU8SDKListener;
import com.u8.sdk.U8SDK;
import com.u8.sdk.gpay.IabHelper;
import com.u8.sdk.gpay.Purchase;
import com.u8.sdk.utils.U8HttpUtils;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import proj.core.ViewProtocol;
import proj.syjt.LoginGameActivity;
import proj.unions.cppmanager.CPPManager;
import proj.util.Resources;

/** Shared by the payment/share tests: the signed-in game, SDK results, pay checks, the billing account. */
final class PayGame {
	/** "code message" of every U8SDK.onResult. */
	static final List<String> results = new CopyOnWriteArrayList<String>();
	/** Form of every pay check the app posted (passed on to the stand-in server). */
	static final List<Map<String, String>> checks = new CopyOnWriteArrayList<Map<String, String>>();

	/** How many activity callbacks the plug-ins registered with U8SDK. */
	static int activityCallbacks() throws Exception {
		Field f = U8SDK.class.getDeclaredField("callbacks");
		f.setAccessible(true);
		return ((List<?>) f.get(U8SDK.getInstance())).size();
	}

	/** LoginGameActivity as VerifyActivity hands on to it (assets and view protocol set), signed in. */
	static LoginGameActivity boot() throws Exception {
		AppTestSupport.server();
		recordChecks();
		U8SDK.getInstance().setSDKListener(new DefaultU8SDKListener() {
			@Override
			public void onResult(int code, String msg) {
				results.add(code + " " + msg);
			}
		});
		Resources.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
		ViewProtocol.init(Robolectric.setupActivity(Activity.class), ViewProtocol.ResolutionPolicy.SHOW_ALL);
		LoginGameActivity game = Robolectric.buildActivity(LoginGameActivity.class).setup().get();
		assertTrue(AppTestSupport.runUntil(game::isLogined, 10000));
		return game;
	}

	/** The C++ side asks for a payment: server 1, goods sku "Gem" at 6, one piece. */
	static void pay(String sku) {
		CPPManager.getInstance().recvMsgFromCPlusPlus("Third_Show_Payment_C2J", "1#7#u1#" + sku + "#Gem#6#1#x#hero#30", "{}");
	}

	static boolean resulted(int code) {
		for (String r : results) {
			if (r.startsWith(code + " ")) {
				return true;
			}
		}
		return false;
	}

	/** The Play account's owned purchases. */
	static List<Purchase> owned() {
		List<Purchase> list = new ArrayList<Purchase>();
		try {
			new IabHelper(RuntimeEnvironment.getApplication(), "").queryInventoryAsync(false, null, null,
				(r, inv) -> list.addAll(inv.getAllPurchases()));
		} catch (IabHelper.IabAsyncInProgressException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** A paid purchase left on the account (bought outside the game's flow). */
	static void buy(String sku) throws IabHelper.IabAsyncInProgressException {
		IabHelper.setTestPaid(true);
		new IabHelper(RuntimeEnvironment.getApplication(), "").launchPurchaseFlow(null, sku, 1, (r, p) -> { }, "earlier");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points notifyServerUrl_google at a recorder that passes each check on to the stand-in server. */
	private static void recordChecks() throws Exception {
		Properties params = AppTestSupport.sdkParams();
		String server = params.getProperty("notifyServerUrl_google");
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] a = kv.split("=", 2);
				form.put(URLDecoder.decode(a[0], UTF_8), URLDecoder.decode(a[1], UTF_8));
			}
			byte[] answer = U8HttpUtils.httpPost(server, form).getBytes(UTF_8);
			checks.add(form);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		recorder.start();
		params.setProperty("notifyServerUrl_google", "http://127.0.0.1:" + recorder.getAddress().getPort() + "/check");
	}
}
