package de.melrato.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Base64;

import de.melrato.ble.Utils.LocationHelperActivity;
import de.melrato.stubs.PedometerBand;
import de.melrato.stubs.StandInDevice;
import de.melrato.stubs.TranstekPedometer;
import de.melrato.vitadockpluslib.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, as Unity's C# side does it, against a stand-in device in range:
 * mvn test -Dtest=HostExample -Dexample.type=9 -Dexample.modes=3
 * (type 7, 8 or 9; modes comma-separated: 1 settings only, 3 pairing, 4 no notification hand-over).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        int type = Integer.getInteger("example.type", 8);
        List<Integer> modes = new ArrayList<>();
        for(String mode : System.getProperty("example.modes", "").split(","))
            if(!mode.isBlank()) modes.add(Integer.valueOf(mode.trim()));
        System.out.println("Device type " + type + ", modes " + modes);

        Host host = new Host(modes, type);
        host.print = true;
        StandInDevice device;
        if(type == 7)
        {
            byte[] password = {0x11, 0x22, 0x33, 0x44};
            if(!modes.contains(3)) // as an earlier pairing left it
                BLEPlugin.GetInstance().getSaveManager().saveString("TRANSTEK_PASSWORD", Base64.encodeToString(new byte[] {(byte) 0xa0, 0x11, 0x22, 0x33, 0x44}, Base64.DEFAULT));
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
            device = new TranstekPedometer("AA:BB:CC:DD:EE:07", "Pedometer 7", password, modes.contains(3), now - 2 * 86400000L, now - 86400000L, now - 1000);
        }
        else
        {
            PedometerBand band = new PedometerBand("AA:BB:CC:DD:EE:0" + type, type == 9 ? "Touch" : "Pedometer", 0, 2, 3);
            band.confirmPairing = !Boolean.getBoolean("example.unconfirmed");
            device = band;
        }
        host.scan();
        host.runUntil(() -> host.reported("ReportData"), Boolean.getBoolean("example.unconfirmed") ? 14 : 30);
        host.runUntil(() -> false, 1);
        System.out.println("device connected " + device.isConnected() + ", scanning " + !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Intent service = shadowOf(host.activity.getApplication()).getNextStartedService();
        if(service != null)
            System.out.println("notification dialog '" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "', service started: " + service.getComponent().getShortClassName());

        System.out.println("Location:");
        Activity activity = host.activity;
        LocationManager location = LocationManager.GetInstance();
        location.SetMessages("Location", "Allow location to find devices", "Limited", "Devices can't be found", "Location off", "Turn location on", "Background", "Allow location always");
        System.out.println("allowed " + location.isLocationAllowed() + ", enabled " + location.isLocationEnabled());
        location.requestLocationPermission();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        location.AddListener(results -> System.out.println("permission results " + Arrays.toString(results)));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager.SendLocationPermissionResult(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        android.location.LocationManager system = activity.getSystemService(android.location.LocationManager.class);
        shadowOf(system).setLocationEnabled(false);
        location.AddEnableListener(() -> System.out.println("location enabled " + location.isLocationEnabled()));
        location.requestLocationEnable();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity helper = Robolectric.buildActivity(LocationHelperActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent settings = shadowOf(helper).getNextStartedActivity();
        shadowOf(system).setLocationEnabled(true);
        shadowOf(helper).receiveResult(settings, Activity.RESULT_OK, null);

        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(system).simulateLocation(fix);
        System.out.println("allowed " + location.isLocationAllowed() + ", last location " + location.GetLocation(activity));
    }
}
