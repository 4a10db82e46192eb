/*
 * Subscriptions and writes reach this class through StandInDevice's hooks, and every reply is
 * queued through send, so notifications keep their order. The first write after a challenge other
 * than DISCONNECT is judged as the answer, and the challenge is cleared whether it was right or
 * wrong. A wrong answer drops the link, and the next subscription to upload sends a new challenge.
 */
package de.melrato.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import de.melrato.ble.constants.PedoTranstekConstants;

import java.util.Random;

/**
 * Stand-in for the pedometer of device type 7. When the phone subscribes to its upload
 * characteristic it sends, while pairing, 0xa0 with its password and a 0xa1 challenge after the
 * phone's next command, and otherwise the challenge at once. It checks the answer (0x20, then each
 * password byte XOR the challenge byte) and drops the link when it is wrong; a right answer ends
 * pairing. When the phone subscribes to the measurement characteristic it sends its records, oldest
 * first, each as 0x01 and its time in seconds, little-endian. It drops the link on DISCONNECT.
 */
public class TranstekPedometer extends StandInDevice
{
    public static final byte DISCONNECT = 0x22;

    private final byte[] password;
    private final long[] recordTimes;
    private final BluetoothGattCharacteristic upload;
    private final BluetoothGattCharacteristic measurement;
    private final Random random = new Random();
    private boolean pairing;
    private boolean challengeAfterCommand;
    private byte[] challenge;

    /**
     * @param recordTimes the records' times in ms on the device's clock, oldest first
     */
    public TranstekPedometer(String address, String name, byte[] password, boolean pairing, long... recordTimes)
    {
        super(address, name, PedoTranstekConstants.UUID_PEDOTRANSTEK_SERV);
        this.password = password;
        this.pairing = pairing;
        this.recordTimes = recordTimes;
        upload = characteristic(PedoTranstekConstants.UUID_PEDOTRANSTEK_DEVICEUPLOAD_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(PedoTranstekConstants.UUID_PEDOTRANSTEK_DEVICEDOWNLOAD_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE);
        measurement = characteristic(PedoTranstekConstants.UUID_PEDOTRANSTEK_MEASUREMENT_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    public boolean isPairing()
    {
        return pairing;
    }

    @Override
    protected void onSubscribed(BluetoothGattCharacteristic characteristic)
    {
        if(characteristic == upload && pairing)
        {
            send(upload, new byte[] {(byte) 0xa0, password[0], password[1], password[2], password[3]});
            challengeAfterCommand = true;
        }
        else if(characteristic == upload)
        {
            sendChallenge();
        }
        else if(characteristic == measurement)
        {
            for(long time : recordTimes)
            {
                long seconds = time / 1000;
                send(measurement, new byte[] {0x01, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24), 100, 0});
            }
        }
    }

    @Override
    protected void onWrite(byte[] command)
    {
        if(command[0] == DISCONNECT)
        {
            dropLink();
        }
        else if(challengeAfterCommand)
        {
            challengeAfterCommand = false;
            sendChallenge();
        }
        else if(challenge != null)
        {
            boolean right = command.length == 5 && command[0] == 0x20;
            for(int i = 1; right && i < 5; i++)
                right = command[i] == (byte) (password[i - 1] ^ challenge[i]);
            challenge = null;
            if(right)
                pairing = false;
            else
                dropLink();
        }
    }

    private void sendChallenge()
    {
        challenge = new byte[5];
        random.nextBytes(challenge);
        challenge[0] = (byte) 0xa1;
        send(upload, challenge);
    }
}
