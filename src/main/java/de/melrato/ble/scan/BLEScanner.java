package de.melrato.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import de.melrato.ble.BLEPlugin;
import de.melrato.ble.PluginLogger;

/**
 * Scans for Bluetooth LE devices and hands each result to the device manager until one is chosen.
 */
public class BLEScanner extends ScanCallback
{
    public void Scan()
    {
        PluginLogger.Log("Starting scan");
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(this);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        if(BLEPlugin.GetInstance().getDeviceManager().onDeviceFound(result.getDevice(), new ScanRecordData(result)))
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this);
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        PluginLogger.Log("Scan failed " + errorCode);
    }
}
