package de.melrato.ble;

import android.util.Log;

public class PluginLogger
{
    private static final String TAG = "BLEPlugin";

    public static void Log(String message)
    {
        Log.i(TAG, message);
    }

    public static void Debug(String message)
    {
        Log.d(TAG, message);
    }
}
