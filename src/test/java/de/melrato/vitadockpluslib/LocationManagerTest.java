/*
 * Tests the plugin's location helper against Robolectric's shadows: the permission dialogs and
 * their results, the background permission, turning location on through the settings screen, and
 * choosing the last known fix. Each test starts from a fresh singleton, a Robolectric activity set
 * as the plugin's player activity, and the shadowed system location service. Dialogs are read only
 * after the main looper has run its pending tasks. Permission results are fed in through
 * SendLocationPermissionResult rather than through the activity, and listeners added with
 * AddListener or AddEnableListener see them.
 */
package de.melrato.vitadockpluslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;

import de.melrato.ble.BLEPlugin;
import de.melrato.ble.Utils.LocationHelperActivity;
import de.melrato.ble.Utils.iLocationEnableListener;
import de.melrato.ble.Utils.iLocationPermissionListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest
{
    private Activity activity;
    private android.location.LocationManager system;
    private LocationManager manager;

    @Before
    public void setUp() throws ReflectiveOperationException
    {
        // Clears the private static instance by reflection, so each test gets a new manager with
        // the default texts and no listeners left over from an earlier test.
        Field instance = LocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager's dialogs, permission requests and started activities show up on this
        // activity's shadow, which the tests inspect.
        BLEPlugin.GetInstance().SetPlayerActivity(activity);
        system = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        manager = LocationManager.GetInstance();
    }

    private static AlertDialog dialog()
    {
        // Runs pending main-looper tasks first, so a dialog posted by the last call exists before
        // the latest one is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertDialog(String title, String message)
    {
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private void grant(String... permissions)
    {
        // Marks the permissions as held in the shadow application, so later permission checks see
        // them; it sends no permission result.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void permissionRequestAndResult()
    {
        // The texts come in pairs of title and message: request, denial, enable and background, as
        // the dialogs asserted below show.
        manager.SetMessages("Request", "Please allow", "Denied", "Not allowed", "Enable", "Turn it on", "Background", "Always allow");
        assertFalse(manager.isLocationAllowed());

        manager.requestLocationPermission();
        assertDialog("Request", "Please allow");
        // Dismissing the explanation dialog leads to the system request for fine and coarse
        // location under LOCATION_SERVICE_REQUEST_CODE2.
        dialog().dismiss();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(LocationManager.LOCATION_SERVICE_REQUEST_CODE2, request.requestCode);

        List<int[]> results = new ArrayList<>();
        // Each evaluation of results::add makes a distinct listener object, so only the one kept
        // in removed is taken out and exactly one result is expected.
        iLocationPermissionListener removed = results::add;
        manager.AddListener(results::add);
        manager.AddListener(removed);
        manager.RemoveListener(removed);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grants are applied before the result is sent; listeners receive the very array
        // passed here.
        LocationManager.SendLocationPermissionResult(granted);
        assertEquals(1, results.size());
        assertArrayEquals(granted, results.get(0));
        // An all-granted result opens no denial dialog, so the latest dialog is still the
        // dismissed request.
        assertFalse(dialog().isShowing());
        assertTrue(manager.isLocationAllowed());

        LocationManager.SendLocationPermissionResult(new int[] {PackageManager.PERMISSION_DENIED});
        assertDialog("Denied", "Not allowed");
        // isLocationAllowed turns false although the shadow still holds the grants, so it follows
        // the last result sent and not only the granted permissions.
        assertFalse(manager.isLocationAllowed());
    }

    @Test
    public void defaultTextsAndEmptyResultCountsAsDenied()
    {
        manager.requestLocationPermission();
        assertDialog("Android Location Access", "Please allow location access, Android needs it to detect Bluetooth devices.");
        dialog().dismiss();

        // An empty result array counts as denied and shows the default denial texts.
        LocationManager.SendLocationPermissionResult(new int[0]);
        assertDialog("Limited Functionality", "Since location access has not been granted, this app will not be able to discover Bluetooth devices");
    }

    @Test
    public void backgroundPermissionIsAskedUnlessGranted()
    {
        manager.SetMessages(null, null, null, null, null, null, "Background", "Always allow");
        manager.RequestBackgroundLocationPermission();
        assertDialog("Background", "Always allow");
        dialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Once the background permission is granted, the request shows no new dialog, so the
        // latest dialog is still the same object.
        AlertDialog before = dialog();
        manager.RequestBackgroundLocationPermission();
        assertEquals(before, dialog());
    }

    @Test
    public void enablingLocationThroughTheSettingsScreen()
    {
        manager.SetMessages(null, null, "Denied", "Location is off", "Enable", "Turn it on", null, null);
        shadowOf(system).setLocationEnabled(false);
        assertFalse(manager.isLocationEnabled());
        assertFalse(LocationManager.isLocationEnabled(activity));
        int[] calls = {0};
        // An array is used because the lambda may only capture effectively final locals; the count
        // must be exactly 1 after the settings round trip.
        manager.AddEnableListener(() -> calls[0]++);

        manager.requestLocationEnable();
        assertDialog("Enable", "Turn it on");
        // The positive button starts LocationHelperActivity rather than the settings screen
        // itself.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent helper = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationHelperActivity.class.getName(), helper.getComponent().getClassName());

        // Building the helper from the started intent runs its creation, which in turn starts the
        // location settings screen.
        LocationHelperActivity helperActivity = Robolectric.buildActivity(LocationHelperActivity.class, helper).setup().get();
        Intent settings = shadowOf(helperActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Location is switched on before the settings result is delivered, so the helper finds it
        // enabled, notifies the enable listener once and finishes.
        shadowOf(system).setLocationEnabled(true);
        shadowOf(helperActivity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, calls[0]);
        assertTrue(helperActivity.isFinishing());
        assertTrue(manager.isLocationEnabled());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void cancellingWhileLocationIsOffShowsTheDialog()
    {
        // Null texts keep the defaults: the denial dialog below shows the default title and
        // message.
        manager.SetMessages(null, null, null, null, "Enable", "Turn it on", null, null);
        shadowOf(system).setLocationEnabled(false);
        // Throws if it is ever called, so the test fails if RemoveEnableListener left it
        // registered.
        iLocationEnableListener listener = () -> { throw new AssertionError("removed listener called"); };
        manager.AddEnableListener(listener);
        manager.RemoveEnableListener(listener);

        manager.requestLocationEnable();
        // Cancelling while location is still off shows the denial dialog.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertDialog("Limited Functionality", "Since location access has not been granted, this app will not be able to discover Bluetooth devices");

        // A later request shows the enable dialog again, so cancelling doesn't block later
        // requests.
        manager.requestLocationEnable();
        assertDialog("Enable", "Turn it on");
    }

    @Test
    public void enableLocationAsksForPermissionThenOpensTheSettings()
    {
        shadowOf(system).setLocationEnabled(false);
        LocationManager.enableLocation();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Without the permissions, enableLocation both requests them and starts one activity for
        // result under LOCATION_SERVICE_REQUEST_CODE2; the null check below shows it starts only
        // one.
        assertEquals(LocationManager.LOCATION_SERVICE_REQUEST_CODE2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permissions held and location off, it opens the location settings for result
        // under LOCATION_SERVICE_REQUEST_CODE instead.
        LocationManager.enableLocation();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(LocationManager.LOCATION_SERVICE_REQUEST_CODE, settings.requestCode);

        shadowOf(system).setLocationEnabled(true);
        // With location already on, enableLocation starts no activity.
        LocationManager.enableLocation();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static Location fix(String provider, float accuracy)
    {
        Location location = new Location(provider);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAccuracy(accuracy);
        // All fixes share the same coordinates and the current time, so the tests tell them apart
        // by provider and accuracy alone.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void lastLocationIsTheMostAccurateOfTheEnabledProviders()
    {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(system).setLocationEnabled(true);
        // With location on but no provider enabled and no fix known, GetLocation returns null.
        assertNull(manager.GetLocation(activity));

        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // Passive is disabled, so only GPS at 25 m and network at 8 m compete, and the smaller
        // accuracy radius wins, giving 8.
        shadowOf(system).setProviderEnabled(android.location.LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(system).simulateLocation(fix(android.location.LocationManager.GPS_PROVIDER, 25));
        shadowOf(system).simulateLocation(fix(android.location.LocationManager.NETWORK_PROVIDER, 8));
        assertEquals(8, manager.GetLocation(activity).getAccuracy(), 0);

        shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        // Once network is disabled, its recorded fix no longer counts, leaving GPS at 25.
        assertEquals(25, manager.GetLocation(activity).getAccuracy(), 0);
    }
}
