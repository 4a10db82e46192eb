package de.melrato.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import de.melrato.stubs.TranstekPedometer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part as Unity's C# side does: hands BLEPlugin its activity, a reporter that
 * keeps (and prints) each call, the commands, the modes and the device types.
 */
public class Host implements iMonoReporter
{
    public static final String NOTIFICATION_TITLE = "Notifications";
    public static final String NOTIFICATION_TEXT = "Allow the band to show your notifications";

    public final List<String> calls = new ArrayList<>();
    public final Activity activity;
    public boolean print;

    public Host(List<Integer> modes, Integer... deviceTypes) throws ReflectiveOperationException
    {
        Field instance = BLEPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        BLEPlugin plugin = BLEPlugin.GetInstance();
        plugin.SetPlayerActivity(activity);
        plugin.SetMonoReporter(this);
        plugin.SetCommands(commands(Arrays.asList(deviceTypes).contains(7)));
        plugin.SetModes(new ArrayList<>(modes));
        plugin.SetDeviceTypes(new ArrayList<>(Arrays.asList(deviceTypes)));
    }

    /**
     * The commands the devices take: for the band 24, whose first bytes are the codes its replies
     * start with (1 the pairing request, 18 the notification setting, 19 the notification dialog's
     * texts), and for the type 7 pedometer 8, where 2 disconnects.
     */
    private static ArrayList<byte[]> commands(boolean transtek)
    {
        ArrayList<byte[]> commands = new ArrayList<>();
        if(transtek)
        {
            for(int i = 0; i < 8; i++)
                commands.add(new byte[] {i == 2 ? TranstekPedometer.DISCONNECT : (byte) (0x10 + i)});
            return commands;
        }
        byte[] codes = {0x3c, 0x21, 0x02, 0x02, 0x02, 0x23, 0x25, 0x02, 0x01, 0x02, 0x28, 0x0b, 0x60, 0x02, 0x12, (byte) 0xa3, (byte) 0xa5, 0x23, 0x60, 0, 0x25, 0x0b, 0x01, 0x28};
        for(byte code : codes)
            commands.add(new byte[] {code, 0x05});
        commands.set(19, (NOTIFICATION_TITLE + ";" + NOTIFICATION_TEXT).getBytes(StandardCharsets.UTF_8));
        return commands;
    }

    public void scan()
    {
        BLEPlugin.GetInstance().getBleScanner().Scan();
    }

    /** The commands' first two bytes as hex, as the device got them. */
    public static List<String> codes(List<byte[]> commands)
    {
        List<String> codes = new ArrayList<>();
        for(byte[] command : commands)
            codes.add(String.format("%02x%02x", command[0], command.length > 1 ? command[1] : 0));
        return codes;
    }

    public static List<String> commandCodes(int... indices)
    {
        List<byte[]> commands = new ArrayList<>();
        for(int index : indices)
            commands.add(BLEPlugin.GetInstance().getCommandAtIndex(index));
        return codes(commands);
    }

    public boolean reported(String call)
    {
        synchronized(calls)
        {
            return calls.stream().anyMatch(c -> c.startsWith(call));
        }
    }

    /**
     * Runs the main looper, and gives the plug-in's own threads real time, until the condition
     * holds or the seconds have passed.
     */
    public boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while(System.currentTimeMillis() < end)
        {
            if(condition.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return false;
    }

    private void keep(String call)
    {
        synchronized(calls)
        {
            calls.add(call);
        }
        if(print) System.out.println(call);
    }

    @Override
    public void ReportConnectedDevice(int type, String address, String name)
    {
        keep("ReportConnectedDevice " + type + " " + address + " " + name);
    }

    @Override
    public void ReportProgress(int progress)
    {
        keep("ReportProgress " + progress);
    }

    @Override
    public void ReportStatusChange(int status)
    {
        keep("ReportStatusChange " + status);
    }

    @Override
    public void ReportData(String data)
    {
        keep("ReportData " + data);
    }
}
