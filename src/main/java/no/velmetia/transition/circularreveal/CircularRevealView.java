package no.velmetia.transition.circularreveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import no.velmetia.transition.interpolator.QuintInOut;

/**
 * Created only in code with a mask bitmap, so there is no XML-inflation constructor and the lint
 * check for one is silenced.
 */
@SuppressLint(value = "ViewConstructor")
public class CircularRevealView extends View {
    public static final int ANIM_DURATION = 600;
    /**
     * Alpha-only copy of the mask; its alpha decides where the target image shows through.
     */
    private Bitmap mMask;
    private float mMaskX;
    private float mMaskY;
    /**
     * Must be non-zero when drawn because onDraw divides by it; both init paths set it to 1 before
     * animating.
     */
    private float mMaskScale;

    private Bitmap mTargetBitmap;

    private final Paint mPaint = new Paint(); // The paint used to draw the effect

    private Matrix mShaderMatrix = new Matrix();

    public CircularRevealView(Context context, Bitmap mask) {
        super(context);

        // Keep only the alpha channel of the mask
        mMask = convertToAlphaMask(mask);
    }

    /**
     * Copy a bitmap into an alpha-only bitmap of the same size.
     *
     * @param source bitmap
     * @return alpha mask bitmap
     */
    private static Bitmap convertToAlphaMask(Bitmap source) {
        // Drawing an ALPHA_8 bitmap takes its colour from the paint's shader and uses the bitmap
        // only for coverage, which is how onDraw cuts the target image to the mask shape.
        Bitmap r = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(r);
        c.drawBitmap(source, 0, 0, null);
        return r;
    }

    /**
     * Needs a laid-out view: a zero width or height makes Bitmap.createBitmap throw, which is why
     * callers wait for a pre-draw callback.
     */
    private static Bitmap createBitmap(View v) {
        Bitmap r = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(r);
        v.draw(c);
        return r;
    }

