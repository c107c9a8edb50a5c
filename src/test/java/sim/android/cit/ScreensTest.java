/*
 * Drives the screens opened from CITMain's list: the live sensor readouts, version, LCD colours,
 * the touch path, GPS, the touch-panel grid and the keyboard LED. screen() taps an entry, loads
 * the class its intent names and builds it as the host would. Tests then feed the screen sensor
 * events, touches, locations or clicks and check what it shows, answers or does with its window.
 */
package sim.android.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sim.android.cit.TestHost.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private CITMain main;

    @Before
    public void start() {
        // Gives each test a fresh CITMain over an emptied device folder.
        main = startMain();
    }

    /** Taps the entry and starts the screen that it opens, as the host would. */
    private Activity screen(String label) throws Exception {
        Intent intent = open(main, label);
        // Loading the class from the intent lets one helper build whichever screen an entry names.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event whose down time and event time are both now; a move can thus arrive without a
        // preceding down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The view that a screen without a layout shows. */
    private static View content(Activity activity) {
        // For a screen that sets a plain view as its content, that view is the only child of the
        // content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sensorScreensShowLiveValuesAndAnswer() throws Exception {
        String[] labels = { "Motion sensor", "Magnetic sensor", "Light sensor" };
        int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT };
        // Motion and magnetic screens show all three axes on separate lines; the light screen
        // shows only the first value, in lux.
        String[] shown = { "x: 1.0\ny: 2.0\nz: -3.5", "x: 1.0\ny: 2.0\nz: -3.5", "1.0 lux" };
        for (int i = 0; i < labels.length; i++) {
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            sensors().addSensor(sensor);
            Activity screen = screen(labels[i]);
            sensors().sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(sensor, new float[] { 1, 2, -3.5f }).build());
            assertEquals(shown[i], text(screen, R.id.sensor_values));
            // Motion is answered with success (test_result 1) and the other two with fail (0).
            screen.findViewById(i == 0 ? R.id.btn_success : R.id.btn_fail).performClick();
            assertEquals(i == 0 ? 1 : 0, testResult(screen));
        }
    }

    @Test
    public void motionSensorCalibrationButtonOpensCalibration() throws Exception {
        Activity screen = screen("Motion sensor");
        // With no accelerometer registered, the screen says the device does not exist but still
        // offers calibration.
        assertEquals(main.getString(R.string.device_not_exist), text(screen, R.id.sensor_values));
        View calibration = screen.findViewById(R.id.btn_Calibration);
        assertEquals(View.VISIBLE, calibration.getVisibility());
        calibration.performClick();
        assertEquals(MotionSensorCalibration.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionShowsTheBuildAndAnswers() throws Exception {
        Activity screen = screen("Version");
        String info = text(screen, R.id.descript);
        assertTrue(info, info.contains("Model: " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE));
        screen.findViewById(R.id.btn_success).performClick();
        assertEquals(1, testResult(screen));
    }

    @Test
    public void lcdShowsEachColourThenFinishes() throws Exception {
        LCDTest screen = (LCDTest) screen("LCD");
        // Each click moves to the next colour; only the click on the last colour finishes the
        // screen.
        for (int i = 0; i < LCDTest.COLORS.length - 1; i++) {
            assertEquals(LCDTest.COLORS[i], ((ColorDrawable) content(screen).getBackground()).getColor());
            content(screen).performClick();
        }
        assertFalse(screen.isFinishing());
        content(screen).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void touchDrawsThePathOfTheFinger() throws Exception {
        TouchTest screen = (TouchTest) screen("Touch");
        touch(screen.mPathView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(screen.mPathView, MotionEvent.ACTION_MOVE, 100, 60);
        RectF bounds = new RectF();
        screen.mPathView.mPath.computeBounds(bounds, true);
        // The path runs from the down point (10, 10) to the move point (100, 60), so its bounds
        // are exactly that box.
        assertEquals(new RectF(10, 10, 100, 60), bounds);
    }

    @Test
    public void gpsShowsItsStateAndTheLatestLocation() throws Exception {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled before the screen opens, so it shows gps_off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GPSTest screen = (GPSTest) screen("GPS");
        assertEquals(main.getString(R.string.gps_off), screen.txt_info.getText().toString());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        // The location reaches the screen through the main looper, and the text becomes gps_on
        // followed by "31.25, 121.5".
        shadowOf(locations).simulateLocation(location);
        idle();
        assertEquals(main.getString(R.string.gps_on) + "\n31.25, 121.5",
                screen.txt_info.getText().toString());
    }

    @Test
    public void touchPanelFinishesOnceEveryCellIsTouched() throws Exception {
        TouchpanelTest screen = (TouchpanelTest) screen("Touch panel");
        View panel = content(screen);
        // Each touch hits the centre of one cell of the ROWS × COLUMNS grid laid over the whole
        // panel.
        float width = panel.getWidth() / (float) TouchpanelTest.COLUMNS;
        float height = panel.getHeight() / (float) TouchpanelTest.ROWS;
        for (int row = 0; row < TouchpanelTest.ROWS; row++) {
            for (int column = 0; column < TouchpanelTest.COLUMNS; column++) {
                assertFalse(screen.isFinishing());
                // A second touch of a marked cell counts for nothing.
                touch(panel, MotionEvent.ACTION_MOVE, (column + 0.5f) * width, (row + 0.5f) * height);
                touch(panel, MotionEvent.ACTION_MOVE, (column + 0.5f) * width, (row + 0.5f) * height);
            }
        }
                // The screen finishes only once the last cell has been touched.
                assertTrue(screen.isFinishing());
    }

    @Test
    public void keyboardLedSwitchesTheButtonBacklight() throws Exception {
        Activity screen = screen("Keyboard LED");
        View button = content(screen);
        // The first click sets full button brightness and the second click sets it off.
        button.performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL,
                screen.getWindow().getAttributes().buttonBrightness, 0);
        button.performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF,
                screen.getWindow().getAttributes().buttonBrightness, 0);
    }
}
