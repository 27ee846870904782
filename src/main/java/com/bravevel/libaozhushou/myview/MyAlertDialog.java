package com.bravevel.libaozhushou.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.bravevel.libaozhushou.R;

/** A dialog without title that shows the given content view. */
public class MyAlertDialog extends Dialog {

	public MyAlertDialog(Context context, View content) {
		super(context, R.style.mydialog);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
	}
}
