/* Stand-in for the U8 SDK framework (not on any registry): activity events U8SDK hands to plug-ins. */
package com.u8.sdk;

import android.content.Intent;

public interface IActivityCallback {
	void onCreate();

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onRestart();

	void onNewIntent(Intent intent);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onDestroy();
}
