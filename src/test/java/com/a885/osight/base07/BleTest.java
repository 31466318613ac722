/*
 * Drives gimAssist's Bluetooth path through Rig. The first test covers the device search and the
 * pick. The second covers a connection whose Cycling Speed and Cadence notifications become the
 * wheel and crank rates on screen, and a heart-rate notification that sets the status.
 */
package com.a885.osight.base07;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    @Test
    public void searchListsEachDeviceOnceAndReturnsThePickOrACancel() {
        Rig rig = new Rig();
        // A cancelled search leaves the device name empty and connect disabled. The returned
        // intent is reused below to build the device list screen.
        ShadowActivity.IntentForResult started = rig.search(Activity.RESULT_CANCELED, null);
        assertEquals(DeviceListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        assertEquals("", rig.text(R.id.textview_devicename));
        assertFalse(rig.activity.findViewById(R.id.button_connect).isEnabled());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice[] devices = {adapter.getRemoteDevice("00:00:00:00:00:01"), adapter.getRemoteDevice(Rig.ADDRESS)};
        shadowOf(devices[1]).setName("Sensor");
        int rssi = -50;
        // devices[0] is reported twice with different RSSI values, so the list must collapse them
        // into two rows.
        for (BluetoothDevice device : new BluetoothDevice[] {devices[0], devices[1], devices[0]}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi--, 0));
        }
        // setup() runs onResume, which starts the scan. The count of 2 shows that the queued
        // results reached onScanResult.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        ListView view = (ListView) list.findViewById(R.id.device_list);
        assertEquals(2, view.getCount());
        // Row order is not asserted, so the sensor's row is found by its address.
        int sensor = view.getItemAtPosition(0).toString().endsWith(Rig.ADDRESS) ? 0 : 1;
        assertEquals("Sensor\n" + Rig.ADDRESS, view.getItemAtPosition(sensor));
        shadowOf(view).performItemClick(sensor);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // Feeding the pick back as an OK result shows its name and opens exactly one GATT
        // connection to the picked device.
        rig.search(Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("Sensor", rig.text(R.id.textview_devicename));
        assertEquals(1, shadowOf(devices[1]).getBluetoothGatts().size());
    }

    @Test
    public void linkSubscribesShowsNotificationsAndDisconnects() {
        Rig rig = new Rig();
        rig.connect();
        // Each characteristic of the CSC service must have its 0x2902 configuration descriptor set
        // to enable notifications.
        for (BluetoothGattCharacteristic c : rig.gatt.getService(Rig.CSC_SERVICE).getCharacteristics()) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(Rig.uuid("2902")).getValue());
        }
        assertTrue(rig.activity.findViewById(R.id.button_disconnect).isEnabled());
        // Wheel: 5 revolutions in 2048 ticks of 1/1024 s gives 5 * 60 * 1024 / 2048 = 150 rpm.
        // Crank: 2 revolutions in 2048 ticks gives 60 rpm.
        rig.csc(1000, 60000, 70, 60000);
        rig.csc(1005, 62048, 72, 62048);
        // Heart-rate flags 0 followed by a one-byte value; its arrival is what sets status 99.
        rig.notify(Rig.HEART_RATE, new byte[] {0, 70});
        rig.tick(StateMachine.WARMUP_STEPS + 1);
        assertEquals("150", rig.text(R.id.textCYCL));
        assertEquals("60", rig.text(R.id.textCYCR));
        assertTrue(rig.text(R.id.disp_text).startsWith("status 99 "));
        // Flags 1 means wheel data only. The little-endian revolutions 0x3F7 = 1015 and event time
        // 0xFA60 = 64096 give 10 revolutions in 2048 ticks, which is 300 rpm. The crank keeps its
        // 60 rpm.
        rig.notify(Rig.CSC_MEASUREMENT, new byte[] {1, (byte) 0xF7, 3, 0, 0, 0x60, (byte) 0xFA});
        rig.tick(1);
        assertEquals("300", rig.text(R.id.textCYCL));
        assertEquals("60", rig.text(R.id.textCYCR));

        // Disconnect closes the GATT and swaps the two buttons' enabled states back.
        rig.activity.findViewById(R.id.button_disconnect).performClick();
        assertTrue(shadowOf(rig.gatt).isClosed());
        assertTrue(rig.activity.findViewById(R.id.button_connect).isEnabled());
        assertFalse(rig.activity.findViewById(R.id.button_disconnect).isEnabled());
    }
}
