/*
 * Runs a proximity sensor calibration in steps. One button calibrates at 0 and then hides, showing
 * buttons for 20 and 30, each of which calls CommonDrive.proximityCalibration with that distance
 * and keeps the returned value. Once both 20 and 30 have succeeded, the pair is checked and, if it
 * holds, written to QcNvItems, and the screen closes two seconds later through the shared Timer.
 * While the screen is visible, a sensor listener shows each live reading.
 */
package sim.android.cit;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.qualcomm.qcnvitems.QcNvItems;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ProximityCalibration extends Activity implements View.OnClickListener {

	private TextView tvResult;
	private TextView tvMsg;
	private Button btn20;
	private Button btn30;
	private Button btn0;
	/**
	 * Result of the latest click only; onClick resets it first, and the branch chosen by the
	 * button id decides it.
	 */
	private boolean bRet = false;
	/**
	 * Readings returned by proximityCalibration for 0, 20 and 30; the pair check compares all
	 * three.
	 */
	private int value0 = 0;
	private int value20 = 0;
	private int value30 = 0;
	/**
	 * Set on the first success for each distance and never cleared, so once both are set every
	 * later good 20 or 30 click reruns the pair check with the newest values.
	 */
	private boolean is20pass = false;
	private boolean is30pass = false;

	/**
	 * Created in onCreate and cancelled in onDestroy; it only runs the delayed finish after a
	 * saved calibration.
	 */
	private Timer timer;
	private QcNvItems mNv;
	private CommonDrive mCommonDrive;

	private SensorEventListener mProximityListener;
	private SensorManager mSensorManager;
	Sensor mProimitySensor;
	TextView mtv_pro_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple1);

		mNv = new QcNvItems();
		
		tvMsg = (TextView) findViewById(R.id.tv_data);
		btn20 = (Button) findViewById(R.id.btn_one);
		btn30 = (Button) findViewById(R.id.btn_two);
		btn0 = (Button) findViewById(R.id.btn_three);
		tvResult = (TextView) findViewById(R.id.tv_illustration);
		mtv_pro_info = (TextView) findViewById(R.id.tv_proximitysenor_info);
		mProximityListener = new SenListener();

		tvMsg.setText(R.string.proximity_calibration_illustration);
		btn20.setOnClickListener(this);
		btn20.setText(R.string.proximity_calibration_20);
		btn30.setOnClickListener(this);
		btn30.setText(R.string.proximity_calibration_30);
		btn0.setVisibility(View.VISIBLE);
		btn0.setOnClickListener(this);
		btn0.setText(R.string.proximity_calibration);

		mCommonDrive = new CommonDrive();
		timer = new Timer();
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		mProimitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onStop, so readings reach the text view only while the
		// screen is showing.
		boolean bSucceed = mSensorManager.registerListener(mProximityListener, mProimitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		Log.d("Prominity", "bSucceed is " + bSucceed);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSensorManager.unregisterListener(mProximityListener);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer also drops a pending finish task if the screen is destroyed within
		// the two seconds.
		super.onDestroy();
		// kill timer
		timer.cancel();
	}

	@Override
	public void onClick(View v) {
		// Stays 0 for the 0 button, so neither message branch below runs and the toast shows only
		// the success text.
		int value = 0;
		bRet = false;
		String msg = "";
		switch (v.getId()) {
		case R.id.btn_three:
			// The returned value is kept but not tested; this step always counts as succeeded, and
			// the user then moves on to the 20 and 30 buttons.
			value0 = mCommonDrive.proximityCalibration(0);
			bRet = true;
			btn20.setVisibility(View.VISIBLE);
			btn30.setVisibility(View.VISIBLE);
			btn0.setVisibility(View.GONE);
			break;
		case R.id.btn_one:
			value = 20;
			value20 = mCommonDrive.proximityCalibration(value);
			Log.i("ProximityCalibration", "value20 = " + value20);
			// A return of -1 or lower marks the 20 step failed, so it shows the fail toast and
			// leaves is20pass as it was.
			if (value20 > -1) {
				bRet = true;
			} else {
				bRet = false;
			}
			break;
		case R.id.btn_two:
			value = 30;
			value30 = mCommonDrive.proximityCalibration(value);
			Log.i("ProximityCalibration", "value30 = " + value30);
			if (value30 > -1) {
				bRet = true;
			} else {
				bRet = false;
			}
			break;
		}

		if (bRet == true) {
			if (value == 20) {
				try {
					is20pass = true;
					msg = this.getString(R.string.proximity_calibration_20);
				} catch (Exception e) {
					Log.i("ProximityCalibration", "QcNvItems error");
					e.printStackTrace();
				}
			} else if (value == 30) {
				try {
					is30pass = true;
					msg = this.getString(R.string.proximity_calibration_30);
				} catch (Exception e) {
					Log.i("ProximityCalibration", "QcNvItems error");
					e.printStackTrace();
				}
			}

			msg += getString(R.string.success);
			Toast.makeText(getApplicationContext(), msg, 1000).show();
			// After a good 20 step, only the 30 button stays visible. A good 30 step changes
			// visibility only through the pair check below.
			if (20 == value) {
				btn20.setVisibility(View.GONE);
				btn30.setVisibility(View.VISIBLE);
			}
			if (is20pass == true && is30pass == true) {
			
				// The 30 reading must exceed the 20 reading by 5 to 15 and must differ from the 0
				// reading. For example, 40 and 50 give 10 and pass unless value0 is 50, while 40
				// and 42 give 2 and fail. On failure the 20 button comes back and 30 hides, so
				// both are redone.
				if ((value30 - value20 > 15) || (value30 - value20 < 5) || value0 == value30) {
					Toast.makeText(getApplicationContext(), R.string.str_calibration_failed, 1000).show();
					btn20.setVisibility(View.VISIBLE);
					btn30.setVisibility(View.GONE);
				} else {
					//show check result
					tvResult.setText(R.string.str_calibration_success);
					tvResult.setVisibility(View.VISIBLE);
					btn20.setVisibility(View.GONE);
					btn30.setVisibility(View.GONE);
					
					try {
						// The config version is written first, then both readings. The byte casts
						// keep only the low 8 bits, so readings outside -128..127 wrap.
						mNv.writeRfCongfigVer(0,1);
						mNv.setProxityCalibration20mm((byte) value20);
						mNv.setProxityCalibration30mm((byte) value30);
					} catch (IOException e) {
						// Not saved: the failure replaces the success text and the screen stays.
						tvResult.setText(R.string.saveinfo_fail);
						return;
					}
		
					//Finish activity after 2 seconds
					TimerTask task = new TimerTask() {
					@Override
					public void run() {
							ProximityCalibration.this.finish();
						}
					};
					// The task runs on the Timer's thread and calls finish() after 2000 ms.
					timer.schedule(task, 2000);
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.fail, 1000).show();
		}
	}
	
	private class SenListener implements SensorEventListener {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
			String strPromityinfo;
			// The raw reading is divided by 10 for display, so 50 shows as 5.0.
			strPromityinfo = "" + event.values[0] / 10.0;
	     	mtv_pro_info.setText(strPromityinfo);
		}
	}
	
}
