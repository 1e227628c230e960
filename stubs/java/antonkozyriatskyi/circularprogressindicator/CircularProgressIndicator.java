// Stand-in for the circular progress indicator library's CircularProgressIndicator: only the
// members this app calls.
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring showing progress out of 100: a light track circle and, over it, an arc clockwise from the
 * top whose sweep is the progress share of the full circle. Progress changes can be animated.
 */
public class CircularProgressIndicator extends View {
    private static final double MAX_PROGRESS = 100;
    private static final long ANIMATION_DURATION_MS = 1000;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private double progress;
    private double drawnProgress;
    private boolean animationEnabled = true;
    private ValueAnimator animator;

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF3F51B5);
    }

    /** The progress last set, out of 100. */
    public double getProgress() {
        return progress;
    }

    /** Sets the progress, out of 100; the arc moves to it over a second when animation is on. */
    public void setCurrentProgress(double current) {
        progress = current;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animationEnabled) {
            drawnProgress = current;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat((float) drawnProgress, (float) current);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawnProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Whether later progress changes are animated. */
    public void setAnimationEnabled(boolean enabled) {
        this.animationEnabled = enabled;
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.end();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }

        float minStroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        float stroke = Math.max(minStroke, diameter / 10);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);

        float left = getPaddingLeft() + (width - diameter) / 2 + stroke / 2;
        float top = getPaddingTop() + (height - diameter) / 2 + stroke / 2;
        arcBounds.set(left, top, left + diameter - stroke, top + diameter - stroke);

        canvas.drawOval(arcBounds, trackPaint);
        double share = Math.max(0, Math.min(drawnProgress, MAX_PROGRESS)) / MAX_PROGRESS;
        float sweep = (float) (360 * share);
        if (sweep > 0) {
            canvas.drawArc(arcBounds, -90, sweep, false, progressPaint);
        }
    }
}
