package de.melrato.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import de.melrato.stubs.TranstekPedometer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranstekPedometerTest
{
    private static final String ADDRESS = "AA:BB:CC:DD:EE:07";
    private static final byte[] PASSWORD = {0x11, 0x22, 0x33, 0x44};
    /**
     * One day in milliseconds; the tests subtract multiples of it from deviceNow to place records
     * on earlier days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The time on the device's clock, which runs on local time. */
    private static long deviceNow()
    {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    }

    private static List<Integer> progress(Host host)
    {
        List<Integer> progress = new ArrayList<>();
        // Each logged call is a name and its argument separated by a space, so "ReportProgress 12"
        // yields 12; the order of the reports is kept.
        for(String call : host.calls)
            if(call.startsWith("ReportProgress")) progress.add(Integer.valueOf(call.split(" ")[1]));
        return progress;
    }

    private static void savePassword()
    {
        byte[] message = {(byte) 0xa0, PASSWORD[0], PASSWORD[1], PASSWORD[2], PASSWORD[3]};
        BLEPlugin.GetInstance().getSaveManager().saveString("TRANSTEK_PASSWORD", Base64.encodeToString(message, Base64.DEFAULT));
    }

    @Test
    public void pairingKeepsThePasswordAndReconnectsToThatAddressAlone() throws Exception
    {
        Host host = new Host(List.of(3), 7);
        TranstekPedometer device = new TranstekPedometer(ADDRESS, "Pedometer 7", PASSWORD, true, deviceNow() - 1000);
        host.scan();
        assertTrue(host.runUntil(device::isConnected, 5));
        // Created only after the first device is connected, with the same name and password but
        // not pairing; its empty writes list at the end shows the plugin never wrote to it.
        TranstekPedometer other = new TranstekPedometer("AA:BB:CC:DD:EE:08", "Pedometer 7", PASSWORD, false, deviceNow());

        assertTrue(host.runUntil(() -> host.reported("ReportStatusChange 5"), 20));
        assertEquals(Base64.encodeToString(new byte[] {(byte) 0xa0, 0x11, 0x22, 0x33, 0x44}, Base64.DEFAULT),
                BLEPlugin.GetInstance().getSaveManager().getString("TRANSTEK_PASSWORD"));
        // The first four host calls must come in exactly this order: the connection report, two
        // progress steps, then the status change.
        assertEquals(List.of("ReportConnectedDevice 7 " + ADDRESS + " Pedometer 7", "ReportProgress 3", "ReportProgress 4", "ReportStatusChange 5"), host.calls.subList(0, 4));
        assertFalse(device.isPairing());
        assertFalse(BLEPlugin.GetInstance().hasMode(3));

        List<String> pairing = Host.codes(device.writes).subList(0, 4);
        // The first and fourth writes must equal Host's command codes 0 and 2, while the second
        // and third are compared only by their first two hex characters, because the 0x20 answer
        // depends on the device's random challenge.
        assertEquals(List.of(Host.commandCodes(0).get(0), "20", "02", Host.commandCodes(2).get(0)), List.of(pairing.get(0), pairing.get(1).substring(0, 2), pairing.get(2).substring(0, 2), pairing.get(3)));

        assertTrue(host.runUntil(() -> host.reported("ReportData"), 20));
        assertTrue(other.writes.isEmpty());
    }

    @Test
    public void syncReportsAllRecordsAndDisconnects() throws Exception
    {
        // a zone ahead of UTC: record times and progress are on the device's local clock
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Host host = new Host(List.of(), 7);
        savePassword();
        long now = deviceNow();
        TranstekPedometer device = new TranstekPedometer(ADDRESS, "Pedometer 7", PASSWORD, false, now - 3 * DAY, now - DAY, now - 1000);
        host.scan();
        assertTrue(host.runUntil(() -> host.reported("ReportData") && !device.isConnected(), 20));
        // Steps once more after the link drops, so a late extra report would already be in calls
        // before they are counted below.
        host.runUntil(() -> false, 1);

        List<String> codes = Host.codes(device.writes);
        assertEquals("20", codes.get(0).substring(0, 2));
        assertEquals("02", codes.get(1).substring(0, 2));
        // Everything after the two handshake writes must be exactly this command sequence, ending
        // with command code 2.
        List<String> expected = Host.commandCodes(3, 4, 5, 6, 7, 2);
        assertEquals(expected, codes.subList(2, codes.size()));
        assertFalse(device.isConnected());

        List<Integer> progress = progress(host);
        // Only the first three progress steps are fixed; the checks below add that 100 is reported
        // exactly once, as the last value.
        assertEquals(List.of(4, 12, 70), progress.subList(0, 3));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(1, Collections.frequency(progress, 100));
        String data = host.calls.get(host.calls.size() - 1);
        assertEquals(3 * 7, Base64.decode(data.substring("ReportData ".length()), Base64.DEFAULT).length);
        assertEquals(1, host.calls.stream().filter(c -> c.startsWith("ReportData")).count());
        TimeZone.setDefault(zone);
    }

    @Test
    public void timeOfDayRecordFixesProgressAt12() throws Exception
    {
        Host host = new Host(List.of(), 7);
        savePassword();
        long now = deviceNow();
        // now % DAY drops the time of day, so at 09:30 device time it subtracts 9.5 hours and
        // gives the start of the device's current day; the records then lie two days before it,
        // one second before it, and one second before now.
        long midnight = now - now % DAY;
        new TranstekPedometer(ADDRESS, "Pedometer 7", PASSWORD, false, midnight - 2 * DAY, midnight - 1000, now - 1000);
        host.scan();
        assertTrue(host.runUntil(() -> host.reported("ReportData"), 20));
        assertEquals(List.of(4, 12, 12), progress(host).subList(0, 3));
    }

    @Test
    public void wrongPasswordDropsTheLinkAndTheDeviceReconnects() throws Exception
    {
        Host host = new Host(List.of(), 7);
        // The stored bytes 1, 2, 3, 4 differ from the device's password, so the XOR answer never
        // matches and the device drops the link.
        BLEPlugin.GetInstance().getSaveManager().saveString("TRANSTEK_PASSWORD", Base64.encodeToString(new byte[] {(byte) 0xa0, 1, 2, 3, 4}, Base64.DEFAULT));
        TranstekPedometer device = new TranstekPedometer(ADDRESS, "Pedometer 7", PASSWORD, false, deviceNow());
        host.scan();
        assertTrue(host.runUntil(() -> device.writes.stream().filter(w -> w[0] == 0x20).count() >= 2, 20));
        assertFalse(host.reported("ReportData"));
    }
}
