package de.melrato.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import de.melrato.ble.constants.PedometerConstants;
import de.melrato.stubs.PedometerBand;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PedometerBandTest
{
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /** Bytes a day adds to the data: two totals packets of 3 bytes and 96 detail packets of 6. */
    private static final int DAY_BYTES = 2 * 3 + 96 * 6;

    private static byte[] reportedData(Host host)
    {
        String call = host.calls.stream().filter(c -> c.startsWith("ReportData ")).findFirst().get();
        return Base64.decode(call.substring("ReportData ".length()), Base64.DEFAULT);
    }

    @Test
    public void pairingConfirmedReportsTheBandAndSyncs() throws Exception
    {
        Host host = new Host(List.of(3), 8, 9);
        new PedometerBand(ADDRESS, "Pedometer", 0);
        host.scan();

        assertTrue(host.runUntil(() -> host.reported("ReportData"), 20));
        int pairing = host.calls.indexOf("ReportStatusChange 5");
        assertTrue(pairing >= 0);
        assertEquals("ReportConnectedDevice 8 " + ADDRESS + " Pedometer", host.calls.get(pairing + 1));
        assertEquals("ReportStatusChange 6", host.calls.get(pairing + 2));
        assertFalse(BLEPlugin.GetInstance().hasMode(3));
        assertEquals(DAY_BYTES, reportedData(host).length);
    }

    @Test
    public void pairingLeftUnconfirmedScansAgainForBothBandTypes() throws Exception
    {
        Host host = new Host(List.of(3), 8);
        PedometerBand band = new PedometerBand(ADDRESS, "Pedometer", 0);
        band.confirmPairing = false;
        PedometerBand touch = new PedometerBand("AA:BB:CC:DD:EE:02", "Touch", 0);
        host.scan();
        assertTrue(host.runUntil(band::isConnected, 5));
        assertFalse(touch.isConnected());

        assertTrue(host.runUntil(() -> host.reported("ReportConnectedDevice 9"), 20));
        assertFalse(band.isConnected());
        assertFalse(host.reported("ReportConnectedDevice 8"));
    }

    @Test
    public void syncReadsEachDayWithDataThenDeletesFromIndexTwo() throws Exception
    {
        Host host = new Host(List.of(), 9);
        PedometerBand band = new PedometerBand(ADDRESS, "Touch", 0, 2, 3);
        host.scan();
        assertTrue(host.runUntil(() -> host.reported("ReportData") && !band.isConnected(), 20));

        List<String> expected = Host.commandCodes(0, 12, 18, 8, 14, 15, 16, 17, 5, 6, 10, 11);
        expected.add("4600");
        for(int day : new int[] {0, 2, 3})
            expected.addAll(List.of(String.format("07%02x", day), String.format("43%02x", day)));
        expected.addAll(List.of("0402", "0403"));
        assertEquals(expected, Host.codes(band.writes));

        byte[] data = reportedData(host);
        assertEquals(3 * DAY_BYTES, data.length);
        assertEquals(2, data[DAY_BYTES + 1]);
        assertTrue(band.holdsDay(0));
        assertFalse(band.holdsDay(2) || band.holdsDay(3));

        List<Integer> progress = new ArrayList<>();
        for(String call : host.calls.subList(host.calls.lastIndexOf("ReportProgress 20"), host.calls.size()))
            if(call.startsWith("ReportProgress")) progress.add(Integer.valueOf(call.split(" ")[1]));
        assertEquals(List.of(20, 46, 73), progress);
    }

    @Test
    public void syncOfAnEmptyBandReportsASpace() throws Exception
    {
        Host host = new Host(List.of(), 8);
        PedometerBand band = new PedometerBand(ADDRESS, "Pedometer");
        host.scan();
        assertTrue(host.runUntil(() -> host.reported("ReportData"), 20));
        assertEquals("ReportData  ", host.calls.get(host.calls.size() - 1));
        assertTrue(host.runUntil(() -> !band.isConnected(), 5));
    }

    @Test
    public void settingsOnlySendsTheSettingsCommands() throws Exception
    {
        Host host = new Host(List.of(1), 8);
        PedometerBand band = new PedometerBand(ADDRESS, "Pedometer", 0);
        host.scan();
        assertTrue(host.runUntil(() -> host.reported("ReportData"), 20));

        assertEquals(Host.commandCodes(0, 12, 20, 21, 22, 23, 2), Host.codes(band.writes));
        assertEquals("ReportData  ", host.calls.get(host.calls.size() - 1));
        assertFalse(BLEPlugin.GetInstance().hasMode(1));
    }

    @Test
    public void pairedTouchBandIsHandedToTheNotificationService() throws Exception
    {
        Host host = new Host(List.of(3), 9);
        PedometerBand band = new PedometerBand(ADDRESS, "Touch", 0);
        host.scan();
        assertTrue(host.runUntil(() -> host.reported("ReportData") && !band.isConnected(), 20));

        SharedPreferences store = host.activity.getSharedPreferences(SaveManager.SERVICE_STORE, Context.MODE_PRIVATE);
        assertEquals(ADDRESS, store.getString("TOUCH_MAC", null));
        assertEquals("00000101", store.getString("TOUCH_COMMAND", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.NOTIFICATION_TITLE, shadowOf(dialog).getTitle().toString());
        assertEquals(Host.NOTIFICATION_TEXT, shadowOf(dialog).getMessage().toString());
        assertEquals(ANCSService.class.getName(), shadowOf(host.activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void touchBandIsNotHandedOverWithoutPairingOrWithMode4() throws Exception
    {
        for(List<Integer> modes : List.of(List.<Integer>of(), List.of(3, 4)))
        {
            Host host = new Host(modes, 9);
            PedometerBand band = new PedometerBand("AA:BB:CC:DD:EE:0" + (modes.size() + 3), "Touch", 0);
            host.scan();
            assertTrue(host.runUntil(() -> host.reported("ReportData") && !band.isConnected(), 20));
            assertEquals(null, shadowOf(host.activity.getApplication()).getNextStartedService());
        }
    }

    @Test
    public void incompleteDayIsReadAgainAndEmptyPacketIgnored() throws Exception
    {
        Host host = new Host(List.of(), 8);
        PedometerBand band = new PedometerBand(ADDRESS, "Pedometer", 1);
        band.lostDetailPackets = 10;
        host.scan();
        assertTrue(host.runUntil(band::isConnected, 5));
        band.send(band.service.getCharacteristic(PedometerConstants.UUID_PEDOMETER_DOWNLOAD_RX_CHAR), new byte[0]);
        assertTrue(host.runUntil(() -> host.reported("ReportData"), 20));

        List<String> codes = Host.codes(band.writes);
        assertEquals(List.of("0701", "4301", "4301"), codes.subList(codes.indexOf("4600") + 1, codes.size()));
        assertEquals(DAY_BYTES, reportedData(host).length);
    }
}
