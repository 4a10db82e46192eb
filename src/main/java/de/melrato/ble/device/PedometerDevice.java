/*
 * Drives one pedometer connection as a fixed chain of write commands. Each command is paired with
 * a PedometerResponseStatus that records the write confirmation and the matching notification.
 * SentCallback and ReceivedCallback both call nextCommand, which sends the next command only once
 * the current status reports finished, so the two events may arrive in either order. Outside mode
 * 1, setup is followed by settings commands, a storage-map read, and then a total read and a
 * detailed read for each slot with data; mode 1 runs a shorter command path instead. The collected
 * bytes are reported as Base64, the stored slots are deleted one by one, and the link is dropped.
 */
package de.melrato.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Base64;

import de.melrato.ble.BLEPlugin;
import de.melrato.ble.PluginLogger;
import de.melrato.ble.Utils.BLEUtils;
import de.melrato.ble.constants.PedometerConstants;
import de.melrato.ble.device.util.PedometerResponseStatus;
import de.melrato.ble.device.util.PedometerUtils;
import de.melrato.ble.scan.ScanRecordData;
import de.melrato.vitadockpluslib.PermissionHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;

class PedometerDevice extends BLEDevice
{
    /**
     * Target of every command write; set in isRequiredServiceSupported and null before that.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Notifications on this characteristic go to ReceivedCallback, which initialize registers.
     */
    private BluetoothGattCharacteristic updateCharacteristic;
    /**
     * Status of the command in flight. Its commandIdentifier selects the next step in nextCommand,
     * and each step replaces it with a new instance.
     */
    private PedometerResponseStatus responseStatus;
    /**
     * Set only by the pairing-confirmed notification; the pairing watchdog thread and
     * deleteNextDay read it.
     */
    private boolean devicePaired = false;

    /**
     * One entry per storage slot, true where the device holds data. It is filled from the
     * storage-map notification and stays null before that.
     */
    private List<Boolean> storageDistribution;
    /**
     * Number of true entries in storageDistribution, used as the divisor for detailed-read
     * progress.
     */
    private int progressDays;
    /**
     * Last storage slot handled; -1 means none yet, so getNextDayWithData starts at slot 0.
     */
    private int dayIndex = -1;
    /**
     * Count of detailed-data packets received for the current day; exactly 96 counts as a complete
     * day.
     */
    private int dataIndex = 0;

    /**
     * Packets of the detailed day being read; set back to null before each detailed request.
     */
    private byte[] dayData;
    /**
     * Report payload: total-read replies and complete detailed days, appended in the order they
     * arrive.
     */
    private byte[] accumulatedData;
    /**
     * Tells the first total-read reply for a day from the second; readNextDay resets it.
     */
    private boolean firstTotalResponseArrived;

