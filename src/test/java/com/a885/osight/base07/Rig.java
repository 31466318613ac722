/*
 * Builds a Robolectric phone and runs gimAssist on it, then gives tests ways to drive it. The
 * constructor sets up BLE support, an enabled adapter, location permission, GPS, two sensors and a
 * battery level, and only then starts the activity. Tests pick a device with search or connect.
 * attach then answers the activity's newest GATT with a CSC service holding two notifying
 * characteristics, and notify or csc push values through that GATT's callback. The gatt field is
 * set by attach and read by notify, tick advances the main looper's clock, and text and spoken
 * read what the activity shows and says.
 */
package com.a885.osight.base07;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** The phone that the tests run gimAssist on: BLE, an enabled adapter, location and two sensors. */
class Rig {
    /**
     * These are full 128-bit UUIDs built by uuid from 16-bit ids; attach builds the service from
     * them and notify looks characteristics up by them.
     */
    static final UUID CSC_SERVICE = uuid("1816");
    static final UUID CSC_MEASUREMENT = uuid("2a5b");
    static final UUID HEART_RATE = uuid("2a37");
    static final String ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<gimAssist> controller;
    final gimAssist activity;
    /**
     * This is null until attach runs, and notify and csc need it set.
     */
    BluetoothGatt gatt;

    Rig() {
        // All device state is put in place before setup, which drives the activity through create,
        // start and resume, so those callbacks already see BLE, the adapter, permission and GPS as
        // available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // The broadcast is sticky, so this battery state (level 80 of scale 100, that is 80
        // percent) is already there for any later registration for this action.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        controller = Robolectric.buildActivity(gimAssist.class).setup();
        activity = controller.get();
    }

    static UUID uuid(String shortId) {
        // Puts the 16-bit id into the Bluetooth base UUID; for example "1816" gives
        // 00001816-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    void tick(int seconds) {
        // idleFor runs the tasks posted to the main looper that fall due within this many seconds;
        // tick(0) runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Menu "search", then the device list returns this result while gimAssist is paused. */
    ShadowActivity.IntentForResult search(int resultCode, Intent data) {
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.menuitem_search, 0, "search"));
        // This is null if the menu item started no activity for a result, and then the
        // receiveResult line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Pausing before the result and resuming after it follows the platform's order, where a
        // result arrives before onResume, so the resume sees the picked device.
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        controller.resume();
        return started;
    }

    /** Picks the sensor, which the resume connects to; it then reports the connection. */
    void connect() {
        search(Activity.RESULT_OK, new Intent().putExtra("DEVICE_NAME", "Sensor").putExtra("DEVICE_ADDRESS", ADDRESS));
        attach();
    }

    /** The sensor answers the latest GATT that gimAssist opened. */
    void attach() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // The newest GATT is used, so after a reconnect the sensor answers the one gimAssist
        // opened last; get throws if none was opened.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(CSC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : new UUID[] {CSC_MEASUREMENT, HEART_RATE}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            // Each characteristic gets a descriptor and is allowed to notify, so the activity can
            // enable notifications on both.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Runs what is queued on the main looper now, so work posted in answer to the connection
        // is done before attach returns.
        tick(0);
    }

    void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(CSC_SERVICE).getCharacteristic(characteristic);
        c.setValue(value);
        // Calls the activity's GATT callback directly with the new value; characteristic must be
        // one of the two that attach added.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    /** A CSC Measurement: flags, wheel revolutions (uint32), wheel and crank event times in 1/1024 s. */
    void csc(int wheelRevolutions, int wheelTime, int crankRevolutions, int crankTime) {
        // Builds eleven little-endian bytes: one flags byte, four for wheel revolutions, then two
        // each for wheel time, crank revolutions and crank time. The casts keep only the low
        // bytes, so the 16-bit fields wrap at 65536; for example wheelTime 1024 gives 0x00, 0x04.
        notify(CSC_MEASUREMENT, new byte[] {3,
                (byte) wheelRevolutions, (byte) (wheelRevolutions >> 8), (byte) (wheelRevolutions >> 16), (byte) (wheelRevolutions >> 24),
                (byte) wheelTime, (byte) (wheelTime >> 8), (byte) crankRevolutions, (byte) (crankRevolutions >> 8),
                (byte) crankTime, (byte) (crankTime >> 8)});
    }

    List<String> spoken(String voice) throws Exception {
        // voice names a private TextToSpeech field of gimAssist; a wrong name throws
        // NoSuchFieldException, and a field of another type gives a ClassCastException.
        java.lang.reflect.Field field = gimAssist.class.getDeclaredField(voice);
        field.setAccessible(true);
        return shadowOf((TextToSpeech) field.get(activity)).getSpokenTextList();
    }
}
