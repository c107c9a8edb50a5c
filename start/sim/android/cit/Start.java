package sim.android.cit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.MSimTelephonyManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches CITMain under Robolectric, the host, as a device would, with the dual-SIM
 * service registered as "phone_msim", and prints the entries of its list. It asserts nothing and
 * is not part of the test run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setSystemService("phone_msim", new MSimTelephonyManager(app));
        ListAdapter list = Robolectric.setupActivity(CITMain.class).getListAdapter();
        for (int i = 0; i < list.getCount(); i++)
            System.out.println(list.getItem(i));
    }
}
