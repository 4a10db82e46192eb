package de.melrato.ble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the plug-in's values in the host activity's SharedPreferences. Service strings go to the
 * store that the notification service reads.
 */
public class SaveManager
{
    private static final String STORE = "BLEPlugin";
    public static final String SERVICE_STORE = "BLEPluginService";

    private static SharedPreferences store(String name)
    {
        return BLEPlugin.GetPlayerActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value)
    {
        store(STORE).edit().putString(key, value).apply();
    }

    public String getString(String key)
    {
        return store(STORE).getString(key, "");
    }

    public void saveInt(String key, int value)
    {
        store(STORE).edit().putInt(key, value).apply();
    }

    public int getInt(String key)
    {
        return store(STORE).getInt(key, 0);
    }

    public void saveServiceString(String key, String value)
    {
        store(SERVICE_STORE).edit().putString(key, value).apply();
    }
}
