/*
 * Reacts when the user confirms the text in a MyEditText from the keyboard and passes the typed
 * text to a Handler as message 3, with the text under "content" in the message data.
 */
package proj.syjt.imf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class MyEditorActionListener implements TextView.OnEditorActionListener {

	Handler	handler;
	MyEditText editText;
	public MyEditorActionListener(MyEditText editText, Handler handler) {
		this.handler = handler;
		this.editText = editText;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.i("EditText", "onEditorAction:"+actionId+","+event);
		// Next, Done and unspecified are all handled, so an Enter key that reports no specific
		// action also sends the text.
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||actionId == EditorInfo.IME_ACTION_DONE) {
			// A null event comes from the soft keyboard's action button. For hardware key events
			// only ACTION_UP sends, so one press gives one message rather than one per down and
			// up.
			if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
				String content = editText.getText().toString();
				// 3: hide message
				Message msg = handler.obtainMessage(3);
				Bundle data = new Bundle();
				data.putString("content", content);
				msg.setData(data);
				handler.sendMessage(msg);
				Log.i("EditText", "MSG_HIDE");
			}
		}
		// Returning false leaves the action unconsumed, so the TextView's default handling still
		// runs after the message is sent.
		return false;
	}
	
}
