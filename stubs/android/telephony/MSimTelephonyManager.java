/*
 * Stand-in for the device framework's dual-SIM telephony service, which the host lacks. It hands
 * on to the host's TelephonyManager; whoever starts the app registers it as the system service
 * "phone_msim", which also makes it the one getDefault() returns.
 */
package android.telephony;

import android.content.Context;

public class MSimTelephonyManager {
    private static MSimTelephonyManager sDefault;
    private final TelephonyManager mTelephonyManager;

    public MSimTelephonyManager(Context context) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sDefault = this;
    }

    public static MSimTelephonyManager getDefault() {
        return sDefault;
    }

    public int getSimState(int slot) {
        return mTelephonyManager.getSimState(slot);
    }

    /** The network type of one subscription; a host with one telephony answers for both. */
    public int getNetworkType(int subscription) {
        TelephonyManager forSubscription = mTelephonyManager.createForSubscriptionId(subscription);
        return (forSubscription != null ? forSubscription : mTelephonyManager).getNetworkType();
    }
}
