/*
 * Drives the Facebook share plug-in through U8Share and checks the result code the SDK reports for
 * each case, read from the number that starts PayGame's last recorded result. share(null) ends
 * with 21 and params without an image URL with 22; once an image URL is set a dialog is shown and
 * answered through onActivityResult, OK giving 23 and cancel or any other code giving 24.
 */
package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.share.widget.ShareDialog;
import com.u8.sdk.ShareParams;
import com.u8.sdk.plugin.U8Share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import proj.syjt.LoginGameActivity;

/** Facebook share: the share plug-in named in the U8 settings, FBShare, shares as the U8 SDK calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FBShareTest {
	private LoginGameActivity game;

	@Test
	public void shareReportsEachOutcome() throws Exception {
		// Boots the game; its results include the share plug-in's init message.
		game = PayGame.boot();
		assertTrue(PayGame.results.contains("1 plugin share of share sdk init successfully"));
		U8Share.getInstance().share(null);
		assertEquals(21, last());
		ShareParams params = new ShareParams();
		params.setTitle("Hero");
		params.setTitleUrl("http://127.0.0.1:18080/share");
		params.setContent("Come and play");
		U8Share.getInstance().share(params);
		assertEquals(22, last());
		params.setImgUrl("http://127.0.0.1:18080/icon.png");
		assertEquals(23, shareAnswered(params, Activity.RESULT_OK));
		assertEquals("Hero", ShareDialog.getShownContents().get(0).getContentTitle());
		assertEquals(24, shareAnswered(params, Activity.RESULT_CANCELED));
		assertEquals(24, shareAnswered(params, Activity.RESULT_FIRST_USER));
		assertEquals(3, ShareDialog.getShownContents().size());
	}

	/** Shares, then the dialog's answer comes back as the game's activity result. */
	private int shareAnswered(ShareParams params, int resultCode) {
		int before = PayGame.results.size();
		U8Share.getInstance().share(params);
		// With an image the share only shows the dialog; nothing is recorded until the answer
		// arrives.
		assertEquals(before, PayGame.results.size());
		shadowOf(game).callOnActivityResult(ShareDialog.REQUEST_CODE, resultCode, null);
		return last();
	}

	private static int last() {
		String r = PayGame.results.get(PayGame.results.size() - 1);
		// Results begin with the code and a space, so "1 plugin share ..." gives 1.
		return Integer.parseInt(r.substring(0, r.indexOf(' ')));
	}
}
