/*
 * Adds a small, short-lived line-burst view at the point where a touched view is released, in a
 * chosen colour. The touch listener creates the view and places it, the view builds its LineBurst
 * on its first layout, when its size is known, and it removes itself from its parent when the
 * burst's thickness animation ends. onDraw keeps asking for new frames for as long as the view is
 * attached.
 */
package net.dalmetia.mr2.material.disablealarm.circular;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class LineBurstView extends View {

    /**
     * Null until the first global layout, so onDraw and setLineBurstColor both check for it.
     */
    LineBurst lineBurst;

    /**
     * Holds the colour until the burst exists; setLineBurstColor runs right after the view is
     * added, before it is laid out, so the burst takes its colour from here.
     */
    int color = Color.WHITE;

    public LineBurstView(Context context) {
        super(context);
        init();
    }

    public LineBurstView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineBurstView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Replaces any touch listener already set on the given view.
     */
    public static void createBurst(Activity activity, View snoozeButton, final int color) {
        snoozeButton.setOnTouchListener(getBustTouchLIstener(activity, color));
    }

    public static View.OnTouchListener getBustTouchLIstener(final Activity activity, final int color) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Reacts only to the finger lifting, once per gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only these two parents allow a child placed by setX/setY in the parent's own
                    // coordinates; any other parent sends the burst to the activity's content
                    // root.
                    if (v.getParent() instanceof RelativeLayout || v.getParent() instanceof FrameLayout) {
                        addToParent(v, event);
                    } else {
                        addToActivityRoot(v, event);
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // such as clicks, still runs.
                return false;
            }

            private void addToParent(final View v, final MotionEvent event) {
                ViewGroup parent = (ViewGroup) v.getParent();

                LineBurstView lineBurstView = new LineBurstView(activity);
                // Caps the square at 52dp or the view's shorter side; for example, at density 2 a
                // 200×80 view gives min(104, 80) = 80 pixels.
                int size = getSize(v);
                parent.addView(lineBurstView, new ViewGroup.LayoutParams(size, size));
                // event.getX() is relative to the touched view, so adding its left edge gives the
                // parent position, and subtracting half the size centres the burst on the finger.
                lineBurstView.setX(v.getLeft() + event.getX() - size / 2);
                lineBurstView.setY(v.getTop() + event.getY() - size / 2);
                lineBurstView.setLineBurstColor(color);
            }

            private int getSize(View v) {
                return (int)Math.min(v.getResources().getDisplayMetrics().density * 52, Math.min(v.getWidth(), v.getHeight()));
            }

            protected void addToActivityRoot(View v, MotionEvent event) {
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                ViewGroup root = (ViewGroup) decorView.findViewById(android.R.id.content);

                LineBurstView lineBurstView = new LineBurstView(activity);
                root.addView(lineBurstView, new FrameLayout.LayoutParams(getSize(v), getSize(v)));
                // Raw coordinates are screen-based, so Y is shifted by the root height minus the
                // display height; for example, a root of 1700 on a 1920-pixel display shifts the
                // burst up by 220.
                lineBurstView.setX(event.getRawX() - getSize(v) / 2);
                lineBurstView.setY(event.getRawY() - getSize(v) / 2 + (root.getHeight() - activity.getResources().getDisplayMetrics().heightPixels));
                lineBurstView.setLineBurstColor(color);
            }
        };
    }

    private AnimatorListenerAdapter getFinishedListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes this view from its parent once the thickness animation ends, so each tap
                // leaves no view behind.
                super.onAnimationEnd(animation);

                ((ViewGroup) getParent()).removeView(LineBurstView.this);
            }
        };
    }

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first callback, so later layout passes do not
                // run it again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (lineBurst == null) {
                    // The burst is centred with a 1.5dp bar and grows to half the view height over
                    // 250ms after 75ms; for a 52dp view at density 2, that is 104 pixels and a
                    // 52-pixel radius.
                    lineBurst = new LineBurst(getWidth() / 2, getHeight() / 2, color, getResources().getDisplayMetrics().density * 1.5f)
                            .animateIn(250, 75, new DecelerateInterpolator(), getHeight() / 2);
                    lineBurst.addFinishedListener(getFinishedListener());
                    lineBurst.setColor(color);
                }
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (lineBurst != null) {
            lineBurst.draw(canvas);
        }

        // Requesting a new frame after each draw keeps the animated radius and thickness on screen
        // until the view is removed.
        invalidate();
    }

    /**
     * Stores the colour as well as passing it on, so a burst built later still gets it.
     */
    public void setLineBurstColor(int color) {
        if (lineBurst != null) {
            lineBurst.setColor(color);
        }

        this.color = color;
    }

}
