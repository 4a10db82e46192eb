package de.melrato.ble;

/**
 * Implemented by the host (Unity's C# side), which hands it in with BLEPlugin.SetMonoReporter.
 */
public interface iMonoReporter
{
    void ReportConnectedDevice(int type, String address, String name);
    void ReportProgress(int progress);
    void ReportStatusChange(int status);
    void ReportData(String data);
}
