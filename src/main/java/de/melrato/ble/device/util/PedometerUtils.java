package de.melrato.ble.device.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests of the pedometer band. A request's first byte is the code its reply starts with, the
 * second the storage day it is for.
 */
public class PedometerUtils
{
    /**
     * The reply to COMMAND_READ_STORAGE: after the code 0x46, one byte per storage day, non-zero
     * when that day holds data.
     */
    public static List<Boolean> ReadDataStorageDistribution(byte[] value)
    {
        List<Boolean> days = new ArrayList<>();
        for(int i = 1; i < value.length; i++)
            days.add(value[i] != 0);
        return days;
    }

    public static byte[] GetTotalReadCommandForDay(int day)
    {
        return new byte[] {0x07, (byte) day};
    }

    public static byte[] GetDetailedReadCommandForDay(int day)
    {
        return new byte[] {0x43, (byte) day};
    }

    public static byte[] GetDeleteCommandForDay(int day)
    {
        return new byte[] {0x04, (byte) day};
    }
}
