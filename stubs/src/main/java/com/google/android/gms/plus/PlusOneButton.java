package com.google.android.gms.plus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the play-services +1 button: a grey box that reads "+1" once initialized. */
public class PlusOneButton extends TextView {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Ignores url and requestCode, unlike the real button, which uses them.
	 */
	public void initialize(String url, int requestCode) {
		setText("+1");
	}
}
