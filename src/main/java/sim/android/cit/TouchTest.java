/*
 * Traces finger movement as a yellow 4-pixel line on black in one custom view that fills the
 * activity.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the path of the finger, so that the tester can see that the touch screen follows it.
 */
public class TouchTest extends Activity {
    PathView mPathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPathView = new PathView(this);
        setContentView(mPathView);
    }

    static class PathView extends View {
        /**
         * Every stroke is added to this one path, and the path is never reset, so earlier strokes
         * stay drawn while the view lives.
         */
        final Path mPath = new Path();
        private final Paint mPaint = new Paint();

        PathView(Context context) {
            super(context);
            mPaint.setColor(Color.YELLOW);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath so that separate strokes are not joined; every
            // other action, up and cancel included, extends the current one.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                mPath.moveTo(event.getX(), event.getY());
            else
                mPath.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving the moves that follow
            // the down event.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            canvas.drawPath(mPath, mPaint);
        }
    }
}
