/*
 * Lists device identification from Build in the shared auto-test result layout, for the tester to
 * accept or reject.
 */
package sim.android.cit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the model, Android release, build and baseband for the tester to check; success and fail
 * answer with test_result 1 or 0.
 */
public class Version extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the autotest_result layout, so the title, the description and both buttons are
        // found in it by id.
        setContentView(R.layout.autotest_result);
        ((TextView) findViewById(R.id.autotest_type)).setText("Version");
        ((TextView) findViewById(R.id.descript)).setText("Model: " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + "\nBuild: " + Build.DISPLAY
                + "\nBaseband: " + Build.getRadioVersion());
        ((Button) findViewById(R.id.btn_success)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_fail)).setOnClickListener(this);
    }

    public void onClick(View v) {
        Bundle b = new Bundle();
        Intent intent = new Intent();
        // Both buttons return RESULT_OK; the verdict is only in the extra, 1 for success and 0 for
        // fail, so the caller must read test_result rather than the result code.
        b.putInt("test_result", v.getId() == R.id.btn_success ? 1 : 0);
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }
}
