package sim.android.cit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar as high as the loopback level that HeadsetLoopTest computes: the mean square of the
 * recorded bytes, so 128 * 128 fills the view. The bar turns green above 4800, the level at which
 * HeadsetLoopTest enables success.
 */
public class VUMeter extends View {
    static final int MAX_VOLUME = 128 * 128;
    static final int PASS_VOLUME = 4800;
    int mVolume = 0;
    private Paint mPaint = new Paint();

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVolume(int volume) {
        mVolume = volume;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getHeight() * (1 - Math.min(mVolume, MAX_VOLUME) / (float) MAX_VOLUME);
        mPaint.setColor(mVolume > PASS_VOLUME ? Color.GREEN : Color.RED);
        canvas.drawRect(0, top, getWidth(), getHeight(), mPaint);
    }
}
