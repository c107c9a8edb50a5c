/*
 * Points the shared sensor screen at the accelerometer and adds a calibration button that opens
 * MotionSensorCalibration without ending this screen.
 */
package sim.android.cit;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.Bundle;
import android.view.View;

/**
 * Accelerometer x, y and z. Its Calibration button opens MotionSensorCalibration.
 */
public class MotionSenorTest extends SensorValueTest {

    @Override
    int sensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made visible only after super.onCreate, which inflates the layout and assigns
        // bt_Calibration; before that the field is null.
        bt_Calibration.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_Calibration)
            startActivity(new Intent(this, MotionSensorCalibration.class));
        else
            super.onClick(v);
    }
}
