/*
 * Draws the image normally until setRound is called. After that, every draw clips the canvas to
 * the largest circle centered in the view, and rounding cannot be turned off again.
 */
package com.bravevel.libaozhushou.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that draws its picture inside a circle once setRound() was called. */
public class CircleView extends ImageView {
	private boolean round;
	private Path path = new Path();

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRound() {
		round = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!round) {
			super.onDraw(canvas);
			return;
		}
		// Example: a 120 by 80 view clips to a circle at (60, 40) with radius 40.
		int w = getWidth(), h = getHeight();
		// The one path is reused on every draw, so it is reset first to keep old circles from
		// adding up.
		path.reset();
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// save and restore limit the clip to the image drawing.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
