package sim.android.cit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.telephony.MSimTelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CITMainTest {
    private Application app;
    private CITMain main;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setSystemService("phone_msim", new MSimTelephonyManager(app));
        main = Robolectric.setupActivity(CITMain.class);
    }

    /** Taps the entry with this label, as the tester does. */
    private void tap(String label) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsEveryTestTypeAndShowsThePowerDialog() {
        String[] types = app.getResources().getStringArray(R.array.TestTypeStrings);
        ListView list = main.getListView();
        assertEquals(types.length, list.getCount());
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], list.getItemAtPosition(i));

        tap("Power");
        assertEquals(app.getString(R.string.power_message), dialogMessage());
    }
}
