package org.syterio.taro.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.syterio.taro.commons.adapters.BaseTableAdapter;

/**
 * A table whose first row and first column stay in place while the body scrolls in both
 * directions. The cells, with their widths and heights, come from a {@link BaseTableAdapter}; row
 * and column -1 are the headers.
 *
 * Every cell view is asked for once, when the adapter is set, and kept. The view's own scroll
 * position (getScrollX/getScrollY) is the scroll of the body: the header row is laid out at the
 * current scroll Y, the header column at the current scroll X and the corner at both, so they stay
 * on screen. They are added after the body cells and so are drawn over it and get touches first.
 */
public class TableFixHeaders extends ViewGroup {

    private BaseTableAdapter mAdapter;

    /** Cells indexed [row + 1][column + 1], so [0][0] is the corner. */
    private View[][] mCells;
    /** Left edge of each column, [0] being the header column; the last entry is the total width. */
    private int[] mLefts;
    /** Top edge of each row, [0] being the header row; the last entry is the total height. */
    private int[] mTops;

    private final int mTouchSlop;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaseTableAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Takes every cell from the adapter and shows the table from its top left corner.
     */
    public void setAdapter(BaseTableAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        super.scrollTo(0, 0);

        int rows = adapter.getRowCount();
        int columns = adapter.getColumnCount();

        mLefts = new int[columns + 2];
        for (int column = -1; column < columns; column++) {
            mLefts[column + 2] = mLefts[column + 1] + adapter.getWidth(column);
        }
        mTops = new int[rows + 2];
        for (int row = -1; row < rows; row++) {
            mTops[row + 2] = mTops[row + 1] + adapter.getHeight(row);
        }

        mCells = new View[rows + 1][columns + 1];
        // Body first, then the headers and the corner, which are drawn on top of it.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                addCell(row, column);
            }
        }
        for (int column = 0; column < columns; column++) {
            addCell(-1, column);
        }
        for (int row = 0; row < rows; row++) {
            addCell(row, -1);
        }
        addCell(-1, -1);

        requestLayout();
    }

    private void addCell(int row, int column) {
        View view = mAdapter.getView(row, column, null, this);
        mCells[row + 1][column + 1] = view;
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = 0;
        int totalHeight = 0;

        if (mCells != null) {
            totalWidth = mLefts[mLefts.length - 1];
            totalHeight = mTops[mTops.length - 1];

            for (int row = 0; row < mCells.length; row++) {
                for (int column = 0; column < mCells[row].length; column++) {
                    mCells[row][column].measure(
                            MeasureSpec.makeMeasureSpec(mLefts[column + 1] - mLefts[column], MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mTops[row + 1] - mTops[row], MeasureSpec.EXACTLY));
                }
            }
        }

        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCells == null) {
            return;
        }

        // Brings a scroll set before the size was known back into range; this also places the headers.
        scrollTo(getScrollX(), getScrollY());

        for (int row = 1; row < mCells.length; row++) {
            for (int column = 1; column < mCells[row].length; column++) {
                layoutCell(row, column);
            }
        }
    }

    /**
     * Lays out the cell at [row][column] of mCells; headers follow the scroll so they stay visible.
     */
    private void layoutCell(int row, int column) {
        int left = mLefts[column] + (column == 0 ? getScrollX() : 0);
        int top = mTops[row] + (row == 0 ? getScrollY() : 0);
        mCells[row][column].layout(left, top,
                left + mLefts[column + 1] - mLefts[column], top + mTops[row + 1] - mTops[row]);
    }

    /**
     * Scrolls the body, kept within the table once the view has its size, and moves the headers
     * along with it. scrollBy goes through here too.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (mCells != null) {
            if (getWidth() > 0) {
                x = Math.max(0, Math.min(x, mLefts[mLefts.length - 1] - getWidth()));
            }
            if (getHeight() > 0) {
                y = Math.max(0, Math.min(y, mTops[mTops.length - 1] - getHeight()));
            }
        }

        super.scrollTo(x, y);

        if (mCells != null) {
            for (int column = 0; column < mCells[0].length; column++) {
                layoutCell(0, column);
            }
            for (int row = 1; row < mCells.length; row++) {
                layoutCell(row, 0);
            }
        }
    }

    /**
     * Takes the gesture from the cells once the finger has moved further than a touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mLastX) > mTouchSlop
                        || Math.abs(event.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    /**
     * Drags the body with the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                int dx = (int) (mLastX - event.getX());
                int dy = (int) (mLastY - event.getY());
                scrollBy(dx, dy);
                // Only whole pixels were scrolled; the rest is kept for the next move.
                mLastX -= dx;
                mLastY -= dy;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
