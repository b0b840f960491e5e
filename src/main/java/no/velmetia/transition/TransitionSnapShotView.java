/*
 * A plain View that, on each draw, renders another view's current drawing into its own bounds as a
 * ScaleMode maps it, or shows only a copy of that view's background. It holds the target view and
 * draws it live, so changes in the target show on the next draw.
 */
package no.velmetia.transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

class TransitionSnapShotView extends View {

    /**
     * The constructor overwrites this default and may set null; a null or unmatched mode draws no
     * content.
     */
    private TTransitionBase.ScaleMode scaleMode = TTransitionBase.ScaleMode.CENTER_SCALE_AROUND_X;

    View targetPrintView;
    boolean drawViewsBackgroundOnly;

    public TransitionSnapShotView(Context context, View targetPrintView, TTransitionBase.ScaleMode scaleMode, boolean drawViewsBackgroundOnly) {
        super(context);
        this.targetPrintView = targetPrintView;
        this.scaleMode = scaleMode;
        this.drawViewsBackgroundOnly = drawViewsBackgroundOnly;
        if (drawViewsBackgroundOnly) {
            // A mutated copy keeps this view's changes off the target's own drawable. A target
            // without a background gets white.
            setBackground(getNullCheckedBackground(targetPrintView));
        }

    }

    private void drawCenterScaled(Canvas canvas) {
        // Ratio of snapshot width to target width; 1.0 means the widths match exactly.
        float scale = getWidth() / (float) targetPrintView.getWidth();
        canvas.save();
        // With equal widths, shift up by half the height gap to centre vertically. Example:
        // snapshot height 100 and target height 200 give a shift of -50.
        if (scale == 1.0f) {
            float viewHeight = getHeight();
            float targetViewHeight = targetPrintView.getHeight();
            float heightDelta = targetViewHeight - viewHeight;
            canvas.translate(0, -heightDelta / 2);
        } else {
            // Otherwise scale uniformly about the left edge at mid-height, so the target stays
            // centred on the snapshot's middle row.
            canvas.scale(scale, scale, 0, getHeight() / 2.0f);

        }
        targetPrintView.draw(canvas);
        canvas.restore();
    }

    private void drawCenteredNoScale(Canvas canvas) {
        float viewWidth = getWidth();
        float targetViewWidth = targetPrintView.getWidth();
        canvas.save();
        // Example: target width 400 and snapshot width 200 give widthdelta 100, so the middle 200
        // pixels show, unscaled.
        int widthdelta = (int) ((targetViewWidth - viewWidth) / 2);
        canvas.translate(-widthdelta, 0);
        targetPrintView.draw(canvas);
        canvas.restore();

    }

    private void drawScaleAroundX(Canvas canvas) {
        float scale = getWidth() / ((float) targetPrintView.getWidth());
        canvas.save();
        // Scales about the top-left corner by the width ratio, so the top edges line up and height
        // follows width.
        canvas.scale(scale, scale);
        targetPrintView.draw(canvas);
        canvas.restore();
    }

    /**
     * The scale is the height ratio. Example: a 200x150 snapshot of a 400x300 target gives scale
     * 0.5 and widthDelta (200-400*0.5)/2 = 0.
     */
    private void drawScaleAroundY(Canvas canvas) {
        float viewHeight = getHeight();
        float targetViewHeight = targetPrintView.getHeight();
        float viewWidth = getWidth();
        float targetViewWidth = targetPrintView.getWidth();
        float scale = viewHeight / targetViewHeight;
        float widthDelta = (viewWidth - targetViewWidth * scale) / 2;
        canvas.save();
        canvas.translate((int) widthDelta, 0);
        canvas.scale(scale, scale);
        targetPrintView.draw(canvas);
        canvas.restore();
    }

    private void drawScaleXY(Canvas canvas) {
        float scaleX = getWidth() / ((float) targetPrintView.getWidth());
        float scaleY = getHeight() / ((float) targetPrintView.getHeight());
        canvas.save();
        // Separate ratios stretch the target to the snapshot's exact bounds, which can distort it.
        canvas.scale(scaleX, scaleY);
        targetPrintView.draw(canvas);
        canvas.restore();
    }

    private Drawable getNullCheckedBackground(View targetView) {

        return targetView.getBackground() != null ? targetView.getBackground().getConstantState().newDrawable().mutate() : new ColorDrawable(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // View.draw paints the background before onDraw, so a background-only snapshot needs
        // nothing more here.
        super.onDraw(canvas);
        if (!drawViewsBackgroundOnly) {
            if (scaleMode == TTransitionBase.ScaleMode.LEFT_NO_SCALE) {
                // Drawn at the origin without scaling, aligned to the top and left edges.
                targetPrintView.draw(canvas);
            } else if (scaleMode == TTransitionBase.ScaleMode.CENTER_NO_SCALE) {
                drawCenteredNoScale(canvas);
            } else if (scaleMode == TTransitionBase.ScaleMode.CENTER_SCALE_AROUND_X) {
                drawScaleAroundX(canvas);
            } else if (scaleMode == TTransitionBase.ScaleMode.CENTER_SCALE_AROUND_Y) {
                drawScaleAroundY(canvas);
            } else if (scaleMode == TTransitionBase.ScaleMode.FIT_XY) {
                drawScaleXY(canvas);
            } else if (scaleMode == TTransitionBase.ScaleMode.CENTER_SCALE) {
                drawCenterScaled(canvas);
            }
        }
    }
}
