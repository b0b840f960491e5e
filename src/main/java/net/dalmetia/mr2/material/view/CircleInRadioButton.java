/*
 * Radio button that draws the SplashIn animation behind its own content and scales that content by
 * the animation's current scale, so the button appears to grow in. The animation starts on the
 * first layout, after a start delay read from the AnimatedPathView startDelay attribute (500 if
 * absent). The button drawable is tinted lighter orange by a colour filter that is applied again
 * whenever the drawable changes.
 */
package net.dalmetia.mr2.material.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.material.animation.SplashIn;

/**
 * RadioButton with circle in animation.
 */
public class CircleInRadioButton extends RadioButton {

    SplashIn splashIn; // the splash-in animation
    boolean isSplashFinished; // set once the splash-in animation has been started from layout
    /**
     * Has no initializer, so the value stored by setButtonDrawable during the parent constructor
     * is kept.
     */
    private Drawable buttonDrawable;
    int drawableColor;

    public CircleInRadioButton(Context context) {
        super(context);
        init();
    }

    public CircleInRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedPathView);
        // Only this constructor sets the delay. The one-argument constructor leaves SplashIn's own
        // default.
        splashIn.setStartDelay(a.getInteger(R.styleable.AnimatedPathView_startDelay, 500));

        a.recycle();
    }

    private void init() {
        splashIn = new SplashIn(this, -1, getResources().getColor(R.color.lighter_orange));
        // The parent constructor set the button drawable before this colour was known.
        drawableColor = getResources().getColor(R.color.lighter_orange);
        setRadioDrawableColor(drawableColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        splashIn.draw(canvas);
        canvas.save();
        // Scales about (height/2, height/2), the centre of a square of side getHeight() at the
        // left edge, where the button drawable sits. The restore stops the scale from reaching
        // later drawing.
        canvas.scale(splashIn.getCurrentScale(), splashIn.getCurrentScale(), getHeight() / 2, getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starts the animation on the first layout only, and not when the start delay is -1. Later
        // layouts leave it alone.
        if (!isSplashFinished && splashIn.getStartDelay() != -1) {
            splashIn.initAnims();
        }
        isSplashFinished = true;
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        super.setButtonDrawable(d);
        buttonDrawable = d;
        setRadioDrawableColor(drawableColor);
    }

    public void setRadioDrawableColor(int color) {
        if (buttonDrawable != null) {
            // SRC_IN keeps the drawable's alpha and replaces its colour, so every visible pixel
            // takes this colour.
            buttonDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
