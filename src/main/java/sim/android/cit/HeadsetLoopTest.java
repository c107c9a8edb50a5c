/*
 * Runs a headset loopback test: a background thread records 8000 Hz stereo 16-bit PCM from the
 * microphone and plays it straight back on the music stream, and a level from each read drives a
 * meter. The record button moves state between 0 (idle) and 1 (looping) through onStateChanged,
 * which starts a new RecordThread or clears its run flag; the back key and onDestroy also stop a
 * running loop. The thread and the UI thread share audioTrack, the two channel gains and mVolume,
 * and the thread posts meter updates back through mHandler. A headset plug receiver enables or
 * disables the record and fail buttons. The success button is enabled once the level passes the
 * meter's pass threshold, and each outcome is returned as a test_result extra of 1 or 0.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class HeadsetLoopTest extends Activity implements View.OnClickListener {

    /**
     * Loop state: 0 idle, 1 looping. The sliders and the back key read it, and only onStateChanged
     * changes it.
     */
    public int state = 0;
    /**
     * Last level computed by the record thread; updateUI reads it on the UI thread after each
     * posted update.
     */
    public int mVolume = 0;
    /**
     * Latch that keeps the success button from being enabled more than once.
     */
    public boolean isSuccessEnabled = false;
    private AudioManager mAudioManager;
    VerticalSeekBar mSeekBarLeft;
    VerticalSeekBar mSeekBarRight;
    /**
     * Channel gains in the range 0.0 to 1.0, set by the sliders and applied by the record thread
     * when it starts playing.
     */
    public float LeftVolume;
    public float RightVolume;
    ImageButton mRecordButton;
    Button bt_success, bt_fail;
    TextView txtDescript;
    VUMeter mVUMeter;
    PowerManager.WakeLock mWakeLock;
    AudioTrack audioTrack;
    AudioRecord audioRecord;
    private RecordThread mRecordThread;
    /**
     * Music stream volume saved by the record thread before it forces its own level, and restored
     * when the loop ends.
     */
    public int nCurrentMusicVolume;
    /**
     * Minimum buffer sizes filled in by each RecordThread constructor; recBufSize is also the size
     * of every read.
     */
    int recBufSize;
    int playBufSize;
    /**
     * Sampled only once in onCreate; after that, plug changes reach the buttons only through
     * mheadSetReceiver.
     */
    private boolean isHeadsetOn = false;
    /**
     * Each RecordThread holds this lock for its whole run, so a loop restarted quickly waits until
     * the previous one has released its devices and restored the volume.
     */
    private Object audioDeviceLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_headsetloop);
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Created here but held only while looping: onStateChanged acquires it on start and
        // releases it on stop.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HeadsetLoopTest");
        AudioManager audiomanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (audiomanager.isWiredHeadsetOn()) {
            isHeadsetOn = true;
        }
        // Must come after the headset check, because the initial text and the fail button depend
        // on isHeadsetOn.
        initResourceRefs();
        // 接收耳机插拔Receiver
        this.registerReceiver(mheadSetReceiver,
                new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Looks up the views, wires the click listeners, sets the start-up enabled states and text,
     * and sets both sliders to full scale with matching gains of 1.0.
     */
    private void initResourceRefs() {
        mRecordButton = (ImageButton) findViewById(R.id.recordButton);
        bt_success = (Button) findViewById(R.id.btn_success);
        bt_fail = (Button) findViewById(R.id.btn_fail);
        txtDescript = (TextView) findViewById(R.id.textDescript);
        mRecordButton.setOnClickListener(this);
        bt_success.setOnClickListener(this);
        bt_fail.setOnClickListener(this);
        // Record stays disabled until the receiver sees a plug broadcast with state 1; success
        // stays disabled until updateUI sees a level above the pass threshold.
        mRecordButton.setEnabled(false);
        bt_success.setEnabled(false);
        // With no headset, fail is disabled as well, so no button can end the test until a headset
        // is plugged in.
        if (!isHeadsetOn) {
            bt_fail.setEnabled(false);
            txtDescript.setText(getString(R.string.headset_plug_warning));
        } else {
            txtDescript.setText(R.string.test_item_heakloopback);
        }
        mVUMeter = (VUMeter) findViewById(R.id.uvMeter);
        mVUMeter.setVolume(0);
        mSeekBarLeft = (VerticalSeekBar) findViewById(R.id.SeekBarLeft);
        mSeekBarLeft.setMax(100);
        mSeekBarLeft.setProgress(100);
        // Kept equal to progress 100 of 100, so the gain matches what the slider shows.
        LeftVolume = 1.0f;
        mSeekBarRight = (VerticalSeekBar) findViewById(R.id.SeekBarRight);
        mSeekBarRight.setMax(100);
        mSeekBarRight.setProgress(100);
        RightVolume = 1.0f;
        mSeekBarLeft
                .setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(
                            VerticalSeekBar verticalSeekBar) {
                        // The slider range 0..100 maps to a gain of 0.0..1.0; for example, 40
                        // gives 0.4. The gain is applied at once only while looping and the
                        // thread has its track. Otherwise it is kept and applied when the next
                        // loop starts.
                        float vol = (float) verticalSeekBar.getProgress()
                                / verticalSeekBar.getMax();
                        LeftVolume = vol;
                        if (state == 1 && audioTrack != null) {
                            audioTrack.setStereoVolume(LeftVolume, RightVolume);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                            VerticalSeekBar verticalSeekBar) {
                    }

                    @Override
                    public void onProgressChanged(
                            VerticalSeekBar verticalSeekBar, int progress,
                            boolean fromUser) {
                    }
                });

        mSeekBarRight
                .setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(
                            VerticalSeekBar verticalSeekBar) {
                        float vol = (float) verticalSeekBar.getProgress()
                                / verticalSeekBar.getMax();
                        RightVolume = vol;
                        // Uses the same rule as the left slider. Both gains are sent together, so
                        // the left channel keeps its stored value.
                        if (state == 1 && audioTrack != null) {
                            audioTrack.setStereoVolume(LeftVolume, RightVolume);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                            VerticalSeekBar verticalSeekBar) {
                    }

                    @Override
                    public void onProgressChanged(
                            VerticalSeekBar verticalSeekBar, int progress,
                            boolean fromUser) {
                    }
                });
    }

    @Override
    public void onClick(View button) {
        // Clicks on disabled buttons do nothing.
        if (!button.isEnabled())
            return;
        int id = button.getId();
        Bundle b = new Bundle();
        Intent intent = new Intent();
        // The record button toggles between starting and stopping the loop; any other button ends
        // the test.
        if (id == R.id.recordButton) {
            switch (state) {
                case 0:
                    Log.d("CIT", "start record");
                    onStateChanged(1);
                    break;
                case 1:
                    onStateChanged(0);
                    break;
            }
        } else {
            // Any button other than success, meaning fail, reports 0.
            if (id == R.id.btn_success) {
                b.putInt("test_result", 1);
            } else {
                b.putInt("test_result", 0);
            }
            intent.putExtras(b);
            // RESULT_OK is set in both cases; the pass or fail outcome is carried only by the
            // test_result extra.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Menu is swallowed. Back finishes the activity when idle, but while looping it only stops the
     * loop. Every other key goes to the default handling, and only that case can return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        boolean bRet = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                switch (state) {
                    case 0:
                        finish();
                        break;
                    case 1:
                        onStateChanged(0);
                        break;
                }
                break;
            default:
                bRet = super.onKeyDown(keyCode, keyevent);
                break;
        }
        return bRet;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        // The receiver is unregistered first, then a running loop is stopped so the wake lock is
        // released.
        unregisterReceiver(mheadSetReceiver);
        if (state == 1)
            onStateChanged(0);
        super.onDestroy();
    }

    /**
     * Runs on the UI thread through mUpdataResults. Success is enabled the first time mVolume
     * exceeds VUMeter.PASS_VOLUME and is never disabled again here.
     */
    private void updateUI() {
        mVUMeter.setVolume(mVolume);
        if (isSuccessEnabled == false && mVolume > VUMeter.PASS_VOLUME) {
            bt_success.setEnabled(true);
            isSuccessEnabled = true;
        }
    }

    /**
     * Built during activity construction on the main thread, so posted runnables run on the UI
     * thread.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdataResults = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    /**
     * Starting acquires the wake lock and runs a new thread. Stopping only clears that thread's
     * run flag, so the devices are released later, when its current read returns. The stop branch
     * relies on mRecordThread having been set by an earlier start.
     */
    public void onStateChanged(int newState) {
        if (newState == 1) {
            mWakeLock.acquire();
            state = 1;
            mRecordButton.setImageResource(R.drawable.stop);
            txtDescript.setText(getString(R.string.headloopback_test_message));
            // A Thread can be started only once, so each loop gets a fresh RecordThread.
            mRecordThread = new RecordThread();
            mRecordThread.start();
        } else {
            state = 0;
            mRecordButton.setImageResource(R.drawable.play);
            txtDescript.setText(getString(R.string.test_item_heakloopback));
            mRecordThread.pause();
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Owns one loop: it opens the recorder and player, copies each read into the player, computes
     * a level, and tears everything down when isRun is cleared.
     */
    class RecordThread extends Thread {

        /**
         * Volatile so that pause, called on the UI thread, is seen by the loop on this thread.
         */
        private volatile boolean isRun = false;

        /**
         * Runs on the UI thread. run saves the current music volume and forces it to 10 once it
         * holds the devices, and restores the saved value after the loop ends.
         */
        public RecordThread() {
            // Both sizes are the minimum for 8000 Hz stereo 16-bit PCM.
            recBufSize = AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            playBufSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Everything from saving the volume to restoring it happens under audioDeviceLock. The
         * loop runs until pause clears isRun or a read returns an error.
         */
        public void run() {
            Log.d("CIT", "Run");
            super.run();
            int bufferReadResult;
            byte[] buffer = new byte[recBufSize];
            synchronized (audioDeviceLock) {
                nCurrentMusicVolume = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                // Flag 0 changes the volume without showing any volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        8000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, recBufSize);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, playBufSize,
                        AudioTrack.MODE_STREAM);
                audioRecord.startRecording();
                audioTrack.play();
                // Applies the gains the sliders stored before this loop started.
                audioTrack.setStereoVolume(LeftVolume, RightVolume);
                while (isRun) {
                    // Blocks until up to recBufSize bytes are read, so pause takes effect only
                    // after this call returns.
                    bufferReadResult = audioRecord.read(buffer, 0, recBufSize);
                    // An error code (below 0) ends the loop; an empty read has no level.
                    if (bufferReadResult < 0)
                        break;
                    if (bufferReadResult == 0)
                        continue;
                    // Only the bytes actually read are written to the player.
                    byte[] tmpBuf = new byte[bufferReadResult];
                    System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
                    audioTrack.write(tmpBuf, 0, tmpBuf.length);
                    int v = 0;
                    // Each byte is squared on its own, not as a 16-bit sample, across the whole
                    // buffer. For a four-byte buffer fully read as 10, -10, 20 and -20, v is
                    // 100+100+400+400 = 1000 and mVolume is 1000 / 4 = 250.
                    for (int i = 0; i < buffer.length; i++) {
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。
                    mVolume = v / bufferReadResult;
                    Log.d("CIT", String.valueOf(mVolume));
                    // The meter and button changes must happen on the UI thread, so they are
                    // posted there.
                    mHandler.post(mUpdataResults);
                }
                // Releasing and then nulling the fields makes the slider listeners skip
                // setStereoVolume once the loop is gone.
                audioTrack.release();
                audioRecord.release();
                audioTrack = null;
                audioRecord = null;
                // Restores the level saved at the start, still under the lock, so a waiting loop
                // saves the restored value.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        nCurrentMusicVolume, 0);
            }
        }

        /**
         * Only clears the flag; the thread finishes its current read and then cleans up by itself.
         */
        public void pause() {
            isRun = false;
        }

        /**
         * Skips the start if this thread is already running. The flag is set here, before run, so
         * that a pause that comes before run reaches the loop is kept.
         */
        public void start() {
            if (!isRun) {
                isRun = true;
                super.start();
            }
        }

    }

    /**
     * Follows headset plug broadcasts to enable or disable record and fail and to show the
     * matching text.
     */
    private BroadcastReceiver mheadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String txtinfo = getString(R.string.test_item_heakloopback);
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                // This local state is the plug state from the broadcast, not the activity's loop
                // state. 1 means plugged, and a missing extra counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    bt_fail.setEnabled(true);
                    mRecordButton.setEnabled(true);
                    txtDescript.setText(txtinfo);
                } else {
                    txtinfo = getString(R.string.headset_plug_warning);
                    // Unplugging disables the buttons but does not stop a loop that is already
                    // running.
                    bt_fail.setEnabled(false);
                    mRecordButton.setEnabled(false);
                    txtDescript.setText(txtinfo);
                }

            }
        }
    };
}
