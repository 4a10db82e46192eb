package de.melrato.ble.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import de.melrato.vitadockpluslib.LocationManager;

/**
 * Opens the system's location settings and reports back to LocationManager when the user returns.
 */
public class LocationHelperActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationManager.LOCATION_SERVICE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == LocationManager.LOCATION_SERVICE_REQUEST_CODE)
        {
            LocationManager.SendLocationEnableResult();
            finish();
        }
    }
}
