/*
 * Replies go through StandInDevice.send, so they arrive in order as notifications on download;
 * lostDetailPackets drops that many leading detail packets once and then resets to 0, and after a
 * delete, storage reads report the day as empty.
 */
package de.melrato.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import de.melrato.ble.constants.PedometerConstants;

/**
 * Stand-in for a pedometer band (device type 8, or 9 when its name holds "touch"). It holds step
 * data for the storage days it is given and answers every command on the download characteristic
 * with a packet that starts with the command's first byte: the storage read with its storage
 * distribution, a day's totals read with two packets, a day's detail read with 96 packets (the last
 * marked 0x5f at byte 5), a day's delete by forgetting the day, and the pairing request (0x21) only
 * when pairing is confirmed.
 */
public class PedometerBand extends StandInDevice
{
    public static final int STORAGE_DAYS = 7;
    public static final int DETAIL_PACKETS = 96;

    private final boolean[] storage = new boolean[STORAGE_DAYS];
    private final BluetoothGattCharacteristic download;

    /** Whether the band confirms the pairing request, as when its button is pressed. */
    public boolean confirmPairing = true;
    /** Detail packets lost on the next detail read. */
    public int lostDetailPackets = 0;

    public PedometerBand(String address, String name, int... days)
    {
        super(address, name, PedometerConstants.UUID_PEDOMETER_SERV);
        characteristic(PedometerConstants.UUID_PEDOMETER_UPLOAD_TX_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE);
        download = characteristic(PedometerConstants.UUID_PEDOMETER_DOWNLOAD_RX_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for(int day : days)
            storage[day] = true;
    }

    public boolean holdsDay(int day)
    {
        return storage[day];
    }

    @Override
    protected void onWrite(byte[] command)
    {
        byte code = command[0];
        if(code == 0x46)
        {
            byte[] distribution = new byte[STORAGE_DAYS + 1];
            distribution[0] = code;
            for(int day = 0; day < STORAGE_DAYS; day++)
                distribution[day + 1] = (byte) (storage[day] ? 1 : 0);
            send(download, distribution);
        }
        else if(code == 0x07)
        {
            for(int packet = 0; packet < 2; packet++)
                send(download, new byte[] {code, command[1], (byte) packet});
        }
        else if(code == 0x43)
        {
            for(int packet = lostDetailPackets; packet < DETAIL_PACKETS; packet++)
                send(download, new byte[] {code, command[1], (byte) packet, 0, (byte) (packet + command[1]), (byte) (packet == DETAIL_PACKETS - 1 ? 0x5f : 0)});
            lostDetailPackets = 0;
        }
        else if(code == 0x04)
        {
            storage[command[1]] = false;
            send(download, new byte[] {code, command[1]});
        }
        else if(code != 0x21 || confirmPairing)
        {
            send(download, new byte[] {code});
        }
    }
}
