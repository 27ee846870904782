/*
 * Sizes itself to fit pointNum dots and draws them as grey circles, with one red circle at
 * currIndex plus offset. setPointNum also requests a new layout because the width depends on the
 * count; the other setters only redraw.
 */
package com.bravevel.libaozhushou.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots for a pager; the current dot slides with the scroll offset. */
public class ViewPagerIndicator extends View {
	private int pointNum;
	private int currIndex;
	private float offset;
	private float radius, space;
	private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint forePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewPagerIndicator(Context context) {
		this(context, null);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// 4 and 16 are in dp and density turns them into pixels, so on a density 2 screen the
		// radius is 8 px and the spacing 32 px.
		radius = 4 * density;
		space = 16 * density;
		bgPaint.setColor(0xffcccccc);
		forePaint.setColor(0xfff55b56);
	}

	public void setPointNum(int pointNum) {
		this.pointNum = pointNum;
		requestLayout();
		invalidate();
	}

	public void updatePoint(float offset) {
		this.offset = offset;
		invalidate();
	}

	public void setCurrIndex(int currIndex) {
		this.currIndex = currIndex;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for one spacing per dot in width and one dot diameter in height; resolveSize keeps
		// each within the parent's limits.
		setMeasuredDimension(resolveSize((int) (space * pointNum), widthMeasureSpec),
				resolveSize((int) (radius * 2), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centers the row: a 200 px width, density 1 and 3 dots give start (200 - 48) / 2 + 8 =
		// 84, so the dots sit at 84, 100 and 116.
		float start = (getWidth() - space * pointNum) / 2 + space / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < pointNum; i++) {
			canvas.drawCircle(start + i * space, cy, radius, bgPaint);
		}
		// With no dots, the red dot is not drawn either.
		if (pointNum > 0) {
			// With currIndex 1 and offset 0.5, the red dot sits halfway between the second and
			// third dots.
			canvas.drawCircle(start + (currIndex + offset) * space, cy, radius, forePaint);
		}
	}
}
