package proj;

import static org.junit.Assert.*;

import com.google.android.gms.common.api.GoogleApiClient;
import com.u8.sdk.GoogleGameSDK;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.U8SDK;
import com.u8.sdk.verify.UToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import proj.syjt.GameActivity;
import proj.syjt.LoginGameActivity;
import proj.unions.cppmanager.CPPManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/** Job 2: the login uiInit asks for signs in (Play Games, U8 sign-in) and enters the game; the rules. */
	@Test
	public void signInAtStartEntersTheGame() throws Exception {
		GameRun.start(true);
		UToken token = U8SDK.getInstance().getUToken();
		String name = token.getUserID() + "#" + token.getToken();
		assertEquals(name, GameActivity.nameP);
		assertEquals(String.valueOf(token.getUserID()), LoginGameActivity.userId);
		assertEquals("Logging in, please wait for a while…", ShadowToast.getTextOfLatestToast());
		assertEquals(1, GameRun.sent("Third_Enter_Second_J2C"));

		// sign-in data without a player id gets no token: only its toast
		U8SDK.getInstance().onLoginResult("{\"name\":\"nobody\"}");
		assertTrue(AppTestSupport.runUntil(() -> "获取Token失败".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals(name, GameActivity.nameP);
		assertEquals(1, GameRun.sent("Third_Enter_Second_J2C"));

		// switch account signs out and in again; logout disconnects
		GoogleGameSDK.getInstance().switchLogin();
		assertTrue(AppTestSupport.runUntil(() -> GameRun.sent("Third_Enter_Second_J2C") == 2, 5000));
		GoogleApiClient client = ReflectionHelpers.getField(GoogleGameSDK.getInstance(), "mGoogleApiClient");
		assertTrue(client.isConnected());
		GoogleGameSDK.getInstance().logout();
		assertFalse(client.isConnected());

		// the U8 switch-account callbacks tell the C++ side only once it is up
		IU8SDKListener login = null;
		for (Object l : ReflectionHelpers.<List<?>>getField(U8SDK.getInstance(), "listeners")) {
			login = l.getClass().getName().startsWith(LoginGameActivity.class.getName()) ? (IU8SDKListener) l : login;
		}
		login.onSwitchAccount();
		assertEquals(0, GameRun.sent("Third_Exit_Game_J2C"));
		CPPManager.getInstance().recvMsgFromCPlusPlus("Third_ThirdPlatformManager_Has_Created_C2J", "", "{}");
		login.onSwitchAccount();
		login.onSwitchAccount("other");
		assertEquals(2, GameRun.sent("Third_Exit_Game_J2C"));
		assertEquals("1", GameRun.last()[1]);
	}
}
