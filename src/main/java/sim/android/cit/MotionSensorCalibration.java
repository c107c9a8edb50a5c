/*
 * Calibrates a motion sensor from a single button. The click handler runs a chmod on the sensor's
 * device node and waits for it to finish, then calls CommonDrive.motionsensorCalibration. It shows
 * a dialog with the success or failure text, and the dialog's OK button finishes the activity. All
 * of this runs on the UI thread.
 */
package sim.android.cit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

public class MotionSensorCalibration extends Activity {

    Button mBtn_Calibration;
    CommonDrive mCommonDrive;
    /**
     * Set by the latest calibration attempt; only the dialog message reads it.
     */
    private boolean isSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_motionsensor);

        mCommonDrive = new CommonDrive();
        mBtn_Calibration = (Button) findViewById(R.id.btn_calibration);
        mBtn_Calibration.setOnClickListener(mCalibration);
    }

    private View.OnClickListener mCalibration = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Owner and group may read and write the node, no one else; calibration waits for
            // the change.
            try {
                String[] cmd = { "chmod", "660", "/dev/bma250" };
                Runtime runtime = Runtime.getRuntime();
                // Blocks the UI thread until the process exits. Its exit status is not checked.
                runtime.exec(cmd).waitFor();
            } catch (IOException | InterruptedException e) {
                // A failed chmod is only logged, and calibration is still attempted.
                Log.i("MotionSensorCalibration", "Calibration Runtime error!");
            }
            // Only a return of -1 counts as failure; any other value counts as success.
            isSuccess = (mCommonDrive.motionsensorCalibration() != -1);
            new AlertDialog.Builder(MotionSensorCalibration.this)
                    .setTitle(R.string.motionsensor_calibration)
                    .setMessage(isSuccess ? R.string.saveinfo_success
                            : R.string.saveinfo_fail)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Dismissing through OK is the only path in this class that
                                    // finishes the activity.
                                    finish();
                                }
                            }).create().show();
        }
    };

}
