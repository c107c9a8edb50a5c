/*
 * Robolectric tests for CITMain's list of manual checks. Each test sets host state through the
 * shared helpers and taps an entry by its label. It then checks the dialog text, the system
 * setting that the check changes while it runs, or the intent or service that it starts. A fresh
 * CITMain is started before every test.
 */
package sim.android.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sim.android.cit.TestHost.*;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.internal.os.storage.ExternalStorageFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CITMainTest {
    private CITMain main;

    @Before
    public void start() {
        main = startMain();
    }

    @Test
    public void listsEveryTestTypeAndShowsThePowerDialog() {
        String[] types = app().getResources().getStringArray(R.array.TestTypeStrings);
        ListView list = main.getListView();
        // The list shows every entry of TestTypeStrings, in the same order, and nothing else.
        assertEquals(types.length, list.getCount());
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], list.getItemAtPosition(i));

        tap(main, "Power");
        assertEquals(main.getString(R.string.power_message), dialogMessage());
    }

    @Test
    public void switchesUsbDebuggingOnWhileItLives() throws Exception {
        Settings.Secure.putInt(app().getContentResolver(), "adb_enabled", 0);
        ActivityController<CITMain> controller = Robolectric.buildActivity(CITMain.class).setup();
        // Setup turns adb_enabled on even though it started at 0, and destroying the activity sets
        // it back to 0.
        assertEquals(1, Settings.Secure.getInt(app().getContentResolver(), "adb_enabled"));
        controller.pause().stop().destroy();
        assertEquals(0, Settings.Secure.getInt(app().getContentResolver(), "adb_enabled"));
    }

    @Test
    public void simDialogShowsBothSlots() {
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
        telephony().setSimState(0, TelephonyManager.SIM_STATE_READY);
        telephony().setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        tap(main, "SIM/UIM card");
        // On a CDMA network the slots are labelled UIM1 and UIM2, each with its own status text,
        // one line per slot.
        assertEquals("UIM1" + main.getString(R.string.test_sim_status_5) + "\nUIM2"
                + main.getString(R.string.test_sim_status_1), dialogMessage());
    }

    @Test
    public void chargePassesAbove80AndFailsAt80() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 81, 300);
        tap(main, "Charge");
        // 81 is the lowest whole current that passes: the text names the USB charger, then the
        // current, then success.
        assertEquals(main.getString(R.string.battery_info_status_charging_usb) + "\n"
                + "Charge current: 81\n\n"
                + main.getString(R.string.success), dialogMessage());
        // Closes the dialog before the second tap.
        pressOk();

        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 80, 300);
        tap(main, "Charge");
        // At 80 the current is flagged with abnormal_value and the item fails; the charger is now
        // named AC.
        assertEquals(main.getString(R.string.battery_info_status_charging_ac) + "\n"
                + "Charge current: 80("
                + main.getString(R.string.abnormal_value) + ")\n\n"
                + main.getString(R.string.fail), dialogMessage());
    }

    @Test
    public void temperatureShowsTheBatteryTemperature() {
        battery(BatteryManager.BATTERY_STATUS_FULL, 0, 0, 315);
        tap(main, "Temperature");
        // The raw value is shown unscaled: 315 tenths is 31.5 °C.
        assertEquals("Battery temperature (0.1 °C): 315", dialogMessage());
        pressOk();
    }

    @Test
    public void speakerNeedsTestMp3AndPlaysItAtFullVolume() throws Exception {
        tap(main, "Speaker");
        // With the default storage state the speaker check reports no card; mountStorage(false)
        // then gives the missing-file message, and mountStorage(true) lets playback start.
        assertEquals(main.getString(R.string.speak_test_hasnot_sdcard), dialogMessage());
        mountStorage(false);
        tap(main, "Speaker");
        assertEquals(main.getString(R.string.speak_test_hasnot_sdcard_file), dialogMessage());

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mountStorage(true);
        tap(main, "Speaker");
        assertEquals(main.getString(R.string.speak_test_message), dialogMessage());
        // While the dialog is open the music stream is at its maximum; OK restores the earlier
        // level of 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pressOk();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void vibrationRunsUntilOk() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        tap(main, "Vibration");
        assertEquals(main.getString(R.string.vibration_message), dialogMessage());
        // Vibration lasts for as long as the dialog is open.
        assertTrue(shadowOf(vibrator).isVibrating());
        pressOk();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void receiverLoopbackRunsInCallModeUntilOkOrBack() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        tap(main, "Receiver loopback");
        assertEquals(main.getString(R.string.reciveloopback_test_message), dialogMessage());
        // The loopback switches audio to in-call mode while it runs; both OK and cancelling the
        // dialog return it to normal mode.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        waitForLoop();
        pressOk();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        tap(main, "Receiver loopback");
        waitForLoop();
        dialog().cancel(); // Back, or a touch outside the dialog
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        waitForLoopsToEnd();
    }

    @Test
    public void factoryResetStartsTheFormatService() {
        tap(main, "Factory reset");
        Intent service = shadowOf(main).getNextStartedService();
        // The factory reset item sends the format-and-reset action to the ExternalStorageFormatter
        // component as a service, not an activity.
        assertEquals("com.android.internal.os.storage.FORMAT_EMMC_AND_FACTORY_RESET",
                service.getAction());
        assertEquals(ExternalStorageFormatter.COMPONENT_NAME, service.getComponent());
    }

    @Test
    public void outsideTestsOpenTheirIntents() {
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, open(main, "Camera").getAction());
        assertEquals("android.intent.action.CIT_WIFI_TEST", open(main, "WiFi").getAction());
        assertEquals("android.intent.action.CIT_BT_TEST", open(main, "Bluetooth").getAction());
        // Camera, WiFi and Bluetooth open by action; FM radio opens by explicit component class.
        assertEquals("com.broadcom.bt.app.fm.rx.FMTest",
                open(main, "FM radio").getComponent().getClassName());
    }
}
