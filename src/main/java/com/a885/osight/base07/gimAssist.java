/*
 * Drives one screen that collects linear acceleration and gyroscope readings, location fixes and
 * Bluetooth LE notifications, and passes them to a MeasurementProcessor. Sensor callbacks fill
 * sliding windows. Gyroscope samples are summed with one fixed weight, and acceleration samples
 * are filtered with FilterCoefficients into an 11-entry history. Each acceleration event also
 * hands the shared gpsState array to the processor. On connect, every characteristic of every
 * discovered service has notifications enabled through a one-at-a-time descriptor queue, and
 * Cycling Speed and Cadence measurements are decoded into wheel and crank updates. A Handler task
 * runs once a second: it applies mode changes queued by the AC button, advances the StateMachine
 * until it reports RUNNING, and then, in mode 2, lets the processor render text and speech.
 */
package com.a885.osight.base07;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class gimAssist extends AppCompatActivity implements SensorEventListener, android.location.LocationListener, TextToSpeech.OnInitListener, View.OnClickListener {



    /**
     * Request code for the parameter screen. onActivityResult also uses 1 for the Bluetooth enable
     * prompt and 2 for the device list, so this value must stay different from both.
     */
    final int requestCodeParam = 1000;

    private LineChart lineChart;
    private TextToSpeech speechNormal;
    private TextToSpeech speechSlow;

    TextView  sampleText;
    TextView dispText;
    TextView[] unitTextViews;

    /**
     * Nanoseconds between the last two accelerometer events, set in onSensorChanged. On the first
     * event it equals that event's own timestamp, because previousTimestamp starts at 0.
     */
    long timestampDelta = 0;
    long startTimeNanos;
    Date startDate;
    long currentTimestamp;
    long previousTimestamp;
    public int stepDetectorState;
    public int stepCounterState;

    Sensor accelSensor;
    float filteredValue = 0;
    float pitchOffset = 0;
    float rollOffset = 0;


    float[] linearAccel = new float[3];
    float[] gravityVector = new float[3];


    public float[] accelRaw = new float[3];
    public float[] gyroRaw = new float[3];

    private String deviceAddress = "";
    private BluetoothAdapter mBTAdapter;
    private BluetoothGatt mBluetoothGatt = null;
    int connectionState = 0;
    private Button mButtonConnect;
    private Button mButtonDisconnect;
    /**
     * Index 0 is latitude, 1 longitude, 2 speed in m/s, 3 altitude in metres, and 4 the metres
     * covered since the previous fix. All are written by onLocationChanged. A latitude and
     * longitude of 0,0 mean no fix has arrived yet.
     */
    double[] gpsState = new double[5];
    /**
     * Running sum of gpsState[4] in metres, passed to processor.render on each poll.
     */
    float totalDistance = 0;

    SensorManager mSensorManager;

    int accelSensorType = Sensor.TYPE_LINEAR_ACCELERATION;
    int gyroSensorType = Sensor.TYPE_GYROSCOPE;
    int stepCounterType = Sensor.TYPE_STEP_COUNTER;
    int stepDetectorType  = Sensor.TYPE_STEP_DETECTOR;
    /**
     * The listener is started in onResume and stopped in onPause.
     */
    PowerMonitor powerListener = new PowerMonitor(this);
    /**
     * Mode requests from AC taps wait here until the poll task takes them with hasPending and
     * next, so a mode change never happens inside a click handler.
     */
    CommandQueue queue = new CommandQueue();
    DataStore dataStore = new DataStore();

    private static final UUID UUID_CHAR_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
        ArrayList<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private static final UUID UUID_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_DEVICE_NAME =   UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_CSC_MEASUREMENT =   UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_HEART_RATE_MEASUREMENT =   UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_SERVICE_DEVICE_INFORMATION2 = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_DEVICE_NAME2 =   UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_BATTERY_LEVEL =   UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_CLIENT_CHARACTERISTIC =   UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Android delivers these callbacks on a binder thread rather than the main thread, so the
     * Button changes below go through runOnUiThread.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt ,
                                                    BluetoothGattCharacteristic characteristic )
                {
                    // Payload layout as read here: byte 0 holds the flags, bit 0 for wheel data
                    // (revolutions at bytes 1-4, a little-endian int, and the event time at 5-6) and
                    // bit 1 for crank data (revolutions and event time, two little-endian unsigned
                    // shorts, at 7-10 or, without wheel data, at 1-4). Absent bytes read as zero,
                    // and each channel is fed only when its flag is set.
                    if (UUID_CHAR_CSC_MEASUREMENT.equals(characteristic.getUuid())) {
                        // copyOf always yields 11 bytes. A shorter payload is padded with zeros,
                        // and any bytes past index 10 are dropped.
                        byte[] value = Arrays.copyOf(characteristic.getValue(), 11);
                        // Example: flags 0x02 (crank only) gives offset 1, so crank revolutions
                        // come from bytes 1-2 and crank time from bytes 3-4. Flags 0x03 gives
                        // offset 7, so they come from bytes 7-8 and 9-10.
                        int crankOffset = (value[0] & 1) != 0 ? 7 : 1;
                        byte[] wheelRevolutionBytes = Arrays.copyOfRange(value,1,5);
                        byte[] wheelTimeBytes = Arrays.copyOfRange(value,5,7);
                        byte[] crankRevolutionBytes = Arrays.copyOfRange(value,crankOffset,crankOffset + 2);
                        byte[] crankTimeBytes = Arrays.copyOfRange(value,crankOffset + 2,crankOffset + 4);

                        int wheelEventTime = readLittleEndianShort(wheelTimeBytes);
                        // Read as a signed 32-bit int, so a count with the top bit set comes out
                        // negative.
                        int wheelRevolutions = readLittleEndianInt(wheelRevolutionBytes);
                        int crankEventTime = readLittleEndianShort(crankTimeBytes);
                        int crankRevolutions = readLittleEndianShort(crankRevolutionBytes);


                        if ((value[0] & 1) != 0) processor.updateWheel(wheelEventTime, wheelRevolutions);
                        if ((value[0] & 2) != 0) processor.updateCrank(crankEventTime, crankRevolutions);
                    }
                    if(UUID_CHAR_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()))
                    {

                        // The heart-rate payload is not decoded; its arrival only sets the
                        // processor's status to 99.
                        processor.status = 99;

                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt ,
                                                    int status ,
                                                    int newState )
                {

                    // Any non-success status is ignored, so neither service discovery nor a
                    // reconnect is started in that case.
                    if( status == BluetoothGatt.GATT_SUCCESS )
                    {
                        if( newState == BluetoothProfile.STATE_CONNECTED)
                        {
                            // Discovery completes in onServicesDiscovered, which turns on the
                            // notifications. No data arrives before that.
                            mBluetoothGatt.discoverServices();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                mButtonDisconnect.setEnabled(true);

                                }
                            });
                        }
                        else if( newState == BluetoothProfile.STATE_DISCONNECTED )
                        {
                            // Reconnects with the same GATT object after a disconnect the
                            // peripheral reported. disconnectDevice closes the GATT instead, so a
                            // user-requested disconnect does not reach this line.
                            mBluetoothGatt.connect();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }

                    List<BluetoothGattService> serviceList = gatt.getServices();
                    // Drops descriptor writes still queued from an earlier connection before new
                    // ones are added for this one.
                    pendingDescriptors.clear();

                    for( BluetoothGattService serv : serviceList ) {

                        if (serv == null || serv.getUuid() == null) {
                            continue;
                        }

                        services.add(serv);
                        StringBuilder db = new StringBuilder();
                        db.append(serv.getUuid() + "\n");

                        for (int i = 0; i < serv.getCharacteristics().size(); i++) {
                            String s = serv.getCharacteristics().get(i).getUuid().toString();
                            s = "  " + s;
                            db.append(s + "\n");
                            // Every characteristic of every service is asked to notify, not only
                            // the measurement ones. setCharacteristicNotify queues a descriptor
                            // write only where a 0x2902 descriptor exists.
                            setCharacteristicNotify(serv.getUuid(), serv.getCharacteristics().get(i).getUuid(), true);
                        }

                        if (UUID_SERVICE_DEVICE_INFORMATION.equals(serv.getUuid())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                        else if (UUID_SERVICE_DEVICE_INFORMATION2.equals(serv.getUuid())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // The finished write is removed whether or not its status reports success.
                    pendingDescriptors.remove(descriptor);
                    // A write that cannot start gets no callback, so the next one is tried at once.
                    while (!pendingDescriptors.isEmpty() && !gatt.writeDescriptor(pendingDescriptors.get(0))) {
                        pendingDescriptors.remove(0);
                    }
                }

            };

    /** Descriptor writes waiting their turn, because only one GATT operation may be pending. */
    final ArrayList<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<BluetoothGattDescriptor>();

    /**
     * Reads the first four bytes as a signed little-endian int, so the array needs at least four
     * bytes. Example: {0x10, 0x27, 0, 0} gives 10000, and four 0xFF bytes give -1.
     */
    public static int readLittleEndianInt(byte[] buffer){

        ByteBuffer bb = ByteBuffer.wrap(buffer);

        bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();

    }


    /**
     * Notifications need two steps. setCharacteristicNotification enables local delivery, and
     * writing ENABLE_NOTIFICATION_VALUE to descriptor 0x2902 tells the peripheral to send them.
     * Without the descriptor write, nothing arrives. The write waits in pendingDescriptors until the
     * one before it is done. The service must exist on the current GATT,
     * because getService's result is used without a null check.
     */
    private void setCharacteristicNotify(UUID serviceUuid , UUID characteristicUuid , boolean enable) {
        if (mBluetoothGatt == null) return;
        String log;
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        // When local delivery cannot be enabled, the descriptor write is skipped, so this
        // characteristic never notifies.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return;
        }
        log = characteristicUuid + " notify success\n";
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID_CHAR_CLIENT_CHARACTERISTIC);
        if(clientConfig == null)
        {
            log = log  + characteristicUuid + " descriptor null\n";
        }
        else {

            if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                log = log  + characteristicUuid + "  setValue error\n";
            }
            // The descriptor is queued even if setValue failed just above.
            pendingDescriptors.add(clientConfig);
            // A size above one means an earlier write is still in flight. This one starts later
            // from onDescriptorWrite, once the writes ahead of it complete.
            if (pendingDescriptors.size() > 1) {
                log = log + characteristicUuid + " write descriptor queued\n";
            } else if (!mBluetoothGatt.writeDescriptor(clientConfig)) {
                // A write that failed to start is dequeued so it cannot block the writes added
                // after it.
                pendingDescriptors.remove(clientConfig);
                log = log + characteristicUuid + " write descriptor error\n";
            } else {
                log = log + characteristicUuid + " write descriptor success\n";
            }
        }

    }

    // reads two bytes as an unsigned little-endian 16-bit value
    public static int readLittleEndianShort(byte[] buffer){

        // Placing the two bytes, swapped, behind two zero bytes in a big-endian int yields an
        // unsigned result. Example: {0x34, 0x12} becomes 0x00001234 = 4660, and {0xFF, 0xFF} gives
        // 65535 rather than -1.
        ByteBuffer bb = ByteBuffer.wrap(new byte[] {0x00, 0x00, buffer[1], buffer[0]});

        return bb.getInt();
    }

    private void connectDevice() {
        // With no chosen device, or a GATT already open, nothing happens, so repeated connect
        // clicks never open a second client.
        if( deviceAddress.equals("") ) return;
        if( mBluetoothGatt != null ) return;
        BluetoothDevice device = mBTAdapter.getRemoteDevice(deviceAddress);
        // autoConnect is false, so this is a direct connection attempt to the address picked in
        // the device list.
        mBluetoothGatt = device.connectGatt(this , false , mGattCallback);
    }

    private void disconnectDevice()
    {
        if( mBluetoothGatt == null ) return;
        // close releases the client, so this GATT object delivers no further callbacks. Nulling
        // the field lets connectDevice open a fresh one later.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mButtonConnect.setEnabled(true);
        mButtonDisconnect.setEnabled(false);
    }

    private void requestBluetoothEnable() {
        if( mBTAdapter.isEnabled() ) return;
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result returns to onActivityResult under request code 1.
        startActivityForResult(enableIntent , 1);
    }
    @Override
    protected void onActivityResult(int req , int res, Intent data )
    {
        switch( req )
        {
            case 1:
                // A cancelled enable prompt returns before super.onActivityResult is called.
                if( res == Activity.RESULT_CANCELED ) return;
                break;
            case 2:
                String deviceName = "";
                String deviceAddress = "";
                if( Activity.RESULT_OK == res )
                {
                    deviceName = data.getStringExtra( "DEVICE_NAME" );
                    deviceAddress = data.getStringExtra( "DEVICE_ADDRESS" );
                }
                // A cancelled device list leaves both strings empty, so the stored address is
                // cleared and connectDevice then does nothing.
                this.deviceAddress = deviceAddress;
                TextView tv = (TextView)findViewById( R.id.textview_devicename );
                tv.setText( deviceName );
                break;
            case requestCodeParam:
                if (res == Activity.RESULT_OK) {
                    // The parameter screen's result is read back into the processor, and its total
                    // is shown with %f, for example 1.5 as "1.500000".
                    processor.readParams(data);
                    TextView t = (TextView) findViewById(R.id.textTR);
                    t.setText(String.format("%f", processor.getTotal()));
                }
                break;
        }
        super.onActivityResult( req, res, data );
    }

    public void handleSensorEvent(SensorEvent event) {


        if (event.sensor.getType() == accelSensorType) {

            // Copies every value the event carries into the three-element array, so an event with
            // more than three values would overflow it.
            for (int i = 0; i < event.values.length; i++) {
                accelRaw[i] = event.values[i];
            }

            // When all three axes read within 0.05 of zero, the stored linear and gravity vectors
            // are zeroed before the sample is filtered below.
            if(Math.abs(accelRaw[0]) < 0.05 &&Math.abs(accelRaw[1]) < 0.05&& Math.abs(accelRaw[2]) < 0.05)
            {
                resetSensorBuffers();
            }

            {

                // This block runs on every acceleration event, whether or not the reset above
                // fired.
                lastGravityY = gravityVector[1];                pushAccelSample();

                // The processor receives the shared gpsState array at the accelerometer's rate,
                // not just when a location fix arrives.
                processor.processGps(gpsState);



            }

        }

        if (event.sensor.getType() == gyroSensorType) {

            {
                for (int i = 0; i < event.values.length; i++) {
                    gyroRaw[i] = event.values[i];
                }


                // Appending and then removing the head keeps the window at the length set in
                // onCreate, with the oldest sample dropped.
                gyroHistory.add(gyroRaw[1]);
                gyroHistory.remove(0);



                // Recomputed from scratch each time, so the field holds only the latest window's
                // weighted sum.
                filteredValue = 0;

                for (int i = 0; i < gyroHistory.size(); i++) {
                    // Unlike pushAccelSample, every window entry gets the same weight, so this is
                    // the window sum times 0.012658228.
                    filteredValue += gyroHistory.get(i) * 0.012658228f;
                }

            }
        }
    }

    @SuppressLint("MissingPermission")
    void startLocationUpdates(Bundle savedInstanceState) {

        //権限がない場合は取得
        if (ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Only asked when neither fine nor coarse location is granted. The result for code
            // 1985 arrives in onRequestPermissionsResult, which runs this method again after a grant.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1985);


        } else {
            // Acquire a reference to the system Location Manager
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // Register the listener with the Location Manager to receive location updates
            String provider;
            // GPS is preferred. The network provider is used only when GPS is off.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;

            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;

            } else {
                // With neither provider enabled, the location settings screen opens and no
                // listener is registered. Updates start only when this method runs again.
                this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            }
            // Fixes come to onLocationChanged at most every 500 ms and only after a move of at
            // least 1 metre.
            locationManager.requestLocationUpdates(provider, 500, 1, this);
            Location location = locationManager.getLastKnownLocation(provider);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any one granted entry, fine or coarse, is enough. The return stops the loop from
        // registering the listener a second time.
        for (int i = 0; requestCode == 1985 && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates(null);
                return;
            }
        }
    }

    void setMode(int n)
    {
        // The processor is stopped whenever the current mode is 2, even if n is also 2.
        // processor.start is called only from onResume.
        if( mode == 2 ) processor.stop();
        // The views are cleared before mode changes, so nothing from the old mode stays on screen.
        clearDisplays();
        mode = n;

    }

    void resetSensorBuffers() {


        for (int i = 0; i < 3; i++) {
            linearAccel[i] = 0;
            gravityVector[i] = 0;
        }
    }

    void bindButtons()
    {

        mButtonConnect = (Button)findViewById( R.id.button_connect );
        // All four buttons share onClick, which tells them apart by view id.
        mButtonConnect.setOnClickListener( this );

        mButtonDisconnect = (Button)findViewById( R.id.button_disconnect );
        mButtonDisconnect.setOnClickListener( this );

        Button b = (Button)findViewById(R.id.buttonAC);
        b.setOnClickListener(this);
        b = (Button)findViewById(R.id.buttonParam);
        b.setOnClickListener(this);

    }

    void bindTextViews()
    {
        sampleText = (TextView) findViewById(R.id.sample_text);
        dispText = (TextView) findViewById((R.id.disp_text));

        // These eight unit labels are handed to the processor below as one array.
        unitTextViews = new TextView[8];
        unitTextViews[0] = (TextView) findViewById(R.id.TextUnitTL);
        unitTextViews[1] = (TextView) findViewById(R.id.textUnitTR);
        unitTextViews[2] = (TextView) findViewById(R.id.textUnit1L);
        unitTextViews[3] = (TextView) findViewById(R.id.textUnit1R);
        unitTextViews[4] = (TextView) findViewById(R.id.textUnit2L);
        unitTextViews[5] = (TextView) findViewById(R.id.textUnit2R);
        unitTextViews[6] = (TextView) findViewById(R.id.textUnit3L);
        unitTextViews[7] = (TextView) findViewById(R.id.textUnit3R);


        // The sample_text view passed here is the same view that sampleText holds, so the
        // processor and render both write to it.
        processor.bindViews(
                (TextView) findViewById(R.id.textTL)
                , (TextView) findViewById(R.id.textTR)
                , (TextView) findViewById(R.id.textLL)
                , (TextView) findViewById(R.id.textLR)
                , (TextView) findViewById(R.id.sample_text)
                , (TextView) findViewById(R.id.textCycLR)
                , (TextView) findViewById(R.id.textCYCL)
                , (TextView) findViewById(R.id.textCYCR)
                , (TextView) findViewById(R.id.textGearDisp)
                        , unitTextViews);

    }
    void checkBluetooth()
    {
        int messageId;
        // A toast appears only when BLE or the adapter is missing. In the BLE-missing case
        // mBTAdapter stays null.
        if( !getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) ) {
            messageId = R.string.ble_is_not_supported;
        }
        else {
            final BluetoothManager mBTManager = (BluetoothManager)getSystemService( BLUETOOTH_SERVICE );
            mBTAdapter = mBTManager.getAdapter();
            if( mBTAdapter != null ) {
                // An adapter that is already on needs no prompt; requestBluetoothEnable returns at
                // once in that case.
                requestBluetoothEnable();
                return;
            }
            else {
                messageId = R.string.bluetooth_is_not_supported;
            }
        }
        Toast.makeText( this , messageId , Toast.LENGTH_SHORT ).show();
    }

    void setupChart()
    {
        lineChart = (LineChart) findViewById(R.id.line_chart);
        LineData lineData = new LineData();

        lineChart.setData(lineData);

        lineChart.setDrawGridBackground(true);

        // 説明の表示
       Description description = lineChart.getDescription();
        description.setEnabled(true);

        // X軸設定
        XAxis xAxis = lineChart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = lineChart.getAxisLeft();
        // The left axis is fixed to the range -5 to 5 instead of scaling to the data. The right
        // axis is hidden below.
        leftAxis.setAxisMaximum(5f);
        leftAxis.setAxisMinimum(-5f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
leftAxis.setDrawZeroLine(true);
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {


    }
    MeasurementProcessor processor = new MeasurementProcessor();
    /**
     * Mode 2 is the one in which the processor runs and renders. It is changed only through
     * setMode.
     */
    int mode = 2;
    /**
     * Used for the acceleration sensor only. The gyroscope and step sensors register at
     * SENSOR_DELAY_UI.
     */
    int sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;

    /**
     * onResume also calls this through callOnClick, which runs the connect branch even while that
     * button is disabled.
     */
    @Override   public void onClick(View v) {
        if( mButtonConnect.getId() == v.getId() )
        {
            mButtonConnect.setEnabled(false);
            connectDevice();
            return;
        }
        if( mButtonDisconnect.getId() == v.getId() )
        {
            mButtonDisconnect.setEnabled(false);
            disconnectDevice();
            return;

        }
        // AC leaves mode 2 and a second tap brings it back; the poll task applies the change.
        if( v.getId() == R.id.buttonAC )
        {
            // mode is read at tap time and changes only when the poll task runs. Two taps within
            // the same second therefore both queue the same value. Example: in mode 2, both taps
            // queue 0.
            queue.add( mode == 2 ? 0 : 2 );
            return;
        }

            if (v.getId() == R.id.buttonParam) {
                Context context = this.getApplication();
                Intent intent = new Intent(context, ParamSetActivity.class);
                // The current parameters go to ParamSetActivity in the intent. The edited ones
                // come back through onActivityResult under requestCodeParam.
                processor.putParams(intent);
                startActivityForResult(intent, requestCodeParam);
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Monotonic start time in nanoseconds, which is not affected by changes to the wall clock.
        startTimeNanos = SystemClock.elapsedRealtimeNanos();

       startDate = new Date(System.currentTimeMillis());

        gyroHistory = new ArrayList<Float>();
        accelHistory = new ArrayList<Float>();
        filteredHistory = new ArrayList<Float>();

        // The coefficients must be computed before the first acceleration event reaches
        // pushAccelSample.
        filterCoefficients.compute();
        processor.loadResources(getResources());

        gpsState[0] = 0.0;
        gpsState[1] = 0.0;
        gpsState[2] = 0.0;
        gpsState[3] = 0.0;
        gpsState[4] = 0.0;


        // Pre-filling both windows with TAPS zeros lets add-then-remove(0) keep their length fixed
        // from the first sample on.
        for (int i = 0; i < FilterCoefficients.TAPS; i++) {
            gyroHistory.add(0.0f);
            accelHistory.add(0.0f);
        }


        // filteredHistory keeps exactly 11 filter outputs, with the oldest dropped as each new one
        // is added.
        for (int i = 0; i < 11; i++) {
            filteredHistory.add(0.0f);
        }


        yHistory = new ArrayList<Float>();
        zHistory = new ArrayList<Float>();
        lastGravityY = 0;


        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The layout must be set before any findViewById, which bindTextViews, setupChart and
        // bindButtons rely on.
        setContentView(R.layout.activity_acc_gets);


        startLocationUpdates(savedInstanceState);



        accelSensor = mSensorManager.getDefaultSensor(accelSensorType);

        // 加速度センサーが利用可能かチェック
        if (this.accelSensor != null) {
        }
        // The posted task first runs after onCreate returns, so the views bound and the
        // stateMachine created below exist by then.
        handler.post(pollTask);

        bindTextViews();

        speechNormal = new TextToSpeech(this, this);
        speechSlow = new TextToSpeech(this, this);




        setupChart();

        bindButtons();
        checkBluetooth();
        listSensors();
        // Creates the StateMachine that the poll task advances until it reports RUNNING.
        initStateMachine();
    }


    final Handler handler = new Handler();
    final Runnable pollTask = new Runnable() {
        int tick = 0;

        @Override
        public void run() {

            if( queue.hasPending() )
            {
              // At most one queued mode change is applied per tick.
              setMode(queue.next());

            }
            // Until the state machine reaches RUNNING, each tick only advances it, and nothing is
            // rendered.
            if(stateMachine.getState()!=StateMachine.RUNNING)
                stateMachine.advance();
            else {
                if (mode == 2) {
                    processor.render(speechNormal, speechSlow, sampleText, dispText, gyroRaw, gpsState, totalDistance);
                }
            }

            // Reposts itself every second. Only onDestroy removes it, so it keeps running while
            // the activity is paused.
            handler.postDelayed(this, 1000); // 1000ms後に実行
        }
    };


    StateMachine stateMachine;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the poll loop; otherwise it would keep reposting after the activity is gone.
        handler.removeCallbacks(pollTask);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if( speechNormal != null )
        {
            speechNormal.shutdown();
        }
        if( speechSlow != null )
        {
            speechSlow.shutdown();
        }
        if( mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    @Override
    public void onInit(int status) {
        // Both engines report through this listener. Each successful start sets Japanese on both,
        // and the slow voice is pitched down to half.
        if (TextToSpeech.SUCCESS == status)     //初期化に成功した時
        {
            Locale locale = Locale.JAPAN;
            speechNormal.setLanguage(locale);
            speechSlow.setLanguage(locale);
            speechSlow.setPitch(0.5f);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        float[] results = new float[3];
        {
            StringBuilder sb = new StringBuilder();
            sb.append("onLocationChanged() : ");
            sb.append(location.getLatitude());
            sb.append(":");
            sb.append(location.getLongitude());
            sb.append(":");
            sb.append(location.getSpeed());
            TextView textView = (TextView)findViewById(R.id.textGPS);
            textView.setText(sb.toString());
            // The first fix has no earlier point, so it adds 0 distance.
            if((gpsState[0] == 0.0 &&gpsState[1] == 0.0))
            results[0] = 0;
            else{
                // distanceBetween writes the metres from the previous fix into results[0].
                // Example: a fix 12 m from the last adds 12 to totalDistance and sets gpsState[4]
                // to 12.
                Location.distanceBetween(gpsState[0], gpsState[1], location.getLatitude(), location.getLongitude(), results);

            }
            totalDistance+=results[0];
            gpsState[0] = location.getLatitude();
            gpsState[1] = location.getLongitude();
            gpsState[2] = location.getSpeed();
            gpsState[3] = location.getAltitude();
            gpsState[4] = results[0];




        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuitem_search) {
            Intent intent = new Intent(this, DeviceListActivity.class );
            startActivityForResult( intent , 2 );
            return true;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Sensors, the BLE connection, the processor and the power listener are all released
        // together. onResume re-registers sensors, starts the processor and the power listener
        // and reconnects.
        mSensorManager.unregisterListener(this);
        disconnectDevice();

        if(mode == 2){
            processor.stop();
        }

        processor.detachPowerListener(powerListener);
        powerListener.stop();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The acceleration sensor runs at sensorDelay, which is SENSOR_DELAY_FASTEST.
        mSensorManager.registerListener(this,accelSensor,sensorDelay);
        Sensor gyro = mSensorManager.getDefaultSensor(gyroSensorType);
        if(gyro!=null) {
            mSensorManager.registerListener(this, gyro,   SensorManager.SENSOR_DELAY_UI);
        }
        // A state of -3 marks the sensor as registered and -1 marks it as unavailable.
        Sensor stepcounter = mSensorManager.getDefaultSensor(stepCounterType);
        if(stepcounter!=null) {
            mSensorManager.registerListener(this, stepcounter,   SensorManager.SENSOR_DELAY_UI);
            stepCounterState = -3;
        }
        else
        {
            stepCounterState = -1;
        }

        Sensor stepDetector = mSensorManager.getDefaultSensor(stepDetectorType);
        if(stepDetector!=null) {
            mSensorManager.registerListener(this, stepDetector,   SensorManager.SENSOR_DELAY_UI);
            stepDetectorState = -3;
        }
        else
        {
            stepDetectorState = -1;
        }

        // The connect button is enabled only when a device address is stored. With no address, the
        // click below reaches connectDevice, which returns at once.
        mButtonConnect.setEnabled(false);
        mButtonDisconnect.setEnabled(false);
        if( !deviceAddress.equals("") )
        {
            mButtonConnect.setEnabled(true);
        }
        // Runs onClick's connect branch, so the activity reconnects each time it resumes,
        // including right after a device is chosen, because onActivityResult runs before onResume.
        mButtonConnect.callOnClick();

        // Mirrors onPause: the processor runs only while the mode is 2.
        if(mode == 2) {
            processor.start();

        }
        powerListener.start();
        processor.attachPowerListener(powerListener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == accelSensorType) {

            // SensorEvent timestamps are in nanoseconds, so timestampDelta is too.
            previousTimestamp = currentTimestamp;
            currentTimestamp= event.timestamp;
            timestampDelta = currentTimestamp - previousTimestamp;
        }

        // Step counter and step detector events also arrive here but match neither branch in
        // handleSensorEvent.
        handleSensorEvent(event);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    double lastGravityY;



    ArrayList<Float> yHistory;
    ArrayList<Float> zHistory;
    ArrayList<Float> filteredHistory;
    ArrayList<Float> accelHistory;
    ArrayList<Float> gyroHistory;
/**
 * Supplies the per-tap weights used in pushAccelSample. Its coefficients array must hold at least
 * TAPS entries.
 */
FilterCoefficients filterCoefficients = new FilterCoefficients();
    double accumulatedDistance=0;
    double maxDistance = 10.0 * 1e3;

    void listSensors()
    {
        int lsType = Sensor.TYPE_ALL;

        List<Sensor> listSensors = mSensorManager.getSensorList(lsType);
        String label = "";

        for(int i=0; i < listSensors.size(); i++){
            int sT = listSensors.get(i).getType();
            label += listSensors.get(i).getName() + " ";
            label += listSensors.get(i).getType() + " ";
            label += listSensors.get(i).getVendor() +" ";
            label += "\n";
        }
    }



    protected void initStateMachine() {

        stateMachine = new StateMachine(this);




    }


    void  clearDisplays() { ((TextView) findViewById(R.id.disp_text)).setText("");
        ((TextView) findViewById(R.id.textTL)).setText("");
        ((TextView) findViewById(R.id.textTR)).setText("");

        ((TextView) findViewById(R.id.textLL)).setText("");
        ((TextView) findViewById(R.id.textLR)).setText("");

        ((TextView) findViewById(R.id.sample_text)).setText("");
        ((TextView) findViewById(R.id.textCycLR)).setText("");

        ((TextView) findViewById(R.id.textCYCL)).setText("");
        ((TextView) findViewById(R.id.textCYCR)).setText("");

        ((TextView) findViewById(R.id.textGPS)).setText("");



        dispText.setText("");
        ((TextView) findViewById(R.id.TextUnitTL)).setText("");

    }

    void pushAccelSample()
    {
        // Keeps the window at TAPS entries, with the newest Y-axis sample last.
        accelHistory.add(accelRaw[1]);
        accelHistory.remove(0);

        // This local shadows the field of the same name, so the gyroscope result is left
        // untouched.
        float filteredValue = 0;

        for (int i = 0; i < accelHistory.size(); i++) {
            // FIR step: entry i is weighted by coefficient i. The newest sample therefore meets
            // the last coefficient, and the oldest meets coefficient 0.
            filteredValue += accelHistory.get(i) * filterCoefficients.coefficients[i];
        }
        filteredHistory.add(filteredValue);
        filteredHistory.remove(0);


    }
}
