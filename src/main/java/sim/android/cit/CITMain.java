/*
 * Presents a list of hardware checks for a phone and runs the one chosen. The first four rows set
 * the static CITtype to 1–4 and open CITAuto. Any later row is matched by its label against a
 * second string array, and the index found picks a test in CommonTest. Many tests show a result
 * dialog directly, while others hand off to other activities or a service. The battery and
 * temperature tests share one receiver and one-shot flags; the loopback test shares its recorder,
 * track and saved volume with a worker thread; the speaker test shares its media player and saved
 * volume with onStop and the dialog listener.
 */
package sim.android.cit;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.internal.os.storage.ExternalStorageFormatter;
import com.android.qualcomm.qcnvitems.QcNvItems;

import java.io.File;
import java.util.ArrayList;

public class CITMain extends ListActivity {
	/**
	 * Backing list for the list adapter, filled once from TestTypeStrings in getListItems.
	 */
	private ArrayList<String> Items = new ArrayList<String>();
	private String[] AcitItemStr = null;
	private AlertDialog mDialog = null;
	/**
	 * Set to 1–4 by the first four list rows just before CITAuto is started, and -1 until then.
	 * Being static, the value outlives any one instance of this activity.
	 */
	public static int CITtype = -1;
	/**
	 * Row labels in list order; onListItemClick indexes this array by position, so it must match
	 * the order the adapter shows.
	 */
	private String[] testTypeStrings;
	AudioManager mAudioManager;
	AudioRecord audioRecord;
	AudioTrack audioTrack;
	/**
	 * Gains passed to setStereoVolume when the loop starts, 1.0 being full level.
	 */
	public float LeftVolume = 1.0f;
	public float RightVolume = 1.0f;
	/**
	 * Both are set in startLoopBack before the thread starts; recBufSize sizes the recorder and
	 * also the thread's read buffer.
	 */
	int recBufSize = 0, playBufSize = 0;
	private RecordThread mRecordThread;
	/**
	 * One object serves as both the OK listener and the cancel listener, so either way of closing
	 * the loopback dialog ends the loop and restores audio settings.
	 */
	private class LoopLis implements DialogInterface.OnClickListener,
			DialogInterface.OnCancelListener {
		public void onClick(DialogInterface dialog, int which) {
			stopLoopBack();
		}
		public void onCancel(DialogInterface dialog) {
			stopLoopBack();
		}
	}
	/**
	 * Pumps microphone audio into the speaker track until pause clears the flag, then releases
	 * both audio objects on its own thread.
	 */
	class RecordThread extends Thread {
		/**
		 * 用于控制循环播放录音的线程标志
		 */
		private volatile boolean isRun = false;
		
		public RecordThread() {
		}
		
		@Override
		public void run() {
			super.run();
			// One buffer is reused for every read; its size is the recorder's minimum buffer size.
			byte[] buffer = new byte[recBufSize];
			/**
			 * 开启录音，播放，音量设置
			 */
			audioRecord.startRecording();
			audioTrack.play();
			audioTrack.setStereoVolume(LeftVolume, RightVolume);
			while (isRun) {
				// Returns the number of bytes read, at most recBufSize and possibly fewer.
				int bufferReadResult = audioRecord.read(buffer, 0, recBufSize);
				// An error code (below 0) ends the loop.
				if (bufferReadResult < 0)
					break;
				// A copy sized to the bytes actually read, e.g. 640 bytes out of a 1024-byte
				// buffer, so only the fresh audio goes to the track.
				byte[] tmpBuf = new byte[bufferReadResult];
				System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
				/**
				 * 循环写入数据
				 */
				audioTrack.write(tmpBuf, 0, tmpBuf.length);
			}
			/**
			 * 释放音频资源
			 */
			audioTrack.release();
			audioRecord.release();
		}
		
		/**
		 * 终止线程中的循环体，从而结束录音
		 */
		public void pause() {
			// The flag is volatile, so the running thread sees the change at its next loop check
			// and leaves the loop.
			isRun = false;
		}
		
