package de.melrato.ble;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Stand-in: forwarding the phone's notifications to a touch band is not part of this code base.
 * When started, this service reads the band's address and notification command from the service
 * store and logs them.
 */
public class ANCSService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        SharedPreferences store = getSharedPreferences(SaveManager.SERVICE_STORE, MODE_PRIVATE);
        PluginLogger.Log("Notification service for " + store.getString("TOUCH_MAC", null) + " with command " + store.getString("TOUCH_COMMAND", null));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
