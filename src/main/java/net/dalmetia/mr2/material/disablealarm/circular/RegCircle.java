/*
 * Draws a solid circle at (x, y) whose radius can be animated from its current value to a target.
 * The optional listener stored by addEnListener is attached inside animateIn, so it must be set
 * before animateIn is called to receive that animation's events.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import net.dalmetia.mr2.material.headergraphics.Renderable;

public class RegCircle extends Renderable {
	Paint paint = new Paint();
	private int color;
	private float radius;
	private Path circlePath = new Path();

	AnimatorListenerAdapter animatorListenerAdapter;

	public RegCircle(float x, float y, float radius, int color) {
		super(x, y, 0, 0);
		this.radius = radius;
		this.color = color;
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
	}
	
	private void createPath() {
		circlePath.reset();
		circlePath.addCircle(x, y, radius, Path.Direction.CCW);
	}
	
	public RegCircle addEnListener(AnimatorListenerAdapter animatorListenerAdapter) {
		this.animatorListenerAdapter = animatorListenerAdapter;
		return this;
	}

	public RegCircle animateIn(long animDuration, long startDelay, TimeInterpolator interpolator, float endRadius) {			
        // The property name "radius" makes the animator call setRadius on every frame, and draw
        // then uses the updated value.
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "radius", radius, endRadius).setDuration(animDuration);
        oa.setStartDelay(startDelay);
        oa.setInterpolator(interpolator);
		// Without a stored listener the animation runs with no callbacks.
		if (animatorListenerAdapter != null) {
			oa.addListener(animatorListenerAdapter);
		}
        oa.start();
        
        // Returns this so construction, listener setup and animation can be chained.
        return this;
	}
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		createPath();
		canvas.drawCircle(x, y, radius, paint);
		canvas.restore();
	}
	
	public void setColor(int color) {
		this.color = color;
		paint.setColor(color);
	}
	public void setRadius(float radius) {
		this.radius = radius;
	}
}
