/*
 * Draws a bitmap centred on (x, y), rotated and scaled about its own centre, and animates both
 * values linearly. draw rebuilds the transform from the current fields on every frame, so any
 * change made through the setters shows on the next draw.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.animation.LinearInterpolator;
import net.dalmetia.mr2.material.headergraphics.Renderable;

class WindSweep2 extends Renderable {	
	float rotation;
	float scale;
	Bitmap bitmap;

	Matrix matrix = new Matrix();

	public WindSweep2(Bitmap bitmap, float x, float y, float rotation, float scale) {
		super(x, y, 0, 0);
		this.rotation = rotation;
		this.scale = scale;
		this.bitmap = bitmap;
	}

	/**
	 * rotation is added to the current angle, while scale is an absolute target; both animators
	 * share the same duration and delay.
	 */
	public WindSweep2 animateIn(long animDuration, float rotation, float scale, int startDelay) {			
		ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "scale", this.scale, scale).setDuration(animDuration);
		scaleAnim.setInterpolator(new LinearInterpolator());
		scaleAnim.setStartDelay(startDelay);
		scaleAnim.start();

		ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(this, "rotation", this.rotation, this.rotation + rotation).setDuration(animDuration);
		rotationAnim.setInterpolator(new LinearInterpolator());
		rotationAnim.setStartDelay(startDelay);
		rotationAnim.start();


		return this;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		matrix.reset();
		matrix.postRotate(rotation, bitmap.getWidth()/2, bitmap.getHeight()/2);
		matrix.postScale(scale, scale, bitmap.getWidth()/2, bitmap.getHeight()/2);
		// Moves the bitmap's centre onto (x, y); a 100 by 100 bitmap at (300, 200) is shifted by
		// (250, 150), and integer division rounds half of an odd size down.
		matrix.postTranslate(x - bitmap.getWidth()/2, y - bitmap.getHeight()/2);
		// A zero or negative scale skips drawing.
		if (scale > 0) {
			canvas.drawBitmap(bitmap, matrix, null);
		}
		canvas.restore();		
	}
	
	public WindSweep2 setRotation(float degrees) {
		this.rotation = degrees;
		return this;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
}
