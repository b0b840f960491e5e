/*
 * Runs a damped spring on one float property and applies it through a reflected setter found once,
 * in the constructor. start resets the spring to "from" at rest and publishes that value. From
 * then on, every TimeAnimator tick integrates the spring over the elapsed frame time in fixed 1 ms
 * steps and then pushes the new value to the setter and to the listeners. The ticker stops itself
 * once the value is close enough to "to" and nearly still.
 */
package net.dalmetia.mr2.material.animation;

import android.animation.TimeAnimator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Spring animation of a float property. Like ObjectAnimator, the property name is turned into a
 * public setter ("ScaleX" calls setScaleX(float)) on the target. The value starts at "from" and
 * springs to "to", overshooting and settling as tension and friction decide. Tension and friction
 * are given in the Origami scale (tension 40, friction 7 by default).
 */
public class ReboundObjectAnimator {

    /**
     * Fixed integration step, so the spring moves the same way whatever the frame rate is.
     */
    private static final double STEP_SECONDS = 0.001;
    /**
     * A long stall, for example 500 ms, is integrated as only 64 ms, so the value cannot leap far
     * in one frame.
     */
    private static final double MAX_FRAME_SECONDS = 0.064;
    /**
     * Rest is reached when the value is within 0.005 of "to" and the speed is below 0.005 units
     * per second.
     */
    private static final double REST_THRESHOLD = 0.005;

    private final Object target;
    private final Method setter;
    private final float from;
    private final float to;
    private double tension = tensionFromOrigami(40);
    private double friction = frictionFromOrigami(7);
    private double value;
    private double velocity;
    private final List<ReboundUpdateListener> updateListeners = new ArrayList<ReboundUpdateListener>();
    private final TimeAnimator ticker = new TimeAnimator();

    private ReboundObjectAnimator(Object target, String propertyName, float from, float to) {
        this.target = target;
        this.from = from;
        this.to = to;
        // "scaleX" becomes "setScaleX"; an empty property name throws in charAt.
        String setterName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        try {
            // getMethod finds only public methods, inherited ones included, and needs a primitive
            // float parameter; otherwise construction fails with IllegalArgumentException.
            setter = target.getClass().getMethod(setterName, float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no method " + setterName + "(float) on " + target.getClass().getName(), e);
        }
        ticker.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                advance(Math.min(deltaTime / 1000.0, MAX_FRAME_SECONDS));
            }
        });
    }

    public static ReboundObjectAnimator ofFloat(Object target, String propertyName, float from, float to) {
        return new ReboundObjectAnimator(target, propertyName, from, to);
    }

    private static double tensionFromOrigami(double origamiTension) {
        // The default Origami tension 40 gives (40 - 30) * 3.62 + 194 = 230.2.
        return (origamiTension - 30.0) * 3.62 + 194.0;
    }

    private static double frictionFromOrigami(double origamiFriction) {
        // The default Origami friction 7 gives (7 - 8) * 3 + 25 = 22.
        return (origamiFriction - 8.0) * 3.0 + 25.0;
    }

    /**
     * Takes an Origami-scale value and converts it at once; call it before start, since the
     * integration reads the field on each tick.
     */
    public ReboundObjectAnimator setTension(double origamiTension) {
        tension = tensionFromOrigami(origamiTension);
        return this;
    }

    public ReboundObjectAnimator setFriction(double origamiFriction) {
        friction = frictionFromOrigami(origamiFriction);
        return this;
    }

    public ReboundObjectAnimator addUpdateListener(ReboundUpdateListener listener) {
        updateListeners.add(listener);
        return this;
    }

    /**
     * A restart begins again from "from" at rest; the value is published before the first tick so
     * the target shows it at once.
     */
    public void start() {
        value = from;
        velocity = 0;
        publish((float) value);
        ticker.start();
    }

    private void advance(double seconds) {
        // A 16 ms frame runs about 16 steps.
        for (double t = 0; t < seconds; t += STEP_SECONDS) {
            // A spring pulls towards "to" in proportion to the distance and friction brakes in
            // proportion to the speed; velocity is updated first, and the new velocity moves the
            // value.
            double acceleration = tension * (to - value) - friction * velocity;
            velocity += acceleration * STEP_SECONDS;
            value += velocity * STEP_SECONDS;
        }
        // Snaps exactly to "to" and ends the ticker; otherwise the next tick continues the motion.
        if (Math.abs(to - value) < REST_THRESHOLD && Math.abs(velocity) < REST_THRESHOLD) {
            value = to;
            velocity = 0;
            ticker.end();
        }
        publish((float) value);
    }

    private void publish(float newValue) {
        // Reflection failures are rethrown as an unchecked IllegalStateException from inside the
        // tick.
        try {
            setter.invoke(target, newValue);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Listeners are called after the setter, in the order they were added.
        for (ReboundUpdateListener listener : updateListeners) {
            listener.onAnimationUpdate(newValue);
        }
    }

    public interface ReboundUpdateListener {
        void onAnimationUpdate(float value);
    }
}
