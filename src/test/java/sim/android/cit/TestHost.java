package sim.android.cit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** What the tests share: the host set up as a device, CITMain started, and the device folder. */
final class TestHost {
    static final File DEVICE = new File(System.getProperty("cit.device"));

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An empty device folder and the dual-SIM service, as the device has it. */
    static CITMain startMain() {
        deleteAll(DEVICE);
        DEVICE.mkdirs();
        shadowOf(app()).setSystemService("phone_msim", new MSimTelephonyManager(app()));
        return Robolectric.setupActivity(CITMain.class);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        file.delete();
    }

    /** Taps the entry of CITMain's list with this label. */
    static void tap(CITMain main, String label) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Taps the entry and returns the intent of the screen that it opens. */
    static Intent open(CITMain main, String label) {
        tap(main, label);
        return shadowOf(main).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void pressOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
    }

    static org.robolectric.shadows.ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Mounted external storage, with test.mp3 on it where asked and known to the player. */
    static void mountStorage(boolean withMusic) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (withMusic) {
            File music = new File(Environment.getExternalStorageDirectory(), "test.mp3");
            music.getParentFile().mkdirs();
            music.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** The sticky battery broadcast that the charge and temperature tests read. */
    static void battery(int status, int plugged, int current, int temperature) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("status", status).putExtra("plugged", plugged)
                .putExtra("battery_current", current).putExtra("temperature", temperature));
        idle();
    }

    /** The test_result that a finished screen answered with, or -1 where it answered none. */
    static int testResult(Activity activity) {
        Intent data = shadowOf(activity).getResultIntent();
        if (shadowOf(activity).getResultCode() != Activity.RESULT_OK || data == null)
            return -1;
        Bundle extras = data.getExtras();
        return extras.getInt("test_result", -1);
    }

    static String nv(String item) throws IOException {
        return Files.readString(new File(DEVICE, "nv/" + item).toPath());
    }

    static void write(String name, String value) throws IOException {
        Files.writeString(new File(DEVICE, name).toPath(), value);
    }

    /** Waits until a loopback thread is looping, so that stopping it ends it. */
    static void waitForLoop() throws InterruptedException {
        if (loopRunning())
            Thread.sleep(50);
    }

    /** Waits up to 3 s for every loopback thread to end. */
    static void waitForLoopsToEnd() throws InterruptedException {
        for (int i = 0; i < 300 && loopRunning(); i++)
            Thread.sleep(10);
    }

    private static boolean loopRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getSimpleName().equals("RecordThread") && thread.isAlive())
                return true;
        return false;
    }

    private TestHost() {
    }
}
