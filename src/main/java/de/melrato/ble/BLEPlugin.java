package de.melrato.ble;

import android.app.Activity;
import android.content.Intent;

import de.melrato.ble.device.DeviceManager;
import de.melrato.ble.scan.BLEScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * The class the host calls. It hands in its activity, its reporter, the commands the devices take,
 * the modes and the device types, then starts a scan with getBleScanner().Scan().
 */
public class BLEPlugin
{
    private static BLEPlugin instance;
    private static Activity playerActivity;
    private static iMonoReporter monoReporter;

    private final SaveManager saveManager = new SaveManager();
    private final DeviceManager deviceManager = new DeviceManager();
    private final BLEScanner bleScanner = new BLEScanner();
    private List<byte[]> commands = new ArrayList<>();
    private final List<Integer> modes = new ArrayList<>();

    public static BLEPlugin GetInstance()
    {
        if(instance == null)
            instance = new BLEPlugin();

        return instance;
    }

    public static Activity GetPlayerActivity()
    {
        return playerActivity;
    }

    public static iMonoReporter getMonoReporter()
    {
        return monoReporter;
    }

    public void SetPlayerActivity(Activity activity)
    {
        playerActivity = activity;
    }

    public void SetMonoReporter(iMonoReporter reporter)
    {
        monoReporter = reporter;
    }

    public void SetCommands(ArrayList<byte[]> commands)
    {
        this.commands = commands;
    }

    public void SetModes(ArrayList<Integer> modes)
    {
        this.modes.clear();
        this.modes.addAll(modes);
    }

    public void SetDeviceTypes(ArrayList<Integer> deviceTypes)
    {
        deviceManager.setDeviceTypes(deviceTypes);
    }

    public SaveManager getSaveManager()
    {
        return saveManager;
    }

    public DeviceManager getDeviceManager()
    {
        return deviceManager;
    }

    public BLEScanner getBleScanner()
    {
        return bleScanner;
    }

    public byte[] getCommandAtIndex(int index)
    {
        return commands.get(index);
    }

    public boolean hasMode(int mode)
    {
        return modes.contains(mode);
    }

    public void finishMode(int mode)
    {
        modes.remove(Integer.valueOf(mode));
    }

    public void startANCSService()
    {
        playerActivity.startService(new Intent(playerActivity, ANCSService.class));
    }
}
