/*
 * Draws a compass in the top-right corner of the view: a translucent white disc of radius 36
 * centred 45 pixels from the top and right edges, with a red triangular needle and a dark grey one
 * opposite it. setRotationAngle only stores the angle, so the caller must get the view redrawn for
 * the change to show.
 */
package com.mellelin.map.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 指北针：画在地图右上角，随地图旋转角度（逆时针，度）转动，红色指针指北
 */
public class Compass extends View {
	private double mAngle = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mNeedle = new Path();

	public Compass(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Needle tip sits 30 pixels above the origin and its 16-pixel base lies on the origin, so
		// a 180-degree turn draws the opposite half.
		mNeedle.moveTo(0, -30);
		mNeedle.lineTo(8, 0);
		mNeedle.lineTo(-8, 0);
		mNeedle.close();
	}

	public void setRotationAngle(double angle) {
		mAngle = angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() - 45, cy = 45;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(160, 255, 255, 255));
		canvas.drawCircle(cx, cy, 36, mPaint);
		canvas.save();
		// Canvas rotates clockwise for positive values, so negating the angle turns the needle
		// anticlockwise by the map's angle, around the disc centre.
		canvas.rotate((float) -mAngle, cx, cy);
		canvas.translate(cx, cy);
		mPaint.setColor(Color.RED);
		canvas.drawPath(mNeedle, mPaint);
		canvas.rotate(180);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawPath(mNeedle, mPaint);
		canvas.restore();
	}
}