		/**
		 * Skips super.start() once the loop flag is set, so a thread that is already running is
		 * not started again. The flag is set here, before run, so that a pause that comes before
		 * run reaches the loop is kept.
		 */
		@Override
		public void start() {
			if (!isRun) {
				isRun = true;
				super.start();
			}
		}
	}
	
	/**
	 * Builds both audio objects at 8000 Hz, stereo, 16-bit PCM with their minimum buffer sizes,
	 * saves the current music volume, then sets music volume 15 and in-call mode before starting
	 * the thread. Must run before stopLoopBack, which uses the thread and audio manager set here.
	 */
	public void startLoopBack() {
		recBufSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		playBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Recorder and track are created anew on each call; the worker thread releases them when
		// its loop ends.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, recBufSize);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, playBufSize,
				AudioTrack.MODE_STREAM);
		mAudioManager = (AudioManager) CITMain.this
				.getSystemService(Context.AUDIO_SERVICE);
		/**
		 * 记录之前的音频通道和音量
		 */
		nCurrentMusicVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		/**
		 * 设置当前通道和音量
		 */
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		
		// A new thread on every call, since a Thread that has finished cannot be started again.
		mRecordThread = new RecordThread();
		mRecordThread.start();
	}
	
	/**
	 * Only clears the loop flag and puts back the mode and the saved music volume. The thread
	 * finishes its current write and then releases the recorder and track itself.
	 */
	public void stopLoopBack() {
		mRecordThread.pause();
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentMusicVolume, 0);
	}
	
	/**
	 * true runs the built-in loopback until the dialog's OK is pressed or the dialog is cancelled.
	 * false hands off to HeadsetLoopTest instead.
	 */
	private void LoopbackTest(boolean isReceiverLoop) {
		AlertDialog.Builder builder;
		String str = null;
		Intent intent = new Intent();
		
		// The loop starts before the dialog is shown, so audio runs while the message is visible.
		if (isReceiverLoop) {
			str = getString(R.string.reciveloopback_test_message);
			startLoopBack();
			LoopLis lis = new LoopLis();
			builder = new AlertDialog.Builder(CITMain.this)
					.setTitle(R.string.test_item_reciveloopback).setMessage(str)
					.setPositiveButton(R.string.alert_dialog_ok, lis).setOnCancelListener(lis);
			builder.create().show();
		} else {
			intent.setClass(CITMain.this, HeadsetLoopTest.class);
			startActivity(intent);
			
		}
	}
	
	/**
	 * Reports slots 0 and 1 in one dialog, one line each. The label comes from the slot's network
	 * type: UMTS gives USIM, the CDMA, EVDO and 1xRTT types give UIM, any other type gives SIM.
	 * The status text is then appended for a known SIM state.
	 */
	private void SIMOrUIMCardTest() {
		MSimTelephonyManager mMsimTm = (MSimTelephonyManager) this
		        .getSystemService("phone_msim");
		//get SIM1 slot real state by sub=0
        int SIMCardState = MSimTelephonyManager.getDefault().getSimState(0);
        // Network type, not card type, picks the label; e.g. a slot on NETWORK_TYPE_EVDO_A is
        // shown as UIM1.
        int SIMCardType = mMsimTm.getNetworkType(0);
        String SIMorUIMType = "";
        switch (SIMCardType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
                SIMorUIMType += "USIM1";
                break;                 
        	case TelephonyManager.NETWORK_TYPE_CDMA:
        	case TelephonyManager.NETWORK_TYPE_EVDO_0:
        	case TelephonyManager.NETWORK_TYPE_EVDO_A:
        	case TelephonyManager.NETWORK_TYPE_1xRTT:    
        	case TelephonyManager.NETWORK_TYPE_EVDO_B:
                SIMorUIMType += "UIM1";
                break;
            default:
        	    SIMorUIMType += "SIM1";
                break;
        }
        String SIMorUIMState = "";
        switch (SIMCardState) {
        	case TelephonyManager.SIM_STATE_UNKNOWN:
        		SIMorUIMState = SIMorUIMType + getString(R.string.test_sim_status_0);
        		break;
        	case TelephonyManager.SIM_STATE_ABSENT:
        		SIMorUIMState = SIMorUIMType + getString(R.string.test_sim_status_1);
        		break;
        	case TelephonyManager.SIM_STATE_PIN_REQUIRED:
        		SIMorUIMState = SIMorUIMType + getString(R.string.test_sim_status_2);
        		break;
        	case TelephonyManager.SIM_STATE_PUK_REQUIRED:
        		SIMorUIMState = SIMorUIMType + getString(R.string.test_sim_status_3);
        		break;
        	case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
        		SIMorUIMState = SIMorUIMType + getString(R.string.test_sim_status_4);
        		break;
        	case TelephonyManager.SIM_STATE_READY:
        		SIMorUIMState = SIMorUIMType + getString(R.string.test_sim_status_5);
        		break;
        	// Any other state leaves this slot's line empty.
        	default :
        		break;
        }
        
        //get SIM2 slot real state by sub=1
        int SIMCardState1 = MSimTelephonyManager.getDefault().getSimState(1);
        int SIMCardType1 = mMsimTm.getNetworkType(1);
        String SIMorUIMType1 = "";
        switch (SIMCardType1) {
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	            SIMorUIMType1 += "USIM2";
	            break;                 
	    	case TelephonyManager.NETWORK_TYPE_CDMA:
	    	case TelephonyManager.NETWORK_TYPE_EVDO_0:
	    	case TelephonyManager.NETWORK_TYPE_EVDO_A:
	    	case TelephonyManager.NETWORK_TYPE_1xRTT:
	    	case TelephonyManager.NETWORK_TYPE_EVDO_B:
	            SIMorUIMType1 += "UIM2";
	            break;
	        default:
	    	    SIMorUIMType1 += "SIM2";
	            break;
        }
        String SIMorUIMState1 = "";
        switch (SIMCardState1) {
        	case TelephonyManager.SIM_STATE_UNKNOWN:
        		SIMorUIMState1 = SIMorUIMType1 + getString(R.string.test_sim_status_0);
        		break;
        	case TelephonyManager.SIM_STATE_ABSENT:
        		SIMorUIMState1 = SIMorUIMType1 + getString(R.string.test_sim_status_1);
        		break;
        	case TelephonyManager.SIM_STATE_PIN_REQUIRED:
        		SIMorUIMState1 = SIMorUIMType1 + getString(R.string.test_sim_status_2);
        		break;
        	case TelephonyManager.SIM_STATE_PUK_REQUIRED:
        		SIMorUIMState1 = SIMorUIMType1 + getString(R.string.test_sim_status_3);
        		break;
        	case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
        		SIMorUIMState1 = SIMorUIMType1 + getString(R.string.test_sim_status_4);
        		break;
        	case TelephonyManager.SIM_STATE_READY:
        		SIMorUIMState1 = SIMorUIMType1 + getString(R.string.test_sim_status_5);
        		break;
        	default :
        		break;
        }
        // Example: slot 0 ready and slot 1 absent gives the ready text after SIM1, a newline, then
        // the absent text after SIM2 or its USIM2/UIM2 variant.
        String final_status = SIMorUIMState+"\n"+SIMorUIMState1;
        new AlertDialog.Builder(CITMain.this).setTitle(R.string.test_item_simoruim).setMessage(final_status)
        .setPositiveButton(R.string.alert_dialog_ok, null).create().show();
	}
	
	/**
	 * Starts whatever activity handles the still-image camera action; if none can, a dialog
	 * reports the device as missing instead.
	 */
	private void cameraTest() {
		try
		{
			Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.d( "CIT", "the camera activity is not exist" );
			
			String result = getString(R.string.device_not_exist);
			new AlertDialog.Builder(CITMain.this).setTitle(R.string.test_item_camera).setMessage(result)
			.setPositiveButton(R.string.alert_dialog_ok, null).create().show();
		} 
	}
	
	/**
	 * The one-shot flag is set before registering, because the receiver checks it on the first
	 * broadcast. The receiver stays registered until showChargeTestInfo unregisters it or its
	 * dialog's OK does.
	 */
	private void chargeTest() {
		m_bBatteryTesting = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryInfoReceiver, filter);
	}
	
	private void powerTest() {
		new AlertDialog.Builder(CITMain.this).setTitle(R.string.test_item_power).setMessage(R.string.power_message)
		.setPositiveButton(R.string.alert_dialog_ok, null).create().show();
	}
	
	/**
	 * OK on the vibration dialog stops the repeating vibration started by vibrationTest.
	 */
	private class VibratorListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			vibrator.cancel();
		}
	}
	
	private void vibrationTest() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern of 0 ms wait then 1000 ms on; repeat index 0 restarts it from the beginning, so
        // the vibration runs without a break until cancel.
        long []pattern = {0,1000};
		vibrator.vibrate(pattern, 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CITMain.this).setTitle(R.string.test_item_vibration)
				.setMessage(R.string.vibration_message);
		// Kept in mDialog so onStop can dismiss it.
		mDialog = builder.setPositiveButton(R.string.alert_dialog_ok, new VibratorListener())
						 .create();
		mDialog.show();
	}
	
	/**
	 * OK on the temperature dialog unregisters the shared battery receiver.
	 */
	private class TempList implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			unregisterReceiver(mBatteryInfoReceiver);
		}
	}
	
	private void showTemperatureInfo(Intent intent, String action) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// The raw extra value is appended to the message as is, and 0 is shown when the extra
			// is absent.
			int temp= intent.getIntExtra("temperature", 0);				
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CITMain.this).setTitle(R.string.test_temperature_title);
			String str = getString(R.string.test_temperature_info);
			str += temp; 
			
			builder.setMessage(str)
			            .setPositiveButton(R.string.alert_dialog_ok, 
					new TempList()).create().show();
		}
	}
	
	/**
	 * The Wi-Fi and Bluetooth tests are reached through implicit action strings, so whichever
	 * activity declares that action runs the test.
	 */
	private void wifitest(){
		Intent intent = new Intent("android.intent.action.CIT_WIFI_TEST");
		startActivity(intent);
	}
	
	private void bluetoothtest(){
		Intent intent = new Intent("android.intent.action.CIT_BT_TEST");
		startActivity(intent);
	}
	
	/**
	 * Uses the same receiver as chargeTest but its own flag, so each test shows only its own
	 * dialog.
	 */
	private void temperatureTest() {
		m_bTemperature = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryInfoReceiver, filter);
	}
	
	/**
	 * Turns one battery broadcast into a status line and a pass/fail verdict on the charge
	 * current. A current of 80 or less fails and is marked abnormal, so 80 fails and 81 passes.
	 * status stays 0 when the action differs, which leads to the dialog branch.
	 */
	private void showChargeTestInfo(Intent intent, String action) {
		int plugged = 0;
		int status = 0;
		int current = 0;
		
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	        plugged  = intent.getIntExtra("plugged", 0);	   
	        status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);	        
	        
	        // A device-specific extra; when it is absent the value is 0, which counts as a fail.
	        current = intent.getIntExtra("battery_current", 0);
	        
	        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                // Charging with plugged 0 leaves batteryStatus as an earlier call set it, or empty
                // as onCreate set it.
                if (plugged > 0) {
                	// Any plugged value other than AC is shown with the USB text.
                	if( plugged == BatteryManager.BATTERY_PLUGGED_AC ) {
	                	batteryStatus = getString(R.string.battery_info_status_charging_ac);
	                } else {
	                	batteryStatus = getString(R.string.battery_info_status_charging_usb);
	                }
                }
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            	batteryStatus = getString(R.string.battery_info_status_discharging);
            } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            	batteryStatus = getString(R.string.battery_info_status_notcharging);
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            	batteryStatus = getString(R.string.battery_info_status_full);
            } else {
            	batteryStatus = getString(R.string.battery_info_status_unknow);
            }

	       }
        // While discharging, only a toast is shown and no result dialog appears, so no OK
        // unregisters the receiver: it is unregistered here.
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                Toast toast = Toast.makeText(CITMain.this,
        				getString(R.string.battery_info_status_notcharging),
        				Toast.LENGTH_LONG);
                
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                toast.show();
                unregisterReceiver(mBatteryInfoReceiver);
        } else {
               // Example: charging on AC with current 500 gives the AC status, a line with the
               // current label and 500, a blank line, then the success text.
               String chargeInfo = batteryStatus;
		       chargeInfo += "\n";       	
		       chargeInfo += getString(R.string.charge_current) + current; 
		    
		       if(current <= 80) {
		       	    chargeInfo += "(" + getString(R.string.abnormal_value)+ ")";
		       }       	
		      
		       chargeInfo += "\n\n";  
		       
		       if(current <= 80) {
		       	   chargeInfo += getString(R.string.fail);
		       } else {
		    	   chargeInfo += getString(R.string.success);
		       }    	   
		       AlertDialog.Builder builder = new AlertDialog.Builder(CITMain.this).setTitle(R.string.test_item_charge);
                builder.setMessage(chargeInfo);
                            	    
                // In this branch it is the dialog's OK that unregisters the receiver.
                builder.setPositiveButton(R.string.alert_dialog_ok, new BatteryDilogListener());
	     	    builder.create().show();
		   }
		}
	
	private class BatteryDilogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {			
			unregisterReceiver(mBatteryInfoReceiver);
		}
	}
	
	
	/**
	 * Handles broadcasts for both battery tests. Each flag is cleared before its handler runs, so
	 * further broadcasts that arrive while the receiver is still registered show nothing.
	 * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
	 */
	private class BatteryReceiver extends BroadcastReceiver {	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(m_bBatteryTesting) {
	        	m_bBatteryTesting = false;
	        	showChargeTestInfo(intent, action);
	        }
	        
	        if(m_bTemperature) {
	        	m_bTemperature = false;
	        	showTemperatureInfo(intent, action);
	        }
	    }
	}
	
	/**
	 * Finds str's index in CommonTestStrings and runs the test at that index, so the cases must
	 * follow that array's order. With no match, i ends equal to the array length; for example 25
	 * labels give 25, which has no case and does nothing.
	 */
	private void CommonTest(String str) {
		int i = 0;
		
		String commontest_item_text[] = getResources().getStringArray(R.array.CommonTestStrings);
		
		// The first match wins, so a duplicate label always runs the earlier test.
		for(i = 0; i<commontest_item_text.length; i++) {
			if (str.equals(commontest_item_text[i])) {
				break;
			}
		}
		
		Intent intent = new Intent();
		
		switch(i) {
		case 0 :
			speakandStorageTest();
			break;
		case 1 :
			SIMOrUIMCardTest();
			break;
		case 2 :
			cameraTest();
			break;
		case 3 :
			chargeTest();
			break;
		case 4 :
			powerTest();
			break;
		case 5 :
			vibrationTest();
			break;
		case 6 :
			LoopbackTest(true);
			break;
        case 7 :
			LoopbackTest(false);
			break;
        case 8:
        	// KeyTest receives mode 1 through the keytestmode extra.
        	intent.setClass(CITMain.this, KeyTest.class);
        	intent.putExtra("keytestmode", 1);
			startActivity(intent);
			break;
        case 9:
        	intent.setClass(CITMain.this, MotionSenorTest.class);
        	startActivity(intent);
        	break;
        case 10:
        	intent.setClass(CITMain.this, MagneticTest.class);
        	startActivity(intent);
        	break;
        case 11:
        	wifitest();
        	break;
        case 12:
        	bluetoothtest();
        	break;
        case 13:
        	intent.setClass(CITMain.this, LCDTest.class);
        	startActivity(intent);
        	break;
        case 14:
        	intent.setClass(CITMain.this, TouchTest.class);
        	startActivity(intent);
        	break;
        case 15:
        	temperatureTest();
        	break;
        case 16:
        	intent.setClass(CITMain.this, GPSTest.class);
        	startActivity(intent);
        	break;
        case 17:
        	// The FM test is an activity in another package, addressed by its explicit package and
        	// class name.
        	intent.setComponent(new ComponentName(
					"com.broadcom.bt.app.fm",
					"com.broadcom.bt.app.fm.rx.FMTest"));
			startActivity(intent);
        	break;
        case 18:
		    // Start the format and factory reset service
			Intent mIntent = new Intent("com.android.internal.os.storage.FORMAT_EMMC_AND_FACTORY_RESET");
			// An explicit component sends the intent straight to the storage formatter service; no
			// confirmation dialog is shown before it starts.
			mIntent.setComponent(ExternalStorageFormatter.COMPONENT_NAME);
		    startService(mIntent);
		    break;
        case 19:
        	intent.setClass(CITMain.this, Version.class);
			startActivity(intent);
        	break;
		case 20:
		    intent.setClass(CITMain.this, LightSenor.class);
		    startActivity(intent);
		    break;
	    case 21:
		    intent.setClass(CITMain.this, ProximitySenor.class);
		    startActivity(intent);
		    break;
	    case 23:
		    intent.setClass(CITMain.this, TouchpanelTest.class);
		    startActivity(intent);
		    break;
	    case 24:
		    intent.setClass(CITMain.this, KeyboardLED.class);
		    startActivity(intent);
		    break;
		default:
			break;
		}
		
	}
	
	/**
	 * The player is set to null after release so that onStop's null check skips it. The music
	 * volume saved before playback is then restored. The player is null where test.mp3 could not
	 * be played.
	 */
	private class AudioLis implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
			
			am.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentMusicVolume, 0);
		}
	}

	/**
	 * Rows 0–3 each set CITtype to position plus one and open CITAuto; every later row goes to
	 * CommonTest.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		switch (position) {
		case 0:
			CITtype = 1;	
			intent.setClass(CITMain.this, CITAuto.class);
			startActivity(intent);
			break;
		case 1:
			CITtype = 2;
        	intent.setClass(CITMain.this, CITAuto.class);
			startActivity(intent);
			break;
        case 2:
        	CITtype = 3;
        	intent.setClass(CITMain.this, CITAuto.class);
			startActivity(intent);
        	break;
        case 3:
        	CITtype = 4;
        	intent.setClass(CITMain.this, CITAuto.class);
			startActivity(intent);
        	break;
		default: 
			// Later rows pass their label, not their position, so the test chosen depends on the
			// order of CommonTestStrings rather than the list order.
			CommonTest(testTypeStrings[position]);
			break;
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Loads the list, creates the shared receiver and audio manager, and clears the battery flags.
	 * It also reads the secure adb_enabled setting and turns it on when it was 0, keeping the old
	 * value in bUsbDebug.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		getListItems();
		mNv = new QcNvItems();		
		
		m_bBatteryTesting = false;
		m_bTemperature = false;
		batteryStatus = "";
		mBatteryInfoReceiver = new BatteryReceiver();
		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// Writing a Settings.Secure value needs the WRITE_SECURE_SETTINGS permission, which is
		// granted only to system apps.
		bUsbDebug = Settings.Secure.getInt(getContentResolver(), "adb_enabled", 0);  
		if( bUsbDebug == 0 )
		{
			Settings.Secure.putInt(getContentResolver(), "adb_enabled", 1);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Turns the setting back off only when onCreate found it off, so a device that already had
		// it on keeps it on.
		if( bUsbDebug == 0 )
		{
			Settings.Secure.putInt(getContentResolver(), "adb_enabled", 0); 
		}
		
		super.onDestroy();
	}
	
	/**
	 * Stops looping music, restoring the music volume, ongoing vibration and the open test dialog,
	 * so none of them outlive the visible screen.
	 */
	@Override
	protected void onStop() {
		if(mp != null&&mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentMusicVolume, 0);
		}
		if(vibrator != null)
			vibrator.cancel();
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onRestart() {
	
		super.onRestart();
	}
	
	/**
	 * Copies TestTypeStrings into Items and binds them to a plain text list; the text filter lets
	 * typing narrow the rows shown.
	 */
	private void getListItems() {
        testTypeStrings = getResources()
            .getStringArray(R.array.TestTypeStrings);
		
		for (int i = 0; i < testTypeStrings.length; ++i) {
			Items.add(testTypeStrings[i]);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, Items);

		setListAdapter(adapter);
		getListView().setTextFilterEnabled(true);
	}

	/**
	 * Plays test.mp3 from the root of external storage in a loop at full music volume. A removed
	 * card or a missing file gives a message dialog instead, and any other storage state shows
	 * nothing. A player still playing from an earlier run is stopped first.
	 */
	private void speakandStorageTest() {
		if(mp != null&&mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
		}
		AlertDialog.Builder builder;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_REMOVED)) {
			builder = new AlertDialog.Builder(CITMain.this).setTitle(
								                    R.string.test_item_speak);
			String text = getString(R.string.speak_test_hasnot_sdcard);
			builder.setMessage(text);
			mDialog = builder.setPositiveButton(R.string.alert_dialog_ok, null)
					.create();
			mDialog.show(); 
		} else {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				String path_music = android.os.Environment
						.getExternalStorageDirectory().toString()
						+ "/test.mp3";
				File file_music = new File(path_music);
				if (!file_music.exists()) {
					builder = new AlertDialog.Builder(CITMain.this).setTitle(
							R.string.test_item_speak);
					String text = getString(R.string.speak_test_hasnot_sdcard_file);
					builder.setMessage(text);
					mDialog = builder.setPositiveButton(
							R.string.alert_dialog_ok, null).create();
					mDialog.show();
				} else {
					//检查当前的音频通道及音量
					int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC );
					// The current level is saved before raising it to the maximum, so AudioLis or
					// onStop can restore it.
					nCurrentMusicVolume = am.getStreamVolume( AudioManager.STREAM_MUSIC );
					//设置当前通道和音量
					am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
										
					Uri uri = Uri.parse(path_music);
					// Returns a prepared player or null; the dialog is shown either way.
					mp = MediaPlayer.create(CITMain.this, uri);
					AlertDialog.Builder b = new AlertDialog.Builder(CITMain.this).setTitle(R.string.test_item_speak);
					String s = getString(R.string.speak_test_message);
					b.setMessage(s);
					mDialog = b.setPositiveButton(
							R.string.alert_dialog_ok, new AudioLis()).create();
					mDialog.show();

					// Loops until the dialog's OK stops the player, or until onStop does. create
					// returns null for a file that can't be played.
					if (mp != null) {
						mp.setLooping(true);
						mp.start();
					}
				}
			}
		}
	}
	

	/**
	 * Set on the first vibration test; onStop cancels it whenever it is set.
	 */
	private Vibrator vibrator;
	/**
	 * Used by the speaker test; AudioLis, onStop or the next speaker test releases it and sets it
	 * to null.
	 */
	private MediaPlayer mp;

	private QcNvItems mNv; 

	/**
	 * One-shot flags that BatteryReceiver reads and clears.
	 */
	boolean m_bBatteryTesting;
	boolean m_bTemperature;
	private BroadcastReceiver mBatteryInfoReceiver;
	/**
	 * Last charge status text, kept from one broadcast to the next.
	 */
	String batteryStatus;
	/**
	 * Value of adb_enabled read in onCreate; 0 means onDestroy turns the setting off again.
	 */
	int bUsbDebug;
	AudioManager am;
    /**
     * Music volume saved before the loopback or speaker test raises it; both tests share it, so
     * the one that ran last decides the value restored.
     */
    int nCurrentMusicVolume;

}
