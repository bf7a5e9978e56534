/*
 * Draws a 3x3 dot grid and records the cells a finger passes over, in order and without repeats,
 * reporting the start, each added cell, the finished pattern or a clear to an optional listener.
 * The same pattern list feeds drawing, coloured by display mode: Wrong is red, Correct and Animate
 * are blue, Animate replays the cells one step at a time, and stealth mode hides the path unless
 * the mode is Wrong. setPattern and setDisplayMode let callers show a given pattern; a new touch
 * wipes it.
 */
package droid.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the user joins dots by dragging a finger over them.
 */
public class TimeLockPatternView extends View {

    /**
     * Wrong selects the red colour and overrides stealth; Animate starts the replay loop.
     */
    public enum DisplayMode {
        Correct,
        Animate,
        Wrong
    }

    public static class Cell implements Parcelable {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) {
                return false;
            }
            Cell other = (Cell) o;
            // Equality is by position, so a list of cells can be searched with contains.
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            // row * 3 + column is distinct for each grid cell and agrees with equals.
            return row * 3 + column;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(row);
            dest.writeInt(column);
        }

        public static final Parcelable.Creator<Cell> CREATOR = new Parcelable.Creator<Cell>() {
            @Override
            public Cell createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so row is read before column, matching
                // writeToParcel.
                return new Cell(source.readInt(), source.readInt());
            }

            @Override
            public Cell[] newArray(int size) {
                return new Cell[size];
            }
        };
    }

    /**
     * Each list passed in is a fresh copy that later touches do not change.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_DOT = 0xFFBDBDBD;
    private static final int COLOR_CORRECT = 0xFF33B5E5;
    private static final int COLOR_WRONG = 0xFFFF4444;
    private static final long ANIMATION_STEP_MS = 700;

    /**
     * Cells in drawing order; addCellAt keeps them free of duplicates.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>();
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled;
    /**
     * True between a down event and its up or cancel; move and up events are ignored outside it.
     */
    private boolean inProgress;
    /**
     * Last touch point, the end of the line drawn from the last cell during a drag.
     */
    private float lastX;
    private float lastY;
    /**
     * How many cells the replay shows; onDraw caps it at the pattern size.
     */
    private int animatedCount;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not reposting once the mode leaves Animate or the pattern is empty.
            // With three cells the count runs 1, 2, 3, 4, then 1 again, and 4 draws all three.
            if (displayMode != DisplayMode.Animate || pattern.isEmpty()) {
                return;
            }
            // One more cell per step; hold the whole pattern for one step, then start again.
            animatedCount = animatedCount > pattern.size() ? 1 : animatedCount + 1;
            invalidate();
            postDelayed(this, ANIMATION_STEP_MS);
        }
    };

    public TimeLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        // Dropping any queued step keeps at most one replay loop running; Animate restarts from
        // zero, so the first step shows one cell.
        removeCallbacks(animationStep);
        if (mode == DisplayMode.Animate) {
            animatedCount = 0;
            post(animationStep);
        }
        invalidate();
    }

    public List<Cell> getPattern() {
        // A copy, so callers cannot change the drawn pattern through it.
        return new ArrayList<Cell>(pattern);
    }

    public void setPattern(DisplayMode mode, List<Cell> cells) {
        pattern.clear();
        pattern.addAll(cells);
        // The mode is set after the cells, so an Animate replay starts over on the new pattern.
        setDisplayMode(mode);
    }

    public void clearPattern() {
        pattern.clear();
        inProgress = false;
        setDisplayMode(DisplayMode.Correct);
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified side takes the other side's size, and a non-exact side shrinks to the
        // smaller one, so the view is square unless both sides are exact: exactly 900 wide and at
        // most 1200 high gives 900 by 900.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        int side = Math.min(width, height);
        setMeasuredDimension(
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width : side,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : side);
    }

    private float cellWidth() {
        return getWidth() / 3f;
    }

    private float cellHeight() {
        return getHeight() / 3f;
    }

    private float centerX(int column) {
        return cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return cellHeight() * (row + 0.5f);
    }

    /** The cell whose dot area holds the point, or null. */
    private Cell cellAt(float x, float y) {
        // Math.floor instead of a cast, so a point just left of or above the view gives -1 and is
        // rejected rather than truncating to 0.
        int column = (int) Math.floor(x / cellWidth());
        int row = (int) Math.floor(y / cellHeight());
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        // Only the inner 70% of a cell around its dot counts: with 300-pixel cells, column 0
        // accepts x from 45 to 255.
        if (Math.abs(x - centerX(column)) > cellWidth() * 0.35f
                || Math.abs(y - centerY(row)) > cellHeight() * 0.35f) {
            return null;
        }
        return new Cell(row, column);
    }

    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        // Points between dots and cells already in the pattern add nothing, so each cell appears
        // at most once.
        if (cell == null || pattern.contains(cell)) {
            return;
        }
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            // The flags make the feedback happen regardless of the view's and the system's haptic
            // settings.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards any shown pattern and returns to Correct, which also stops
                // a replay.
                pattern.clear();
                setDisplayMode(DisplayMode.Correct);
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) {
                    return false;
                }
                // Batched samples are checked first, in order, so cells crossed within one move
                // event are added in the order the finger reached them.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!inProgress) {
                    return false;
                }
                // The lift point can still add a cell; an empty pattern is reported as cleared
                // rather than detected.
                addCellAt(event.getX(), event.getY());
                inProgress = false;
                if (listener != null) {
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!inProgress) {
                    return false;
                }
                // A cancelled gesture drops every cell it added.
                pattern.clear();
                inProgress = false;
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                // Other actions, such as a second finger going down, are not consumed.
                return false;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the replay so it does not keep reposting after the view leaves the window.
        removeCallbacks(animationStep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller cell side sizes dots and lines, so they stay in proportion on a non-square
        // view.
        float unit = Math.min(cellWidth(), cellHeight());
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        // Stealth hides both the path and the highlighted dots, except when the pattern is shown
        // as wrong.
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int shown = displayMode == DisplayMode.Animate
                ? Math.min(animatedCount, pattern.size()) : pattern.size();
        // subList is a view of the pattern, read only within this draw; in stealth the empty list
        // leaves every dot plain.
        List<Cell> drawn = showPath ? pattern.subList(0, shown) : new ArrayList<Cell>();

        if (drawn.size() > 0) {
            pathPaint.setColor(color);
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(unit * 0.08f);
            for (int i = 1; i < drawn.size(); i++) {
                Cell from = drawn.get(i - 1);
                Cell to = drawn.get(i);
                canvas.drawLine(centerX(from.column), centerY(from.row),
                        centerX(to.column), centerY(to.row), pathPaint);
            }
            // While dragging, an extra segment runs from the last cell to the finger.
            if (inProgress) {
                Cell last = drawn.get(drawn.size() - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), lastX, lastY, pathPaint);
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // contains relies on Cell.equals, so a fresh Cell matches the stored one.
                boolean selected = drawn.contains(new Cell(row, column));
                dotPaint.setColor(selected ? color : COLOR_DOT);
                canvas.drawCircle(centerX(column), centerY(row),
                        unit * (selected ? 0.12f : 0.06f), dotPaint);
            }
        }
    }
}
