package de.melrato.ble.Utils;

public interface iLocationPermissionListener
{
    void onLocationPermissionResponse(int[] grantResults);
}
