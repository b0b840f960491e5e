/*
 * Draws a rope that hangs from a fixed start point and can be pinned at its lower end, and breaks
 * free once that lower end is moved below a set height. The anonymous Rope subclass pins particle
 * 0 to the start point and, while the line is stuck, the last particle to bottomStuckPoint. Each
 * draw steps the simulation once and draws every constraint as a line segment.
 */
package net.dalmetia.mr2.material.disablealarm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Random;

public class RubberLine {

  /**
   * Cleared once by breakLine; afterwards the last particle is no longer pinned.
   */
  boolean isStuck = true;
  boolean isFinished = false;
  protected Rope system;
  protected Paint paint;
  PointF bottomStuckPoint;
  float breakingPoint;
  float ropeLength;
  float animatedTranslationY;
  private int lineWidth;
  private OnBreakAction onBreakAction;

  public RubberLine(final PointF startingPoint, float lineLength, float breakingPoint, int color) {
    super();
    this.system = new Rope(lineLength) {
      @Override
      public void setFixed() {
        m_x[0] = startingPoint.x;
        m_y[0] = startingPoint.y;
        if (isStuck && bottomStuckPoint != null) {
          m_x[m_x.length - 1] = bottomStuckPoint.x;
          m_y[m_y.length - 1] = bottomStuckPoint.y;
        }
      }

    };
    this.paint = new Paint();
    this.paint.setColor(color);
    this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.breakingPoint = breakingPoint;
    this.ropeLength = lineLength;
  }

  public void breakLine() {
    isStuck = false;
    // Sideways gravity is random from -5.0 to 4.9 in steps of 0.1 (nextInt(100) gives 0 to 99,
    // divided by 10, minus 5), with no vertical pull.
    this.system.setGravity((new Random().nextInt(100) / 10.0f) - 5, 0);
    if (onBreakAction != null) onBreakAction.onBreak();
  }

  public void draw(Canvas g) {
    if (isFinished) return;
    update();

    g.save();
    // animatedTranslationY shifts the whole line; save and restore keep the shift off other
    // drawing.
    g.translate(0, animatedTranslationY);

    for (int i = 0; i < system.m_constrainA.length; i++) {
      g.drawLine(
              system.m_x[system.m_constrainA[i]]
              , system.m_y[system.m_constrainA[i]]
              , system.m_x[system.m_constrainB[i]]
              , system.m_y[system.m_constrainB[i]]
              , paint);
    }
    g.restore();
  }

  public PointF getBottomStuckPoint() {
    return this.bottomStuckPoint;
  }

  public int getLineWidth() {
    return lineWidth;
  }

  /**
   * Gravity is reset to (0, 1) first so that, when this call breaks the line, the random gravity
   * from breakLine replaces it. Example: breakingPoint 800 and y 810 breaks; later calls only
   * reset gravity since isStuck is false.
   */
  public void setBottomStuckPoint(PointF bpf) {
    this.bottomStuckPoint = bpf;
    this.system.setGravity(0, 1.0f);
    if (bpf.y > breakingPoint && this.isStuck) {
      breakLine();
    }
  }

  public void setGravity(float x, float y) {
    this.system.setGravity(x, y);
  }

  public void setLineWidth(int width) {
    this.lineWidth = width;
    this.paint.setStrokeWidth(width);
  }

  public void setOnBreakAction(OnBreakAction onBreakAction) {
    this.onBreakAction = onBreakAction;
  }

  public void update() {
    this.system.timeStep();
  }

  public static interface OnBreakAction {
    void onBreak();
  }
}
