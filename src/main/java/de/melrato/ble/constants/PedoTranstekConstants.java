package de.melrato.ble.constants;

import java.util.UUID;

public class PedoTranstekConstants
{
    public static final UUID UUID_PEDOTRANSTEK_SERV = UUID.fromString("00007802-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PEDOTRANSTEK_DEVICEUPLOAD_CHAR = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PEDOTRANSTEK_DEVICEDOWNLOAD_CHAR = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PEDOTRANSTEK_MEASUREMENT_CHAR = UUID.fromString("00008a91-0000-1000-8000-00805f9b34fb");
}
