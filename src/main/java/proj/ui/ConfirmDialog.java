package proj.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A confirm dialog over AlertDialog.Builder. A button shows only when its text was set; a click
 * calls onClickPositive/onClickNegative and closes the dialog when that returns true.
 */
public abstract class ConfirmDialog {
	private AlertDialog.Builder builder;
	private AlertDialog dialog;

	public ConfirmDialog(Context context) {
		builder = new AlertDialog.Builder(context);
		dialog = null;
	}

	public abstract boolean onClickPositive();

	public abstract boolean onClickNegative();

	public void setPositiveString(String text) {
		builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (onClickPositive()) {
					d.dismiss();
				}
			}
		});
	}

	public void setNegativeString(String text) {
		builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (onClickNegative()) {
					d.dismiss();
				}
			}
		});
	}

	public void setTitle(String title) {
		builder.setTitle(title);
	}

	public void setMessage(String message) {
		builder.setMessage(message);
	}

	public void setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
	}

	public AlertDialog create() {
		dialog = builder.create();
		return dialog;
	}

	/** Shows the dialog again, creating it first if create() was not called. */
	public void show() {
		if (dialog == null) {
			create();
		}
		dialog.show();
	}
}
