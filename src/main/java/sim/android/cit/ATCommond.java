/*
 * Receives factory-test broadcasts and, based on the action, either opens a test screen or returns
 * to the home screen. For most actions, onReceive reads an int array extra and looks only at its
 * first element: 0 calls stopActivity, 1 starts the test, and any other value does nothing. The
 * sensor and LCD actions start their screens directly without reading any extra. Every launch sets
 * FLAG_ACTIVITY_NEW_TASK because the context belongs to a receiver, not an activity.
 */
package sim.android.cit;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

public class ATCommond extends BroadcastReceiver {
	String LOG_TAG = "ATCommond";
	
	/**
	 * Starts the given activity class by explicit class name, so the caller passes a screen class
	 * from this package.
	 */
	public void openActivity(Context context , Class cl){
		Intent intent = new Intent();
		intent.setClass(context, cl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	// Leaves the current test by bringing up the home screen
	public void stopActivity(Context context){
        
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launcherIntent.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(launcherIntent);    
		 
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(LOG_TAG, "onReceive ");
		// A broadcast without an action carries no command, and returning early keeps the equals
		// checks below from being called on null.
		if(intent.getAction() == null) {
			return;
		}
		int data[];
		if(intent.getAction().equals("com.sim.atcommand.CAMERABACK_factorytest")) {
			Log.i(LOG_TAG, "CAMERABACK_factorytest");
			data = intent.getIntArrayExtra("com.sim.cameraback.value");
			// An absent or empty extra is ignored, so a broadcast for this action without a value
			// neither stops nor starts anything.
			if(data == null || data.length == 0) {
				return;
			}
			// Only the first element is read; for example {1, 0} opens the camera and {2} does
			// nothing.
			if(data[0] == 0){
				stopActivity(context);
			}
			else if(data[0] == 1)
			{
				// Uses the still-image camera intent instead of a fixed class, so any app that
				// handles it can open; if none does, the exception is logged and the broadcast has
				// no further effect.
				try{
				Intent intentPicturetake = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				intentPicturetake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentPicturetake);
				}catch(ActivityNotFoundException e){
				Log.d("CIT", "the camera activity is not exist");
				}
			}
		} else if(intent.getAction().equals("com.sim.atcommand.MICLOOP_factorytest")) {
			Log.i(LOG_TAG, "MICLOOP_factorytest");
			data = intent.getIntArrayExtra("com.sim.micloop.value");
			if(data == null || data.length == 0) {
				return;
			}
			if(data[0] == 0){
				stopActivity(context);
			}
			else if(data[0] == 1)
			{
				openActivity(context,MicLoopTest.class);
			}
		} else if(intent.getAction().equals("com.sim.atcommand.EARLOOP_factorytest")) {
			Log.i(LOG_TAG, "EARLOOP_factorytest");
			data = intent.getIntArrayExtra("com.sim.earloop.value");
			if(data == null || data.length == 0) {
				return;
			}
			// The hex literals compare the same values, 0 and 1, as the decimal checks in the
			// other branches.
			if(data[0] == 0x0000){
				stopActivity(context);
			}
			else if(data[0] == 0x0001){
				openActivity(context,HeadsetLoopTest.class);
			}
		} else if(intent.getAction().equals("com.sim.atcommand.RADIO_factorytest")) {
			Log.i(LOG_TAG, "RADIO_factorytest");
			data = intent.getIntArrayExtra("com.sim.radio.value");
			if(data == null || data.length == 0) {
				return;
			}
			if(data[0] == 0){
				stopActivity(context);
			}
			else if(data[0] == 1){
				Intent intentRadio = new Intent();
				// The FM test screen lives in another package, so it is addressed by explicit
				// package and class names.
				ComponentName com = new ComponentName("com.broadcom.bt.app.fm","com.broadcom.bt.app.fm.rx.FMTest");  
				intentRadio.setComponent(com);
				intentRadio.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	          
				context.startActivity(intentRadio);
			}
		} else if(intent.getAction().equals("com.sim.atcommand.KEYTEST_factorytest")) {
			Log.i(LOG_TAG, "KEYTEST_factorytest");
			data = intent.getIntArrayExtra("com.sim.keytest.value");
			if(data == null || data.length == 0) {
				return;
			}
			if(data[0] == 0x0000){
				stopActivity(context);
			}
			else if(data[0] == 0x0001){
				openActivity(context,KeyTest.class);
			}
		} else if(intent.getAction().equals("com.sim.atcommand.GSENSOR_factorytest")) {
			// These four actions take no value, so each broadcast opens its screen and none of
			// them can close it.
			openActivity(context,MotionSenorTest.class);
		} else if(intent.getAction().equals("com.sim.atcommand.PROXIMITY_factorytest")) {
			openActivity(context,ProximitySenor.class);
		} else if(intent.getAction().equals("com.sim.atcommand.LSENSOR_factorytest")) {
			openActivity(context,LightSenor.class);
		} else if(intent.getAction().equals("com.sim.atcommand.LCD_factorytest")) {
			openActivity(context,LCDTest.class);
		} else if(intent.getAction().equals("com.sim.atcommand.TPTEST_factorytest")) {
			Log.i(LOG_TAG, "TPTEST_factorytest");
			data = intent.getIntArrayExtra("com.sim.tptest.value");
			if(data == null || data.length == 0) {
				return;
			}
			if(data[0] == 0x0000){
				stopActivity(context);
			}
			else if(data[0] == 0x0001){
				openActivity(context,TouchpanelTest.class);
			}
		}
	}
}
