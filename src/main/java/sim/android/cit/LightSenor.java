package sim.android.cit;

import android.hardware.Sensor;

/**
 * The ambient light level in lux.
 */
public class LightSenor extends SensorValueTest {

    @Override
    int sensorType() {
        return Sensor.TYPE_LIGHT;
    }

    @Override
    String format(float[] values) {
        return values[0] + " lux";
    }
}
