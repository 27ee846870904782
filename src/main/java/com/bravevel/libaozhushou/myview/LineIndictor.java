/*
 * Draws one filled bar whose width is the view width divided by count, placed under tab page and
 * shifted by offset. setIndictor and setOffset each store their value and redraw.
 */
package com.bravevel.libaozhushou.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The line under the selected one of count tabs; it follows the pager's scroll offset. */
public class LineIndictor extends View {
	/**
	 * Fixed at two tabs; nothing here changes it.
	 */
	private int count = 2;
	private int page;
	private float offset;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineIndictor(Context context) {
		this(context, null);
	}

	public LineIndictor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineIndictor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(0xfff55b56);
	}

	public void setOffset(float offset) {
		this.offset = offset;
		invalidate();
	}

	public void setIndictor(int page) {
		this.page = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / (float) count;
		// Example: a width of 720 gives w 360, and page 0 with offset 0.5 puts the bar from 180 to
		// 540.
		float left = (page + offset) * w;
		canvas.drawRect(left, 0, left + w, getHeight(), paint);
	}
}
