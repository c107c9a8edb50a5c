/*
 * Runs a microphone loopback test that starts as soon as the activity is created. onCreate saves
 * the music volume, forces it to 10, switches the audio mode to in-call and starts one
 * RecordThread, which copies each microphone read into a player on the music stream until paused.
 * onStop pauses the thread and restores the mode and the saved volume. There is no level meter, so
 * either button may be pressed at any time to return test_result 1 or 0.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MicLoopTest extends Activity implements View.OnClickListener {

	Button bt_success, bt_fail;
	private AudioManager mAudioManager;
	TextView micloopback_message;
	public int mVolume = 0;
	public boolean flag = false;
	public float LeftVolume = 1.0f;
	public float RightVolume = 1.0f;
	PowerManager.WakeLock mWakeLock;
	AudioTrack audioTrack;
	AudioRecord audioRecord;
	private RecordThread mRecordThread;
	public int nCurrentMusicVolume;
	/**
	 * Computed in onCreate before the thread starts, and read by run for its buffer and read size.
	 */
	int recBufSize;
	int playBufSize;
	/**
	 * Held by the thread for its whole device lifetime, from creating the recorder and player to
	 * releasing them.
	 */
	private Object audioDeviceLock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_micloop);
		// Get an instance of the PowerManager
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MicLoopTest");

		bt_success = (Button) findViewById(R.id.btn_success);
		bt_fail = (Button) findViewById(R.id.btn_fail);
		bt_success.setOnClickListener(this);
		bt_fail.setOnClickListener(this);

		micloopback_message = (TextView) findViewById(R.id.micloopback);
		recBufSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		playBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The previous music volume is saved here before it is forced to 10; onStop restores it.
		nCurrentMusicVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// Reset to MODE_NORMAL in onStop.
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);

		// The thread is started only here, so once onStop has paused it, the loop does not run
		// again in this activity instance.
		mRecordThread = new RecordThread();
		mRecordThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View button) {
		int id = button.getId();
		Bundle b = new Bundle();
		Intent intent = new Intent();
		if (id == R.id.btn_success) {
			b.putInt("test_result", 1);
		} else {
			b.putInt("test_result", 0);
		}
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Pausing only clears the flag, so the mode and volume can be restored while the thread is
	 * still finishing its last read.
	 */
	public void onStop() {
		mRecordThread.pause();
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentMusicVolume, 0);
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	class RecordThread extends Thread {
		private volatile boolean isRun = false;

		public RecordThread() {
		}

		/**
		 * Opens the recorder and player, then passes each read straight to the player until isRun
		 * is cleared or a read returns an error, and finally releases both devices.
		 */
		public void run() {
			super.run();
			synchronized (audioDeviceLock) {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						8000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, recBufSize);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, playBufSize,
						AudioTrack.MODE_STREAM);
				byte[] buffer = new byte[recBufSize];
				audioRecord.startRecording();
				audioTrack.play();
				// Both gains stay at their initial 1.0 here, because nothing in this activity
				// changes them.
				audioTrack.setStereoVolume(LeftVolume, RightVolume);
				while (isRun) {
					int bufferReadResult = audioRecord.read(buffer, 0,
							recBufSize);
					// An error code (below 0) ends the loop.
					if (bufferReadResult < 0)
						break;
					byte[] tmpBuf = new byte[bufferReadResult];
					System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
					audioTrack.write(tmpBuf, 0, tmpBuf.length);
				}
				audioTrack.release();
				audioTrack = null;
				audioRecord.release();
				audioRecord = null;
			}
		}

		/**
		 * Only clears the flag; run notices it after its current read returns.
		 */
		public void pause() {
			isRun = false;
		}

		/**
		 * Skips the start if the loop is already running. The flag is set here, before run, so
		 * that a pause that comes before run reaches the loop is kept.
		 */
		public void start() {
			if (!isRun) {
				isRun = true;
				super.start();
			}
		}

	}

}
