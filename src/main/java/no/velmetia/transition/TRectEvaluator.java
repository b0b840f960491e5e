package no.velmetia.transition;

import android.animation.RectEvaluator;

/**
 * The platform RectEvaluator under the library's name: returns a new Rect with every edge
 * interpolated linearly and touches no view.
 */
public class TRectEvaluator extends RectEvaluator {
}
