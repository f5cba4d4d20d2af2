/*
 * Groups independent checks on smaller app classes, each test building only what it needs on a
 * fresh Robolectric activity or application. Several read static state the code under test fills
 * in, such as ViewProtocol's viewport rectangle, scales and visible origin, so each assertion
 * follows the call that sets it. GameView is checked through ShadowCanvas's text account of its
 * draw calls and through a count of live threads running its run method.
 */
package proj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.unions.ACROSS_UNION_TYPE.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import proj.core.GameApplication;
import proj.core.ViewProtocol;
import proj.core.ViewProtocol.ResolutionPolicy;
import proj.entry.GameState;
import proj.entry.LocaleMoniter;
import proj.syjt.LoginGameActivity;
import proj.syjt.MoveEvent;
import proj.syjt.MyHandler;
import proj.syjt.imf.MyEditText;
import proj.syjt.imf.MyEditorActionListener;
import proj.unions.ACROSS_UNION_TYPE;
import proj.unions.general.GameView;
import proj.unions.general.OrderIdCreator;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Inits ViewProtocol on a new activity under policy, then compares the viewport with a 0.01
	 * tolerance and the scales with 0.001.
	 */
	private static void fits(ResolutionPolicy policy, double x, double y, double w, double h, double sx, double sy) {
		ViewProtocol.init(Robolectric.setupActivity(Activity.class), policy);
		assertArrayEquals(policy.name(), new double[] { x, y, w, h }, ViewProtocol.ViewPortRect, 0.01);
		assertArrayEquals(new float[] { (float) sx, (float) sy }, new float[] { ViewProtocol.ScaleX, ViewProtocol.ScaleY }, 0.001f);
	}

	@Test
	@Config(qualifiers = "w2340dp-h1080dp-land-mdpi")
	public void viewProtocolFitsTheDesignTo2340x1080UnderEachPolicy() {
		// At mdpi the screen is 2340x1080 px; the numbers fit a 1280x720 design: scale
		// min(2340/1280=1.828, 1080/720=1.5)=1.5 gives 1920x1080, centred at (2340-1920)/2=210.
		fits(ResolutionPolicy.SHOW_ALL, 210, 0, 1920, 1080, 1.5, 1.5);
		assertEquals(19, ViewProtocol.fontSize());
		// Height keeps scale 1.5 and the width spreads to all 2340 px, so nothing is offset.
		fits(ResolutionPolicy.FIXED_HEIGHT, 0, 0, 2340, 1080, 1.5, 1.5);
		assertArrayEquals(new double[] { 0, 0 }, ViewProtocol.VisibleOrigin, 0.01);
		// The larger scale 1.828 is used: 720*1.828=1316.25, the extra 236.25 px split gives
		// y=-118.125, which is 118.125/1.828=64.62 design units of visible origin.
		fits(ResolutionPolicy.NO_BORDER, 0, -118.125, 2340, 1316.25, 1.828, 1.828);
		assertArrayEquals(new double[] { 0, 64.62 }, ViewProtocol.VisibleOrigin, 0.01);
		assertEquals(20, ViewProtocol.fontSize());
		// Scale 1.828 with design height 1080/1.828=590.8 taken as 591: 591*1.828=1080.42, so
		// y=-0.21.
		fits(ResolutionPolicy.FIXED_WIDTH, 0, -0.21, 2340, 1080.42, 1.828, 1.828); // design height 591
		// Each axis keeps its own scale; UNKNOWN gives the same result.
		fits(ResolutionPolicy.EXACT_FIT, 0, 0, 2340, 1080, 1.828, 1.5);
		fits(ResolutionPolicy.UNKNOWN, 0, 0, 2340, 1080, 1.828, 1.5);
	}

	@Test
	public void orderIdsAreBase61FieldsThatDecodeBack() {
		// 100 is 1*61+39, so it takes two base-61 digits.
		assertEquals("1D", OrderIdCreator._10to61(100));
		long before = System.currentTimeMillis();
		// The id carries the three '#'-separated numbers and a time, each encoded and joined by Z.
		String[] f = OrderIdCreator.createOrderId("101#2#3721").split("Z");
		assertArrayEquals(new long[] { 101, 2, 3721 }, new long[] { OrderIdCreator._61to10(f[0]),
				OrderIdCreator._61to10(f[1]), OrderIdCreator._61to10(f[2]) });
		long time = OrderIdCreator._61to10(f[3]);
		// The last field decodes to the creation time in milliseconds.
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	@Test
	public void moveEventsCompareTheirPointersAndCopyIntoTheirOwnArrays() {
		MoveEvent a = new MoveEvent();
		// Only the first count entries take part in equality, so index 5 makes no difference.
		a.count = 2;
		a.ids[1] = 7;
		a.xs[1] = 3.5f;
		a.ys[0] = 9f;
		a.ids[5] = 4; // past count: ignored
		MoveEvent b = new MoveEvent();
		b.set(a);
		assertEquals(a, b);
		// set copied into b's own arrays, so changing b leaves a as it was.
		b.xs[1] = 1f;
		assertNotEquals(a, b);
		assertEquals(3.5f, a.xs[1], 0);
		b.set(a);
		// A different count alone makes the events unequal.
		b.count = 1;
		assertNotEquals(a, b);
	}

	@Test
	public void unionTypeFollowsTheConfiguredUnionId() {
		// The configured UNION_ID maps to UC and back through its value; "123" and 123 both map to
		// OFFICIAL.
		ACROSS_UNION_TYPE type = castFrom(GameApplication.getInstance().getString("UNION_ID"));
		assertEquals(ACROSS_UNION_TYPE_UC, type);
		assertEquals(type, valueOf(type.value()));
		assertEquals(ACROSS_UNION_TYPE_OFFICIAL, castFrom("123"));
		assertEquals(ACROSS_UNION_TYPE_OFFICIAL, valueOf(123));
	}

	@Test
	public void localeMoniterRegistersAndUnregistersOnce() {
		Application app = RuntimeEnvironment.getApplication();
		Intent locale = new Intent(Intent.ACTION_LOCALE_CHANGED);
		LocaleMoniter.getInstance().register(app);
		LocaleMoniter.getInstance().register(app);
		// Registering twice must still leave exactly one receiver for the locale intent.
		assertEquals(Arrays.asList(LocaleMoniter.getInstance()), shadowOf(app).getReceiversForIntent(locale));
		LocaleMoniter.getInstance().unregister(app);
		LocaleMoniter.getInstance().unregister(app); // not registered any more: must not throw
		assertTrue(shadowOf(app).getReceiversForIntent(locale).isEmpty());
	}

	private static String drawn(GameView view) {
		// ShadowCanvas.visualize gives a text account of the draw calls, which the assertions
		// match.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return ShadowCanvas.visualize(canvas);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void gameViewStretchesResourceAndAssetPicturesAndWraps() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		proj.util.Resources.setAssetManager(activity.getAssets());
		GameView view = new GameView(activity, new int[] { com.u8.sdk.R.drawable.title_logo }, new String[] { "login/login_bg.png" });
		// At 800x480 mdpi the 160x60 logo is scaled by 800/160=5 and 480/60=8; the 640x360 asset
		// by 1.25 and 1.33.
		assertTrue(drawn(view).contains("width 160 and height 60 using matrix Matrix[pre=[], set={}, post=[scale 5.0 8.0]"));
		view.nextBigmap();
		assertTrue(drawn(view).contains("width 640 and height 360 using matrix Matrix[pre=[], set={}, post=[scale 1.25 1.33"));
		view.nextBigmap();
		// A second nextBigmap wraps back to the first picture.
		assertTrue(drawn(view).contains("width 160 and height 60"));
	}

	/** A missing or empty asset name leaves only its own picture blank; a missing asset gives no drawable. */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void gameViewLeavesMissingPicturesBlank() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		proj.util.Resources.setAssetManager(activity.getAssets());
		// The missing and empty names must draw without throwing; the third picture still draws.
		GameView view = new GameView(activity, null, new String[] { "login/none.png", "", "login/login_bg.png" });
		drawn(view);
		view.nextBigmap();
		drawn(view);
		view.nextBigmap();
		assertTrue(drawn(view).contains("width 640 and height 360"));
		assertNull(GameView.getNewBitmap(activity, "login/none.png"));
	}

	/** The refresh thread ends once the view leaves its window. */
	@Test
	public void gameViewRefreshEndsWhenReplaced() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		long before = refreshers();
		// Attaching the view must start one more refresh thread within 3 seconds; replacing it
		// must end that thread.
		activity.setContentView(new GameView(activity, new int[] { com.u8.sdk.R.drawable.title_logo }, null));
		assertTrue(AppTestSupport.runUntil(() -> refreshers() == before + 1, 3000));
		activity.setContentView(new android.view.View(activity));
		assertTrue(AppTestSupport.runUntil(() -> refreshers() == before, 3000));
	}

	private static long refreshers() {
		// A thread counts if any frame in its stack is GameView's run method.
		return Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st).anyMatch(
				f -> f.getClassName().equals(GameView.class.getName()) && f.getMethodName().equals("run"))).count();
	}

	@Test
	public void myHandlerDispatchesAndTheEditorSendsItsTextAsMessage3() {
		List<String> calls = new ArrayList<>();
		MyHandler handler = new MyHandler() {
			public void completeInput(String s) { calls.add("complete:" + s); }
			public void doNotFoundLibrary() { calls.add("noLibrary"); }
			public void onTextChange(String s) { calls.add("change:" + s); }
			public void setupInput(String s) { calls.add("setup:" + s); }
			public void showConfirm(String t, String c, String p, String n) { calls.add("confirm"); }
			public void showPayment(Bundle data) { calls.add("pay"); }
			public void showLogin() { calls.add("login"); }
			public void visitWebsite(String url) { calls.add("visit:" + url); }
		};
		MyEditText edit = new MyEditText(Robolectric.setupActivity(Activity.class));
		edit.setText("hero name");
		edit.setOnEditorActionListener(new MyEditorActionListener(edit, handler));
		// The done action hands the edit's text to completeInput.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// -1 goes to doNotFoundLibrary, 2 to setupInput with content, 10 to visitWebsite with url
		// and 11 to onTextChange with content; 5 makes no call.
		handler.sendEmptyMessage(-1);
		send(handler, 2, "content", "old");
		send(handler, 10, "url", "http://127.0.0.1/news");
		send(handler, 11, "content", "hero");
		send(handler, 5, "title", "Exit?"); // the platform's exit flow replaces the confirm dialog
		// Delivers the queued messages, so the calls arrive in the order they were sent, after the
		// editor's direct call.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("complete:hero name", "noLibrary", "setup:old", "visit:http://127.0.0.1/news", "change:hero"), calls);
	}

	private static void send(Handler handler, int what, String key, String value) {
		Message msg = handler.obtainMessage(what);
		msg.getData().putString(key, value);
		handler.sendMessage(msg);
	}

	@Test
	public void gameStateStartsTheGameActivityWithItsBundle() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Handler handler = new Handler(Looper.getMainLooper());
		Bundle bundle = new Bundle();
		bundle.putString("server", "s1");
		// onEntry starts LoginGameActivity with the bundle as extras and posts message -1 to the
		// handler.
		new GameState(activity, bundle, handler, GameApplication.getInstance().getLogger()).onEntry();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginGameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("s1", started.getStringExtra("server"));
		assertTrue(handler.hasMessages(-1));
	}
}
