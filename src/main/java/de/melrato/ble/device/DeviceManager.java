package de.melrato.ble.device;

import android.bluetooth.BluetoothDevice;

import de.melrato.ble.PluginLogger;
import de.melrato.ble.constants.PedoTranstekConstants;
import de.melrato.ble.constants.PedometerConstants;
import de.melrato.ble.scan.ScanRecordData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the devices a scan finds and connects them, one per address.
 */
public class DeviceManager
{
    private final Map<String, BLEDevice> devices = new HashMap<>();
    private List<Integer> deviceTypes = new ArrayList<>();
    private String macAddressToConnect;

    public void setDeviceTypes(List<Integer> deviceTypes)
    {
        this.deviceTypes = deviceTypes;
    }

    public void setMacAddressToConnect(String macAddressToConnect)
    {
        this.macAddressToConnect = macAddressToConnect;
    }

    /**
     * Creates and connects the device when its advertised service matches a requested type: 7 for
     * the Transtek pedometer, 8 for the band, and 9 for the band whose name holds "touch".
     *
     * @return true when the device was chosen
     */
    public boolean onDeviceFound(BluetoothDevice device, ScanRecordData data)
    {
        String address = device.getAddress();
        if(devices.containsKey(address) || (macAddressToConnect != null && !macAddressToConnect.equals(address)))
            return false;

        int type = 0;
        if(data.hasService(PedoTranstekConstants.UUID_PEDOTRANSTEK_SERV))
            type = 7;
        else if(data.hasService(PedometerConstants.UUID_PEDOMETER_SERV))
            type = data.name != null && data.name.toLowerCase().contains("touch") ? 9 : 8;

        if(!deviceTypes.contains(type))
            return false;

        PluginLogger.Log("Connecting device " + address + " of type " + type);
        BLEDevice bleDevice = type == 7 ? new PedoTranstekDevice(device, data) : new PedometerDevice(device, data);
        bleDevice.deviceType = type;
        devices.put(address, bleDevice);
        bleDevice.reconnect();
        return true;
    }

    public void clearDevices()
    {
        for(BLEDevice device : devices.values())
            device.close();
        devices.clear();
    }
}
