package de.melrato.vitadockpluslib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.melrato.ble.BLEPlugin;
import de.melrato.ble.PluginLogger;
import de.melrato.ble.Utils.LocationHelperActivity;
import de.melrato.ble.Utils.iLocationEnableListener;
import de.melrato.ble.Utils.iLocationPermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Starting with Android 6, access to location services must be explicitly granted by the user
 */
public class LocationManager
{
    /**
     * Request code for PERMISSION_REQUEST_COARSE_LOCATION
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Instance of this singleton class
     */
    private static LocationManager instance;

    /**
     * Return the Instance of this singleton class. Creates one if there isn't one yet
     *
     * @return Instance
     */
    public static LocationManager GetInstance()
    {
        // Created lazily on first call. Until then the static senders see a null instance and use
        // their built-in English texts.
        if(instance == null)
            instance = new LocationManager();

        return instance;
    }

    /**
     * Text and title for dialog when asking for permission on android 6+
     */
    private String android6PermissionRequestText, android6PermissionRequestTitle;

    /**
     * Text and title for dialog shown when location access was not granted or location is not enabled
     */
    private String android6PermissionDeniedText, android6PermissionDeniedTitle;

    /**
     * String for message asking to enable location on Android 6+
     */
    private String android6LocationEnableText, android6LocationEnableTitle;

    /**
     * String for message asking for background location permission on Android 10+
     */
    private String android10BackgroundEnableText, android10BackgroundEnableTitle;

    /**
     * Flag to keep track of the location dialogs
     */
    private boolean dialogShown = false;

    /**
     * Null arguments are accepted. Request and denied texts fall back to defaults, while enable
     * and background dialogs show whatever is stored.
     */
    public void SetMessages(
        String android6PermissionRequestTitle,
        String android6PermissionRequestText,
        String android6PermissionDeniedTitle,
        String android6PermissionDeniedText,
        String android6LocationEnableTitle,
        String android6LocationEnableText,
        String android10BackgroundEnableTitle,
        String android10BackgroundEnableText
    )
    {
        this.android6PermissionDeniedText = android6PermissionDeniedText;
        this.android6PermissionDeniedTitle = android6PermissionDeniedTitle;

        this.android6PermissionRequestText = android6PermissionRequestText;
        this.android6PermissionRequestTitle = android6PermissionRequestTitle;

        this.android6LocationEnableText = android6LocationEnableText;
        this.android6LocationEnableTitle = android6LocationEnableTitle;

        this.android10BackgroundEnableText = android10BackgroundEnableText;
        this.android10BackgroundEnableTitle = android10BackgroundEnableTitle;
    }


    public void RequestBackgroundLocationPermission()
    {
        Log.d("Location", "Requesting background permission with android version " + Build.VERSION.SDK_INT);
        // ACCESS_BACKGROUND_LOCATION exists only from API 29. Older versions return without a
        // dialog.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;

        if (ContextCompat.checkSelfPermission(BLEPlugin.GetPlayerActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return;


        Log.d("Location", "Requesting background permission");
        AlertDialog.Builder builder = new AlertDialog.Builder(BLEPlugin.GetPlayerActivity());
        builder.setTitle(android10BackgroundEnableTitle);
        builder.setMessage(android10BackgroundEnableText);

        builder.setPositiveButton(android.R.string.ok, null);

        // The permission request fires on dismissal, so OK, back or an outside tap all lead to the
        // system prompt.
        builder.setOnDismissListener( (e) ->
        {
            dialogShown = false;
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            BLEPlugin.GetPlayerActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), LOCATION_SERVICE_REQUEST_CODE2);
        });

        builder.show();
    }

    public boolean isLocationAllowed()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //the ACCESS_BACKGROUND_LOCATION permission was introduced in API29, onwards Android 10 (Q)
            if(ContextCompat.checkSelfPermission(BLEPlugin.GetPlayerActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BLEPlugin.GetPlayerActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return false;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The saved flag short-circuits the background check. It is written by
                // SendLocationPermissionResult.
                if(BLEPlugin.GetInstance().getSaveManager().getInt("background_location_allowed") == 1)
                    return true;

                // For Android 10 and above, this is where we check for background location permission
                if(ContextCompat.checkSelfPermission(BLEPlugin.GetPlayerActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
            return true;
        }
        else
            return true;
    }

    /**
     * Ask for location permissions.
     *
     * Shows a dialog to explain and asks for location permissions
     *
     */
    public void requestLocationPermission()
    {
        // This flag is shared with requestLocationEnable, so only one of the two dialogs can be
        // open at a time.
        if(dialogShown)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(BLEPlugin.GetPlayerActivity());

        // Missing texts get English defaults here and the defaults are kept in the fields. The
        // enable and background dialogs have no such defaults.
        if(android6PermissionRequestTitle == null)
            android6PermissionRequestTitle = "Android Location Access";
        if(android6PermissionRequestText == null)
            android6PermissionRequestText =  "Please allow location access, Android needs it to detect Bluetooth devices.";

        builder.setTitle(android6PermissionRequestTitle);
        builder.setMessage(android6PermissionRequestText);

        builder.setPositiveButton(android.R.string.ok, null);

        builder.setOnDismissListener( (e) ->
        {
            dialogShown = false;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                ArrayList<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                BLEPlugin.GetPlayerActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), LOCATION_SERVICE_REQUEST_CODE2);
            }
        });

