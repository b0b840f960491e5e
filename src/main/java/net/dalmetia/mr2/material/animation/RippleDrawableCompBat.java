package net.dalmetia.mr2.material.animation;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import net.dalmetia.mr2.material.utils.SDKVersionHelper;

/**
 * Puts a touch ripple of the given colour over a view's background. Before Lollipop, which has
 * no ripples, the pressed view is tinted with the colour instead.
 */
public class RippleDrawableCompBat {

    /**
     * A ripple kept inside the view's bounds.
     */
    public static void createRipple(View view, int color) {
        setRipple(view, color, new ColorDrawable(Color.WHITE));
    }

    /**
     * A ripple that spreads from the view's centre beyond its bounds, for small icon buttons.
     */
    public static void createCenterRipple(View view, int color) {
        setRipple(view, color, null);
    }

    private static void setRipple(View view, int color, Drawable mask) {
        Drawable background = view.getBackground();
        if (SDKVersionHelper.isLolliPopSDKOrGreater()) {
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(color), background, mask));
        } else {
            StateListDrawable states = new StateListDrawable();
            // A half-transparent version of the colour shows while pressed.
            states.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable((color & 0x00FFFFFF) | 0x80000000));
            states.addState(new int[]{}, background != null ? background : new ColorDrawable(Color.TRANSPARENT));
            view.setBackground(states);
        }
    }
}
