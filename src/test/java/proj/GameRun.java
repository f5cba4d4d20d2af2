package proj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.u8.sdk.DefaultU8SDKListener;
import com.u8.sdk.U8SDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;

import proj.syjt.GameActivity;
import proj.syjt.LoginGameActivity;
import proj.syjt.VerifyActivity;

/** Test support: the app from the launcher to its login screen, and what U8 tells its listeners. */
public final class GameRun {
	public static final List<Integer> results = new CopyOnWriteArrayList<Integer>();
	/** Whether the login overlay showed at each sign-in (result 4). */
	public static final List<Boolean> shownAtSignIn = new CopyOnWriteArrayList<Boolean>();
	public static VerifyActivity verify;

	/** Launcher, update flow against the stand-in server, then the login screen it starts, signed in. */
	public static LoginGameActivity start(boolean signIn) throws Exception {
		AppTestSupport.server();
		U8SDK.getInstance().setSDKListener(new DefaultU8SDKListener() {
			@Override
			public void onResult(int code, String msg) {
				results.add(code);
				if (code == 4) {
					shownAtSignIn.add(overlay(GameActivity.getInstance()).getVisibility() == View.VISIBLE);
				}
			}
		});
		verify();
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(verify).peekNextStartedActivity() != null, 30000));
		Intent intent = shadowOf(verify).getNextStartedActivity();
		assertEquals(LoginGameActivity.class.getName(), intent.getComponent().getClassName());
		LoginGameActivity game = Robolectric.buildActivity(LoginGameActivity.class, intent).setup().get();
		AppTestSupport.server(); // the game reloaded the settings: point them at the server again
		assertTrue(!signIn || AppTestSupport.runUntil(game::isLogined, 5000));
		return game;
	}

	/** The launcher, then the update screen it starts. */
	public static void verify() throws Exception {
		verify = AppTestSupport.launch().get();
	}

	public static ViewGroup overlay(Activity game) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup) frame.getChildAt(0);
	}

	/** How many messages went to the C++ side under key. */
	public static int sent(String key) {
		return (int) Cocos2dxHelper.messages.stream().filter(m -> m[0].equals(key)).count();
	}

	public static String[] last() {
		return Cocos2dxHelper.messages.get(Cocos2dxHelper.messages.size() - 1);
	}
}
