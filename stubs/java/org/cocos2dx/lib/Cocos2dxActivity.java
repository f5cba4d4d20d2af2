/* Stand-in for the Cocos2d-x engine activity (native engine, not on any registry): it builds the
 * game's frame layout, lets the subclass add its views to it, and shows it. No GL view is drawn. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected FrameLayout mFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		initFrameLayout(mFrameLayout);
		setContentView(mFrameLayout);
	}

	/** Hook for the game's views on top of the engine's; called during onCreate. */
	protected void initFrameLayout(FrameLayout frameLayout) {
	}
}
