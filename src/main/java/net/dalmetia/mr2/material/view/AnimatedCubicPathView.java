/*
 * Curves from the bottom-left to the top-right, with both control points at mid-width so the curve
 * leaves and arrives flat. It redraws whenever it becomes visible again.
 */
package net.dalmetia.mr2.material.view;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An S-shaped curve across the view that draws itself each time the view is shown.
 */
public class AnimatedCubicPathView extends AnimatedPathView {

    public AnimatedCubicPathView(Context context) {
        super(context);
    }

    public AnimatedCubicPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createPath(Path path, int width, int height) {
        path.moveTo(0, height);
        path.cubicTo(width / 2f, height, width / 2f, 0, width, 0);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Width above 0 means onLayout has already built the path and started the first drawing.
        // The check on changedView ignores visibility changes of ancestors.
        if (changedView == this && visibility == VISIBLE && getWidth() > 0) {
            startDrawing();
        }
    }
}
