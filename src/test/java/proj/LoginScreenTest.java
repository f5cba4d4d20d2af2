/*
 * Drives the game's sign-in overlay on a screen wider than 16:9. First it makes the Play Games
 * connection fail, so the overlay stays up, nothing is signed in and nothing is sent to the C++
 * side. It then checks that the background art and the go button are scaled by ViewProtocol's
 * factors and placed inside the view port. Finally it clears the failure, presses and releases the
 * button, and expects sign-in, a hidden overlay and one enter message. assertScaled does the size
 * check by comparing the asset's pixel size, multiplied by ScaleX and ScaleY, with the bitmap the
 * view actually draws.
 */
package proj;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import proj.core.ViewProtocol;
import proj.syjt.LoginGameActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h400dp-land")
public class LoginScreenTest {
	/** Job 1; the first connection fails (result 5), so the overlay stays until its go button signs in. */
	@Test
	public void overlayShowsScaledArtUntilItsGoButtonSignsIn() throws Exception {
		// The failure has to be set before GameRun.start so that the very first connect attempt
		// made at start-up fails.
		GoogleApiClient.setTestFailure(new ConnectionResult(7, "network error"));
		LoginGameActivity game = GameRun.start(false);
		// Polls for up to 5 s until result 5 appears in GameRun.results; only after that is the
		// overlay state settled enough to check.
		assertTrue(AppTestSupport.runUntil(() -> GameRun.results.contains(5), 5000));
		ViewGroup overlay = GameRun.overlay(game);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertFalse(game.isLogined());
		// While sign-in has failed, no Third_Enter_Second_J2C message may have reached the C++
		// side.
		assertEquals(0, GameRun.sent("Third_Enter_Second_J2C"));

		// on a screen wider than 16:9 the art, scaled by ViewProtocol, fills the view port at its x
		// offset; inside it the button sits at design (560, 530)
		ViewGroup bg = (ViewGroup) overlay.getChildAt(0);
		// The background is placed with AbsoluteLayout params, so its x must equal the view port's
		// left offset (ViewPortRect[0]) and its width must equal the view port width
		// (ViewPortRect[2]).
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) bg.getLayoutParams();
		assertTrue(ViewProtocol.ViewPortRect[0] > 0);
		// The (int) cast truncates, so a fractional offset such as 101.6 must appear as 101.
		assertEquals((int) ViewProtocol.ViewPortRect[0], lp.x);
		assertEquals((int) ViewProtocol.ViewPortRect[2], lp.width);
		assertScaled("login/login_bg.png", bg, game);
		View go = bg.getChildAt(0);
		assertScaled("login/login_go.png", go, game);
		lp = (AbsoluteLayout.LayoutParams) go.getLayoutParams();
		// The design position is multiplied by the scale and then truncated; with ScaleX 0.5, x
		// would be (int)(0.5 * 560) = 280.
		assertEquals((int) (ViewProtocol.ScaleX * 560), lp.x);
		assertEquals((int) (ViewProtocol.ScaleY * 530), lp.y);

		// pressed it grows; released it shrinks back and signs in
		GoogleApiClient.setTestFailure(null);
		// Coordinates (5, 5) are local to the button. The press alone must enlarge it to 1.1
		// without signing in.
		go.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(1.1f, ViewHelper.getScaleX(go), 1e-6);
		// The release is stamped 50 ms after the press; it must restore scale 1 and start the
		// sign-in.
		go.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(1f, ViewHelper.getScaleX(go), 1e-6);
		assertTrue(AppTestSupport.runUntil(game::isLogined, 5000));
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(1, GameRun.sent("Third_Enter_Second_J2C"));
		// Exactly one value was recorded in shownAtSignIn, and that value is true.
		assertEquals(List.of(true), GameRun.shownAtSignIn);
	}

	/**
	 * Decodes the asset and compares it with the view's background bitmap, rounding each scaled
	 * side. For example, a 100 px wide asset with ScaleX 0.75 must be drawn 75 px wide. The
	 * background must be a BitmapDrawable, otherwise the cast throws.
	 */
	private static void assertScaled(String asset, View view, LoginGameActivity game) throws Exception {
		Bitmap art = BitmapFactory.decodeStream(game.getAssets().open(asset));
		Bitmap shown = ((BitmapDrawable) view.getBackground()).getBitmap();
		// A positive scale proves ViewProtocol was set up before any size is compared.
		assertTrue(ViewProtocol.ScaleX > 0);
		assertEquals(Math.round(art.getWidth() * ViewProtocol.ScaleX), shown.getWidth());
		assertEquals(Math.round(art.getHeight() * ViewProtocol.ScaleY), shown.getHeight());
	}
}
