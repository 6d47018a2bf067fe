/*
 * Touch events feed trackFinger, which finds the dot under the finger with dotAt, adds it (and any
 * dot skipped in between) to the pattern, then tells the listeners. onDraw renders only from that
 * same state plus the last finger position. mPattern and mSelected must always change together,
 * through select and resetPattern. Listener lists are copied before each notification, so a
 * listener may add or remove listeners from inside its callback.
 */
package ui.security.custom_views.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valtero.R;

import java.util.ArrayList;
import java.util.List;

import ui.security.custom_views.listener.PatternLockViewListener;

/**
 * A 3x3 grid of dots; the user draws a pattern by dragging a finger from dot to dot. Dots are
 * joined in the order they are touched; a dot passed over on the way between two others is taken
 * in too. Lifting the finger completes the pattern, which stays on screen until
 * {@link #clearPattern()}.
 */
public class PatternLockView extends View {

    private static final int DOT_COUNT = 3;

    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private final List<Dot> mPattern = new ArrayList<>();
    /**
     * Mirrors mPattern as [row][column] flags, so a repeat dot is rejected without searching the
     * list.
     */
    private final boolean[][] mSelected = new boolean[DOT_COUNT][DOT_COUNT];

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * True from ACTION_DOWN until ACTION_UP or a clear; it gates MOVE and UP handling and the line
     * drawn to the finger.
     */
    private boolean mDrawing;
    /**
     * Last touch point, the loose end of the line drawn while the finger is down.
     */
    private float mFingerX;
    private float mFingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatternLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final int traceColor = ContextCompat.getColor(context, R.color.traceNormalColor);
        mDotPaint.setColor(Color.GRAY);
        mSelectedDotPaint.setColor(traceColor);
        mPathPaint.setColor(traceColor);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        mListeners.remove(listener);
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    /**
     * Wipes the drawn pattern and tells the listeners.
     */
    public void clearPattern() {
        resetPattern();
        invalidate();
        // Iterating a copy avoids a ConcurrentModificationException when a listener removes itself
        // during onCleared.
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onCleared();
        }
    }

    /**
     * Only resets state, with no redraw or onCleared, so ACTION_DOWN can start afresh silently.
     */
    private void resetPattern() {
        mPattern.clear();
        for (boolean[] row : mSelected) {
            java.util.Arrays.fill(row, false);
        }
        mDrawing = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: measured 1080 by 1500 gives a 1080 square; 0 by 600 makes the minimum 0, so the
        // side becomes 600.
        final int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // a square grid; an unbounded side takes the other's size
        final int side = size > 0 ? size : Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    private float cellWidth() {
        // Example: a 300 px wide view with 30 px padding each side gives (300 - 60) / 3 = 80 px
        // cells.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        // With the cells above, column 1 is centred at 30 + 1.5 * 80 = 150.
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float cell = Math.min(cellWidth(), cellHeight());
        // An 80 px cell gives an 8 px radius and stroke; selected dots are drawn at 12.8 px.
        final float dotRadius = cell / 10f;
        mPathPaint.setStrokeWidth(dotRadius);

        // Joining lines are drawn before the circles, so the dots sit on top of them.
        for (int i = 1; i < mPattern.size(); i++) {
            final Dot from = mPattern.get(i - 1);
            final Dot to = mPattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), mPathPaint);
        }
        // The rubber-band line from the last dot to the finger, shown only while drawing.
        if (mDrawing && !mPattern.isEmpty()) {
            final Dot last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mFingerX, mFingerY, mPathPaint);
        }

        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                if (mSelected[row][column]) {
                    canvas.drawCircle(centerX(column), centerY(row), dotRadius * 1.6f, mSelectedDotPaint);
                } else {
                    canvas.drawCircle(centerX(column), centerY(row), dotRadius, mDotPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The masked action drops the pointer index bits, so the cases match regardless of which
        // pointer acted.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch silently replaces any pattern left on screen.
                resetPattern();
                mDrawing = true;
                trackFinger(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDrawing) {
                    return false;
                }
                // A MOVE event can batch several samples; replaying them keeps a fast swipe from
                // jumping over a dot's touch area.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    trackFinger(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                trackFinger(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDrawing) {
                    return false;
                }
                trackFinger(event.getX(), event.getY());
                mDrawing = false;
                invalidate();
                // A touch that never hit a dot ends with no onComplete; listeners get a copy, so
                // later touches do not change it.
                if (!mPattern.isEmpty()) {
                    final List<Dot> pattern = new ArrayList<>(mPattern);
                    for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
                        listener.onComplete(pattern);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing) {
                    // A cancelled gesture is wiped and reported through onCleared rather than
                    // completed.
                    clearPattern();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Takes in the dot under the finger, if any and not yet in the pattern.
     */
    private void trackFinger(float x, float y) {
        mFingerX = x;
        mFingerY = y;
        final Dot hit = dotAt(x, y);
        // Touching an already chosen dot again changes nothing, so each dot appears at most once.
        if (hit == null || mSelected[hit.getRow()][hit.getColumn()]) {
            return;
        }
        // Only the very first dot of a gesture makes listeners get onStarted, which comes before
        // its onProgress.
        final boolean started = mPattern.isEmpty();
        if (!started) {
            // a dot lying exactly half way between the last dot and this one is passed over
            final Dot last = mPattern.get(mPattern.size() - 1);
            final int rowSum = last.getRow() + hit.getRow();
            final int columnSum = last.getColumn() + hit.getColumn();
            // Example: last (0,0), hit (2,2): both sums are 2, so (1,1) is added first; last
            // (0,0), hit (1,2): rowSum 1 is odd, so nothing is added; last (0,0), hit (0,2) adds
            // (0,1).
            if (rowSum % 2 == 0 && columnSum % 2 == 0 && !mSelected[rowSum / 2][columnSum / 2]) {
                select(new Dot(rowSum / 2, columnSum / 2));
            }
        }
        select(hit);
        // One copy is shared by all listeners for this step.
        final List<Dot> progress = new ArrayList<>(mPattern);
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            if (started) {
                listener.onStarted();
            }
            listener.onProgress(progress);
        }
    }

    private void select(Dot dot) {
        // Flag and list are updated together to keep the two views of the pattern in step.
        mSelected[dot.getRow()][dot.getColumn()] = true;
        mPattern.add(dot);
    }

    /**
     * The dot whose touch area (70% of its cell) holds the point, or null.
     */
    private Dot dotAt(float x, float y) {
        final float cellWidth = cellWidth();
        final float cellHeight = cellHeight();
        // Before layout both sizes are zero; this avoids dividing by zero.
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        // floor keeps a point left of or above the grid at -1 instead of truncating to 0. Example:
        // cell 80, padding 30, x = 170 gives 140 / 80 = 1.75, column 1.
        final int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth);
        final int row = (int) Math.floor((y - getPaddingTop()) / cellHeight);
        if (row < 0 || row >= DOT_COUNT || column < 0 || column >= DOT_COUNT) {
            return null;
        }
        // Continuing the example: the centre is 150 and the limit is 28, so x = 170 (off by 20)
        // hits and x = 185 (off by 35) misses.
        if (Math.abs(x - centerX(column)) > cellWidth * 0.35f || Math.abs(y - centerY(row)) > cellHeight * 0.35f) {
            return null;
        }
        return new Dot(row, column);
    }

    /**
     * One dot of the grid, by row and column from the top left.
     */
    public static class Dot {
        /**
         * Dots are immutable, so the copies handed to listeners stay valid.
         */
        private final int mRow;
        private final int mColumn;

        public Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object o) {
            // Equality goes by row and column only; any two Dot objects for the same place are
            // equal.
            return o instanceof Dot && ((Dot) o).mRow == mRow && ((Dot) o).mColumn == mColumn;
        }

        @Override
        public int hashCode() {
            // The hash differs for every place on the grid, since the column is always below 31.
            return mRow * 31 + mColumn;
        }

        @Override
        public String toString() {
            return "(row=" + mRow + ", column=" + mColumn + ")";
        }
    }
}
