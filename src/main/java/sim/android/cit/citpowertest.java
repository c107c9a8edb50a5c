/*
 * Checks the power key. The success button starts disabled and is enabled by a screen-on
 * broadcast, which the receiver gets between registration in onCreate and removal in onDestroy.
 * Both buttons finish with RESULT_OK, putting test_result 1 for success and 0 otherwise.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class citpowertest extends Activity implements View.OnClickListener {

	private TextView txt_testType;
	private TextView txt_item_name;
	private TextView txt_descript;
	private Button btn_success;
	private Button btn_fail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.autotest_result);

		String name = getIntent().getStringExtra("test_name");

		txt_testType = (TextView) findViewById(R.id.autotest_type);
		txt_item_name = (TextView) findViewById(R.id.item_name);
		txt_descript = (TextView) findViewById(R.id.descript);
		txt_descript.setText(R.string.power_message);

		// A missing test_name extra shows fixed text instead of the item name.
		txt_item_name.setText(name == null ? "Exception occuered!!" : name);
		btn_success = (Button) findViewById(R.id.btn_success);
		btn_success.setOnClickListener(this);
		// Only the receiver enables this button, so the user must turn the screen on at least
		// once, which for a screen already on means off and then on.
		btn_success.setEnabled(false);
		btn_fail = (Button) findViewById(R.id.btn_fail);
		btn_fail.setOnClickListener(this);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mPowerReceiver, iFilter);
	}

	public void onClick(View v) {
		int clickID = v.getId();
		Bundle bl = new Bundle();
		Intent intent = new Intent();
		// Any click that is not the success button counts as a failure.
		if (clickID == R.id.btn_success) {
			bl.putInt("test_result", 1);
		} else {
			bl.putInt("test_result", 0);
		}
		intent.putExtras(bl);
		citpowertest.this.setResult(RESULT_OK, intent);
		citpowertest.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is nulled after it is unregistered, so it cannot be unregistered a second
		// time.
		if (mPowerReceiver != null) {
			unregisterReceiver(mPowerReceiver);
			mPowerReceiver = null;
		}
	}

	/**
	 * A field initializer runs during construction, before onCreate, so the receiver already
	 * exists when onCreate registers it.
	 */
	public BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("citpowertest", "action : " + action);
			// Screen-off is received and logged but changes nothing; only screen-on enables the
			// success button.
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				btn_success.setEnabled(true);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				
			}
		}
	};
}
