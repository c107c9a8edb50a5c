/*
 * Opens CITMain as a new task with the MAIN action whenever any broadcast reaches this receiver,
 * whatever its action or extras.
 */
package sim.android.cit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CITBroadcastReceiver extends BroadcastReceiver {

    @Override
      public void onReceive(Context context, Intent intent)
    {
        Intent newIntent = new Intent(Intent.ACTION_MAIN);
        newIntent.setClass(context, CITMain.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }
}
