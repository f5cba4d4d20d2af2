/*
 * Wraps one Google Play Games client for the U8 layer. initSDK reads the sign-in request code and
 * two flags from SDKParams, builds the GoogleApiClient and registers an activity callback that
 * connects on start and reconnects after a sign-in activity returns. login, logout and switchLogin
 * drive the client; when it is null, each of them calls initSDK instead. The client reports back
 * through onConnected, which sends player data to U8SDK, and through onConnectionFailed, which
 * starts one resolution at a time using three flags it shares with the activity callback.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.u8.sdk.ggame.BaseGameUtils;
import com.u8.sdk.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameSDK implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code for the resolution activity, matched in onActivityResult; parseSDKParams
	 * replaces the default with the configured value.
	 */
	private int RC_SIGN_IN = 9001;
	/**
	 * When true, the activity callback connects the client in each onStart once the client has
	 * been built.
	 */
	private boolean AUTO_SIGN_IN_ON_START;
	/**
	 * Gates logDebug, and stays false until parseSDKParams runs.
	 */
	private boolean DEBUG_ENABLE;

	private static GoogleGameSDK gameSDK;
	private Activity context;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * While true, a resolution activity is open and further connection failures are ignored;
	 * onActivityResult clears it.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Lets the first connection failure start a resolution even without a login call; cleared
	 * after that first attempt.
	 */
	private boolean mAutoStartSignInflow = true;
	/**
	 * Set by login and switchLogin so the next failure is resolved; cleared by logout, by a
	 * resolution attempt and by onActivityResult.
	 */
	private boolean mSignInClicked = false;

	private GoogleGameSDK() {

	}

	public static GoogleGameSDK getInstance() {
		if (gameSDK == null)
			gameSDK = new GoogleGameSDK();
		return gameSDK;
	}

	public void initSDK(SDKParams params) {
		// Parsing first turns on DEBUG_ENABLE in time for the init messages.
		parseSDKParams(params);
		initSDK(U8SDK.getInstance().getContext());
	}

	private void initSDK(final Activity context) {
		logDebug("初始化工作开始");
		this.context = context;
		try {
			// Any builder exception leaves the client null, which isInit reads as not initialized,
			// so later login calls retry initSDK.
			mGoogleApiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Games.API)
					.addScope(Games.SCOPE_GAMES)
					.build();
		} catch (Exception e) {
			e.printStackTrace();
			logDebug("初始化异常");
			mGoogleApiClient = null;
		}
		if (mGoogleApiClient == null) {
			U8SDK.getInstance().onResult(2,
					"google game service sdk init fail");
			logDebug("googlegame初始化失败");
		} else {
			logDebug("googlegame初始化成功");
			U8SDK.getInstance().onResult(1,
					"google game service sdk init success");
		}

		// The callback is registered even when the build failed.
		U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			@Override
			public void onStart() {
				if (AUTO_SIGN_IN_ON_START) {
					if (isInit()) {
						// Connect the mGoogleApiClient when the activity starts
						mGoogleApiClient.connect();
					}
				}
				super.onStart();
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {

				// 请求登录成功或登录失败
				if (requestCode == RC_SIGN_IN) {
					// 登录结果为RESULT_OK时再连接一次
					mSignInClicked = false;
					mResolvingConnectionFailure = false;
					// Only a successful resolution reconnects; any other result shows an error
					// dialog whose sign_in_failed string resource is looked up by name at run
					// time.
					if (resultCode == Activity.RESULT_OK) {
						mGoogleApiClient.connect();
					} else {
						BaseGameUtils.showActivityResultError(context,
								requestCode, resultCode, context.getResources()
										.getIdentifier("sign_in_failed",
												"string", context.getPackageName()));
					}
				}
				logDebug("onActivityResult(" + requestCode + "," + resultCode
						+ "," + data);
				super.onActivityResult(requestCode, resultCode, data);
			}
		});
	}

	private void parseSDKParams(SDKParams params) {
		RC_SIGN_IN = params.getInt("RC_SIGN_IN");
		AUTO_SIGN_IN_ON_START = params.getBoolean("AUTO_SIGN_IN_ON_START");
		DEBUG_ENABLE = params.getBoolean("DEBUG_ENABLE");
	}

	/**
	 * A connected client is reconnected, so onConnected runs again and the login result is sent
	 * again; mSignInClicked makes a failure start the resolution flow.
	 */
	public void login() {
		if (isInit()) {
			mSignInClicked = true;
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.reconnect();
				logDebug("已登录，正在尝试重新登录...");
			} else {
				// Start the sign-in flow
				mGoogleApiClient.connect();
				logDebug("正在登录...");
			}
		} else {
			// Without a client this call only rebuilds it, and no sign-in happens.
			logDebug("未完成初始化，拒绝登录，正在初始化...");
			initSDK(U8SDK.getInstance().getContext());
		}
	}

	public void logout() {
		if (isInit()) {
			// signOut needs a connected client, so it runs before disconnect; a client that is not
			// connected is left untouched.
			if (mGoogleApiClient.isConnected()) {
				mSignInClicked = false;
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
			}
		} else {
			logDebug("未完成初始化，拒绝登出，正在初始化...");
			initSDK(U8SDK.getInstance().getContext());
		}
	}

	public void switchLogin() {
		if (isInit()) {
			mSignInClicked = true;
			if (mGoogleApiClient.isConnected()) {
				// Because mSignInClicked is set, a failure on the fresh connection starts the
				// resolution flow.
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				mGoogleApiClient.connect();
				logDebug("正在切换账号...");
			} else {
				// Start the sign-in flow
				mGoogleApiClient.connect();
				logDebug("未登录状态切换账号，正在尝试登录...");
			}
		} else {
			logDebug("未完成初始化，拒绝切换账号，正在初始化...");
			initSDK(U8SDK.getInstance().getContext());
		}
	}

	/**
	 * A built client counts as initialized; it need not be connected.
	 */
	private boolean isInit() {
		return mGoogleApiClient != null;
	}

	private void logDebug(String msg) {
		if (!DEBUG_ENABLE)
			return;
		Log.e("From_GoogleGameSDK", msg);
	}

	/**
	 * 登录成功 调用
	 */
	@Override
	public void onConnected(Bundle data) {
		logDebug("登录成功");

		String name = Games.Players.getCurrentPlayer(mGoogleApiClient)
				.getDisplayName();
		String playerId = Games.Players.getCurrentPlayer(mGoogleApiClient)
				.getPlayerId();
		// The same JSON is sent twice: once as a generic U8 result and once as the login result.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", name);
			jsonObject.put("playerId", playerId);
			jsonObject.put("version", getVersionCode((U8SDK.getInstance().getContext())));
		} catch (JSONException e) {
			logDebug("用户数据获取异常");
			e.printStackTrace();
		}
		logDebug(jsonObject.toString());
		U8SDK.getInstance().onResult(4, jsonObject.toString());
		U8SDK.getInstance().onLoginResult(jsonObject.toString());

	}

	/**
	 * 重连
	 */
	@Override
	public void onConnectionSuspended(int result) {
		// Attempt to reconnect
		mGoogleApiClient.connect();
	}

	/**
	 * 登录失败 调用
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Failures arriving while a resolution is open are dropped until onActivityResult resets
		// the flag.
		if (mResolvingConnectionFailure) {
			return;
		}

		// Only a user-requested sign-in or the very first failure is resolved; any other failure
		// is ignored without a report.
		if (mSignInClicked || mAutoStartSignInflow) {
			mAutoStartSignInflow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = true;

			// Attempt to resolve the connection failure using
			// BaseGameUtils.
			if (!BaseGameUtils.resolveConnectionFailure(context,
					mGoogleApiClient, connectionResult, RC_SIGN_IN,
					"登录出现错误，请稍后再试")) {
				// No resolution could be started, so the flag is reset and the error message goes
				// to U8SDK.
				mResolvingConnectionFailure = false;
				logDebug("登录失败");
				U8SDK.getInstance().onResult(5, connectionResult.getErrorMessage());
			}
		}

	}

	/**
	 * Reads versionCode from the context package's PackageInfo.
	 */
	public static int getVersionCode(Context context) {

		return getPackageInfo(context).versionCode;
	}
	private static PackageInfo getPackageInfo(Context context) {

		PackageInfo pi = null;

		try {

			PackageManager pm = context.getPackageManager();
			// The lookup by the app's own package name fills versionCode whatever the flag; on an
			// exception the trace is printed and null is returned.
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			return pi;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return pi;
	}

}
