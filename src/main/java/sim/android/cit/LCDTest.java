package sim.android.cit;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Fills the screen with one solid colour after another, the next on each tap, and finishes after
 * the last, so that the tester can look for dead or stuck pixels.
 */
public class LCDTest extends Activity implements View.OnClickListener {
    static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK };
    int mColor = 0;
    private View mScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreen = new View(this);
        mScreen.setBackgroundColor(COLORS[mColor]);
        mScreen.setOnClickListener(this);
        setContentView(mScreen);
    }

    public void onClick(View v) {
        mColor++;
        if (mColor >= COLORS.length)
            finish();
        else
            mScreen.setBackgroundColor(COLORS[mColor]);
    }
}
