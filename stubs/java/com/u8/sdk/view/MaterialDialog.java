/* Stand-in for the U8 SDK framework (not on any registry): its dialog, on AlertDialog. Button
 * clicks go to the given listeners only; they dismiss the dialog themselves. */
package com.u8.sdk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {
	private final AlertDialog.Builder builder;
	private AlertDialog dialog;
	private View.OnClickListener positive;
	private View.OnClickListener negative;

	public MaterialDialog(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
		builder.setPositiveButton(text, null);
		positive = listener;
		return this;
	}

	public MaterialDialog setNegativeButton(String text, View.OnClickListener listener) {
		builder.setNegativeButton(text, null);
		negative = listener;
		return this;
	}

	public void setTitle(String title) {
		builder.setTitle(title);
	}

	public void setMessage(String message) {
		builder.setMessage(message);
	}

	public void show() {
		dialog = builder.show();
		if (positive != null) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positive);
		}
		if (negative != null) {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negative);
		}
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
