package de.melrato.ble.scan;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a device advertises: its name and its service UUIDs.
 */
public class ScanRecordData
{
    public final String name;
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();

    public ScanRecordData(ScanResult result)
    {
        String advertisedName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        name = advertisedName != null ? advertisedName : result.getDevice().getName();
        if(result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null)
            serviceUuids.addAll(result.getScanRecord().getServiceUuids());
    }

    public boolean hasService(UUID uuid)
    {
        return serviceUuids.contains(new ParcelUuid(uuid));
    }
}
