package de.melrato.vitadockpluslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class PermissionHelper
{
    /**
     * Unless the app already has notification access, shows a dialog whose OK opens the
     * notification access settings.
     */
    public static void requestNotificationsPermissions(Activity activity, String title, String text)
    {
        if(NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.getPackageName()))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
            activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        builder.show();
    }
}
