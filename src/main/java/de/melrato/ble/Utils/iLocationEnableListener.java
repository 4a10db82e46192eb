package de.melrato.ble.Utils;

public interface iLocationEnableListener
{
    void onLocationEnableResponse();
}
