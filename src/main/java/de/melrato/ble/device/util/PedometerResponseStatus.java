package de.melrato.ble.device.util;

/**
 * One step of the pedometer exchange: finished once the write was sent and the reply arrived.
 */
public class PedometerResponseStatus
{
    public int commandIdentifier;
    private boolean writeResponse;
    private boolean characteristicChanged;

    public PedometerResponseStatus(int commandIdentifier)
    {
        this.commandIdentifier = commandIdentifier;
    }

    public void setWriteResponse(boolean writeResponse)
    {
        this.writeResponse = writeResponse;
    }

    public void setCharacteristicChanged(boolean characteristicChanged)
    {
        this.characteristicChanged = characteristicChanged;
    }

    public boolean isFinished()
    {
        return writeResponse && characteristicChanged;
    }
}
