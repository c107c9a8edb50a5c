/*
 * Toggles the window's button backlight between full brightness and off, using one full-screen
 * button whose label names the next action.
 */
package sim.android.cit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * One button switches the keyboard backlight on and off through the window's buttonBrightness.
 */
public class KeyboardLED extends Activity implements View.OnClickListener {
    private Button mButton;
    /**
     * Starts false to match the initial keyboard_led_on label; it lives only in this instance, so
     * a recreated activity starts off again.
     */
    private boolean mOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mButton = new Button(this);
        mButton.setText(R.string.keyboard_led_on);
        mButton.setOnClickListener(this);
        setContentView(mButton);
    }

    public void onClick(View v) {
        mOn = !mOn;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.buttonBrightness = mOn ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        // Writing the params back with setAttributes is what makes the window apply the new
        // brightness.
        getWindow().setAttributes(params);
        mButton.setText(mOn ? R.string.keyboard_led_off : R.string.keyboard_led_on);
    }
}
