package de.melrato.ble.constants;

import java.util.UUID;

public class PedometerConstants
{
    public static final UUID UUID_PEDOMETER_SERV = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PEDOMETER_UPLOAD_TX_CHAR = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PEDOMETER_DOWNLOAD_RX_CHAR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Asks for the storage distribution; the band answers with 0x46 and a flag per storage day.
     */
    public static final byte[] COMMAND_READ_STORAGE = new byte[] {0x46};
}