    /**
     * Create shader from bitmap
     *
     * @param source bitmap
     * @return created shader
     */
    private static Shader createShader(Bitmap source) {
        return new BitmapShader(source, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
    }

    /**
     * Scale that makes the mask's height equal countMaxSize; only the height is used. Example: a
     * 200 px mask and a 1080x1920 view give 2*1920/200 = 19.2.
     */
    public float computeMaskScale(float countMaxSize) {
        return countMaxSize / mMask.getHeight();
    }

    /**
     * @see #setMaskScale(float)
     */
    public float getMaskScale() {
        return mMaskScale;
    }

    /**
     * @see #setMaskX(float)
     */
    public float getMaskX() {
        return mMaskX;
    }

    /**
     * @see #setMaskY(float)
     */
    public float getMaskY() {
        return mMaskY;
    }

    public void initForEnterAnim(final View target, final int originX, final int originY)
    {
        // Use a OnPreDrawListener to be called before it's drawn for the first time
        target.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed on the first call so the capture and animation start only once.
                        target.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        // Create bitmap from target and attach shader to mPaint
                        mTargetBitmap = createBitmap(target);
                        // The target is captured before it is hidden below, so the bitmap still
                        // holds its content.
                        Shader shader = createShader(mTargetBitmap);
                        mPaint.setShader(shader);

                        // Start at the mask's own size
                        setMaskScale(1);

                        // Let's animate
                        startRevealAnim(originX, originY, target);

                        // But hide the target until anim is finished
                        target.setVisibility(View.INVISIBLE);
                        return true; // Let's draw
                    }
                });
    }

    public void initForExitAnim(final View target, final int originX, final int originY, final AnimatorListenerAdapter goBackAnimEndListener)
    {
        // Use a OnPreDrawListener to be called before it's drawn for the first time
        this.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // This listener sits on this view, not on the target, so the capture waits
                        // until this view is about to draw.
                        getViewTreeObserver().removeOnPreDrawListener(this);

                        // Create bitmap from target and attach shader to mPaint
                        mTargetBitmap = createBitmap(target);
                        Shader shader = createShader(mTargetBitmap);
                        mPaint.setShader(shader);

                        // Start at the mask's own size
                        setMaskScale(1);

                        // Let's animate
                        startExitAnim(originX, originY, target, goBackAnimEndListener);

                        // Nothing on this path makes the target visible again.
                        target.setVisibility(View.INVISIBLE);
                        return true; // Let's draw
                    }
                });
    }

    /**
     * Mask canvas and draw content
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The mask is drawn centred on (mMaskX, mMaskY). Example: a 100x100 mask at scale 3
        // centred on (200, 300) gives translation (50, 150) and covers 300x300 px.
        float halfWidth = mMask.getWidth() / 2f;
        float halfHeight = mMask.getHeight() / 2f;

        // Translate to correct position and scale
        float translationX = mMaskX - mMaskScale * halfWidth;
        float translationY = mMaskY - mMaskScale * halfHeight;

        // The shader matrix is the inverse of the canvas transform below, so the two cancel and
        // the target bitmap stays at view coordinates while only the mask moves and grows.
        mShaderMatrix.setScale(1 / mMaskScale, 1 / mMaskScale);
        mShaderMatrix.preTranslate(-translationX, -translationY);
        // getShader() is null until an init method has run, so the view must not draw before that.
        mPaint.getShader().setLocalMatrix(mShaderMatrix);
        canvas.translate(translationX, translationY);
        canvas.scale(mMaskScale, mMaskScale);
        canvas.drawBitmap(mMask, 0, 0, mPaint);
    }

    /**
     * Set mask scale, will invalidate canvas on new scale
     *
     * @param maskScale New mask scale
     */
    public void setMaskScale(float maskScale) {
        mMaskScale = maskScale;
        invalidate();
    }

    /**
     * Set mask x, will invalidate canvas on new x.
     *
     * @param maskX New mask x
     */
    public void setMaskX(float maskX) {
        mMaskX = maskX;
        invalidate();
    }

    /**
     * Set mask y, will invalidate canvas on new y.
     *
     * @param maskY New mask y
     */
    public void setMaskY(float maskY) {
        mMaskY = maskY;
        invalidate();
    }

    /**
     * Reverse of the reveal: the mask moves from the view centre back to the origin and shrinks
     * from full size to its own size.
     */
    public void startExitAnim(final int originX, final int originY, View target, AnimatorListenerAdapter goBackAnimEndListener) {
        setMaskX(0);
        setMaskY(originY);

        // Setup mask X animations
        ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(this, "maskX", getWidth() / 2f, originX)
                .setDuration(ANIM_DURATION);
        maskAnimator.setInterpolator(new QuintInOut());
        maskAnimator.start();

        maskAnimator =
                ObjectAnimator.ofFloat(this, "maskY", getHeight() / 2f, originY).setDuration(
                        ANIM_DURATION);
        maskAnimator.setInterpolator(new QuintInOut());
        maskAnimator.start();


        ObjectAnimator circularReveal =
                ObjectAnimator.ofFloat(this, "maskScale", computeMaskScale(2*Math.max(getHeight(), getWidth())) , 1).setDuration(ANIM_DURATION);
        circularReveal.setInterpolator(new DecelerateInterpolator(2));
        // The caller's listener sees the shrink end, 150 ms before the fade finishes and the view
        // is removed.
        circularReveal.addListener(goBackAnimEndListener);

        circularReveal.start();

        // Fade out once the mask animation has ended
        ObjectAnimator invisible =
                ObjectAnimator.ofFloat(this, View.ALPHA, 1.0f, 0.0f).setDuration(
                        150);

        invisible.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) getParent()).removeView(CircularRevealView.this);
                // The view leaves its parent before the bitmaps are recycled so it is not drawn
                // with recycled bitmaps; the parent must still be a ViewGroup here.
                mTargetBitmap.recycle();
                mMask.recycle();
            }
        });

        // The delay equals the 600 ms mask animations, so the fade starts once the mask has
        // shrunk.
        invisible.setStartDelay(ANIM_DURATION);
        invisible.start();
    }

    /**
     * Grows the mask from its own size at the origin until it is centred on the view. The strings
     * "maskX", "maskY" and "maskScale" reach setMaskX, setMaskY and setMaskScale by reflection, so
     * those setter names must not change.
     */
    public void startRevealAnim(final int originX, final int originY, final View target) {
        setMaskX(0);
        setMaskY(originY);

        // Setup mask X animations
        ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(this, "maskX", originX, getWidth() / 2f)
                .setDuration(ANIM_DURATION);
        maskAnimator.setInterpolator(new DecelerateInterpolator());
        maskAnimator.start();

        maskAnimator =
                ObjectAnimator.ofFloat(this, "maskY", originY, getHeight() / 2f).setDuration(
                        ANIM_DURATION);
        maskAnimator.setInterpolator(new DecelerateInterpolator());
        maskAnimator.start();

        // Ends with the mask's height at twice the view's larger side.
        ObjectAnimator circularReveal =
                ObjectAnimator.ofFloat(this, "maskScale", 1, computeMaskScale(2*Math.max(getHeight(), getWidth()))).setDuration(ANIM_DURATION);
        circularReveal.setInterpolator(new AccelerateInterpolator(2.8f));
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) getParent()).removeView(CircularRevealView.this);
                mTargetBitmap.recycle();
                mMask.recycle();
                // The target is shown only after the overlay has been removed.
                target.setVisibility(View.VISIBLE);
            }
        });

        circularReveal.start();
    }
}
