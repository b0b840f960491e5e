/*
 * Draws a filled pie wedge centred on (x, y) with a round hole of radius radius cut out of it.
 * animateIn starts ObjectAnimators that drive the setters by property name, so the hole closes,
 * the wedge shrinks and turns, and its sweep opens to a full circle. draw reads the current fields
 * each frame and rebuilds the hole path before clipping.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.animation.LinearInterpolator;
import net.dalmetia.mr2.material.headergraphics.Renderable;

public class PunchSweep extends Renderable {
	private Path circlePath = new Path();
	private Paint colorPaint = new Paint();
	private int color;
	private float radius;
	/**
	 * Starting arc span in degrees; animateIn grows it from here to 360.
	 */
	private float sweep = 30;
	private float sweepRadius;
	private float rotation;
	
	public PunchSweep(float x, float y, float radius, int color, float sweepRadius, float rotation) {
		super(x, y, 0, 0);
		this.radius = radius;
		this.color = color;
		colorPaint.setAntiAlias(true);
		colorPaint.setDither(true);
		colorPaint.setColor(color);
		this.sweepRadius = sweepRadius;
		this.rotation = rotation;
	}
		
	private void createPath() {
		circlePath.reset();
		circlePath.addCircle(x, y, radius, Path.Direction.CCW);
	}
	
	public PunchSweep animateIn(long animDuration, long startDelay, float startRotation) {			
		// Keyframes are evenly spaced, so with animDuration 1000 the hole keeps its size for the
		// first 400 of 1200 ms, drops to 5% by 800 ms and closes at 1200 ms.
		ObjectAnimator radiusAnim = ObjectAnimator.ofFloat(this, "radius", radius, radius * 1.0f, radius * 0.05f, 0 ).setDuration((long)(animDuration * 1.2f));
		radiusAnim.setInterpolator(new LinearInterpolator());
		radiusAnim.setStartDelay(startDelay);
		radiusAnim.start();
		
		
		ObjectAnimator sweepRadiusAnim = ObjectAnimator.ofFloat(this, "sweepRadius", sweepRadius, sweepRadius *0.2f, sweepRadius * 0.04f ).setDuration((long)(animDuration * 1.5f));
		sweepRadiusAnim.setInterpolator(new LinearInterpolator());
		sweepRadiusAnim.setStartDelay(startDelay);
		sweepRadiusAnim.start();
		
		ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(this, "rotation", rotation, rotation + startRotation).setDuration((long)(animDuration * 1.5f));
		rotationAnim.setInterpolator(new LinearInterpolator());
		rotationAnim.setStartDelay(startDelay);
		rotationAnim.start();
		
		ObjectAnimator sweepAnim = ObjectAnimator.ofFloat(this, "sweep", sweep, 360).setDuration((long)(animDuration * 1.1f));
		sweepAnim.setInterpolator(new LinearInterpolator());
		// The sweep waits for animDuration alone, not startDelay, before it opens from 30 to 360
		// degrees.
		sweepAnim.setStartDelay(animDuration + 0);
		sweepAnim.start();
		
		
		return this;
	}
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		createPath();
		// DIFFERENCE removes the circle from the drawable area, so the wedge shows a round hole
		// until radius reaches 0.
		canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
		
		RectF rect = new RectF(x-sweepRadius, y-sweepRadius, x+sweepRadius, y+sweepRadius);
		// With useCenter true the arc is filled as a pie slice from the centre, starting at
		// rotation degrees and spanning sweep degrees.
		canvas.drawArc(rect, rotation, sweep, true, colorPaint);
		
		canvas.restore();
	}
	
	public void setColor(int color) {
		this.color = color;
		colorPaint.setColor(color);
	}
	public void setRadius(float radius) {
		this.radius = radius;
	}
	public void setRotation(float degrees) {
		rotation = degrees;
	}
	public void setSweep(float degrees) {
		sweep = degrees;
	}
	public void setSweepRadius(float radius) {
		sweepRadius = radius;
	}
}
