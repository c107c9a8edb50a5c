package sim.android.cit;

import android.hardware.Sensor;

/**
 * Magnetic field x, y and z.
 */
public class MagneticTest extends SensorValueTest {

    @Override
    int sensorType() {
        return Sensor.TYPE_MAGNETIC_FIELD;
    }
}
