/*
 * Displays whether the GPS provider is enabled and, when a fix is known, its latitude and
 * longitude, as one block of large text. Updates are requested in onResume and removed in onPause,
 * so fixes arrive only while the screen is in front. onResume also passes the last known fix
 * straight to onLocationChanged, so text appears before any new fix.
 */
package sim.android.cit;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows whether GPS is on and the latest GPS location, for the tester to judge.
 */
public class GPSTest extends Activity implements LocationListener {
    TextView txt_info;
    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txt_info = new TextView(this);
        txt_info.setTextSize(22);
        setContentView(txt_info);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // getLastKnownLocation may return null; onLocationChanged then shows only the on/off line.
        onLocationChanged(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(this);
    }

    public void onLocationChanged(Location location) {
        String info = getString(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? R.string.gps_on : R.string.gps_off);
        if (location != null)
            info += "\n" + location.getLatitude() + ", " + location.getLongitude();
        txt_info.setText(info);
    }
}
