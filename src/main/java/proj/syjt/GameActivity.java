/*
 * Base Cocos2d-x activity that keeps a static handle to the newest instance, records whether login
 * has finished, and forwards most lifecycle callbacks to the ThirdMrg manager. onCreate prepares
 * the application, the logger and CPPManager before super.onCreate, which calls uiInit. It then
 * calls loginBegin. Subclasses add their views in uiInit and mark progress with loginBegin and
 * loginEnd. enterSecond tells the native side that play continues and registers this activity
 * again.
 */
package proj.syjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.u8.sdk.U8SDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.entry.LibraryHelper;
import proj.entry.ResourceVersionHelper;
import proj.ui.ConfirmDialog;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.util.Util;

public abstract class GameActivity extends Cocos2dxActivity {
	/**
	 * Set in onCreate, so getInstance returns null until the first onCreate runs.
	 */
	protected static GameActivity mActivity = null;
	public static String unionId_Str = null;
	public static int unionId = 0;
	public static String nameP = "";
	public static String pwP = "";
	public static String qu = "0";
	public static String lb = "0";
	private GameApplication application;
	private Logger logger;
	LinearLayout rootLayout;
	MyHandler handler;
	InputMethodManager imm;
	ConfirmDialog alertDialog;
	ConfirmDialog confirmDialog;
	private boolean logined = false;

	public static GameActivity getInstance() {
		return mActivity;
	}

	/** Login screen shown: not logged in until loginEnd. */
	public void loginBegin() {
		logined = false;
	}

	public void loginEnd() {
		logined = true;
	}

	public boolean isLogined() {
		return logined;
	}

	/** Adds the game's own views to the engine's frame layout; runs during super.onCreate. */
	protected void uiInit(FrameLayout frameLayout) {
	}

	@Override
	protected void initFrameLayout(FrameLayout frameLayout) {
		// Lets subclasses add views to the frame layout without overriding the engine hook
		// directly.
		uiInit(frameLayout);
	}

	public void enterSecond() {
		// The native side gets the message before this activity is registered again as current in
		// CPPManager.
		Cocos2dxHelper.sendMsgToCPlusPlus(
				"Third_Enter_Second_J2C", "", "");

		CPPManager.getInstance().setCurActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ThirdMrg.getInstance().onActivityResult(this, requestCode, resultCode,
				data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		System.out.println("on create Gameactivity");

		application = GameApplication.getInstance();
		// Runs before the logger is fetched, so the helpers below get the logger that exists after
		// any reset.
		application.resetIfNeeded();
		logger = application.getLogger();

		CPPManager.getInstance().setCurActivity(this);
		CPPManager.getInstance().setScreenOrientationLandscape(this);

		// Set before super.onCreate, because uiInit runs inside it and subclasses call getInstance
		// there.
		mActivity = this;

		// 配置各辅助类的日志对象
		MyHandler.setLogger(logger);
		LibraryHelper.setLogger(logger);
		ResourceVersionHelper.setLogger(logger);

		Util.getVersionCode(this);
		ResourceVersionHelper.getInstance().getResourceVersion();
		logger.debug("Available mem:"
				+ Util.getAvailableMemory(U8SDK.getInstance().getApplication()));
		logger.debug("unionId:" + unionId);

		if (Util.detectOpenGLES20(this)) {
			logger.debug("support opengles 2.0");
		} else {
			logger.debug("unsupport opengles 2.0");
		}

		// The manager sees onCreate before the engine builds its layout.
		ThirdMrg.getInstance().onCreate(this, savedInstanceState);

		super.onCreate(savedInstanceState);
		// Must come after super.onCreate: subclass overrides use views that uiInit creates during
		// that call.
		loginBegin();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ThirdMrg.getInstance().onDestroy(this);
		// The application exits only after the engine and the manager have been destroyed.
		application.exit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		ThirdMrg.getInstance().onKeyDown(this, keyCode, event);

		// Only the first back key press, not auto-repeats, asks the manager about exit; if it
		// agrees, the key returns false without reaching the engine.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& ThirdMrg.getInstance().onExit(this)) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then return this newest intent rather than the one that first
		// started the activity.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		ThirdMrg.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers again on every resume, so CPPManager points at the activity that is now in
		// front.
		CPPManager.getInstance().setCurActivity(this);
		ThirdMrg.getInstance().onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		ThirdMrg.getInstance().onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		ThirdMrg.getInstance().onStop(this);
	}
}