    /**
     * Dispatches each notification on its first byte. Empty payloads and unknown first bytes are
     * dropped and leave the current status unmarked, so the chain waits.
     */
    private DataReceivedCallback ReceivedCallback = new DataReceivedCallback()
    {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {

            byte[] value = data.getValue();
            if(value == null || value.length <1)
            {
                return;
            }

            PluginLogger.Log("On characteristic changed for responseStatus: " + responseStatus.commandIdentifier);

            // Plain acknowledgement: marks the notification half and lets nextCommand advance if
            // the write was also confirmed.
            if(value[0] == 0x3c)
            {
                responseStatus.setCharacteristicChanged(true);
                nextCommand();
            }
            else if(value[0] == 0x21) // PEDOMETER PAIRED CORRECTLY
            {
                // Setting this flag stops the watchdog thread started in nextCommand from
                // disconnecting and rescanning.
                devicePaired = true;
                BLEPlugin.GetInstance().finishMode(3);
                BLEPlugin.getMonoReporter().ReportConnectedDevice(deviceType, bluetoothDevice.getAddress(), bluetoothDevice.getName());
                BLEPlugin.getMonoReporter().ReportStatusChange(6);
                // Jumps to status 3 with command 12, the same step nextCommand takes outside mode
                // 3, so both paths continue from the same point.
                responseStatus = new PedometerResponseStatus(3);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(12)).with(SentCallback).enqueue();
            }
            else if(value[0] == 0x46) // VITADOCK SENT DATA STORAGE DISTRIBUTION
            {
                // Reply to COMMAND_READ_STORAGE; it completes status 1, after which nextCommand
                // starts the per-day reads.
                storageDistribution = PedometerUtils.ReadDataStorageDistribution(value);
                for(int i = 0; i< storageDistribution.size(); i++)
                {
                    PluginLogger.Log("Day " + i + " has data " + storageDistribution.get(i));
                }
                // Example: a map of [true, false, true, true] gives progressDays 3.
                progressDays = Collections.frequency(storageDistribution, true);
                PluginLogger.Log("Got " + progressDays + " entries");
                responseStatus.setCharacteristicChanged(true);

                nextCommand();
            }
            else if(value[0] == 0x43) // VITADOCK SENT DATA FROM SPECIFIC DAY
            {
                // Every detailed packet is counted, the terminating one included.
                dataIndex++;


                if(dayData == null)
                {
                    dayData = value;
                }
                else
                {
                    dayData = BLEUtils.AddBytes(dayData, value);
                }

                // A value of 0x5f at offset 5 ends the day, so each such packet must be at least
                // six bytes long.
                if(value[5] == 0x5f)
                {
                    PluginLogger.Log("Got " + dataIndex + " values");
                    responseStatus.setCharacteristicChanged(true);

                    // Any count other than 96 retries the day. readNextDetailedDay clears dayData,
                    // so a partial day never reaches accumulatedData.
                    if(dataIndex != 96)
                    {
                        // incomplete day: read the same day again
                        dayIndex--;
                        // Stepping dayIndex back by one makes getNextDayWithData return the same
                        // slot again, e.g. slot 5 becomes 4, and the next slot with data is 5.
                        readNextDetailedDay();
                        PluginLogger.Log("Day ended but only " + dataIndex + " entries");
                    }
                    else
                    {

                        // A complete day is appended right after that day's total-read replies.
                        if(accumulatedData == null)
                        {
                            accumulatedData = dayData;
                        }
                        else
                        {
                            accumulatedData = BLEUtils.AddBytes(accumulatedData, dayData);
                        }

                        // Continues from dayIndex, which readNextDetailedDay already moved to this
                        // day, so the next slot with data is read.
                        readNextDay();
                    }
                }
            }
            else if(value[0] == 0x07)
            {

                // Total-read reply for one day; two such notifications are expected per day.
                if(accumulatedData == null)
                {
                    accumulatedData = value;
                }
                else
                {
                    accumulatedData = BLEUtils.AddBytes(accumulatedData, value);
                }

                // The first of the pair only stores its bytes; the second completes status 11.
                if(!firstTotalResponseArrived)
                {
                    firstTotalResponseArrived = true;
                }
                else
                {
                    responseStatus.setCharacteristicChanged(true);
                    // Also reached through nextCommand for status 11. readNextDetailedDay returns
                    // early while the status is not finished.
                    readNextDetailedDay();
                }

            }
            else if(value[0] == 0x01)
            {
                responseStatus.setCharacteristicChanged(true);
                nextCommand();
            }
            else if(value[0] == 0x28)
            {
                responseStatus.setCharacteristicChanged(true);
                nextCommand();
            }
            else if(value[0] == 0x04)
            {
                responseStatus.setCharacteristicChanged(true);
                nextCommand();
            }
            else if(value[0] == 0x23 || value[0] == (byte)0xa3 || value[0] == (byte)0xa5 || value[0] == 0x25 || value[0] == 0x0b || value[0] == 0x02|| value[0] == 0x60|| value[0] == 0x12)
            {
                responseStatus.setCharacteristicChanged(true);
                nextCommand();
            }
        }
    };

    /**
     * Runs when a queued write has been sent; marks the write half of the current status and tries
     * to advance.
     */
    private DataSentCallback SentCallback = new DataSentCallback()
    {

        @Override
        public void onDataSent(BluetoothDevice device, Data data) {
            responseStatus.setWriteResponse(true);
            nextCommand();
        }

    };

    /**
     * Sets type 8, the value nextCommand compares deviceType against. The GATT callback wires
     * service discovery, notification setup and the first command.
     */
    PedometerDevice(BluetoothDevice device, ScanRecordData data)
    {
        super(device, data);
        this.deviceType = 8;
        this.gattCallback = new BleManagerGattCallback() {
            @Override
            protected void initialize() {
                // The notification handler is set before the first write is queued.
                super.initialize();
                setCallback(updateCharacteristic, ReceivedCallback);
                callbacksSet = true;

                // Status 0 starts the chain; once it is finished, nextCommand branches on pairing
                // mode.
                responseStatus = new PedometerResponseStatus(0);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(0)).with(SentCallback).enqueue();
                BLEPlugin.getMonoReporter().ReportProgress(2);
            }

            @Override
            protected boolean isRequiredServiceSupported(BluetoothGatt gatt)
            {
                // The service lookup runs only from API level 18; on lower levels the device is
                // rejected.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    BluetoothGattService service = gatt.getService(PedometerConstants.UUID_PEDOMETER_SERV);
                    if(service != null)
                    {
                        writeCharacteristic = service.getCharacteristic(PedometerConstants.UUID_PEDOMETER_UPLOAD_TX_CHAR);
                        updateCharacteristic = service.getCharacteristic(PedometerConstants.UUID_PEDOMETER_DOWNLOAD_RX_CHAR);

                        // Both characteristics are required, because one carries every command and
                        // the other every reply.
                        if(writeCharacteristic != null && updateCharacteristic != null)
                            return true;
                        return false;
                    }
                }

                return false;
            }

            @Override
            protected void onDeviceDisconnected() {

            }
        };
    }

    /**
     * Advances the chain by one step from the finished status, sending the next command and a
     * progress figure. The read path runs 0 → 3 → 6 → 7 → 8 → 9 → 10 → 16 → 17 → 1, with 14 → 15
     * inserted before 16 for type 9, and type 9 may put 18 before 6. Statuses 11, 12 and 13 hand
     * over to the day-reading and deleting methods.
     */
    private void nextCommand()
    {
        // Returns until the current status reports finished, so the write and notification events
        // can come in either order.
        if(!responseStatus.isFinished()) return;

        if(responseStatus.commandIdentifier == 0)
        {
            // Pairing mode sends command 1 under status 4. No branch here advances status 4; the
            // pairing notification in ReceivedCallback replaces it.
            if(BLEPlugin.GetInstance().hasMode(3))
            {
                // if pairing does not complete within 10 seconds, disconnect and scan again
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Waits ten one-second steps. An interrupt ends the wait early, but the
                        // paired check still runs.
                        for(int i = 0; i < 10; i++)
                        {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                        // Not paired in time: the link is dropped, scanning is limited to types 8
                        // and 9, and a new scan starts after two seconds.
                        if(!devicePaired)
                        {
                            disconnect().enqueue();

                            ArrayList<Integer> types = new ArrayList<>();
                            types.add(8);
                            types.add(9);
                            BLEPlugin.GetInstance().SetDeviceTypes(types);

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BLEPlugin.GetInstance().getBleScanner().Scan();
                        }
                    }
                }).start();

                responseStatus = new PedometerResponseStatus(4);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(1)).with(SentCallback).enqueue();
                BLEPlugin.getMonoReporter().ReportStatusChange(5);
            }
            else {
                BLEPlugin.getMonoReporter().ReportStatusChange(6);
                BLEPlugin.getMonoReporter().ReportProgress(5);
                responseStatus = new PedometerResponseStatus(3);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(12)).with(SentCallback).enqueue();
            }
        }
        else if(responseStatus.commandIdentifier == 3)
        {
            // Outside mode 1 the settings and read path runs. In mode 1 the statuses 20, 21, 23,
            // 24 and 19 run instead.
            if(!BLEPlugin.GetInstance().hasMode(1))
            {
                BLEPlugin.getMonoReporter().ReportProgress(6);

                if(deviceType == 8)
                {
                    responseStatus = new PedometerResponseStatus(6);
                    writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(8)).with(SentCallback).enqueue();
                }
                else if(deviceType == 9)
                {
                    PluginLogger.Debug("HasMode(SKIPA_ANCS) is " +  BLEPlugin.GetInstance().hasMode(4));
                    // Type 9 sends command 18 first unless mode 4 is set; the 18 branch below then
                    // rejoins at status 6.
                    if(BLEPlugin.GetInstance().hasMode(4))
                    {
                        responseStatus = new PedometerResponseStatus(6);
                        writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(8)).with(SentCallback).enqueue();
                    }
                    else {
                        responseStatus = new PedometerResponseStatus(18);
                        writeCharacteristic(writeCharacteristic, BLEPlugin.GetInstance().getCommandAtIndex(18)).with(SentCallback).enqueue();
                    }
                }
            }
            else
            {
                responseStatus = new PedometerResponseStatus(20);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(20)).with(SentCallback).enqueue();
                BLEPlugin.getMonoReporter().ReportProgress(20);
            }
        }
        else if(responseStatus.commandIdentifier == 18)
        {
            responseStatus = new PedometerResponseStatus(6);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(8)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 6)
        {
            BLEPlugin.getMonoReporter().ReportProgress(7);
            responseStatus = new PedometerResponseStatus(7);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(14)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 7)
        {
            BLEPlugin.getMonoReporter().ReportProgress(8);
            responseStatus = new PedometerResponseStatus(8);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(15)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 8)
        {
            BLEPlugin.getMonoReporter().ReportProgress(9);
            responseStatus = new PedometerResponseStatus(9);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(16)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 9)
        {
            BLEPlugin.getMonoReporter().ReportProgress(10);
            responseStatus = new PedometerResponseStatus(10);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(17)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 10)
        {
            BLEPlugin.getMonoReporter().ReportProgress(11);
            // Only type 9 sends commands 5 and 6 under statuses 14 and 15; other types go straight
            // to status 16.
            if(deviceType == 9)
            {
                responseStatus = new PedometerResponseStatus(14);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(5)).with(SentCallback).enqueue();
            }
            else {
                responseStatus = new PedometerResponseStatus(16);
                writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(10)).with(SentCallback).enqueue();
            }
        }
        else if(responseStatus.commandIdentifier == 14)
        {
            BLEPlugin.getMonoReporter().ReportProgress(12);
            responseStatus = new PedometerResponseStatus(15);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(6)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 15)
        {
            BLEPlugin.getMonoReporter().ReportProgress(13);
            responseStatus = new PedometerResponseStatus(16);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(10)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 16)
        {
            BLEPlugin.getMonoReporter().ReportProgress(14);
            responseStatus = new PedometerResponseStatus(17);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(11)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 17)
        {
            BLEPlugin.getMonoReporter().ReportProgress(15);
            responseStatus = new PedometerResponseStatus(1);
            // The reply to this command is the storage map handled in ReceivedCallback.
            writeCharacteristic(writeCharacteristic,PedometerConstants.COMMAND_READ_STORAGE).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 1)
        {
            BLEPlugin.getMonoReporter().ReportProgress(20);
            BLEPlugin.getMonoReporter().ReportStatusChange(6);
            // readNextDay lets status 2 through by its identifier even though nothing has marked
            // it.
            responseStatus = new PedometerResponseStatus(2);
            readNextDay();
        }
        else if(responseStatus.commandIdentifier == 11)
        {
            // Status 11 finishes after the total-read write and its second reply.
            readNextDetailedDay();
        }
        else if(responseStatus.commandIdentifier == 12)
        {
            // Mirrors the readNextDay call in ReceivedCallback at the day terminator, for the case
            // where the write confirmation comes last.
            readNextDay();
        }
        else if(responseStatus.commandIdentifier == 13)
        {
            // Each finished delete loops back here until getNextDayWithData returns -1.
            deleteNextDay();
        }
        else if(responseStatus.commandIdentifier == 20)
        {
            responseStatus = new PedometerResponseStatus(21);
            BLEPlugin.getMonoReporter().ReportProgress(30);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(21)).with(SentCallback).enqueue();
        }
        else if(responseStatus.commandIdentifier == 21)
        {
            responseStatus = new PedometerResponseStatus(23);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(22)).with(SentCallback).enqueue();
            BLEPlugin.getMonoReporter().ReportProgress(40);
        }
        else if(responseStatus.commandIdentifier == 23)
        {
            responseStatus = new PedometerResponseStatus(24);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(23)).with(SentCallback).enqueue();
            BLEPlugin.getMonoReporter().ReportProgress(50);
        }
        else if(responseStatus.commandIdentifier == 24)
        {
            responseStatus = new PedometerResponseStatus(19);
            writeCharacteristic(writeCharacteristic,BLEPlugin.GetInstance().getCommandAtIndex(2)).with(SentCallback).enqueue();
            BLEPlugin.getMonoReporter().ReportProgress(60);
        }
        else if(responseStatus.commandIdentifier == 19)
        {
            // End of the mode 1 path; a single space is reported as the data payload.
            BLEPlugin.GetInstance().finishMode(1);
            BLEPlugin.getMonoReporter().ReportData(" ");
        }
    }

    /**
     * Requests the detailed packets for the next slot with data, resets the per-day buffers and
     * reports progress from 20 up to 100.
     */
    private void readNextDetailedDay()
    {
        // Reached from both callbacks for status 11; it proceeds only once that status is
        // finished.
        if(!responseStatus.isFinished()) return;

        // Clearing here also discards a partial day before it is retried.
        dataIndex = 0;
        dayData = null;
        responseStatus = new PedometerResponseStatus(12);

        PluginLogger.Log("Reading detailed day " + getNextDayWithData());
        // p counts the days with data up to dayIndex. Example: with 2 such days and progressDays 4,
        // p is 2/4 × 80 = 40, and 60 is reported. The range starts at 20, the value reported when
        // storage reading begins.
        float p = (Collections.frequency(storageDistribution.subList(0, dayIndex + 1), true) / (float) progressDays);
        p *= 80;
        BLEPlugin.getMonoReporter().ReportProgress((int) p + 20);
        PluginLogger.Debug("Sending " + BLEUtils.HexStringFromBytes(PedometerUtils.GetDetailedReadCommandForDay(getNextDayWithData())) + " for index " + dayIndex);
        writeCharacteristic(writeCharacteristic,PedometerUtils.GetDetailedReadCommandForDay(getNextDayWithData())).with(SentCallback).enqueue();
        // Moves dayIndex to the storage index just requested. The request above and the progress
        // figure use the value from before this step.
        dayIndex = getNextDayWithData();
    }

    /**
     * Sends the total read for the next slot with data. When no slot remains, it reports the
     * collected bytes and starts deleting.
     */
    private void readNextDay()
    {
        // Each day's total read expects a fresh pair of 0x07 replies.
        firstTotalResponseArrived = false;

        if(getNextDayWithData() == -1)
        {
            PluginLogger.Log("Reached the end of total days (UUUHHHHH) index -1");
            // With nothing collected, a single space is reported instead of an empty Base64
            // string.
            if(accumulatedData == null || accumulatedData.length == 0)
            {
                 BLEPlugin.getMonoReporter().ReportData(" ");
            }
            else {
                // Base64.DEFAULT wraps the encoded text with line breaks.
                BLEPlugin.getMonoReporter().ReportData(Base64.encodeToString(accumulatedData, Base64.DEFAULT));
            }

            dayIndex = 1;
            deleteNextDay();
            return;
        }

        // Status 2 passes by its identifier, since nextCommand sets it just before this call and
        // nothing marks it.
        if(!responseStatus.isFinished() && responseStatus.commandIdentifier != 2) return;

        responseStatus = new PedometerResponseStatus(11);
        PluginLogger.Log("Reading day " + getNextDayWithData());
        writeCharacteristic(writeCharacteristic,PedometerUtils.GetTotalReadCommandForDay(getNextDayWithData())).with(SentCallback).enqueue();
    }

    /**
     * Deletes slots with data one at a time after dayIndex, and status 13 loops back here through
     * nextCommand. Example: with data in slots 2 and 5 and dayIndex 1, slot 2 is deleted, then
     * slot 5, then the link is closed.
     */
    private void deleteNextDay()
    {
        if(getNextDayWithData() == -1)
        {
            PluginLogger.Log("Reached the end of total delete days (UUUHHHHH) index -1");
            disconnect().enqueue();
            PluginLogger.Debug("HasMode(SKIP_ANCS) is " + BLEPlugin.GetInstance().hasMode(4));
            // The service hand-over runs only for a paired type-9 device when mode 4 is not set.
            if(deviceType == 9 && !BLEPlugin.GetInstance().hasMode(4) && devicePaired)
            {
                PluginLogger.Log("Device is vifit touch, connecting sevice");
                BLEPlugin.GetInstance().getSaveManager().saveServiceString("TOUCH_MAC", bluetoothDevice.getAddress());

                // Byte 1 of command 18 as eight binary digits. For example, 0x05 gives "101",
                // padded to "     101" and then "00000101". The & 0xff keeps a byte such as 0x85
                // at "10000101" instead of 32 digits.
                String commandBinary = String.format("%8s", Integer.toBinaryString(BLEPlugin.GetInstance().getCommandAtIndex(18)[1] & 0xff   )).replace(' ', '0');
                String notification = new String(BLEPlugin.GetInstance().getCommandAtIndex(19), Charset.forName("UTF-8"));
                // Expects at least two ';'-separated parts, passed as the two texts of the
                // permission request.
                String[] notificationComponents = notification.split(";");

                PluginLogger.Log("Notification: " + notification);

                BLEPlugin.GetInstance().getSaveManager().saveServiceString("TOUCH_COMMAND", commandBinary);
                PermissionHelper.requestNotificationsPermissions(BLEPlugin.GetPlayerActivity(), notificationComponents[0], notificationComponents[1]);
                BLEPlugin.GetInstance().startANCSService();
            }

            return;
        }

        responseStatus = new PedometerResponseStatus(13);
        PluginLogger.Log("Deleting day " + getNextDayWithData());
        writeCharacteristic(writeCharacteristic,PedometerUtils.GetDeleteCommandForDay(getNextDayWithData())).with(SentCallback).enqueue();
        // Moving dayIndex to the slot just deleted makes the next call pick the following slot.
        dayIndex = getNextDayWithData();
    }

    /**
     * Returns the first slot after dayIndex whose entry is true, or -1 when there is none or no
     * map yet. Example: [false, true, false, true] gives 1 for dayIndex -1, 3 for dayIndex 1 and
     * -1 for dayIndex 3.
     */
    private int getNextDayWithData()
    {
        if(storageDistribution == null || storageDistribution.size() == 0) return -1;

        for(int i = 0; i< storageDistribution.size(); i++)
        {
            if(storageDistribution.get(i) && i > dayIndex)
            {
                return i;
            }
        }

        return -1;
    }
}
