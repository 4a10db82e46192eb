package de.melrato.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import de.melrato.ble.BLEPlugin;
import de.melrato.ble.PluginLogger;
import de.melrato.ble.Utils.BLEUtils;
import de.melrato.ble.scan.ScanRecordData;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Base of the device drivers: one connection to one device, driven by the subclass's gattCallback.
 */
abstract class BLEDevice extends BleManager<BleManagerCallbacks> implements BleManagerCallbacks
{
    /**
     * Pause before setCallbackWithDelay subscribes, in ms.
     */
    private static final long CALLBACK_DELAY = 500;

    protected int deviceType;
    protected BluetoothDevice bluetoothDevice;
    protected BleManagerGattCallback gattCallback;
    protected byte[] accumulatedData;
    protected boolean callbacksSet = false;

    BLEDevice(BluetoothDevice device, ScanRecordData data)
    {
        super(BLEPlugin.GetPlayerActivity());
        this.bluetoothDevice = device;
        setManagerCallbacks(this);
    }

    @Override
    protected BleManagerGattCallback getGattCallback()
    {
        return gattCallback;
    }

    protected void AddData(Data data)
    {
        accumulatedData = accumulatedData == null ? data.getValue() : BLEUtils.AddBytes(accumulatedData, data.getValue());
    }

    void reconnect()
    {
        connect(bluetoothDevice).enqueue();
    }

    protected void setCallback(BluetoothGattCharacteristic characteristic, DataReceivedCallback callback)
    {
        setNotificationCallback(characteristic).with(callback);
        enableNotifications(characteristic).enqueue();
    }

    protected void setCallbackWithDelay(BluetoothGattCharacteristic characteristic, DataReceivedCallback callback)
    {
        sleep(CALLBACK_DELAY).enqueue();
        setCallback(characteristic, callback);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) { PluginLogger.Debug("Connecting " + device.getAddress()); }

    @Override
    public void onDeviceConnected(BluetoothDevice device) { PluginLogger.Debug("Connected " + device.getAddress()); }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) { PluginLogger.Debug("Disconnecting " + device.getAddress()); }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) { PluginLogger.Debug("Disconnected " + device.getAddress()); }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) { PluginLogger.Debug("Link lost " + device.getAddress()); }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) { PluginLogger.Debug("Services discovered " + device.getAddress()); }

    @Override
    public void onDeviceReady(BluetoothDevice device) { PluginLogger.Debug("Ready " + device.getAddress()); }

    @Override
    public void onBondingRequired(BluetoothDevice device) { PluginLogger.Debug("Bonding required " + device.getAddress()); }

    @Override
    public void onBonded(BluetoothDevice device) { PluginLogger.Debug("Bonded " + device.getAddress()); }

    @Override
    public void onBondingFailed(BluetoothDevice device) { PluginLogger.Debug("Bonding failed " + device.getAddress()); }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) { PluginLogger.Log("Error " + errorCode + ": " + message); }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) { PluginLogger.Log("Device not supported " + device.getAddress()); }
}
