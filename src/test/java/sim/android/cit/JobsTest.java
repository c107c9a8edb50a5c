/*
 * Tests the broadcast-started jobs and hardware screens under Robolectric: AT-command and
 * secret-code broadcasts, the microphone and headset loopbacks, and the key, power, proximity and
 * motion-sensor checks. Before each test, the shared host setup empties the device folder and
 * starts CITMain. After each test, the fake microphone source is removed. broadcast() sends an
 * intent, drains the main looper and then takes the next started activity. build() also drains the
 * looper, so receivers and posted work have run before any assertion. The loopback tests poll with
 * short sleeps because their audio runs on separate threads.
 */
package sim.android.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sim.android.cit.TestHost.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.qualcomm.qcnvitems.QcNvItems;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A fresh CITMain for each test; open() taps its list entries to get the intents of the
     * screens they start.
     */
    private CITMain main;

    @Before
    public void start() {
        // startMain deletes and recreates the device folder, so NV items and readings written by
        // one test are gone before the next.
        main = startMain();
    }

    @After
    public void quietMicrophone() {
        // The recording source is static shadow state, so a source set by microphone() or inline
        // would otherwise feed later tests.
        ShadowAudioRecord.clearSource();
    }

    /** Sends the broadcast as the outside does and returns the screen it started, if any. */
    private static Intent broadcast(Intent intent) {
        // Receivers run on the main looper, so it must be drained before asking what was started;
        // getNextStartedActivity gives null when nothing was.
        app().sendBroadcast(intent);
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Intent atCommand(String name, String key, int[] value) {
        // For MICLOOP the action is com.sim.atcommand.MICLOOP_factorytest; a null value sends the
        // intent with no extra at all, so the missing-extra case can be checked.
        Intent intent = new Intent("com.sim.atcommand." + name + "_factorytest");
        return broadcast(value == null ? intent : intent.putExtra(key, value));
    }

    private static String opened(Intent intent) {
        // An explicit component gives its short name, such as ".KeyTest"; an implicit intent, such
        // as the still-camera one, gives its action.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, resume and visible; idle() then runs
        // whatever those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void plugHeadset() {
        // Sticky, so a receiver registered after this broadcast still gets it; state 1 means
        // plugged in.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
    }

    /** A microphone whose every byte is this loud. */
    private static void microphone(byte level) {
        // Every read fills the whole requested range and reports it as read, so each buffer the
        // loop gets holds only this byte.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    @Test
    public void atCommandsOpenTheirTestsForOneAndGoHomeForZero() {
        // Each row holds the command, its int-array extra key and the target it should open for a
        // value of 1; a value of 0 sends home instead.
        String[][] valued = {
                { "CAMERABACK", "com.sim.cameraback.value", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA },
                { "MICLOOP", "com.sim.micloop.value", ".MicLoopTest" },
                { "EARLOOP", "com.sim.earloop.value", ".HeadsetLoopTest" },
                { "RADIO", "com.sim.radio.value", ".rx.FMTest" },
                { "KEYTEST", "com.sim.keytest.value", ".KeyTest" },
                { "TPTEST", "com.sim.tptest.value", ".TouchpanelTest" } };
        for (String[] command : valued) {
            assertEquals(command[2], opened(atCommand(command[0], command[1], new int[] { 1 })));
            Intent home = atCommand(command[0], command[1], new int[] { 0 });
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            // Neither a missing extra nor an empty array starts anything.
            assertNull(atCommand(command[0], command[1], null));
            assertNull(atCommand(command[0], command[1], new int[0]));
        }
        // These commands open their screens without any extra.
        String[][] valueless = { { "GSENSOR", ".MotionSenorTest" }, { "PROXIMITY", ".ProximitySenor" },
                { "LSENSOR", ".LightSenor" }, { "LCD", ".LCDTest" } };
        for (String[] command : valueless)
            assertEquals(command[1], opened(atCommand(command[0], null, null)));
    }

    @Test
    public void secretCodeOpensCITMain() {
        // The host registers a manifest receiver by its actions alone, so it matches the dialer's
        // broadcast only without the android_secret_code://248 data that a device sends with it.
        Intent opened = broadcast(new Intent("android.provider.Telephony.SECRET_CODE"));
        assertEquals(".CITMain", opened(opened));
        // The screen is started from a broadcast receiver rather than an activity, which needs a
        // new task.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void micLoopPlaysTheMicrophoneUntilItStops() throws Exception {
        // The listener is called on the loop's own thread while this thread polls, so the buffer
        // is handed over through an AtomicReference.
        AtomicReference<byte[]> played = new AtomicReference<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.set(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        // The screen starts looping as it is set up, with no click; a 7 in the first played byte
        // shows the microphone data reached the track.
        microphone((byte) 7);
        Intent intent = atCommand("MICLOOP", "com.sim.micloop.value", new int[] { 1 });
        ActivityController<MicLoopTest> controller = Robolectric.buildActivity(MicLoopTest.class, intent).setup();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The screen switches audio to in-call mode while looping, and stopping it below must
        // restore normal mode.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // Polls for up to 300 × 10 ms = 3 s before checking what was played.
        for (int i = 0; i < 300 && played.get() == null; i++)
            Thread.sleep(10);
        assertEquals(7, played.get()[0]);

        // Pausing and stopping the screen ends the loop; the loop thread then clears audioRecord,
        // which is polled for up to 1 s.
        controller.pause().stop();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        for (int i = 0; i < 100 && controller.get().audioRecord != null; i++)
            Thread.sleep(10);
        assertNull(controller.get().audioRecord);
        // The listener list is static, so a listener left here would keep receiving data in later
        // tests.
        ShadowAudioTrack.removeAudioDataListener(listener);

        // The screen can still be answered after its loop stops; success answers with test_result
        // 1.
        controller.get().findViewById(R.id.btn_success).performClick();
        assertEquals(1, testResult(controller.get()));
    }

    @Test
    public void headsetLoopNeedsAHeadsetAndALoudEnoughLevel() throws Exception {
        HeadsetLoopTest screen = build(HeadsetLoopTest.class,
                atCommand("EARLOOP", "com.sim.earloop.value", new int[] { 1 }));
        // Without a headset, record and fail stay disabled and the description shows the plug
        // warning.
        assertFalse(screen.mRecordButton.isEnabled());
        assertFalse(screen.bt_fail.isEnabled());
        assertEquals(screen.getString(R.string.headset_plug_warning), screen.txtDescript.getText().toString());

        plugHeadset();
        assertTrue(screen.mRecordButton.isEnabled());
        assertTrue(screen.bt_fail.isEnabled());

        // Success stays off at 3600 and turns on at 4900, so the pass level lies above 3600 and at
        // most 4900.
        microphone((byte) 60); // a level of 3600
        screen.mRecordButton.performClick();
        waitForLevel(screen, 3600);
        assertEquals(3600, screen.mVUMeter.mVolume);
        assertFalse(screen.bt_success.isEnabled());

        microphone((byte) -70); // a level of 4900
        waitForLevel(screen, 4900);
        assertEquals(4900, screen.mVUMeter.mVolume);
        assertTrue(screen.bt_success.isEnabled());
        // Recording is stopped by a second click before the screen is answered.
        screen.mRecordButton.performClick();
        screen.bt_success.performClick();
        assertEquals(1, testResult(screen));
    }

    private static void waitForLevel(HeadsetLoopTest screen, int level) throws InterruptedException {
        // screen.mVolume is set off the main thread; once it matches, idle() runs the posted work,
        // so the meter field asserted next has caught up. A timeout fails nothing here, but leaves
        // the assertion that follows to fail.
        for (int i = 0; i < 300 && screen.mVolume != level; i++)
            Thread.sleep(10);
        idle();
    }

    /** Drags the slider to 40 of 100, counted from the bottom, and lets it go. */
    private static void dragTo40(View slider) {
        // Touch y runs down from the top, so 0.6 of the height is 40% up from the bottom, which on
        // a 0–100 slider is progress 40.
        float y = slider.getHeight() * 0.6f;
        long now = SystemClock.uptimeMillis();
        // The drag starts at the top edge; only the move and the release carry the target y.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void draggingASliderSetsTheHeadsetGain() {
        HeadsetLoopTest screen = build(HeadsetLoopTest.class,
                atCommand("EARLOOP", "com.sim.earloop.value", new int[] { 1 }));
        dragTo40(screen.mSeekBarLeft);
        assertEquals(40, screen.mSeekBarLeft.getProgress());
        // 40 of 100 becomes a left gain of 0.4, and the untouched right side stays at 1.0.
        assertEquals(0.4f, screen.LeftVolume, 0.001f);
        assertEquals(1.0f, screen.RightVolume, 0.001f);
    }

    @Test
    public void loopbacksReleaseTheDevicesWhenTheMicrophoneFails() throws Exception {
        // Every read reports ERROR_INVALID_OPERATION, so each loopback fails on its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // The mic loop starts as it is built; the headset loop starts only on a click after a
        // headset is plugged in.
        MicLoopTest micLoop = build(MicLoopTest.class, new Intent());
        HeadsetLoopTest headsetLoop = build(HeadsetLoopTest.class, new Intent());
        plugHeadset();
        headsetLoop.mRecordButton.performClick();
        // Polls for up to 3 s until no RecordThread is alive; both screens must by then have
        // cleared their audioRecord.
        waitForLoopsToEnd();
        assertNull(micLoop.audioRecord);
        assertNull(headsetLoop.audioRecord);

        dragTo40(headsetLoop.mSeekBarLeft); // the loop has ended, its track with it
        // The gain field is still updated after the failed loop.
        assertEquals(0.4f, headsetLoop.LeftVolume, 0.001f);
    }

    @Test
    public void headsetLoopStoppedWhileItWaitsForTheDevicesNeverStarts() throws Exception {
        // The first loop's read blocks on this latch, so it keeps the devices while the later
        // clicks arrive. The wait is capped at 3 s so a stuck test cannot hang.
        CountDownLatch held = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    held.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
        HeadsetLoopTest screen = build(HeadsetLoopTest.class, new Intent());
        plugHeadset();
        for (int click = 0; click < 4; click++) // start, stop, start while the first holds the devices, stop
            screen.mRecordButton.performClick();
        // Releasing the latch lets the first loop's read return. After four clicks, no recorder
        // may remain and state must be back to 0.
        held.countDown();
        waitForLoopsToEnd();
        assertNull(screen.audioRecord);
        assertEquals(0, screen.state);
    }

    @Test
    public void keyTestPassesOnlyOnceEveryListedKeyIsReleased() {
        KeyTest screen = build(KeyTest.class, atCommand("KEYTEST", "com.sim.keytest.value", new int[] { 1 }));
        int[] pcbaKeys = { KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN };
        // A key that is not on the list is not handled, so onKeyUp returns false.
        assertFalse(screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        // Success stays disabled until the last listed key has gone down and up.
        for (int key : pcbaKeys) {
            assertFalse(screen.btn_success.isEnabled());
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertTrue(screen.btn_success.isEnabled());

        // Opened from CITMain's Keys entry, the screen lists six keys rather than the three
        // pressed above.
        Intent all = open(main, "Keys");
        assertEquals(6, ((LinearLayout) build(KeyTest.class, all)
                .findViewById(R.id.test_key_listLinearLayout)).getChildCount());
    }

    @Test
    public void powerTestPassesOnlyAfterTheScreenComesBackOn() {
        citpowertest screen = build(citpowertest.class, new Intent().putExtra("test_name", "Power"));
        View success = screen.findViewById(R.id.btn_success);
        // While the screen is off, success stays disabled; the screen-on broadcast enables it.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(success.isEnabled());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(success.isEnabled());
    }

    private Sensor proximity() {
        // Registers a proximity sensor so that the screen finds one and listens to it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors().addSensor(sensor);
        return sensor;
    }

    private static boolean near(ProximitySenor screen, Sensor sensor, float reading) {
        // Sends one reading to every listener; imageView[1] being visible is taken to mean the
        // screen judged the reading near.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { reading }).build());
        return screen.imageView[1].getVisibility() == View.VISIBLE;
    }

    @Test
    public void proximityCalibrationStoresOnlyAGapOf5To15() throws Exception {
        proximity();
        // CITtype is static and read when the screen is built, so it is set before opening; at 2
        // the calibration button is disabled.
        CITMain.CITtype = -1;
        ProximitySenor senor = build(ProximitySenor.class, open(main, "Proximity sensor"));
        senor.bt_Calibration.performClick();
        ProximityCalibration calibration = build(ProximityCalibration.class,
                shadowOf(senor).getNextStartedActivity());
        // The readings are 10 for btn_three, 40 for btn_one and 44 for btn_two. That pair is 4
        // apart and is not saved. The next pair, 40 and 50, is 10 apart and is saved.
        int[] steps = { R.id.btn_three, R.id.btn_one, R.id.btn_two, R.id.btn_one, R.id.btn_two };
        String[] readings = { "10", "40", "44", "40", "50" };
        for (int i = 0; i < steps.length; i++) {
            // Each step reads the value the screen finds in the device's proximity file.
            write("proximity", readings[i]);
            calibration.findViewById(steps[i]).performClick();
            if (i == 2)
                assertFalse(new File(DEVICE, "nv/proximity_20mm").exists()); // 44 - 40 is too close
            if (i == 1)
                assertEquals("20 mm Success", ShadowToast.getTextOfLatestToast());
        }
        // The saved pair is written as NV items, together with rf_config_ver_0 set to 1.
        assertEquals("40", nv("proximity_20mm"));
        assertEquals("50", nv("proximity_30mm"));
        assertEquals("1", nv("rf_config_ver_0"));
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.tv_illustration).getVisibility());
    }

    @Test
    public void proximityCalibrationThatCannotBeSavedSaysSo() throws Exception {
        write("nv", ""); // NV storage that takes no item
        ProximityCalibration calibration = build(ProximityCalibration.class, new Intent());
        int[] steps = { R.id.btn_three, R.id.btn_one, R.id.btn_two };
        String[] readings = { "10", "40", "50" };
        for (int i = 0; i < steps.length; i++) {
            write("proximity", readings[i]);
            calibration.findViewById(steps[i]).performClick();
        }
        // If the NV items cannot be saved, the illustration shows saveinfo_fail.
        assertEquals(calibration.getString(R.string.saveinfo_fail),
                ((TextView) calibration.findViewById(R.id.tv_illustration)).getText().toString());
    }

    @Test
    public void proximitySensorTakesItsNearThresholdFromNv() throws Exception {
        Sensor sensor = proximity();
        CITMain.CITtype = -1;
        ProximitySenor screen = build(ProximitySenor.class, open(main, "Proximity sensor"));
        assertFalse(near(screen, sensor, 31)); // 3.0 where NV has none
        assertFalse(screen.bt_success.isEnabled());
        // With no NV value, 30 counts as near and 31 as far, and the first near reading enables
        // success.
        assertTrue(near(screen, sensor, 30));
        assertTrue(screen.bt_success.isEnabled());

        // Writing 40 as the 20 mm item moves the boundary to 40 near and 41 far for a screen built
        // afterwards.
        new QcNvItems().setProxityCalibration20mm((byte) 40);
        screen = build(ProximitySenor.class, open(main, "Proximity sensor"));
        assertTrue(near(screen, sensor, 40));
        assertFalse(near(screen, sensor, 41));

        // With CITtype 2, the screen ignores calibration and uses 25 near and 26 far.
        CITMain.CITtype = 2;
        screen = build(ProximitySenor.class, new Intent());
        assertFalse(screen.bt_Calibration.isEnabled());
        assertTrue(near(screen, sensor, 25));
        assertFalse(near(screen, sensor, 26));
    }

    @Test
    public void motionSensorCalibrationNeedsTheAccelerometer() throws Exception {
        MotionSenorTest senor = build(MotionSenorTest.class, open(main, "Motion sensor"));
        senor.bt_Calibration.performClick();
        Intent intent = shadowOf(senor).getNextStartedActivity();
        String[] shown = { main.getString(R.string.saveinfo_fail), main.getString(R.string.saveinfo_success) };
        // The first pass has no accelerometer file and shows the failure message. Writing the file
        // at the end of that pass lets the second pass succeed.
        for (String message : shown) {
            MotionSensorCalibration calibration = build(MotionSensorCalibration.class, intent);
            calibration.findViewById(R.id.btn_calibration).performClick();
            assertEquals(message, dialogMessage());
            // Pressing OK on the dialog finishes the calibration screen in both cases.
            pressOk();
            assertTrue(calibration.isFinishing());
            write("accelerometer", "");
        }
    }
}
