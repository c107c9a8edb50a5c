/*
 * Draws a grey vertical track with a cyan round thumb and maps touch height to an integer progress
 * kept between 0 and mMax. Every change goes through the private setProgress, which clamps the
 * value, redraws and tells the listener only when the value actually changes, and passes along
 * whether it came from touch.
 */
package sim.android.cit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider that runs from 0 at the bottom to getMax() at the top. Dragging it sets the progress
 * from the finger's height and tells the listener, as SeekBar does for a horizontal slider.
 */
public class VerticalSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar verticalSeekBar);

        void onStopTrackingTouch(VerticalSeekBar verticalSeekBar);
    }

    private int mMax = 100;
    private int mProgress = 0;
    private OnSeekBarChangeListener mListener;
    private Paint mPaint = new Paint();

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Lowering the maximum pulls the current progress down with it, and the listener hears that
     * change as not from the user.
     */
    public void setMax(int max) {
        mMax = max;
        setProgress(Math.min(mProgress, max));
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public int getProgress() {
        return mProgress;
    }

    private void setProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(progress, mMax));
        // An unchanged value skips both the redraw and the callback, so moves within one step stay
        // silent.
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null)
                mListener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, leaving the event unhandled, and sends no tracking
        // callbacks.
        if (!isEnabled())
            return false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && mListener != null)
            mListener.onStartTrackingTouch(this);
        if (action != MotionEvent.ACTION_CANCEL)
            setProgress(Math.round(mMax * (1 - event.getY() / getHeight())), true);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mListener != null)
            mListener.onStopTrackingTouch(this);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float y = getHeight() * (1 - mProgress / (float) mMax);
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(x - 2, 0, x + 2, getHeight(), mPaint);
        mPaint.setColor(Color.CYAN);
        // The thumb's radius is half the width, so the thumb spans the view.
        canvas.drawCircle(x, y, x, mPaint);
    }
}
