/*
 * Drives CPPManager the way the C++ side does, in one long test on a signed-in game. It checks
 * messages in, answers back through Cocos2dxHelper.messages, started services, reports to the test
 * server and local file storage. The steps share one game and one manager, so their order matters;
 * for example, queries made before the created message get the not-initialized answer.
 */
package proj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import proj.pushservice.CreateDialogService;
import proj.pushservice.LocalDialogService;
import proj.syjt.GameActivity;
import proj.syjt.LoginGameActivity;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ThirdConstDefine;

@RunWith(RobolectricTestRunner.class)
public class CppBridgeTest {
	private static final String ROLE = "{\"roleId\":\"r7\",\"roleName\":\"hero\",\"roleLevel\":12,\"serverId\":101,"
			+ "\"serverName\":\"S1\",\"rmb\":0,\"roleVip\":3,\"unionId\":\"guild\"}";

	/** Job 3, played as the C++ code calls CPPManager: each key it sends and each answer it asks for. */
	@Test
	public void eachKeyFromCppDoesItsJob() throws Exception {
		LoginGameActivity game = GameRun.start(true);
		CPPManager cpp = CPPManager.getInstance();
		List<String[]> toCpp = Cocos2dxHelper.messages;
		// Messages already sent during start-up are counted, so new ones are read from this index
		// on.
		int count = toCpp.size();

		// before the created message sends are dropped, queries not passed on; bad JSON is only logged
		cpp.exitGame(true);
		// After exitGame(true), the manager answers queries as not initialized.
		assertEquals("Has not been initialized!", cpp.getResultFromCPP("Third_Enter_Second_J2C", "", ""));
		cpp.recvMsgFromCPlusPlus("Third_ThirdPlatformManager_Has_Created_C2J", "", "not json");
		assertEquals(count, toCpp.size());
		// The bad JSON sent no message, only a log line tagged with CPPManager's class name.
		assertTrue(log().contains(CPPManager.class.getName() + ":"));
		cpp.recvMsgFromCPlusPlus("Third_ThirdPlatformManager_Has_Created_C2J", "", "{}");
		// Once created, the manager tells C++ it exists and sends the check flag 0, the same value
		// the later query returns.
		assertArrayEquals(new String[] { "Third_CPPPlarformManager_Has_Created_J2C", "2", "" }, toCpp.get(count));
		assertArrayEquals(new String[] { "Third_Ios_Check_J2C", "0", "" }, toCpp.get(count + 1));
		assertEquals("0", cpp.getResultFromCPP("Third_Ios_Check_J2C", "", ""));

		// role info finished: the push service gets the order id of the role's numbers
		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Has_Finished_C2J", "101#2#6", ROLE);
		Intent push = shadowOf(game).getNextStartedService();
		assertEquals(CreateDialogService.class.getName(), push.getComponent().getClassName());
		String info = push.getStringExtra("info");
		// The info extra is checked only by its pattern, since seven of its characters vary.
		assertTrue(info, info.matches("1EZ2Z6Z[0-9a-zA-Y]{7}Z1"));

		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Report", "", ROLE);
		List<Map<String, String>> reports = AppTestSupport.server().getRoleReports();
		// The report reaches the server later, so the looper is run until one is recorded.
		assertTrue(AppTestSupport.runUntil(() -> reports.size() == 1, 5000));
		Map<String, String> r = reports.get(0);
		// userID, roleID, roleName, vip and cpChannelID are compared joined by spaces.
		assertEquals(LoginGameActivity.userId + " r7 hero 3 80001",
				String.join(" ", r.get("userID"), r.get("roleID"), r.get("roleName"), r.get("vip"), r.get("cpChannelID")));

		cpp.recvMsgFromCPlusPlus("Third_Local_Service_C2J", "daily gift", "{}");
		Intent local = shadowOf(game).getNextStartedService();
		assertEquals(LocalDialogService.class.getName(), local.getComponent().getClassName());
		assertEquals("daily gift", local.getStringExtra("info"));
		cpp.recvMsgFromCPlusPlus("Third_Log_Debug_C2J", "hello from C++", "{}");
		assertTrue(log().contains("debug:hello from C++"));

		// payment: nine fields start nothing; ten reach the billing, which answers unpaid (11)
		cpp.recvMsgFromCPlusPlus("Third_Show_Payment_C2J", "1#a#u#gem60#Gem#6#1#x#hero", "{}");
		// With nine fields nothing reaches billing, so result 11 must not appear within 1.5
		// seconds.
		assertFalse(AppTestSupport.runUntil(() -> GameRun.results.contains(11), 1500));
		cpp.recvMsgFromCPlusPlus("Third_Show_Payment_C2J", "1#a#u#gem60#Gem#6#1#x#hero#30", "{}");
		assertTrue(AppTestSupport.runUntil(() -> GameRun.results.contains(11), 5000));

		// show login: message 102 to the update screen shows the overlay and signs in again
		cpp.recvMsgFromCPlusPlus("Third_Show_Login_C2J", "", "{}");
		// A second Third_Enter_Second_J2C shows the sign-in ran again, and shownAtSignIn holds
		// true for both sign-ins.
		assertTrue(AppTestSupport.runUntil(() -> GameRun.sent("Third_Enter_Second_J2C") == 2, 5000));
		assertEquals(List.of(true, true), GameRun.shownAtSignIn);
		assertTrue(game.isLogined());

		// The model is set so Mobile_Model answers it URL-encoded, with the space as '+'.
		ShadowBuild.setModel("Pixel 7");
		String[] answers = { "Install_Apk_Zip_Dir", GameRun.verify.getApplicationInfo().sourceDir,
				"Install_Apk_Zip_Filter", "pkm", "Login_UserName", GameActivity.nameP, "Login_UserPassword", "123",
				"Login_IP", "127.0.0.1", "Login_Port", "18080", "Login_UniondId", "80001", "Mobile_Model", "Pixel+7",
				"Local_ResVersion", "2" /* the server's newest */, "Unknown", "" };
		// answers holds key and expected-value pairs, and each key is sent as Third_<key>_C2J; the
		// unknown key gets an empty answer.
		for (int i = 0; i < answers.length; i += 2) {
			assertEquals(answers[i], answers[i + 1], cpp.returnResultToCPP("Third_" + answers[i] + "_C2J", "", ""));
		}
		// The game resource path must hold a res.ver file.
		assertTrue(new File(cpp.returnResultToCPP("Third_GameRes_Path_C2J", "", ""), "res.ver").isFile());

		cpp.writeLocalFile("best", "10");
		// A second write to the same key replaces the first, and after removal, reading gives an
		// empty string.
		cpp.writeLocalFile("best", "12");
		assertEquals("12", cpp.readLocalFile("best"));
		cpp.removeLocalFile("best");
		assertEquals("", cpp.readLocalFile("best"));
	}

	private static String log() throws Exception {
		// Reads ML.tmp in ThirdConstDefine.logPath as UTF-8 text.
		return new String(Files.readAllBytes(Paths.get(ThirdConstDefine.logPath + "ML.tmp")), "UTF-8");
	}
}
