package no.velmetia.curtainmenu;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The above view printed at half size and drawn as a cloth whose left edge is pulled to the
 * right, so the menu behind shows to the left of it. The edge is furthest out at the grab height
 * and lags behind above and below it; the squeezed cloth gets vertical folds.
 */
public class CurtainCloth extends View {

	private static final int MESH_WIDTH = 16;
	private static final int MESH_HEIGHT = 12;
	private static final int FOLDS = 7;
	/** How far the edge lags at a full height away from the grab point, as a fraction of x. */
	private static final float EDGE_LAG = 0.2f;

	private final Bitmap curtainBitmap;
	private Canvas curtainCanvas;
	private ObservableView aboveView;

	private final float[] verts = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
	private final int[] colors = new int[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1)];
	private final Paint clothPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint whitePaint = new Paint();

	private float openedX = 0;
	private float grabY = -1;
	private boolean isSettling = false;
	private boolean isFadingToWhite = false;
	private float whiteAlpha = 0;
	private ValueAnimator whiteFadeAnimator;

	public CurtainCloth(Bitmap curtainBitmap, Context context) {
		super(context);
		this.curtainBitmap = curtainBitmap;
		whitePaint.setColor(Color.WHITE);
	}

	public void setAboveView(ObservableView aboveView) {
		this.aboveView = aboveView;
	}

	public void setCurtainCanvas(Canvas curtainCanvas) {
		this.curtainCanvas = curtainCanvas;
	}

	/**
	 * While settling (snapping by itself, no finger on it) the grab height glides to the given
	 * one, and the cloth is reprinted when the above view's content changes.
	 */
	public void setSettling(boolean isSettling) {
		this.isSettling = isSettling;
	}

	/**
	 * Prints the above view at half size into the curtain bitmap, on white.
	 */
	public void printCurtain() {
		print();
		invalidate();
	}

	/**
	 * Drawing the above view also clears its dirty flags, so hasContentChanged only sees later
	 * changes.
	 */
	private void print() {
		if (aboveView == null || curtainCanvas == null) {
			return;
		}
		curtainBitmap.eraseColor(Color.WHITE);
		curtainCanvas.save();
		curtainCanvas.scale(curtainBitmap.getWidth() / (float) Math.max(1, aboveView.getWidth()),
				curtainBitmap.getHeight() / (float) Math.max(1, aboveView.getHeight()));
		aboveView.draw(curtainCanvas);
		curtainCanvas.restore();
	}

	/**
	 * @param x where the left edge is pulled to, in this view's coordinates
	 * @param y the grab height
	 */
	public void setClothOpenedToRight(float x, float y) {
		openedX = x;
		if (grabY < 0 || !isSettling) {
			grabY = y;
		} else {
			grabY += (y - grabY) * 0.15f;
		}
		invalidate();
	}

	public boolean isFadingToWhite() {
		return isFadingToWhite;
	}

	/**
	 * Shows the curtain and fades it to white over 300 ms; the listener gets the end of the fade.
	 * The white stays until endFadeToWhite.
	 */
	public void fadToWhite(AnimatorListenerAdapter listener) {
		printCurtain();
		isFadingToWhite = true;
		setVisibility(VISIBLE);
		if (whiteFadeAnimator != null) {
			whiteFadeAnimator.cancel();
		}
		whiteFadeAnimator = ValueAnimator.ofFloat(whiteAlpha, 1f).setDuration(300);
		whiteFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				whiteAlpha = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		whiteFadeAnimator.addListener(listener);
		whiteFadeAnimator.start();
	}

	public void endFadeToWhite() {
		isFadingToWhite = false;
		whiteAlpha = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isSettling && aboveView != null && aboveView.hasContentChanged()) {
			print();
		}
		final float w = getWidth();
		final float h = getHeight();
		if (w > 0 && h > 0) {
			buildMesh(w, h);
			canvas.drawBitmapMesh(curtainBitmap, MESH_WIDTH, MESH_HEIGHT, verts, 0, colors, 0, clothPaint);
		}
		if (whiteAlpha > 0) {
			whitePaint.setAlpha((int) (255 * whiteAlpha));
			canvas.drawRect(0, 0, w, h, whitePaint);
		}
	}

	/**
	 * Each mesh row starts at its edge position and spreads the whole bitmap width evenly up to the
	 * right side; folds darken in stripes the more the cloth is squeezed.
	 */
	private void buildMesh(float w, float h) {
		final float squeeze = Math.min(1f, openedX / w);
		int index = 0;
		for (int row = 0; row <= MESH_HEIGHT; row++) {
			final float y = h * row / MESH_HEIGHT;
			final float lag = EDGE_LAG * Math.min(1f, Math.abs(y - grabY) / h);
			final float edge = openedX * (1f - lag);
			for (int col = 0; col <= MESH_WIDTH; col++) {
				final float u = col / (float) MESH_WIDTH;
				verts[index * 2] = edge + u * (w - edge);
				verts[index * 2 + 1] = y;
				final double fold = 0.5 + 0.5 * Math.cos(u * FOLDS * 2 * Math.PI);
				final int shade = 255 - (int) (110 * squeeze * fold);
				colors[index] = Color.rgb(shade, shade, shade);
				index++;
			}
		}
	}
}
