/*
 * Robolectric tests for CITAuto, the step-by-step run behind CITMain's auto-test entries. Each run
 * is built from the intent that CITMain produces for a list label. Items are then driven either by
 * answering the child screen started for result, or by leaving and returning and then pressing
 * success. The tests check the item order, the closing summary, the stored outcome, or the
 * behaviour of a single item, and some change the SIM or battery state before or during a run.
 */
package sim.android.cit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sim.android.cit.TestHost.*;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CITAutoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CITMain main;
    /**
     * Kept so that passUntil can drive the run's lifecycle from outside.
     */
    private ActivityController<CITAuto> controller;
    private CITAuto auto;

    /** A device on which every item can pass: cards ready, test.mp3, a charging battery. */
    @Before
    public void device() throws Exception {
        main = startMain();
        // The default state and each of the two slots are all set, so reads with and without a
        // slot index both see a ready card.
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        telephony().setSimState(0, TelephonyManager.SIM_STATE_READY);
        telephony().setSimState(1, TelephonyManager.SIM_STATE_READY);
        mountStorage(true);
        // A charge current of 500 is well above 80, the level at which CITMainTest shows the
        // charge check failing.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 500, 300);
    }

    private void startRun(String label) {
        Intent intent = open(main, label);
        while (shadowOf(main).getNextStartedActivityForResult() != null)
            ; // CITMain's own start of the run is not one of the run's steps
        // setup() runs create, start and resume, so the first item is already on screen; idle then
        // lets posted work settle before anything reads it.
        controller = Robolectric.buildActivity(CITAuto.class, intent).setup();
        auto = controller.get();
        idle();
    }

    private Button button(int id) {
        return (Button) auto.findViewById(id);
    }

    private String itemName() {
        return ((TextView) auto.findViewById(R.id.item_name)).getText().toString();
    }

    private String descript() {
        return ((TextView) auto.findViewById(R.id.descript)).getText().toString();
    }

    /**
     * Passes every item in turn: a child screen answers test_result 1; any other item the tester
     * leaves with Home and comes back to, as the run must tolerate, then passes with success.
     * Returns the child screens and outside intents, one per item, or "-" for an item without.
     */
    private List<String> passAll() throws Exception {
        return passUntil("");
    }

    /** As passAll, but stops at the item whose name begins with this label ("" for none). */
    private List<String> passUntil(String label) throws Exception {
        List<String> steps = new ArrayList<>();
        ShadowActivity shadow = shadowOf(auto);
        // The loop ends when the success button is gone, as happens once the run leaves its item
        // layout, or when an item's name starts with the label; an empty label never matches.
        while (auto.findViewById(R.id.btn_success) != null
                && (label.isEmpty() || !itemName().startsWith(label))) {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // Request code 1 marks a child screen whose answer the run waits for; it is answered
            // at once with test_result 1.
            if (next != null && next.requestCode == 1) {
                steps.add(next.intent.getComponent().getShortClassName());
                shadow.receiveResult(next.intent, Activity.RESULT_OK,
                        new Intent().putExtra("test_result", 1));
            } else {
                // Anything else is logged as the started component, the action of an implicit
                // intent, or - when nothing was started.
                steps.add(next == null ? "-" : next.intent.getComponent() != null
                        ? next.intent.getComponent().getShortClassName() : next.intent.getAction());
                waitForLoop();
                // This lifecycle sequence is that leave-and-return; afterwards success must still
                // be enabled, and the assertion message lists the steps so far.
                controller.pause().stop().restart().resume();
                idle();
                assertTrue(steps.toString(), button(R.id.btn_success).isEnabled());
                button(R.id.btn_success).performClick();
            }
            idle();
        }
        return steps;
    }

    private void assertSummary(int title) {
        assertEquals(auto.getString(title),
                ((TextView) auto.findViewById(R.id.autotest_type_1)).getText().toString());
        assertEquals(auto.getString(R.string.result_all_success),
                ((TextView) auto.findViewById(R.id.failitems_1)).getText().toString());
    }

    @Test
    public void pcbaRunPassesEveryItemAndWritesNv19() throws Exception {
        startRun("PCBA auto test");
        assertEquals("SIM/UIM card (1/12)\n", itemName());
        List<String> steps = passAll();
        // Twelve items, matching the 1/12 above; each - is an item decided on screen without
        // starting anything.
        assertEquals(List.of("-", "-", "-", "-", ".HeadsetLoopTest", ".KeyTest",
                "android.media.action.STILL_IMAGE_CAMERA", "-", "-", ".citpowertest",
                "android.intent.action.CIT_WIFI_TEST", "android.intent.action.CIT_BT_TEST"),
                steps);
        assertSummary(R.string.PCBA_auto_test);
        // A full pass leaves 1 under rf_config_ver_19.
        assertEquals("1", nv("rf_config_ver_19"));
    }

    @Test
    public void machineRunPassesEveryItemAndWritesNv9() throws Exception {
        startRun("Machine auto test");
        List<String> steps = passAll();
        // Fourteen items, ending with MasterClear; FMTest appears relative to the package of its
        // own component.
        assertEquals(List.of(".Version", ".LCDTest", ".TouchTest", ".KeyTest", "-", "-",
                ".HeadsetLoopTest", "android.media.action.STILL_IMAGE_CAMERA", "-", ".GPSTest",
                ".rx.FMTest", "android.intent.action.CIT_WIFI_TEST",
                "android.intent.action.CIT_BT_TEST", ".MasterClear"), steps);
        assertSummary(R.string.Machine_auto_test);
        assertEquals("1", nv("rf_config_ver_9"));
        assertEquals("0", nv("ftm"));
    }

    @Test
    public void sensorRunsPassTheFourSensorsAndWriteTheirOwnNvItems() throws Exception {
        startRun("PCBA sensor auto test");
        // The PCBA and Machine sensor runs open the same four screens in the same order, but keep
        // their outcomes under different keys, 18 and 8.
        List<String> sensors = List.of(".MotionSenorTest", ".MagneticTest", ".LightSenor",
                ".ProximitySenor");
        assertEquals(sensors, passAll());
        assertSummary(R.string.PCBA_SENSOR_auto_test);
        assertEquals("1", nv("rf_config_ver_18"));

        startRun("Machine sensor auto test");
        assertEquals(sensors, passAll());
        assertSummary(R.string.Machine_SENSOR_auto_test);
        assertEquals("1", nv("rf_config_ver_8"));
    }

    @Test
    public void keyTestModeFollowsTheRunType() {
        startRun("Machine auto test");
        // Answers Version, the first child, then passes LCD and touch on screen, so the next start
        // is the key test.
        shadowOf(auto).receiveResult(shadowOf(auto).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("test_result", 1));
        auto.findViewById(R.id.btn_success).performClick(); // LCD
        auto.findViewById(R.id.btn_success).performClick(); // touch
        // A Machine run passes keytestmode 1; -1 would show that the extra was missing.
        assertEquals(1, shadowOf(auto).getNextStartedActivityForResult().intent
                .getIntExtra("keytestmode", -1));
    }

    @Test
    public void aFailedItemWritesZeroAndCloses() throws Exception {
        startRun("PCBA auto test");
        // Failing the first item ends the whole run at once and leaves 0 under rf_config_ver_19.
        button(R.id.btn_fail).performClick();
        assertTrue(auto.isFinishing());
        assertEquals("0", nv("rf_config_ver_19"));

        startRun("PCBA sensor auto test");
        // A test_result of 0 from a child screen ends a sensor run in the same way.
        shadowOf(auto).receiveResult(shadowOf(auto).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("test_result", 0));
        assertTrue(auto.isFinishing());
    }

    @Test
    public void chargeItemFollowsTheBatteryAgainAfterRetest() throws Exception {
        startRun("PCBA auto test");
        // Stops on the charge item while the host still reports a current of 500, which shows
        // success.
        passUntil("Charge");
        assertTrue(descript().endsWith(auto.getString(R.string.success)));
        shadowOf(auto).clickMenuItem(Menu.FIRST); // Retest
        // After Retest, a current of 60 is at or below 80, so the item now reads fail and success
        // is blocked.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 60, 300);
        assertTrue(descript(), descript().endsWith(auto.getString(R.string.fail)));
        assertFalse(button(R.id.btn_success).isEnabled());
    }

    @Test
    public void simItemReadsTheCard() {
        // An absent card gives status_1 and fail, and success stays disabled; after Retest, a
        // ready card on a UMTS network is labelled USIM with status_5, and success is enabled.
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startRun("PCBA auto test");
        assertEquals(auto.getString(R.string.test_sim_status_1) + "\n\n" + auto.getString(R.string.fail),
                descript());
        assertFalse(button(R.id.btn_success).isEnabled());

        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(auto).clickMenuItem(Menu.FIRST); // Retest
        assertEquals("USIM" + auto.getString(R.string.test_sim_status_5) + "\n\n"
                + auto.getString(R.string.success), descript());
        assertTrue(button(R.id.btn_success).isEnabled());
    }

    @Test
    public void menuOffersRetestWhileAnItemIsActiveAndExitCloses() {
        startRun("PCBA auto test");
        RoboMenu menu = new RoboMenu();
        // Retest comes first and Exit second; clicking id Menu.FIRST + 1 finishes the run.
        auto.onCreateOptionsMenu(menu);
        assertEquals(auto.getString(R.string.retest), menu.getItem(0).getTitle().toString());
        assertEquals(auto.getString(R.string.exit), menu.getItem(1).getTitle().toString());

        shadowOf(auto).clickMenuItem(Menu.FIRST + 1);
        assertTrue(auto.isFinishing());
    }

    @Test
    public void readTestlistKeepsTheItemsNotMarkedZero() throws Exception {
        startRun("PCBA auto test");
        String[] all = { "A", "B", "C", "D" };
        File file = folder.newFile();
        // Each character lines up with one name, and only 0 drops it: 1011 drops B.
        Files.writeString(file.toPath(), "1011");
        assertArrayEquals(new String[] { "A", "C", "D" }, auto.readTestlist(file.getPath(), all));
        // A file shorter than the list affects only the names it covers: 0 drops A and keeps B, C
        // and D.
        Files.writeString(file.toPath(), "0");
        assertArrayEquals(new String[] { "B", "C", "D" }, auto.readTestlist(file.getPath(), all));
        assertArrayEquals(all, auto.readTestlist(new File(folder.getRoot(), "none").getPath(), all));
    }
}
