package no.velmetia.verlet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Pulls a view away like a cloth: hideView() draws the view into a bitmap, hides the view and
 * drags the picture off this view's bottom edge, its lower middle first and its top corners last.
 * The finished listener is read when the pull is over, so it may be set after hideView().
 */
public class CurtainLoadingView extends View {

	private static final long DURATION = 700;
	private static final int MESH_WIDTH = 10;
	private static final int MESH_HEIGHT = 10;
	/** Part of the run by which the top corners start later than the lower middle. */
	private static final float MAX_DELAY = 0.6f;

	public enum AnimMode {
		PULL_DOWN
	}

	public interface FinishedListener {
		void onFinish();
	}

	private View view;
	private AnimMode animMode = AnimMode.PULL_DOWN;
	private FinishedListener finishedListener;
	private Bitmap snapshot;
	private float snapshotLeft;
	private float snapshotTop;
	private float progress;
	private final float[] verts = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final int[] location = new int[2];
	private final int[] viewLocation = new int[2];

	public CurtainLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setAnimMode(AnimMode animMode) {
		this.animMode = animMode;
	}

	public void setFinishedListener(FinishedListener finishedListener) {
		this.finishedListener = finishedListener;
	}

	public void hideView() {
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(snapshot));
			view.getLocationInWindow(viewLocation);
			getLocationInWindow(location);
			snapshotLeft = viewLocation[0] - location[0];
			snapshotTop = viewLocation[1] - location[1];
		}
		if (view != null) {
			view.setVisibility(INVISIBLE);
		}
		ValueAnimator pull = ValueAnimator.ofFloat(0, 1).setDuration(DURATION);
		pull.setInterpolator(new LinearInterpolator());
		pull.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		pull.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				snapshot = null;
				invalidate();
				if (finishedListener != null) {
					finishedListener.onFinish();
				}
			}
		});
		pull.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (snapshot == null || animMode != AnimMode.PULL_DOWN) {
			return;
		}
		final float w = snapshot.getWidth();
		final float h = snapshot.getHeight();
		// Far enough for the top edge to leave this view at the bottom.
		final float travel = Math.max(getHeight() - snapshotTop, h);
		int index = 0;
		for (int row = 0; row <= MESH_HEIGHT; row++) {
			final float v = row / (float) MESH_HEIGHT;
			for (int col = 0; col <= MESH_WIDTH; col++) {
				final float u = col / (float) MESH_WIDTH;
				final float delay = MAX_DELAY * ((1 - v) * 0.7f + Math.abs(2 * u - 1) * 0.3f);
				float t = (progress - delay) / (1 - MAX_DELAY);
				t = Math.max(0, Math.min(1, t));
				verts[index * 2] = snapshotLeft + u * w + (0.5f - u) * w * 0.15f * t;
				verts[index * 2 + 1] = snapshotTop + v * h + travel * t * t;
				index++;
			}
		}
		canvas.drawBitmapMesh(snapshot, MESH_WIDTH, MESH_HEIGHT, verts, 0, null, 0, paint);
	}
}
