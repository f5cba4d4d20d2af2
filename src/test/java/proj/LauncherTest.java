/*
 * Starts the launcher against the local server and checks it finishes after starting the update
 * screen with a texture_compress_mask extra. It then builds that screen from the same intent and
 * checks that the update view's absolute layout params match the viewport ViewProtocol computed.
 */
package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import proj.core.ViewProtocol;
import proj.syjt.ResUpdateView;
import proj.syjt.VerifyActivity;
import proj.unions.third.ShowPicture;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LauncherTest {
	@Test
	public void launcherStartsVerifyActivityWithItsUpdateScreen() throws Exception {
		AppTestSupport.server();
		ShowPicture launcher = Robolectric.setupActivity(ShowPicture.class);
		// Waits up to 5 seconds for either a started activity or the launcher finishing; both must
		// then hold.
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null
				|| launcher.isFinishing(), 5000));
		assertTrue(launcher.isFinishing());
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(VerifyActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getExtras().containsKey("texture_compress_mask"));

		// Robolectric only records the started intent, so the update screen is built from it here.
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, started).setup().get();
		ViewGroup content = verify.findViewById(android.R.id.content);
		// The update view is the first child of an AbsoluteLayout that is the content frame's
		// first child.
		AbsoluteLayout layout = (AbsoluteLayout) content.getChildAt(0);
		ResUpdateView view = (ResUpdateView) layout.getChildAt(0);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		// A positive width shows ViewProtocol was set up; the rect holds x, y, width and height,
		// cast to int for the layout params.
		assertTrue(ViewProtocol.ViewPortRect[2] > 0);
		assertEquals((int) ViewProtocol.ViewPortRect[0], lp.x);
		assertEquals((int) ViewProtocol.ViewPortRect[1], lp.y);
		assertEquals((int) ViewProtocol.ViewPortRect[2], lp.width);
		assertEquals((int) ViewProtocol.ViewPortRect[3], lp.height);
	}
}
