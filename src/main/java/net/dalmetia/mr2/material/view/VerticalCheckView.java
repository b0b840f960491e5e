package net.dalmetia.mr2.material.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * A weekday toggle: its label on top and, below it, a dot that is filled while the day is
 * checked and only outlined while it is not. A tap toggles it.
 */
public class VerticalCheckView extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalCheckView(Context context) {
        this(context, null);
    }

    public VerticalCheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalCheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Room under the label for the dot.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) (14 * density));
        paint.setStrokeWidth(1.5f * density);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(getCurrentTextColor());
        paint.setStyle(isChecked() ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawCircle(getWidth() / 2f, getHeight() - 8 * density, 4 * density, paint);
    }
}
