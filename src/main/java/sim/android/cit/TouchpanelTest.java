/*
 * Checks touch coverage with an 8-row, 5-column grid. Each touch is mapped to a cell, a cell is
 * marked only once and is drawn green, and the activity finishes when no unmarked cells remain.
 * The grid state belongs to the activity, and the inner GridView both reads and updates it.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lays a grid over the panel and marks every cell that the finger touches. The screen finishes
 * once all cells are marked.
 */
public class TouchpanelTest extends Activity {
    static final int ROWS = 8, COLUMNS = 5;
    boolean[][] mTouched = new boolean[ROWS][COLUMNS];
    private int mCellsLeft = ROWS * COLUMNS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new GridView(this));
    }

    class GridView extends View {
        private final Paint mPaint = new Paint();

        GridView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Scales the touch point to a cell index: on an 800-pixel-tall view, y = 450 gives 450
            // * 8 / 800 = 4.5, which truncates to row 4.
            int row = (int) (event.getY() * ROWS / getHeight());
            int column = (int) (event.getX() * COLUMNS / getWidth());
            // The range check drops touches on or past the far edges (x equal to the width gives
            // column 5), and the marked check keeps a cell from being counted twice.
            if (row >= 0 && row < ROWS && column >= 0 && column < COLUMNS
                    && !mTouched[row][column]) {
                mTouched[row][column] = true;
                invalidate();
                if (--mCellsLeft == 0)
                    finish();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth() / (float) COLUMNS, height = getHeight() / (float) ROWS;
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    mPaint.setColor(mTouched[row][column] ? Color.GREEN : Color.DKGRAY);
                    // Insetting each rectangle by one pixel leaves a two-pixel gap between
                    // neighbouring cells.
                    canvas.drawRect(column * width + 1, row * height + 1,
                            (column + 1) * width - 1, (row + 1) * height - 1, mPaint);
                }
            }
        }
    }
}
