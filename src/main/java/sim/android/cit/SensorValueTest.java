/*
 * Base screen for single-sensor checks: a subclass names the sensor type and may change the text
 * format, and this class inflates the layout, registers for readings and answers the caller. If
 * the host has no default sensor of that type, the values text shows device_not_exist and no
 * listener is ever registered. Unless a subclass intercepts the click, each button ends the screen
 * with RESULT_OK and a test_result extra.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the live values of one sensor of the host. Success and fail answer the caller as KeyTest
 * does: RESULT_OK with test_result 1 or 0.
 */
abstract class SensorValueTest extends Activity implements View.OnClickListener,
        SensorEventListener {
    TextView txt_values;
    Button bt_Calibration, bt_success, bt_fail;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    /** The Sensor.TYPE_ constant of the sensor under test. */
    abstract int sensorType();

    /** The text shown for one reading. */
    String format(float[] values) {
        // Reads values 0 to 2, so the event must carry three axes; LightSenor overrides this for
        // its single lux value.
        return "x: " + values[0] + "\ny: " + values[1] + "\nz: " + values[2];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_sensor);
        txt_values = (TextView) findViewById(R.id.sensor_values);
        bt_Calibration = (Button) findViewById(R.id.btn_Calibration);
        bt_success = (Button) findViewById(R.id.btn_success);
        bt_fail = (Button) findViewById(R.id.btn_fail);
        bt_Calibration.setOnClickListener(this);
        bt_success.setOnClickListener(this);
        bt_fail.setOnClickListener(this);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(sensorType());
        txt_values.setText(mSensor == null ? getString(R.string.device_not_exist) : "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause keeps readings from arriving while the
        // screen is hidden.
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    public void onClick(View v) {
        Bundle b = new Bundle();
        Intent intent = new Intent();
        // Only the success button yields 1; fail yields 0, and so does calibration when a subclass
        // does not intercept it.
        b.putInt("test_result", v.getId() == R.id.btn_success ? 1 : 0);
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onSensorChanged(SensorEvent event) {
        txt_values.setText(format(event.values));
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
