/* Stand-in for the Facebook SDK (not used from a registry here): there is no Facebook app, so
 * show() only records the content (getShownContents). The outcome comes back as an activity
 * result for REQUEST_CODE: RESULT_OK success, RESULT_CANCELED cancel, anything else an error. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
	public enum Mode {
		AUTOMATIC
	}

	public static final int REQUEST_CODE = 0xface;

	private static final List<ShareLinkContent> shown = new ArrayList<ShareLinkContent>();

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result());
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("share failed, result " + resultCode));
				}
			}
		});
	}

	public void show(ShareLinkContent content, Mode mode) {
		shown.add(content);
	}

	public static List<ShareLinkContent> getShownContents() {
		return shown;
	}
}
