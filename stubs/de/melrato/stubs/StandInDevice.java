/*
 * The constructor registers the device with Robolectric's shadows: a name, a GATT connection
 * interceptor, and a scan result whose record holds the complete local name (type 0x09) and the
 * 128-bit service UUID (type 0x07). Each new connection wraps the app's callback: writes are
 * logged and passed to the app before onWrite runs, and subscriptions reach onSubscribed. Replies
 * queued for one connection are skipped once gatt has changed.
 */
package de.melrato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth LE device in range, over Robolectric's Bluetooth shadows. It advertises
 * its name and service to every scan, accepts connections, sees every write and subscription, and
 * answers with notifications, one after the other, each a short moment later.
 */
public abstract class StandInDevice
{
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long REPLY_DELAY = 10;

    protected final BluetoothDevice device;
    public final BluetoothGattService service;
    /** Every command the phone wrote, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private long nextReply;

    protected StandInDevice(String address, String name, UUID serviceUuid)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(name.length() + 1);
        advertisement.write(0x09);
        advertisement.writeBytes(name.getBytes());
        advertisement.write(17);
        advertisement.write(0x07);
        advertisement.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array());
        ScanRecord record = ScanRecord.parseFromBytes(advertisement.toByteArray());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()));
    }

    protected BluetoothGattCharacteristic characteristic(UUID uuid, int property)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if(property == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A command the phone wrote. */
    protected abstract void onWrite(byte[] command);

    /** The phone turned notifications on for this characteristic. */
    protected void onSubscribed(BluetoothGattCharacteristic characteristic)
    {
    }

    public boolean isConnected()
    {
        return gatt != null;
    }

    /** Notifies the phone after all earlier notifications. */
    public void send(BluetoothGattCharacteristic characteristic, byte[] value)
    {
        BluetoothGatt target = gatt;
        later(() ->
        {
            if(gatt != target) return;
            characteristic.setValue(value);
            phone.onCharacteristicChanged(target, characteristic);
        });
    }

    /** Drops the link after all earlier notifications. */
    protected void dropLink()
    {
        BluetoothGatt target = gatt;
        later(() ->
        {
            if(gatt != target) return;
            gatt = null;
            shadowOf(target).notifyDisconnection(device.getAddress());
        });
    }

    private void later(Runnable runnable)
    {
        // Each reply is scheduled REPLY_DELAY after the later of now and the previous reply, so
        // three sends at uptime 100 land at 110, 120 and 130.
        nextReply = Math.max(nextReply, SystemClock.uptimeMillis()) + REPLY_DELAY;
        handler.postAtTime(runnable, nextReply);
    }

    private void onNewGattConnection(BluetoothGatt newGatt)
    {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        for(BluetoothGattCharacteristic characteristic : service.getCharacteristics())
            shadow.allowCharacteristicNotification(characteristic);
        phone = shadow.getGattCallback();
        BluetoothGattCallback app = phone;
        shadow.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
            {
                if(newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) gatt = null;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status)
            {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
            {
                byte[] command = characteristic.getValue().clone();
                writes.add(command);
                app.onCharacteristicWrite(g, characteristic, status);
                onWrite(command);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
            {
                boolean subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
                if(subscribed) onSubscribed(descriptor.getCharacteristic());
            }
        });
        gatt = newGatt;
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }
}
