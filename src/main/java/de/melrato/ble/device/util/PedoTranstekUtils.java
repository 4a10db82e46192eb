package de.melrato.ble.device.util;

import java.util.Calendar;

/**
 * Messages of the type 7 pedometer. Times travel as seconds, little-endian in bytes 1 to 4, on the
 * device's clock, which runs on local time.
 */
public class PedoTranstekUtils
{
    /**
     * Answers the 0xa1 challenge: 0x20, then each password byte of the 0xa0 message XOR the
     * challenge byte at the same place.
     */
    public static byte[] getPasswordResultForPasswordForBytes(byte[] password, byte[] challenge)
    {
        byte[] result = new byte[5];
        result[0] = 0x20;
        for(int i = 1; i < result.length; i++)
            result[i] = (byte) (password[i] ^ challenge[i]);
        return result;
    }

    /**
     * Sets the device's clock to the current local time.
     */
    public static byte[] getUTCCommand()
    {
        Calendar calendar = Calendar.getInstance();
        long seconds = (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000;
        byte[] command = new byte[5];
        command[0] = 0x02;
        for(int i = 0; i < 4; i++)
            command[i + 1] = (byte) (seconds >> (8 * i));
        return command;
    }

    public static long utcMillisFromBytes(byte[] record)
    {
        long seconds = 0;
        for(int i = 0; i < 4; i++)
            seconds |= (record[i + 1] & 0xffL) << (8 * i);
        return seconds * 1000;
    }
}
