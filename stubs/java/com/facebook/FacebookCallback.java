/* Stand-in for the Facebook SDK (not used from a registry here): the outcome of a dialog. */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
