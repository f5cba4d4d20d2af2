/* Stand-in for the Google Play games sample helper (not on any registry): no sign-in failure can
 * be resolved here, so both helpers only show the error. */
package com.u8.sdk.ggame;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
	/** Shows the message and answers false: no resolution was started. */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		showAlert(activity, fallbackErrorMessage + " (" + result.getErrorCode() + ")");
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int actResp,
			int errorDescription) {
		showAlert(activity, errorDescription != 0 ? activity.getString(errorDescription)
				: "Sign-in failed (" + actResp + ")");
	}

	static void showAlert(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).show();
	}
}
