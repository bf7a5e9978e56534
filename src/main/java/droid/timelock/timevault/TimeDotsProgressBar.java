/*
 * Draws a horizontal row of dots centered across the view, with one dot in dot_color and the rest
 * white. A Handler runnable moves the colored dot one place per tick, reverses at either end,
 * redraws and posts itself again. startAnimation sets the position to just before the first dot,
 * so the next tick lands on dot 0. Height comes from the dot radius and vertical padding, width
 * from the size in the parent's measure spec.
 */
package droid.timelock.timevault;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dotsCount dots in which one highlighted dot bounces back and forth, moving every 300 ms
 * from construction on while the view is attached.
 */
public class TimeDotsProgressBar extends View {

    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Handler handler = new Handler();
    /**
     * Index of the colored dot; -1 only between startAnimation and the tick it posts.
     */
    private int currentDot = 0;
    private int dotsCount = 4;
    /**
     * Direction of travel, either +1 or -1.
     */
    private int step = 1;
    private int dotSpacing = 7;
    private int viewWidth, viewHeight;
    private float dotRadius;

    private Runnable animator = new Runnable(){
        @Override
        public void run() {
            // Trace with 4 dots: 0, 1, 2, 3, then 4 is past the end so it becomes 2 with step -1,
            // then 1, 0, then -1 becomes 1 with step 1, so the end dots appear once per pass.
            currentDot += step;
            if (currentDot < 0) {
                currentDot = 1;
                step = 1;
            } else if(currentDot > dotsCount - 1) {
                // With a single dot, dotsCount - 2 is negative, so the dot stays at 0 and step
                // stays +1.
                if (dotsCount - 2 >= 0) {
                    currentDot = dotsCount - 2;
                    step = -1;
                } else {
                    currentDot = 0;
                    step = 1;
                }
            }
            invalidate();
            handler.postDelayed(animator,300);
        }
    };

    public TimeDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        dotRadius = context.getResources().getDimension(R.dimen.circle_indicator_radius);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(getResources().getColor(R.color.dot_color));
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(Color.WHITE);
        startAnimation();
    }

    public void startAnimation() {
        currentDot = -1;
        // Removing pending posts first means repeated calls, such as from the constructor and then
        // onAttachedToWindow, leave one chain of ticks instead of two running at double speed.
        handler.removeCallbacks(animator);
        handler.post(animator);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticks while off screen; attaching again restarts them.
        handler.removeCallbacks(animator);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example with width 200, radius 5, 4 dots and spacing 7: (200 - 40 - 21) / 2 = 69.5 is
        // the first circle's x, and each next x is 17 further along.
        float startingX = (viewWidth - dotRadius * dotsCount * 2 - (dotsCount - 1) * dotSpacing) / 2 ;
        float startingY = viewHeight / 2;
        for (int i = 0; i < dotsCount; i++) {
            if (i == currentDot) {
            	canvas.drawCircle(startingX, startingY, dotRadius, activePaint);
            } else {
                canvas.drawCircle(startingX, startingY, dotRadius, inactivePaint);
            }
            startingX += dotRadius * 2 + dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The cast applies to dotRadius before doubling, so a radius of 5.5 gives 10 plus the
        // padding; the height ignores the measure spec.
        this.viewHeight = (int) dotRadius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setDotsCount(int dotsCount) {
        // Takes effect from the next draw; currentDot is left as it is.
        this.dotsCount = dotsCount;
    }
}
