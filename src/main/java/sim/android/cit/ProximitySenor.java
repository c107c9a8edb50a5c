/*
 * Tests the proximity sensor by switching a gray image to a green one and the window to a green
 * background when a reading falls to a threshold. The first such near reading enables the success
 * button. The threshold is reread from QcNvItems in each onResume, so it picks up values saved by
 * ProximityCalibration when that screen returns. The success and fail buttons both finish with
 * RESULT_OK and put test_result 1 or 0 in the result.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.qualcomm.qcnvitems.QcNvItems;

import java.io.IOException;

public class ProximitySenor extends Activity implements View.OnClickListener
{
	String strPromityinfo;
	TextView mtv_pro_info;
	ImageView[] imageView;
	Button bt_Calibration;
	Button bt_success;
	Button bt_fail;
	/**
	 * Set by the first near reading and never cleared, so the success button stays enabled after
	 * that.
	 */
	boolean bChanged = false;

	private SensorEventListener mProximityListener;
		
	private SensorManager mSensorManager;
	Sensor mProimitySensor;
	
	/**
	 * Threshold on a tenth scale; the listener compares raw readings against value20 * 10.
	 */
	private float value20 = 0;
	
	private void initAllControl()
	{
		// Index 0 is the gray far image and index 1 the green near image; the listener shows
		// exactly one of them.
		imageView = new ImageView[2];
		imageView[0] = (ImageView) findViewById(R.id.test_proximitysensor_gray);
		imageView[1] = (ImageView) findViewById(R.id.test_proximitysensor_green);
		
		strPromityinfo = this.getString(R.string.proximitysenor_info);
		mtv_pro_info = (TextView) findViewById(R.id.tv_proximitysenor_info);
		mProximityListener = new SenListener();

		bt_Calibration = (Button)findViewById(R.id.btn_Calibration);
		bt_Calibration.setOnClickListener(this);
		bt_success = (Button)findViewById(R.id.btn_success);
		bt_success.setOnClickListener(this);
		bt_fail = (Button)findViewById(R.id.btn_fail);
		bt_fail.setOnClickListener(this);
		bt_success.setEnabled(false);
				
		// When CITtype is 2 calibration is disabled, and onResume also uses a fixed threshold.
		if( CITMain.CITtype == 2 )
			bt_Calibration.setEnabled(false);
	}
	
	public void onClick(View v)
	{
		int nId = v.getId();
		Bundle bl = new Bundle();
		Intent intent = new Intent();
		switch( nId )
		{
		case R.id.btn_Calibration :
			intent.setClass(ProximitySenor.this, ProximityCalibration.class);
			startActivity(intent);
			break;
		case R.id.btn_success :
			bl.putInt("test_result", 1);
			intent.putExtras(bl);
			setResult(RESULT_OK, intent);
			finish();			
			break;
		// The fail button, or any other view, reports test_result 0.
		default :
			bl.putInt("test_result", 0);
			intent.putExtras(bl);
			setResult(RESULT_OK, intent);
			finish();
			break;			
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_proximitysenor);
        initAllControl();
        
        mtv_pro_info.setText(strPromityinfo);
        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mProimitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	QcNvItems Nv = new QcNvItems();
    	boolean bSucceed = mSensorManager.registerListener(mProximityListener, mProimitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    	
		Log.d("Prominity", "bSucceed is " + bSucceed);

    	try {
    		// A stored 25 gives 2.5, so raw readings up to 25 count as near. If the read throws
    		// IOException, 3.0 is used instead.
    		value20 = Nv.getProxityCalibration20mm() / 10.0F;
    	} catch (IOException e) {
    		value20 = 3.0F;
    	}
    
     	// Applied after the NV read, so for CITtype 2 this value replaces whatever was stored.
     	if(CITMain.CITtype == 2)
    		value20 = 2.5F;
    	
    	Log.d("JNICIT", "" + value20);
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		mSensorManager.unregisterListener(mProximityListener);
	}
    
    private class SenListener implements SensorEventListener {
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
    	public void onSensorChanged(SensorEvent event) {
    		// With value20 at 3.0, raw readings of 30 or less count as near.
    		if (event.values[0] <= value20 * 10 ) {
    			imageView[0].setVisibility(View.INVISIBLE);
    			imageView[1].setVisibility(View.VISIBLE);
    			if (!bChanged) {
    				getWindow().setBackgroundDrawableResource(R.drawable.green);
    				bChanged = true;
    				bt_success.setEnabled(true);
    			}
    		} else {
    			imageView[0].setVisibility(View.VISIBLE);
    			imageView[1].setVisibility(View.INVISIBLE);
    			// The blue background is set only after a first green, so before any near reading
    			// the window background is left untouched.
    			if (bChanged) {
    				getWindow().setBackgroundDrawableResource(R.drawable.blue);
    			}
    		}
    		// Shows the fixed label with the reading divided by 10 under it.
    		String info = strPromityinfo 
    	     					+ "\n" + event.values[0] / 10.0;
    	     	mtv_pro_info.setText(info);
    	}
	}

}
