/*
 * Drives the sync of a Transtek pedometer over one custom GATT service with three characteristics:
 * upload (device to phone), download (phone to device) and measurement. After discovery, the
 * upload callback runs the password handshake. In pair mode (mode 3) the device's password is
 * stored and the link is closed; otherwise a stored password answers the device's challenge. The
 * commands are then queued and measurement records are collected into accumulatedData.
 * currentState is shared by all callbacks and decides in onDeviceDisconnected whether to rescan,
 * report data, do nothing or reconnect.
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
import de.melrato.ble.constants.PedoTranstekConstants;
import de.melrato.ble.device.util.PedoTranstekUtils;
import de.melrato.ble.scan.ScanRecordData;

import java.util.Calendar;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

class PedoTranstekDevice extends BLEDevice {
	/**
	 * Set during service discovery in isRequiredServiceSupported; notifications from this
	 * characteristic go to uploadReceivedCallback.
	 */
	private BluetoothGattCharacteristic deviceUploadCharacteristic;
	private BluetoothGattCharacteristic deviceDownloadCharacteristic;
	private BluetoothGattCharacteristic measurementCharacteristic;

	/**
	 * The full 0xa0 response, leading byte included, either received while pairing or loaded from
	 * the save manager in the constructor; it must be set before an 0xa1 challenge arrives.
	 */
	private byte[] password;
	/**
	 * Progress marker read only by onDeviceDisconnected; 1 after discovery, 2 after the challenge,
	 * 5 after pairing, 13 while records arrive, 14 once the newest record has been reported.
	 */
	private int currentState;
	/**
	 * Oldest record time seen, in device-local milliseconds; 0 means no record yet and is the
	 * lower bound for getProgress.
	 */
	private long firstData = 0;

	private DataReceivedCallback uploadReceivedCallback = new DataReceivedCallback() {
		@Override
		public void onDataReceived(BluetoothDevice device, Data data) {
			final byte[] responseData = data.getValue();
			if(responseData == null || responseData.length < 1) {
				PluginLogger.Debug("Data is null or empty");
				return;
			}


			PluginLogger.Log(BLEUtils.HexStringFromBytes(responseData) + ", " + String.format("%02x", responseData[0]));

			if(responseData[0] == (byte) 0xa0) { // device hands out its password, store it
				password = responseData;
				// Persisted so a later connection outside pair mode can load it in the
				// constructor.
				BLEPlugin.GetInstance().getSaveManager().saveString("TRANSTEK_PASSWORD", Base64.encodeToString(password, Base64.DEFAULT));
				BLEPlugin.getMonoReporter().ReportConnectedDevice(deviceType, bluetoothDevice.getAddress(), bluetoothDevice.getName());

				// Writes are enqueued on the manager's queue, so they go out in the order they are
				// called here.
				writeCharacteristic(deviceDownloadCharacteristic, BLEPlugin.GetInstance().getCommandAtIndex(0)).enqueue();
				BLEPlugin.getMonoReporter().ReportProgress(3);
			}
			else if(responseData[0] == (byte) 0xa1) { // device asks for the stored password
				// A disconnect in this state falls to the reconnect branch of
				// onDeviceDisconnected.
				currentState = 2;
				// send password result
				writeCharacteristic(deviceDownloadCharacteristic, PedoTranstekUtils.getPasswordResultForPasswordForBytes(password, responseData)).enqueue();
				BLEPlugin.getMonoReporter().ReportProgress(4);

				// send utc
				writeCharacteristic(deviceDownloadCharacteristic, PedoTranstekUtils.getUTCCommand()).enqueue();

				if(BLEPlugin.GetInstance().hasMode(3)) {
					// Send disconnect if device just paired

					writeCharacteristic(deviceDownloadCharacteristic, BLEPlugin.GetInstance().getCommandAtIndex(2)).enqueue();
					currentState = 5;
				} else {
					// send the remaining commands
					for(int i = 3; i < 8; i++) {
						// Commands at indexes 3 to 7, five writes in total, queued after the
						// password result and the UTC command.
						writeCharacteristic(deviceDownloadCharacteristic, BLEPlugin.GetInstance().getCommandAtIndex(i)).enqueue();
					}

					// Measurement notifications are only handled once the commands above are
					// queued, and only outside pair mode.
					setCallback(measurementCharacteristic, dataReceivedCallback);
				}

			}
		}
	};

	private DataReceivedCallback dataReceivedCallback = new DataReceivedCallback() {
		@Override
		public void onDataReceived(BluetoothDevice device, Data data) {
			if(data.getValue() == null || data.getValue().length < 1) {
				PluginLogger.Debug("Data is null or empty");
				return;
			}

			currentState = 13;

			AddData(data);

			final Calendar calendar = Calendar.getInstance();
			long dataTimeInMillis = PedoTranstekUtils.utcMillisFromBytes(data.getValue());

			// Calendar millis are UTC; adding the offsets gives local wall-clock millis, e.g.
			// UTC+1 without DST adds 3,600,000.
			long now = calendar.getTimeInMillis() + calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET);

			// remember the oldest record time seen
			if (firstData == 0 || firstData > dataTimeInMillis) {
				firstData = dataTimeInMillis;
			}

			// A record stamped in the future gives a negative age, which also passes the check
			// below and ends the sync.
			long measurementAge = now - dataTimeInMillis;
			int progress = getProgress(dataTimeInMillis);

			BLEPlugin.getMonoReporter().ReportProgress(progress);

			// a record from the last few seconds ends the sync
			if(measurementAge < 5000) {
				PluginLogger.Log("Last record reached");
				BLEPlugin.getMonoReporter().ReportProgress(100);
				BLEPlugin.getMonoReporter().ReportData(Base64.encodeToString(accumulatedData, Base64.DEFAULT));
				// reported: the disconnect that follows reports nothing again
				currentState = 14;
				// disconnect
				writeCharacteristic(deviceDownloadCharacteristic, BLEPlugin.GetInstance().getCommandAtIndex(2)).enqueue();
			}
		}
	};

	private int getProgress(long dataTimeInMillis) {
		long SECOND = 1000;
		long DAY = 60 * 60 * 24;

		long stepType = 1;
		// True only for a record stamped at the last second of a day: 86,399 s gives (86,399 + 1)
		// % 86,400 = 0, so 12 is returned.
		boolean isTimeOfTheDay = (((dataTimeInMillis / SECOND) + stepType) % DAY) == 0;
		// Either the time of the day record has been reached
		if(isTimeOfTheDay) {
			PluginLogger.Debug("Statistics pedo time discovered");
			return 12;
		}

		// Or scale the progress from 12% by the time covered since the first record, with now on
		// the device's local clock as in dataReceivedCallback
		final Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis() + calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET);
		// Example: firstData ten hours before now and a record five hours before now give 88 × 0.5
		// + 12 = 56.
		double currentProgress = ((88.0 * (dataTimeInMillis - firstData)) / (now - firstData)) + 12.0;
		return (int)currentProgress;
	}

	PedoTranstekDevice(BluetoothDevice bluetoothDevice, ScanRecordData scanRecordData) {
		super(bluetoothDevice, scanRecordData);
		// Outside pair mode the password comes from storage; in pair mode it arrives with the 0xa0
		// response.
		if(!BLEPlugin.GetInstance().hasMode(3)) {
			password = Base64.decode(BLEPlugin.GetInstance().getSaveManager().getString("TRANSTEK_PASSWORD"), Base64.DEFAULT);
			PluginLogger.Debug("Not in pair mode, password loaded");
		}

		deviceType = 7;
		gattCallback = new BleManagerGattCallback() {
			@Override
			protected void initialize() {
				super.initialize();
				setCallbackWithDelay(deviceUploadCharacteristic, uploadReceivedCallback);
				PluginLogger.Debug("init finished");
			}

			@Override
			protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
				// Below API 18 the service is never accepted and false is returned.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					currentState = 1;
					final BluetoothGattService service = gatt.getService(PedoTranstekConstants.UUID_PEDOTRANSTEK_SERV);
					if (service != null) {
						deviceUploadCharacteristic = service.getCharacteristic(PedoTranstekConstants.UUID_PEDOTRANSTEK_DEVICEUPLOAD_CHAR);
						deviceDownloadCharacteristic = service.getCharacteristic(PedoTranstekConstants.UUID_PEDOTRANSTEK_DEVICEDOWNLOAD_CHAR);
						measurementCharacteristic = service.getCharacteristic(PedoTranstekConstants.UUID_PEDOTRANSTEK_MEASUREMENT_CHAR);
						// All three characteristics must be present, or the device is treated as
						// unsupported.
						return deviceDownloadCharacteristic != null && deviceUploadCharacteristic != null && measurementCharacteristic != null;
					}
				}
				return false;
			}

			@Override
			protected void onDeviceDisconnected() {
				// State 5 means pairing ended, so the address is kept for the next connection and
				// scanning restarts. State 13 means records arrived but the newest was not seen.
				// State 14 means the newest record ended the sync and its data is reported. Any
				// other state resets to 0 and reconnects.
				if(currentState == 5) {
					BLEPlugin.GetInstance().getDeviceManager().setMacAddressToConnect(bluetoothDevice.getAddress());
					BLEPlugin.GetInstance().finishMode(3);

					BLEPlugin.getMonoReporter().ReportStatusChange(5);
					BLEPlugin.GetInstance().getDeviceManager().clearDevices();
					BLEPlugin.GetInstance().getBleScanner().Scan();
				} else if(currentState == 13) {
					// Records were expected but none were accumulated, so only status 4 is
					// reported.
					if(accumulatedData == null || accumulatedData.length == 0) {
						BLEPlugin.getMonoReporter().ReportStatusChange(4);
					} else {
						BLEPlugin.getMonoReporter().ReportProgress(100);
						BLEPlugin.getMonoReporter().ReportData(Base64.encodeToString(accumulatedData, Base64.DEFAULT));
					}
				} else if(currentState != 14) {
					PluginLogger.Debug("Reconnecting");
					currentState = 0;
					reconnect();
				}
			}
		};
	}
}
