/*
 * Runs a hardware key test: an intent extra picks a list of key names, each name is matched by
 * index to a key code and a label, and one text line per key is shown. Key downs are consumed, and
 * each key release turns its line green. The success button is enabled once every listed key has
 * been released at least once, and fail or success returns test_result 0 or 1.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class KeyTest extends Activity implements View.OnClickListener {
    Button btn_success, btn_fail;
    private String[] allkeys, testkeys;

    private ArrayList<TextView> tvlist = new ArrayList<TextView>();
    /**
     * This array and allkeytxtid are indexed in parallel with the AllKeys string array, so their
     * order must match that resource.
     */
    private int[] allkeycode = new int[] { KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME };
    private int[] allkeytxtid = new int[] { R.string.headsethook,
            R.string.vup, R.string.vdown, R.string.menu, R.string.back,
            R.string.home };
    private int[] testkeycode;
    private TextView currentView;
    /**
     * Set to 1 for each test key released at least once. It is indexed like testkeycode and
     * tvlist.
     */
    private int[] keyCnt;

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.keytest);
        addWindowType();
        /* get keys that should test from intent */
        // A missing extra or 0 selects the PCBAKeys subset; any other value tests all keys.
        int keytestmode = getIntent().getIntExtra("keytestmode", 0);
        if (0 == keytestmode)
            testkeys = getResources().getStringArray(R.array.PCBAKeys);
        else
            testkeys = getResources().getStringArray(R.array.AllKeys);
        allkeys = getResources().getStringArray(R.array.AllKeys);
        keyCnt = new int[testkeys.length];
        testkeycode = new int[testkeys.length];

        /* set up textView list according to test keys */
        TextView dispkey;
        LinearLayout keylist = (LinearLayout) findViewById(R.id.test_key_listLinearLayout);
        // Each test key name must appear exactly once in AllKeys. Otherwise tvlist stops lining up
        // with testkeycode and keyCnt by index.
        for (int i = 0; i < testkeys.length; i++) {
            for (int j = 0; j < allkeys.length; j++) {
                if (testkeys[i].equals(allkeys[j])) {
                    testkeycode[i] = allkeycode[j];
                    dispkey = new TextView(this);
                    dispkey.setText(allkeytxtid[j]);
                    dispkey.setTextSize(24);
                    tvlist.add(dispkey);
                    keylist.addView(dispkey);
                }
            }
        }

        btn_success = (Button) findViewById(R.id.btn_success);
        btn_success.setOnClickListener(this);
        btn_fail = (Button) findViewById(R.id.btn_fail);
        btn_fail.setOnClickListener(this);

        // Only onKeyUp enables success, after every test key has been seen.
        btn_success.setEnabled(false);
    }

    public void onClick(View v) {
        int id = v.getId();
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
     * Consumes every key down, so keys like back, menu and volume do not act; all test handling
     * happens on key up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyevent) {
        boolean bHandle = false;
        // Clears the background of the line marked by the previous release.
        if (null != currentView)
            currentView.setBackgroundColor(Color.BLACK);
        if (keyCode != KeyEvent.KEYCODE_POWER) {
            int i = 0, j = 0;
            // A linear search that leaves i equal to the array length when the key is not under
            // test, which skips the marking below and returns false.
            for (; i < testkeycode.length; i++)
                if (testkeycode[i] == keyCode)
                    break;
            if (i < keyCnt.length && i >= 0) {
                keyCnt[i] = 1;
                // Green text marks a released key, and stays readable on the black background that
                // the next release gives it.
                tvlist.get(i).setTextColor(Color.GREEN);
                currentView = tvlist.get(i);
                // j reaches the length only if no entry is still 0. For example, with three test
                // keys and counts 1,1,0, j stops at 2 and success stays disabled.
                for (j = 0; j < keyCnt.length; j++)
                    if (0 == keyCnt[j])
                        break;
                if (j >= keyCnt.length)
                    btn_success.setEnabled(true);
                bHandle = true;
            }
        }
        return bHandle;
    }

    private void addWindowType() {
        Window win = getWindow();
        win.addFlags(0x80000000);
    }
}
