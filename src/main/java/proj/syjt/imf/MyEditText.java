package proj.syjt.imf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The game's text input; MyEditorActionListener reads its text. */
public class MyEditText extends EditText {
	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
