/*
 * Lets the user pick a Bluetooth LE device. onCreate builds the list and looks up the system's LE
 * scanner, and onResume and onPause start and stop the scan so it runs only while the screen is
 * visible. scanCallback appends each new device, and onItemClick returns the tapped one. The
 * devices list and the listAdapter rows are appended together and in the same order, so a row's
 * position is its device's index.
 */
package com.a885.osight.base07;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices while it is shown and lists each found device once. A tap
 * returns its DEVICE_NAME and DEVICE_ADDRESS; back cancels.
 */
public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> listAdapter;
    /**
     * Stays null when the system has no Bluetooth adapter; then no scan ever starts and the list
     * stays empty.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // contains uses BluetoothDevice.equals, so a device reported again by a later scan
            // result adds no second row. A device without a name shows as "null" on its row,
            // because string concatenation turns a null name into that text.
            if (!devices.contains(device)) {
                devices.add(device);
                listAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (btAdapter != null) {
            scanner = btAdapter.getBluetoothLeScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes devices directly, which holds because the shown code only appends rows
        // and devices, in step.
        BluetoothDevice device = devices.get(position);
        Intent data = new Intent();
        data.putExtra("DEVICE_NAME", device.getName());
        data.putExtra("DEVICE_ADDRESS", device.getAddress());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
