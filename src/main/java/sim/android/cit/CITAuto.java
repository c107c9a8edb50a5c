/*
 * Runs a fixed sequence of device test items one after another and records an overall pass or fail
 * through mNv. onCreate picks the list of item names from CITMain.CITtype and may filter it with a
 * file on external storage. The first onResume then starts item 0 through CommonTest, which maps
 * each name to a handler by its position in R.array.CommonTestStrings. An item either reports on
 * this screen and waits for the success or fail button, or opens another activity whose result
 * returns in onActivityResult. Success runs the item's cleanup in HandleAfterTest, advances
 * test_idx and starts the next item, while fail writes a failing value and finishes. Once test_idx
 * reaches test_cnt, ShowTestResult switches to the summary layout.
 */
package sim.android.cit;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioSource;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.qualcomm.qcnvitems.QcNvItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CITAuto extends Activity implements View.OnClickListener
{
    private QcNvItems mNv;
	private TextView txt_testType;
	private TextView txt_item_name; 
	private TextView txt_descript;
	private Button btn_success;
	private Button btn_fail;
	/**
	 * onCreate sets this to 0 for the machine list and 1 for the PCBA list. Item 8 passes the
	 * opposite value to KeyTest as the "keytestmode" extra, so the sensor lists, which leave it at
	 * 0, pass 1.
	 */
	int keytestmode;
	/**
	 * Set at the end of onCreate and cleared by the first onResume, so the first item starts
	 * exactly once per instance.
	 */
	private boolean mFirstFlag = false;
	/**
	 * Ordered item names for this run, indexed by test_idx. It is null until onCreate fills it.
	 */
	private String[] AcitItemStr = null;
	/**
	 * Index of the current item. A value equal to test_cnt means every item has passed and the
	 * summary is showing. onStop pulls it back to test_cnt - 1.
	 */
	private int test_idx = 0;
	private int test_cnt = 0;
	/**
	 * Each entry is a map keyed by an item index as a string. onClick drops the entries for the
	 * current index, and ShowTestResult prints one value from each map as a line of the failure
	 * list.
	 */
	private ArrayList<HashMap<String,String>> FailItems = new ArrayList<HashMap<String,String>>();
	/**
	 * Kept across broadcasts, so a charging broadcast with no plug type shows the previous status
	 * text.
	 */
	String batteryStatus = "";
	AudioManager am = null;
	/**
	 * RecordThread applies these to the loopback AudioTrack after play starts; 1.0f is full gain
	 * for that channel.
	 */
	public float LeftVolume = 1.0f;
	public float RightVolume = 1.0f;
	private Vibrator vibrator = null;
	private MediaPlayer mp = null;
	/**
	 * Set when an item opens an activity with plain startActivity, which returns no result.
	 * onRestart clears it on return and shows the complete text, so the operator judges the item
	 * with the buttons.
	 */
	public boolean IsAutoCITTesting = false;
	
	/**
	 * Set by chargeTest and cleared by the charge cleanup. The battery receiver shows charge data
	 * only while it is true.
	 */
	boolean m_bBatteryTesting;
	/**
	 * Plays the same role as m_bBatteryTesting, but for the temperature item.
	 */
	boolean m_bTemperature;
	/**
	 * Set by items 7 and 17 and cleared by their cleanup. While it is true, an unplug broadcast
	 * disables both buttons instead of enabling them.
	 */
	boolean m_bHeadsetTest;
	/**
	 * Music volume saved before an item raises it. The speaker item, the combined item and
	 * startLoopBack all write it, and the matching cleanup restores it, so a later save replaces
	 * an earlier one.
	 */
	int nCurrentMusicVolume;
	
	/**
	 * RecordThread holds this lock from creating the recorder and track until it releases them. A
	 * later loopback thread therefore waits until the earlier one has freed both devices.
	 */
	private Object audioDeviceLock = new Object();
	AudioRecord audioRecord;
	AudioTrack audioTrack;
    AudioManager mAudioManager;
	
	/**
	 * Shared by the charge and temperature items. Registering for the sticky battery broadcast
	 * delivers the current battery state at once, so the screen fills without waiting for a
	 * change. The two flags choose which display each broadcast updates, and both can be active.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
   		@Override
		public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if(m_bBatteryTesting){
        	  showChargeTestInfo(intent,action);
        	  Log.v("chargecurrent",action + "info" );
          }      		
          if(m_bTemperature){
        	  showTemperatureInfo(intent,action);
          }    		
		}
	};
	
	/**
	 * Registered when the loopback item finds no headset. A plug event (state 1) turns on headset
	 * loopback through setParameters and enables both buttons. An unplug disables them while
	 * m_bHeadsetTest is set and otherwise enables them.
	 */
	private BroadcastReceiver mheadSetReceiver = new BroadcastReceiver() { 
	   	 @Override 
	   	public void onReceive(Context context, Intent intent) {    	   			    
	   			String title_txt = getString(R.string.test_item_heakloopback);

	             if ( intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ) {
		           		// A missing "state" extra reads as 0 and is handled as unplugged.
		           		int headSetState = intent.getIntExtra("state", 0);    
		           		if(headSetState == 1)
		           		{
		        			String descript_str = getString(R.string.headloopback_test_message);
		           			am.setParameters("loopback=headset");
		           			btn_success.setEnabled(true);
		           			btn_fail.setEnabled(true);
		                    txt_descript.setText(descript_str) ;
		                    ShowTestResult(test_idx);
		           		}
		           		else //is not in 
		           		{
		        			String descript_str = getString(R.string.headset_plug_warning);
		        			if(m_bHeadsetTest){
			        			btn_success.setEnabled(false);
			           			btn_fail.setEnabled(false);
			        			txt_descript.setText(descript_str) ;	
			                    ShowTestResult(test_idx);		        				
		        			}else{
		           			btn_success.setEnabled(true);
		           			btn_fail.setEnabled(true);
		        			}
		           		}
		        }  
	   	 } 
	 };
	
	/**
	 * Shows progress for an index below test_cnt and the final summary otherwise. The summary
	 * title follows CITtype; a type outside 1 to 4 keeps the app name.
	 */
	private void ShowTestResult(int idx)
	{
		int str_title =  R.string.app_name;
		String strMessage = "";
	    if (CITMain.CITtype == 3)			//Machine Test
	    {
	    	str_title = R.string.Machine_auto_test;
	    } else if (CITMain.CITtype == 1) {	// PCBA Test
	    	str_title = R.string.PCBA_auto_test;
	    } else if (CITMain.CITtype == 2) {
	    	str_title = R.string.PCBA_SENSOR_auto_test;
	    } else if (CITMain.CITtype == 4) {
		    	str_title = R.string.Machine_SENSOR_auto_test;
		}
		if(idx<test_cnt)
		{
			// For example, idx 2 with test_cnt 5 shows the item name followed by " (3/5)".
			strMessage = AcitItemStr[idx]+ " ("+(idx+1)+"/"+test_cnt+")"+"\n";	
			txt_item_name.setText(strMessage);
		}
		else
		{
			// From here the per-item layout is replaced, so this screen is the end of the run.
			setContentView(R.layout.autotest_result_all);
			TextView testType1 = (TextView)findViewById(R.id.autotest_type_1);
			TextView resultTxt1 = (TextView)findViewById(R.id.failitems_1);	 
			TextView failItems1 = (TextView)findViewById(R.id.item1_1);
			testType1.setText(str_title);
			
			// A pass writes value 1 and a fail writes value 0 to the slot chosen by CITtype. An
			// IOException from the write is ignored, so the summary is still shown.
			if(FailItems.isEmpty())
			{	// all OK
				resultTxt1.setText(R.string.result_all_success);
				try {
					if (CITMain.CITtype == 3)			//Machine Test
					{
						mNv.writeRfCongfigVer(9, 1);
					}
					else if (CITMain.CITtype == 4)			//Machine Sensor Test
					{
						mNv.writeRfCongfigVer(8, 1);
					}
					else if (CITMain.CITtype == 1) {	// PCBA Test
						mNv.writeRfCongfigVer(19, 1);
					}
					else if (CITMain.CITtype == 2) {	// PCBA Sensor Test
						mNv.writeRfCongfigVer(18, 1);
					}
				} catch (IOException e) {
				}
			}
			else
			{									// fail
				try {
					if (CITMain.CITtype == 3)			//Machine Test
					{
						mNv.writeRfCongfigVer(9, 0);
					}
					else if (CITMain.CITtype == 4)			//Machine Sensor Test
					{
						mNv.writeRfCongfigVer(8, 0);
					}
					else if (CITMain.CITtype == 1) {	// PCBA Test
						mNv.writeRfCongfigVer(19, 0);
					}
					else if (CITMain.CITtype == 2) {	// PCBA Sensor Test
						mNv.writeRfCongfigVer(18, 0);
					}
				} catch (IOException e) {
				}				
				for(int i = 0; i < FailItems.size(); i++)
				{
					HashMap<String,String> FailItem = FailItems.get(i);	
					Iterator<Map.Entry<String, String>> iter = FailItem.entrySet().iterator(); 
					// Only the first entry each map yields is printed, one line per map.
					Map.Entry<String, String> entry = iter.next(); 					
					strMessage +=entry.getValue();
					strMessage +='\n';
				}
				resultTxt1.setText(R.string.result_fail_items);
				failItems1.setText(strMessage);
			}
		}
	}
	
	/**
	 * Saves the music volume in nCurrentMusicVolume, raises it to the maximum, then plays test.mp3
	 * from the external storage root on a loop. The success button ends up enabled only when the
	 * player was created. Cleanup case 0 stops the player and restores the volume.
	 */
	private void speakandStorageTest()
    {
        btn_success.setEnabled(false);
		boolean IsSuccess = false;
		/*set volume to max value*/ 
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);   
		//getStreamVolume will return  the current music stream volume level.
		nCurrentMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);  
		//set flags=0 to remove the volume UI
		am.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume, 0); 

		String descript_str;	
		// A storage state that is neither removed nor mounted returns at once. The success button
		// stays disabled and the description is unchanged.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			descript_str = getString(R.string.speak_test_hasnot_sdcard);
		}
		else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String SDCardPath = Environment.getExternalStorageDirectory().toString();
			SDCardPath += "/test.mp3"; 

			File musicFile = new File(SDCardPath);
			if(!musicFile.exists())
			{
				descript_str = getString(R.string.speak_test_hasnot_sdcard_file);
			}
			else
			{	
				Uri uri = Uri.parse(SDCardPath);
				mp = MediaPlayer.create(this,uri);
				descript_str = getString(R.string.speak_test_message);
				// create returns null for a file that can't be played, which fails the item.
				IsSuccess = (mp != null);
				if (IsSuccess) {
					mp.setLooping(true);
					mp.start();
				}
			}

		}
		else
			return;
		
		if(!IsSuccess)
		{	
			descript_str += "\n\n";
			descript_str += getString(R.string.fail);
		}
		else
		{
			btn_success.setEnabled(true);
			descript_str += "\n\n";
			descript_str += getString(R.string.success);			
		}
		txt_descript.setText(descript_str);
		ShowTestResult(test_idx);
		
    }

	/**
	 * Fails only when the SIM state is unknown or absent; PIN, PUK and network-locked states count
	 * as present and pass. The prefix comes from the network type: UMTS gives USIM, the CDMA and
	 * EVDO types give UIM, and anything else gives SIM.
	 */
	private void SIMOrUIMCardTest()
    {
        btn_success.setEnabled(false);
		boolean IsFail = false;

		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		int status = tm.getSimState();
	     
		int SIMType = tm.getNetworkType();
		String SIMDescript = "";
		switch(SIMType)
		{
		case TelephonyManager.NETWORK_TYPE_UMTS:
			SIMDescript += "USIM";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			SIMDescript += "UIM";
			break;
		default:
			SIMDescript += "SIM";			
		}
		String descript_str ="";

		switch (status) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			descript_str = getString(R.string.test_sim_status_0);
			IsFail = true;
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			descript_str = getString(R.string.test_sim_status_1);
			IsFail = true;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			descript_str = SIMDescript + getString(R.string.test_sim_status_2);
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			descript_str = SIMDescript + getString(R.string.test_sim_status_3);
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			descript_str = SIMDescript + getString(R.string.test_sim_status_4);
			break;
		case TelephonyManager.SIM_STATE_READY:
			descript_str = SIMDescript + getString(R.string.test_sim_status_5);					
			break;
		// An unrecognised state leaves the description empty. IsFail stays false, so the item
		// still passes.
		default:
			break;
		}

		if(IsFail)
		{	
			descript_str += "\n\n";
			descript_str += getResources().getString(R.string.fail);
		}
		else
		{
            btn_success.setEnabled(true);
			descript_str += "\n\n";
			descript_str += getResources().getString(R.string.success);			
		}
		txt_descript.setText(descript_str);
		ShowTestResult(test_idx);		    	
    }
	/**
	 * Opens the still-image camera without asking for a result, and onRestart shows the complete
	 * text on return. If no camera activity exists, the fail text is shown and success stays
	 * disabled.
	 */
	private void cameraTest()
	{
		try
		{
            btn_success.setEnabled(true);
			Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA); 
			IsAutoCITTesting = true;
			startActivity(intent);
		}
		catch(ActivityNotFoundException e) 
		{
			Log.d("CIT", "the camera activity is not exist");
			String descript_str = getString(R.string.device_not_exist);
            descript_str += "\n\n";
            descript_str += getResources().getString(R.string.fail);
			txt_descript.setText(descript_str);	
			btn_success.setEnabled(false);
		}    		
	}
	
	/**
	 * The buffer sizes must be set before the thread starts, because RecordThread reads these
	 * fields. The call then saves the music volume and sets it to 15 with no volume UI. It
	 * switches the audio mode to in-call and starts a new RecordThread, replacing any earlier
	 * reference.
	 */
	public void startLoopBack()
	{		
		Log.v("CITAuto","startLoopBack");
		
		recBufSize = AudioRecord.getMinBufferSize(8000,
		AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
		playBufSize = AudioTrack.getMinBufferSize(8000,
		AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);

	    mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
	    nCurrentMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,15,0);
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);


		mRecordThread = new RecordThread();
		mRecordThread.start();
	}
	
	public void stopLoopBack()
	{
		// This only clears the run flag and puts back the mode and the saved music volume. The
		// thread releases both audio devices after its current read returns.
		mRecordThread.pause();
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentMusicVolume, 0);
	}
	
	/**
	 * Minimum buffer sizes in bytes for 8000 Hz stereo 16-bit audio, filled by startLoopBack. In
	 * that format one second is 8000 × 2 channels × 2 bytes = 32000 bytes.
	 */
	int recBufSize,playBufSize;

	/**
	 * When a headset is reported present, loopback starts at once. Otherwise the item warns,
	 * disables both buttons and waits for the headset receiver to react to a plug.
	 */
	private void LoopbackTest(boolean IsPlugInHeadset)
	{
		if(IsPlugInHeadset)
		{
			String descript_str = getString(R.string.reciveloopback_test_message);	
            btn_success.setEnabled(true);
			startLoopBack();
            txt_descript.setText(descript_str) ;
            ShowTestResult(test_idx);
		}
		else //is not in 
		{
			String descript_str = getString(R.string.headset_plug_warning);								
			btn_success.setEnabled(false);
			btn_fail.setEnabled(false);
			txt_descript.setText(descript_str) ;	
            ShowTestResult(test_idx);			
			registerReceiver(mheadSetReceiver,new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
	}
	
	/**
	 * Cleanup case 3 clears the flag and unregisters the receiver.
	 */
	private void chargeTest()
	{
		m_bBatteryTesting = true;		
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryInfoReceiver, filter);	    		
	}

	/**
	 * Shows the raw "temperature" extra of the battery broadcast, or 0 if it is absent. No pass
	 * rule is applied here, and both buttons keep their state.
	 */
	private void showTemperatureInfo(Intent intent,String action){
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {		       	    		    	
    		int temperature = intent.getIntExtra("temperature",0);  		    		
    		String descript_str = getString(R.string.test_temperature_info) + temperature ;
    	    txt_descript.setText(descript_str) ;
    	    ShowTestResult(test_idx);
	 }
	}
	
	/**
	 * While the battery is discharging, both buttons are disabled until a charger is attached.
	 * Otherwise the "battery_current" extra decides: a value of 80 or less, including a missing
	 * extra read as 0, fails and disables success, while 81 passes. Fail stays enabled in both
	 * cases.
	 */
	private void showChargeTestInfo(Intent intent,String action){
		int plugged = 0;
		// This starts as BATTERY_STATUS_UNKNOWN. A non-battery action keeps the previous
		// batteryStatus text.
		int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
		int current = 0;
		 if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {		       	    		    	
	    		plugged = intent.getIntExtra("plugged", 0);
	    		status = intent.getIntExtra("status",
	    				BatteryManager.BATTERY_STATUS_UNKNOWN);
	    		current = intent.getIntExtra("battery_current", 0); 

	    		    		
	    		// While charging, plug type AC shows the AC text and any other positive plug type
	    		// shows the USB text. Plugged 0 keeps the old text.
	    		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
	    			if(plugged > 0){
	    				if(plugged == BatteryManager.BATTERY_PLUGGED_AC)
	    					batteryStatus = getString(R.string.battery_info_status_charging_ac);
	    				else
	    					batteryStatus = getString(R.string.battery_info_status_charging_usb);
	    			}		    			
	    		}else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
	    			batteryStatus =  getString(R.string.battery_info_status_discharging);
	    		} else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
	    			batteryStatus = getString(R.string.battery_info_status_notcharging);
	    		} else if (status == BatteryManager.BATTERY_STATUS_FULL){
	    			batteryStatus = getString(R.string.battery_info_status_full);
	    		} else {
	    			batteryStatus = getString(R.string.battery_info_status_unknow);
	    		}	    			       	    		
	    	}
		 
		 String descript_str = batteryStatus;
			 
		 // A non-battery action leaves status unknown and current 0, so it takes this path and
		 // reports a failure.
		 if(status == BatteryManager.BATTERY_STATUS_DISCHARGING)
		 {
			btn_success.setEnabled(false);
            btn_fail.setEnabled(false);
		 }
		 else
		 {
            btn_fail.setEnabled(true);
			descript_str += "\n";
			descript_str += getString(R.string.charge_current) + current;
			
			if(current <= 80)
				descript_str += "(" + getString(R.string.abnormal_value) + ")";	

            descript_str += "\n\n";

			if(current <= 80)
			{
                btn_success.setEnabled(false);
                descript_str += getString(R.string.fail);
			}    
			else
			{
				btn_success.setEnabled(true);
				descript_str += getString(R.string.success);		
			}
		 }
		 txt_descript.setText(descript_str);
		 ShowTestResult(test_idx);		    	
	}
	
	/**
	 * Starts citpowertest for a result, passing the item name as "test_name". onActivityResult
	 * advances or finishes depending on its answer.
	 */
	protected void powerTest()
	{
		IsAutoCITTesting = true;
       	Intent intent = new Intent(this,citpowertest.class);
       	Bundle bundle=new Bundle();
    	String test_name = AcitItemStr[test_idx];
    	if(test_name == null)
    		test_name = "Exception occuered!";
       	bundle.putString("test_name", test_name);
       	intent.putExtras(bundle);
       	startActivityForResult(intent, 1);			    
	}
	
	/**
	 * The pattern {0, 1000} with repeat index 0 means no pause, then 1000 ms on, repeated from the
	 * start. Vibration is therefore continuous until cleanup case 5 cancels it.
	 */
	protected void vibrationTest()
	{ 	       
		btn_success.setEnabled(true);
		vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);   
		long pattern[]={0,1000};   
		vibrator.vibrate(pattern,0);  
		
		String descript_str = getString(R.string.vibration_message);
		txt_descript.setText(descript_str);	
		ShowTestResult(test_idx);
	}
	
	/**
	 * Combines the SIM check for slots 0 and 1, the speaker check and vibration into one item. Any
	 * unknown or absent card, missing file or failed player disables success. The storage early
	 * return skips vibration and the text update.
	 */
	protected void SimStorageVibrationSpeakTest()
	{
		/*Sim Test*/
		
        btn_success.setEnabled(false);
        boolean IsSuccess = true;
    	String descript_str = "";	
    					
		// Network type comes from this service instance, while SIM state comes from
		// MSimTelephonyManager.getDefault().
		MSimTelephonyManager tm = (MSimTelephonyManager)this.getSystemService("phone_msim"); 	
		int status = MSimTelephonyManager.getDefault().getSimState(0);	    
	     
		int SIMType = tm.getNetworkType(0);
		switch(SIMType)
		{
		case TelephonyManager.NETWORK_TYPE_UMTS:
			descript_str += "USIM1";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			descript_str += "UIM1";
			break;
		default:
			descript_str += "SIM1";			
		}
		
		switch (status) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			descript_str += getString(R.string.test_sim_status_0);
			IsSuccess = false;
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			descript_str += getString(R.string.test_sim_status_1);
			IsSuccess = false;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			descript_str += getString(R.string.test_sim_status_2);
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			descript_str += getString(R.string.test_sim_status_3);
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			descript_str += getString(R.string.test_sim_status_4);
			break;
		case TelephonyManager.SIM_STATE_READY:
			descript_str += getString(R.string.test_sim_status_5);					
			break;
		default:
			break;
		}

		descript_str += "\n";
		
		status = MSimTelephonyManager.getDefault().getSimState(1);  
		SIMType = tm.getNetworkType(1);
		switch(SIMType)
		{
		case TelephonyManager.NETWORK_TYPE_UMTS:
			descript_str += "USIM2";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			descript_str += "UIM2";
			break;
		default:
			descript_str += "SIM2";			
		}
		
		switch (status) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			descript_str += getString(R.string.test_sim_status_0);
			IsSuccess = false;
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			descript_str += getString(R.string.test_sim_status_1);
			IsSuccess = false;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			descript_str += getString(R.string.test_sim_status_2);
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			descript_str += getString(R.string.test_sim_status_3);
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			descript_str += getString(R.string.test_sim_status_4);
			break;
		case TelephonyManager.SIM_STATE_READY:
			descript_str += getString(R.string.test_sim_status_5);					
			break;
		default:
			break;
		}

		/*Sim Test End*/
		
		/*speaker test*/
		descript_str += "\n\n";
		
		/*set volume to max value*/ 
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);   
		//getStreamVolume will return  the current music stream volume level.
		nCurrentMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);  
		//set flags=0 to remove the volume UI
		am.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume, 0); 

		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			descript_str += getString(R.string.speak_test_hasnot_sdcard);
			IsSuccess = false;
		}
		else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String SDCardPath = Environment.getExternalStorageDirectory().toString();
			SDCardPath += "/test.mp3"; 

			File musicFile = new File(SDCardPath);
			if(!musicFile.exists())
			{
				descript_str += getString(R.string.speak_test_hasnot_sdcard_file);
				IsSuccess = false;
			}
			else
			{	
				Uri uri = Uri.parse(SDCardPath);
				mp = MediaPlayer.create(this,uri);
				descript_str += getString(R.string.speak_test_message);
				if (mp == null) {
					IsSuccess = false;
				} else {
					mp.setLooping(true);
					mp.start();
				}
			}

		}
		else
			return;
		/*speaker test end*/
		
		/*vibrator Test*/
		descript_str += "\n\n";
		vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);   
		// The pattern {0, 2000, 1000} repeated from index 0 means 2000 ms on, then 1000 ms off,
		// over and over until cleanup case 22 cancels it.
		long pattern[]={0,2000,1000};   
		vibrator.vibrate(pattern,0);  
		
		descript_str += getString(R.string.vibration_message);
		/*vibrator Test end*/
		descript_str += "\n\n";
			
		/*test result show*/
		if(!IsSuccess)
		{	
			descript_str += getString(R.string.fail);
		}
		else
		{
            btn_success.setEnabled(true);
			descript_str += getString(R.string.success);			
		}
		txt_descript.setText(descript_str);	
		ShowTestResult(test_idx);
		
		/*test result end*/
	}
	/**
	 * Cleanup case 15 clears the flag and unregisters the receiver.
	 */
	protected void temperatureTest()
	{
		m_bTemperature = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryInfoReceiver, filter);
	}

    /**
     * Opens the activity registered for this custom action. The operator judges the item with the
     * buttons after onRestart.
     */
    protected void wifitest()
    {
        btn_success.setEnabled(true);
        Intent intent=new Intent("android.intent.action.CIT_WIFI_TEST");
        IsAutoCITTesting = true;
        startActivity(intent);
    }

    protected void bluetoothtest()
    {
        btn_success.setEnabled(true);
        Intent intent=new Intent("android.intent.action.CIT_BT_TEST");
        IsAutoCITTesting = true;
        startActivity(intent);
    }
	/**
	 * Finds the position of testName in R.array.CommonTestStrings and runs the handler with that
	 * number, so the array order must match the case numbers here and in HandleAfterTest. A name
	 * that is not found leaves i at the array length, which matches no case, so nothing starts and
	 * the screen stays as it was.
	 */
	private void CommonTest(String testName)
    {
		int i = 0;
		String[] CommonTestStrings = this.getResources().getStringArray(R.array.CommonTestStrings);
		for(i=0;i<CommonTestStrings.length;i++)
		{
			if(testName.equals(CommonTestStrings[i]))
				break;
		}
		// Shared by every case that opens an activity.
		Intent intent = new Intent();
        switch(i)
        {
            case 0://SpeakAndStorageTest:
            	speakandStorageTest();        		
            	break;
            case 1:
            	SIMOrUIMCardTest();
            	break;
            case 2:
            	cameraTest();
            	break;
            case 3://chargeTest
        	    chargeTest();
            	break;
            case 4:
            	powerTest();
            	break;
            case 5:
            	vibrationTest();
            	break;
            case 6://LoopbackTest
            	LoopbackTest(true);
            	break;            	
            case 7://HeadLoopbackTest:
        		m_bHeadsetTest = true;
            	intent.setClass(this, HeadsetLoopTest.class);
            	// Request code 1 is the only code that onActivityResult acts on.
            	startActivityForResult(intent, 1);
            	break;
            case 8:
            	intent.setClass(this, KeyTest.class);
            	// to change test mode
            	if(keytestmode == 1)
            	    intent.putExtra("keytestmode",0);
            	else
            	    intent.putExtra("keytestmode",1);
            	
            	startActivityForResult(intent, 1);
            	break;
            case 9:
            	intent.setClass(this, MotionSenorTest.class);
            	startActivityForResult(intent, 1);
            	break;
            case 10:
            	intent.setClass(this, MagneticTest.class);
            	startActivityForResult(intent, 1);
            	break;
            case 11:
            	wifitest();
                break;
            case 12:
            	bluetoothtest();
                break;
            case 13:
            	intent.setClass(this, LCDTest.class);
            	IsAutoCITTesting = true;
                btn_success.setEnabled(true);
            	startActivity(intent);
            	break;
            case 14:
            	intent.setClass(this, TouchTest.class);
            	IsAutoCITTesting = true;
            	btn_success.setEnabled(true);
            	startActivity(intent);
            	break;
            case 15:
            	temperatureTest();
				break;
            case 16:
            	intent.setClass(this, GPSTest.class); 
            	IsAutoCITTesting = true;
                btn_success.setEnabled(true);
        		startActivity(intent);
            	break;
            case 17:
            	m_bHeadsetTest = true;
            	// Opens an activity in another package by explicit package and class name. As with
            	// item 7, m_bHeadsetTest is set first.
            	intent.setComponent(new ComponentName("com.broadcom.bt.app.fm","com.broadcom.bt.app.fm.rx.FMTest"));
            	startActivityForResult(intent, 1);
            	break;
            case 18:
           	 	try {
	               // An IOException is ignored, and the settings screen opens anyway.
	               mNv.setFTM((byte)0);
	               Log.v("setFTM", "have writenv");
	            } catch (IOException e) {
	            }
            	intent.setClassName("com.android.settings", "com.android.settings.MasterClear");
            	IsAutoCITTesting = true;
            	startActivity(intent);
            	break;
            case 19:
            	intent.setClass(this, Version.class);
            	startActivityForResult(intent, 1);
            	break;
            case 20:
            	intent.setClass(this, LightSenor.class);
            	startActivityForResult(intent, 1);
            	break;
            case 21:
            	intent.setClass(this, ProximitySenor.class);
            	startActivityForResult(intent, 1);
            	break;
            case 22:
            	SimStorageVibrationSpeakTest();
            	break;
            default:
            {
            }
        }
    }
	
	 /**
	  * Advances only when the child returned RESULT_OK with "test_result" 1. Any other answer,
	  * including a cancel, finishes the whole run without a summary. No cleanup call is made here,
	  * because onStop already ran it when the child covered this activity.
	  */
	 @Override 
	// the callback method 
	protected void onActivityResult(int requestCode, int resultCode, 
	    Intent data){	 
	  super.onActivityResult(requestCode, resultCode, data); 
	  boolean IsTestResultSuccess = false;
	  if (requestCode == 1)
	  {
	   if(resultCode == RESULT_OK)
	   {
			   Bundle bundle = data.getExtras();
			   int testResult = bundle.getInt("test_result");
			   if(testResult == 1)
			   {
				   IsTestResultSuccess = true;
			   }
			   else
			   {
				   IsTestResultSuccess = false;
			   }
	    }
	   if(IsTestResultSuccess == false)
	   {
	       finish();
	   }
	   else
	   {
		  test_idx++;
		  if(test_idx >= test_cnt)
		  {
	        ShowTestResult(test_idx);
		  }
		  else
		  {
			 CommonTest(AcitItemStr[test_idx]);
		  }
	   }
	}
   }
	/**
	 * Only shows a toast naming the new orientation and keyboard state. The current screen and the
	 * test state are left as they are.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Keeps item i when byte i of the file is anything other than the character '0'; for items A,
	 * B, C, D, the file "1010" gives {A, C}. A file shorter than the list leaves the rest of the
	 * buffer at zero bytes, which are kept, so "0" with three items drops only the first. A
	 * missing file returns AllItems itself, and after a read error the bytes already read are
	 * still used.
	 */
	public String[] readTestlist(String strPath, String[] AllItems)
	{
	    int len = AllItems.length;
		String[] testList = AllItems;
		byte[] fileByte = new byte[len];
		int j=0;
        File file = new File(strPath);
        if (file.exists()) 
 	   {
         
            try {
                FileInputStream inputStream = new FileInputStream(file);
                // A single read of at most len bytes, so file bytes past the list length are
                // ignored. A line break within that range counts as a keep flag.
                inputStream.read(fileByte);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            for(int i=0;i<fileByte.length;i++)
            {
         	   if(fileByte[i]!='0')
         		   j++;
            }
		    testList = new String[j];
		    j=0;
		    for(int i=0;i<fileByte.length;i++)
		    {
			    if(fileByte[i] != '0')
			    {
				    testList[j]	= AllItems[i];
				    j++;
			    }
		    }
		}
		return testList;
	}
	
    /**
     * The list is built only while AcitItemStr is null. The machine and PCBA lists are filtered by
     * fixed files, while the two sensor types share one unfiltered list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autotest_result);
        mNv = new QcNvItems();
    	txt_testType = (TextView)findViewById(R.id.autotest_type);
		txt_item_name = (TextView)findViewById(R.id.item_name);
    	txt_descript = (TextView)findViewById(R.id.descript);  
    	btn_success = (Button)findViewById(R.id.btn_success);
    	btn_success.setOnClickListener(this);
        btn_fail = (Button)findViewById(R.id.btn_fail);
        btn_fail.setOnClickListener(this);
	    /*get autotest type*/
        if(AcitItemStr == null)
	    {
		    String[] MachineAutoTestStrings;
		    String[] PCBAAutoTestStrings;
		    if (CITMain.CITtype == 3)			//Machine Test
		    {
	    		MachineAutoTestStrings = this.getResources().getStringArray(R.array.MachineAutoTestStrings);
	    		AcitItemStr = readTestlist("/mnt/sdcard/MachineTest.txt", MachineAutoTestStrings);
			    txt_testType.setText(R.string.Machine_auto_test);
			    keytestmode = 0;
		    } else if (CITMain.CITtype == 1) {	// PCBA Test
	    		PCBAAutoTestStrings = this.getResources().getStringArray(R.array.PCBAAutoTestStrings);
	    		AcitItemStr = readTestlist("/mnt/sdcard/PcbaTest.txt", PCBAAutoTestStrings);
			    txt_testType.setText(R.string.PCBA_auto_test);
			    keytestmode = 1;
		    } else if (CITMain.CITtype == 2){
	    		AcitItemStr = this.getResources().getStringArray(R.array.SensorTestStrings);
	    		txt_testType.setText(R.string.PCBA_SENSOR_auto_test);
		    } else if (CITMain.CITtype == 4){
	    		AcitItemStr = this.getResources().getStringArray(R.array.SensorTestStrings);
	    		txt_testType.setText(R.string.Machine_SENSOR_auto_test);
		    }
            // Counted after filtering; it is 0 when the file marks every item '0'.
            test_cnt = AcitItemStr.length;
	    }

        // Used by the speaker, combined and headset loopback items.
        am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        mFirstFlag = true;
    }

    protected void onResume() {
        super.onResume();
        // Starts the first test only once after onCreate. Resumes that follow a child activity
        // must not restart the current item.
        // A test list file that leaves no item goes straight to the summary.
        if(mFirstFlag)	// only run here onece
        {
            mFirstFlag = false;
            if(test_idx >= test_cnt)
                ShowTestResult(test_idx);
            else
                CommonTest(AcitItemStr[test_idx]);
        }
    }
    
    protected void onStart(){
    	super.onStart();
    }
    
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Runs when this activity comes back after being stopped.
     */
    protected void onRestart() {
    	
    	if(IsAutoCITTesting)
		{	
			IsAutoCITTesting = false;
				txt_descript.setText(R.string.complete);
				ShowTestResult(test_idx);
		}    	
    	super.onRestart();
    }
    
    protected void onStop() {
    	
        if(test_idx >= test_cnt)
            test_idx = test_cnt -1;
    	
    	// This cleanup runs on every stop, including when a child activity covers this one. The
    	// cleanup cases must therefore tolerate running again after the success button. An empty
    	// list has no item to clean up.
    	if(test_idx >= 0)
    		HandleAfterTest(AcitItemStr[test_idx]);    	
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Null until the loopback item first starts. stopLoopBack pauses the latest instance.
	 */
	private RecordThread mRecordThread;
	/**
	 * Success runs the cleanup, advances, and starts the next item or the summary. Fail writes the
	 * failing value for the CITtype slot, ignores an IOException, and finishes at once without a
	 * summary.
	 */
	@Override
	public void onClick(View v) {
		// Entries recorded for the current index are dropped before either button is handled.
		for(int i = 0; i < FailItems.size(); i++)
		{
			HashMap<String,String> FailItem = FailItems.get(i);
			if(FailItem.containsKey(Integer.toString(test_idx)))
				FailItems.remove(i);
		}
        switch ( v.getId() )
        {
          case R.id.btn_success:
        	HandleAfterTest(AcitItemStr[test_idx]);
        	test_idx++;
			if(test_idx >= test_cnt)
			{
				ShowTestResult(test_idx);
			}
			else
			{
				CommonTest(AcitItemStr[test_idx]);
			}
			
        	break;
          case R.id.btn_fail:
        	  try {
                  if (CITMain.CITtype == 3)			//Machine Test
                  {
                      mNv.writeRfCongfigVer(9, 0);
                  }
                  else if (CITMain.CITtype == 4)			//Machine Sensor Test
                  {
                      mNv.writeRfCongfigVer(8, 0);
                  }
                  else if (CITMain.CITtype == 1) {	// PCBA Test
                      mNv.writeRfCongfigVer(19, 0);
                  }
                  else if (CITMain.CITtype == 2) {	// PCBA Sensor Test
                      mNv.writeRfCongfigVer(18, 0);
                  }
	            } catch (IOException e) {
	            }
        	finish();
        	  break;
        default:
        	break;
       }
	}
    
    /**
     * Undoes what the item at the same CommonTestStrings position started: it stops players and
     * vibration, restores the volume, ends loopback and unregisters receivers. It runs from
     * onStop, the success button and retest, so a case may run more than once for one item. The
     * null checks and flags stop a repeat from acting twice, and items without a case have nothing
     * undone here.
     */
    private void HandleAfterTest(String testName)
    {
		int i = 0;
		String[] CommonTestStrings = this.getResources().getStringArray(R.array.CommonTestStrings);
		for(i=0;i<CommonTestStrings.length;i++)
		{
			if(testName.equals(CommonTestStrings[i]))
				break;
		}

        switch(i)
        {
            case 0://SpeakAndStorageTest:
            	if(mp!=null)
            	{
            		mp.stop();
            		mp.release();
            		mp = null;
            	}	
            	//restore the music volume; flags=0 shows no volume UI
            	am.setStreamVolume(AudioManager.STREAM_MUSIC,nCurrentMusicVolume, 0); 
            	break;
            case 3://chargeTest
            	// Only the first cleanup unregisters. Clearing the flag keeps a second cleanup call
            	// from unregistering the same receiver twice, which Android rejects with an
            	// exception; the receiver itself stays for a retest or the temperature item.
            	if(m_bBatteryTesting)
            	{
            		m_bBatteryTesting = false;
            		unregisterReceiver(mBatteryInfoReceiver);
            	}
            	break;
            case 5://vibrationTest
            	if(vibrator!=null)
            	{
            		vibrator.cancel();
            		vibrator = null;
            	}
            	break;
            case 6://LoopbackTest:
            	stopLoopBack();
            	break;
            case 7://HeadLoopbackTest:
            	// Turns off the loopback that the headset receiver turned on.
            	am.setParameters("loopback=off");
        		m_bHeadsetTest = false;
            	break;
            case 15:
            	// Only the first cleanup unregisters; the receiver stays for a retest or the charge
            	// item.
            	if(m_bTemperature)
            	{
            		m_bTemperature = false;
            		unregisterReceiver(mBatteryInfoReceiver);
            	}
            	break;
            case 17:
            	m_bHeadsetTest = false;
            	break;
            case 22:
				if(mp!=null)
				{
					mp.stop();
					mp.release();
					mp = null;
				}
				am.setStreamVolume(AudioManager.STREAM_MUSIC,nCurrentMusicVolume, 0);
				if(vibrator!=null)
				{
					vibrator.cancel();
					vibrator = null;
				}
				break;
            default:
            
            	break;
        }
    }
    /**
     * Retest appears only while an item is current; Exit is always added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.v("CITAuto","onCreateOptionsMenu test_idx="+test_idx+" test_cnt="+test_cnt);
    	if(test_idx<test_cnt)	
        	menu.add(1, Menu.FIRST, 0, R.string.retest);
    	menu.add(2, Menu.FIRST+1, 0, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        case Menu.FIRST:
        	// Retest cleans up first, so players, receivers and loopback do not run twice. It then
        	// restarts the same item without moving test_idx.
        	HandleAfterTest(AcitItemStr[test_idx]);
        	CommonTest(AcitItemStr[test_idx]);
        	break;
        case Menu.FIRST + 1:
        	 finish();
        	 break;
       }
       return super.onOptionsItemSelected(item);
    }
    
		
	/**
	 * 
	 * Loops microphone input back to the music stream 
	 * 
	 */
	
	class RecordThread extends Thread {
		/**
		 * Volatile, so the loop on this thread sees pause() when it is called on the UI thread.
		 */
		private volatile boolean isRun = false;
		
		public RecordThread(){						
		}
		
		@Override
		public void run() {
			super.run();
			// Creation, the copy loop and release all happen under the lock.
			synchronized (audioDeviceLock) {
				
				audioRecord = new AudioRecord(AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				recBufSize);				

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
				playBufSize, AudioTrack.MODE_STREAM);
				
				// Each read fills up to recBufSize bytes of this buffer.
				byte bytes[] = new byte[recBufSize];
				
				audioRecord.startRecording();				
				audioTrack.play();
				audioTrack.setStereoVolume(LeftVolume, RightVolume);
				
				while (isRun) {
					int bufferReadResult = audioRecord.read(bytes, 0, recBufSize);
					// An error code (below 0) ends the loop.
					if (bufferReadResult < 0)
						break;
					// Copies exactly the bytes that were read; a 640-byte read writes a 640-byte
					// buffer, so no stale data from an earlier read is played.
					byte[] tmpBuf = new byte[bufferReadResult];
					System.arraycopy(bytes, 0, tmpBuf, 0, bufferReadResult);
					audioTrack.write(tmpBuf, 0, tmpBuf.length);																																			
				}
				// Reached after pause clears isRun or after a read error. The track and recorder
				// are released and both fields are cleared.
				Log.v("CITAuto","RecordThread pause");
				audioTrack.release();
				audioTrack = null;
				audioRecord.release();
				audioRecord = null;
			}
		}
		
		public void pause() {
			isRun = false;
		}
		
		@Override
		public void start() {
			Log.v("CITAuto","RecordThread start");
			// A Thread may be started only once, so start() is skipped while the loop is already
			// running. The flag is set here, before run, so that a pause that comes before run
			// reaches the loop is kept.
			if(!isRun){	
				isRun = true;
				super.start();
			}				
		}
		
	}
}