        builder.show();
        // Set after show(). It is cleared again in the dismiss listener.
        dialogShown = true;
    }

    /**
     * Checks if Location is enabled in System.Settings. Only works on Android 6+
     *
     * @return true if enabled or Android 5 or lower is used
     */
    public boolean isLocationEnabled()
    {
        // Reads only the secure setting on every version, unlike the static overload, which uses
        // LocationManager on API 28+.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try {
                locationMode = Settings.Secure.getInt(
                        BLEPlugin.GetPlayerActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is absent, locationMode stays OFF and the method returns false.
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return true;
    }

    public void requestLocationEnable()
    {
        if(dialogShown)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(BLEPlugin.GetPlayerActivity());

        builder.setTitle(instance.android6LocationEnableTitle);
        builder.setMessage(instance.android6LocationEnableText);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
        {
            // Clears the flag before opening LocationHelperActivity. The user then enables
            // location from that activity.
            dialogShown = false;
            // Show location settings when the user acknowledges the alert dialog
            Intent intent = new Intent(BLEPlugin.GetPlayerActivity(), LocationHelperActivity.class);
            BLEPlugin.GetPlayerActivity().startActivity(intent);
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
        {
            // Cancelling reports immediately. The result dialog appears if location is still off.
            SendLocationEnableResult();
        });

        // Cancel, back or an outside tap close the dialog too, so the flag is cleared on dismissal.
        builder.setOnDismissListener( (e) -> dialogShown = false);

        builder.show();
        dialogShown = true;
    }


    /**
     * ArrayList of registered iLocationPermissionListeners
     */
    private List<iLocationPermissionListener> listeners;

    /**
     * Add a Listener
     *
     * @param listener Listener to be added to main listener list
     */
    public void AddListener(iLocationPermissionListener listener)
    {
        if(listeners == null)
            listeners = new ArrayList<>();

        listeners.add(listener);
    }

    /**
     * Remove a Listener from main listener list
     *
     * @param listener Listener to be removed
     */
    public void RemoveListener(iLocationPermissionListener listener)
    {
        // Removing before any Add throws on the null list. That exception is deliberately ignored.
        try
        {
            listeners.remove(listener);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * ArrayList of registered iLocationEnableListeners
     */
    private List<iLocationEnableListener> enableListeners;

    /**
     * Add a Listener
     *
     * @param listener Listener to be added to main listener list
     */
    public void AddEnableListener(iLocationEnableListener listener)
    {
        if(enableListeners == null)
            enableListeners = new ArrayList<>();

        enableListeners.add(listener);
    }

    /**
     * Remove a Listener from main listener list
     *
     * @param listener Listener to be removed
     */
    public void RemoveEnableListener(iLocationEnableListener listener)
    {
        // Same as RemoveListener: a null list is ignored.
        try
        {
            enableListeners.remove(listener);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Send the LocationPermission result to all registered listeners
     * @param grantResults parameter that was passed by onRequestPermissionsResult
     */
    public static void SendLocationPermissionResult(int[] grantResults)
    {
        // Stores 1 when the first result is granted and 0 otherwise. While it is 1,
        // isLocationAllowed on Android 10+ returns true once coarse and fine are granted, without
        // checking the background permission.
        BLEPlugin.GetInstance().getSaveManager().saveInt("background_location_allowed", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
        try
        {    // dont throw an exception here if there are none
            // If the singleton was never created or no listener was ever added, this loop throws.
            // The catch swallows it so the denied dialog below still runs.
            for(iLocationPermissionListener listener: instance.listeners)
                listener.onLocationPermissionResponse(grantResults);
        }
        catch (Exception ex)
        {
        }

        // Only the first entry decides. For the request built in requestLocationPermission, index
        // 0 is FINE, so a granted COARSE alone still shows the dialog. An empty array, which the
        // platform delivers when the request is interrupted, counts as denied.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            return;

        String message = "Since location access has not been granted, this app will not be able to discover Bluetooth devices";
        String title = "Limited Functionality";
        if(instance != null)
        {
            if(instance.android6PermissionDeniedTitle != null)
                title = instance.android6PermissionDeniedTitle;
            if(instance.android6PermissionDeniedText != null)
                message = instance.android6PermissionDeniedText;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BLEPlugin.GetPlayerActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        // An empty dismiss handler. Closing this dialog starts no further request.
        builder.setOnDismissListener( e-> {});
        builder.show();
    }

    /**
     * Notify all registered enable listeners and show a dialog if location is still not enabled
     */
    public static void SendLocationEnableResult()
    {
        try
        {    // dont throw an exception here if there are none
            // Same as above: a missing instance or enableListeners list throws here and is
            // ignored, so the recheck below still happens.
            for(iLocationEnableListener listener: instance.enableListeners)
                listener.onLocationEnableResponse();
        }
        catch (Exception ex)
        {
        }

        // Listeners are notified first. The dialog only follows if the system still reports
        // location off after the user returned or cancelled.
        if(isLocationEnabled(BLEPlugin.GetPlayerActivity()))
            return;

        try
        {
            String message = "Since location access has not been granted, this app will not be able to discover Bluetooth devices";
            String title = "Limited Functionality";
            if(instance != null)
            {
                if(instance.android6PermissionDeniedTitle != null)
                    title = instance.android6PermissionDeniedTitle;
                if(instance.android6PermissionDeniedText != null)
                    message = instance.android6PermissionDeniedText;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(BLEPlugin.GetPlayerActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener( e-> {});
            builder.show();
        }
        catch(Exception ex)
        {
            // Dialog failures, for example with no foreground activity, are only logged.
            PluginLogger.Debug(ex.getMessage());
        }


    }

    /**
     * Permission requests use 14442 and the settings screen uses 14443. The activity's result
     * callbacks tell the two flows apart by these codes.
     */
    public static final int LOCATION_SERVICE_REQUEST_CODE = 14443;
    public static final int LOCATION_SERVICE_REQUEST_CODE2 = 14442;

    public static void enableLocation()
    {
        // first, request permission if needed
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(BLEPlugin.GetPlayerActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BLEPlugin.GetPlayerActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Both permissions checked above are requested. The method returns here, so the
                // settings screen is only reached on a later call once both are granted.
                ActivityCompat.requestPermissions(BLEPlugin.GetPlayerActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_SERVICE_REQUEST_CODE2);
                return;
            }
            // Does nothing below Android 6, or when location is already on.
            if(!isLocationEnabled(BLEPlugin.GetPlayerActivity()))
            {
                // second, if not enabled yet show intent to enable location
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                BLEPlugin.GetPlayerActivity().startActivityForResult(locationIntent, LOCATION_SERVICE_REQUEST_CODE);
            }

        }
    }

    public static boolean isLocationEnabled(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // LocationManager.isLocationEnabled exists from API 28. Older versions read the
            // LOCATION_MODE secure setting instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                try
                {
                    android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    return locationManager.isLocationEnabled();
                }
                catch(Exception ex)
                {
                    // Any failure, for example a null service, counts as disabled.
                    return false;
                }
            }
            else
            {
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try
                {
                    locationMode = Settings.Secure.getInt(
                            context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                }
                catch (Settings.SettingNotFoundException e)
                {
                    // A missing setting leaves LOCATION_MODE_OFF, so the result is false.
                    e.printStackTrace();
                }

                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }

        }
        // Below Android 6 location is treated as enabled.
        return true;
    }

    @SuppressLint("MissingPermission")
    public Location GetLocation(Context context)
    {
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PluginLogger.Debug("Getting location with " + locationManager);
        try
        {
            // true limits the list to enabled providers. A disabled provider's old fix is never
            // considered.
            List<String> providers = locationManager.getProviders(true);
            Location bestLocation = null;
            for (String provider : providers)
            {
                Location l = locationManager.getLastKnownLocation(provider);
                PluginLogger.Debug("Got location " + l + " for provider " + provider);
                if (l == null) {
                    continue;
                }
                // getAccuracy is an error radius, so smaller is better. With fixes of 25 m and 8
                // m, the 8 m one wins.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
            // Null when no enabled provider has a cached fix.
            return bestLocation;
        }
        catch(SecurityException ex)
        {
            // Thrown when location permission is missing. The method then returns null instead of
            // a location.
            PluginLogger.Debug(ex.getMessage());
        }
        return null;
    }
}
