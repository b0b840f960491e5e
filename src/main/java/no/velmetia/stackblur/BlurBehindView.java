package no.velmetia.stackblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Draws what lies behind it in the window, scaled down by the size divider, blurred by the blur
 * radius (in pixels of the scaled-down copy) and scaled up again, clipped to the clip path.
 * The copy is taken just before a frame is drawn: once (UPDATE_ONCE, also after a resize), on
 * every frame in which the blur changes (UPDATE_ON_BLUR_CHANGE), or on every frame
 * (UPDATE_CONTINUOUSLY, for content that moves under it).
 */
public class BlurBehindView extends View {

	public static final int UPDATE_ONCE = 0;
	public static final int UPDATE_ON_BLUR_CHANGE = 1;
	public static final int UPDATE_CONTINUOUSLY = 2;

	private static final float DEFAULT_BLUR = 12;
	private static final int DEFAULT_SIZE_DIVIDER = 4;

	/** Thrown by draw() to stop the window at this view while copying what lies behind it. */
	private static final RuntimeException STOP_CAPTURE = new RuntimeException("stop capture");

	private int sizeDivider = DEFAULT_SIZE_DIVIDER;
	private int updateMode = UPDATE_ONCE;
	private float blur = DEFAULT_BLUR;
	private Path clipPath;

	private Bitmap behind;
	private Bitmap blurred;
	private int[] pixels;
	private int[] buffer;
	private boolean needsCapture = true;
	private boolean needsBlur = true;
	private boolean isCapturing = false;
	private final int[] location = new int[2];
	private final int[] rootLocation = new int[2];
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			if (getVisibility() == VISIBLE && blur > 0 && (needsCapture || needsBlur || updateMode == UPDATE_CONTINUOUSLY)) {
				if (needsCapture || updateMode != UPDATE_ONCE) {
					capture();
				}
				blurCopy();
				invalidate();
			}
			return true;
		}
	};

	public BlurBehindView(Context context) {
		super(context);
	}

	public BlurBehindView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getBlur() {
		return blur;
	}

	public void setBlur(float blur) {
		this.blur = blur;
		needsBlur = true;
		invalidate();
	}

	public void setClipPath(Path clipPath) {
		this.clipPath = clipPath;
		invalidate();
	}

	public void setSizeDivider(int sizeDivider) {
		this.sizeDivider = Math.max(1, sizeDivider);
		needsCapture = true;
		invalidate();
	}

	public void setUpdateMode(int updateMode) {
		this.updateMode = updateMode;
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needsCapture = true;
	}

	/**
	 * Draws the window into the small bitmap up to this view; views drawn after it are left out.
	 */
	private void capture() {
		final int w = getWidth() / sizeDivider;
		final int h = getHeight() / sizeDivider;
		if (w < 1 || h < 1) {
			return;
		}
		if (behind == null || behind.getWidth() != w || behind.getHeight() != h) {
			behind = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			pixels = new int[w * h];
			buffer = new int[w * h];
		}
		behind.eraseColor(Color.TRANSPARENT);
		final View root = getRootView();
		root.getLocationInWindow(rootLocation);
		getLocationInWindow(location);
		final Canvas canvas = new Canvas(behind);
		canvas.scale(1f / sizeDivider, 1f / sizeDivider);
		canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
		isCapturing = true;
		try {
			root.draw(canvas);
		} catch (RuntimeException e) {
			if (e != STOP_CAPTURE) {
				throw e;
			}
		} finally {
			isCapturing = false;
		}
		needsCapture = false;
		needsBlur = true;
	}

	private void blurCopy() {
		if (behind == null) {
			return;
		}
		final int w = behind.getWidth();
		final int h = behind.getHeight();
		behind.getPixels(pixels, 0, w, 0, 0, w, h);
		final int radius = Math.round(blur);
		if (radius > 0) {
			// Two box blurs in each direction come close to a gaussian blur.
			for (int pass = 0; pass < 2; pass++) {
				boxBlur(pixels, buffer, w, h, radius);
				boxBlur(buffer, pixels, h, w, radius);
			}
		}
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		needsBlur = false;
	}

	/**
	 * Blurs each row of src with a running sum over 2 * radius + 1 pixels, clamped at the edges,
	 * and writes the result transposed into dst, so calling it twice blurs both directions.
	 */
	private static void boxBlur(int[] src, int[] dst, int w, int h, int radius) {
		final int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			final int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				final int c = src[row + Math.min(w - 1, Math.max(0, i))];
				a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
			}
			for (int x = 0; x < w; x++) {
				dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				final int out = src[row + Math.max(0, x - radius)];
				final int in = src[row + Math.min(w - 1, x + radius + 1)];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (isCapturing) {
			throw STOP_CAPTURE;
		}
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (blurred == null || blur <= 0) {
			return;
		}
		canvas.save();
		if (clipPath != null) {
			canvas.clipPath(clipPath);
		}
		canvas.scale(getWidth() / (float) blurred.getWidth(), getHeight() / (float) blurred.getHeight());
		// Below a radius of 1 the copy fades out, so animating the blur to 0 ends smoothly.
		paint.setAlpha((int) (255 * Math.min(1f, blur)));
		canvas.drawBitmap(blurred, 0, 0, paint);
		canvas.restore();
	}
}
