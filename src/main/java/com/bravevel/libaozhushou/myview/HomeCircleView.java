/*
 * Draws the image and, while isshowCircle is true, a red dot near the top right corner. The field
 * is public and setting it does not redraw, so the caller must invalidate the view to show or hide
 * the dot.
 */
package com.bravevel.libaozhushou.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A home shortcut that draws a red dot at its top right corner while isshowCircle is true. */
public class HomeCircleView extends ImageView {
	public boolean isshowCircle;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HomeCircleView(Context context) {
		this(context, null);
	}

	public HomeCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Both shorter constructors chain to this one, so the dot color is set whichever
		// constructor is used.
		paint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isshowCircle) {
			// Example: a 100 by 100 view gives r 10 and a dot centered at (80, 20).
			float r = Math.min(getWidth(), getHeight()) / 10f;
			canvas.drawCircle(getWidth() - r * 2, r * 2, r, paint);
		}
	}
}
