/*
 * Singleton that lets a device both advertise an id over Bluetooth LE and discover the ids that
 * nearby devices advertise, reporting every outcome through SimpleBTAdvertiserCallbackManager.
 * Advertising opens a GATT server with one readable characteristic that returns the id as UTF-8
 * bytes, then starts a connectable LE advertisement. Scanning listens for classic discovery
 * results and connects to each found device over GATT. It discovers services, reads the same
 * characteristic and reports the decoded id as a scan result, then reports it lost when that
 * device disconnects. checkBluetoothEnabledState walks the user through the hardware, permission,
 * adapter and location prerequisites, and the three handleOn* methods, forwarded from the host
 * activity, fire a one-shot ready listener once a step is resolved. An adapter state callback
 * refreshes or drops the advertiser and scanner as Bluetooth turns on and off.
 */
package de.norrebex.joinr.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;

public class SimpleBTAdvertiser {

    private static final String TAG = "SimpleBTAdvertiser";

    /**
     * Created lazily by getInstance and never cleared in this class, so one instance and its
     * registered adapter callback last for as long as the class holds it.
     */
    private static SimpleBTAdvertiser msInstance;

    /**
     * Besides dialogs and GATT connects, this context also opens the GATT server and looks up the
     * location service.
     */
    private Context mContext;

    /**
     * These two UUIDs are the contract between both sides: setupGattServer exposes them and
     * BT_GATT_CALLBACK looks for them on remote devices, so a device using other values is never
     * matched.
     */
    private final UUID SERVICE_ID = UUID.fromString("7B0FCD68-A8DE-4A6A-A62E-5344074F3D01");
    private final UUID CHARACTERISTIC_ID = UUID.fromString("4A56B824-924F-4112-B6DE-2A3E51588D96");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBTAdapter;
    /**
     * Non-null only between setupGattServer, which creates it at most once, and closeGattServer,
     * which closes and nulls it.
     */
    private BluetoothGattServer mBluetoothGattServer;

    private BluetoothLeAdvertiser mAdvertiser;
    private AdvertiseSettings mAdvertiseSettings;
    private AdvertiseData mAdvertiseData;
    private AdvertiseCallback mAdvertiseCallback;
    /**
     * Set by setupGattServer and startAdvertising, cleared by stopAdvertising, closeGattServer, an
     * asynchronous start failure or Bluetooth turning off.
     */
    private boolean mAdvertising = false;

    private BluetoothLeScanner mScanner;
    private List<ScanFilter> mScanFilters;
    /**
     * Registered on the application context by startScan and unregistered by stopScan; it turns
     * each ACTION_FOUND broadcast into a GATT connect attempt.
     */
    private BroadcastReceiver bluetoothBroadcastReceiver;
    /**
     * Tracks only calls to startScan and stopScan and the adapter turning off, not whether
     * discovery is still running.
     */
    private boolean mScanning = false;

    /**
     * One-shot listener: each handleOn* method clears it before invoking it, so it fires at most
     * once per setReadyListener call.
     */
    private OnReadyListener mReadyListener = null;

    public interface OnReadyListener {
        void onReady();
    }

    public void setReadyListener(OnReadyListener readyListener) {
        mReadyListener = readyListener;
    }

    /**
     * Registered in the constructor. Turning on re-fetches advertiser and scanner on Lollipop and
     * later; turning off drops them and clears both flags without notifying the registered
     * callbacks.
     */
    private BTAdapterStateCallback.BTStateCallback BT_ADAPTER_STATE_CALLBACK = new BTAdapterStateCallback.BTStateCallback() {
        @Override
        public void onBTTurnedOn() {
            if (mBTAdapter != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
                    mScanner = mBTAdapter.getBluetoothLeScanner();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        @Override
        public void onBTTurnedOff() {
            mAdvertiser = null;
            mScanner = null;
            mAdvertising = false;
            mScanning = false;
        }
    };

    /**
     * Client side of the exchange. One instance is shared by every connectGatt call, so its state
     * covers all remote devices at once.
     */
    private BluetoothGattCallback BT_GATT_CALLBACK = new BluetoothGattCallback() {

        // Maps remote device address to the id read from it; only devices whose read produced a
        // non-empty id are present, so only they produce a lost event.
        Map<String, String> matches = new HashMap<>();

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The block is skipped only when status equals newState and the state is not
            // disconnected. For example GATT_SUCCESS (0) with STATE_CONNECTED (2) enters and leads
            // to discovery, and any status with STATE_DISCONNECTED (0) enters for cleanup.
            if (status != newState || newState == BluetoothGatt.STATE_DISCONNECTED) {
                try {
                    // Only a successful connect goes on to service discovery; any other transition
                    // disconnects, unless the link is down already.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState != BluetoothGatt.STATE_DISCONNECTED) {
                        gatt.disconnect();
                    }
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        String id = matches.remove(gatt.getDevice().getAddress());
                        if (id != null) {
                            SimpleBTAdvertiserCallbackManager.onScanResultLost(id);
                        }
                        // Closing releases this client; a later discovery of the same device opens
                        // a fresh connection through processScanResult.
                        gatt.close();
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            try {
                // The discovery status is not checked; a device that does not offer SERVICE_ID
                // gets no read and no id is reported for it.
                BluetoothGattService service = gatt.getService(SERVICE_ID);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_ID);
                    gatt.readCharacteristic(characteristic);
                }
            } catch (Exception e) {
                // do nothing
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            try {
                if (CHARACTERISTIC_ID.equals(characteristic.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // broadcastScanResult notifies listeners before the address is stored; a
                        // read with a non-success status reports nothing.
                        String id = broadcastScanResult(characteristic.getValue());
                        if (!TextUtils.isEmpty(id)) {
                            // A second read from the same address overwrites the stored id, so
                            // only the latest id is reported lost on disconnect.
                            matches.put(gatt.getDevice().getAddress(), id);
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    };

    /**
     * Runs once, through getInstance. The adapter callback is registered before the version check,
     * so with no adapter or below Lollipop it is still in place while the advertiser, settings,
     * scanner and receiver all stay null.
     */
    private SimpleBTAdvertiser(Context context) {

        mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBTAdapter = mBluetoothManager.getAdapter();
        } else {
            mBTAdapter = null;
        }

        BTAdapterStateCallback.registerCallback(BT_ADAPTER_STATE_CALLBACK);

        if (mBTAdapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            mAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            // Connectable, so remote devices can open a GATT connection to the server from
            // setupGattServer and read the id.
            mAdvertiseSettings = new AdvertiseSettings.Builder()
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                    .build();
            // With no name, power level or other fields added, the advertisement carries no id;
            // the id is reachable only by reading the characteristic over a connection.
            mAdvertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .build();
            mAdvertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                }

                // Arrives asynchronously after startAdvertising has already reported a start, so
                // listeners see start, then stop and an OTHER error; closeGattServer is not called
                // on this path.
                @Override
                public void onStartFailure(int errorCode) {
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                        Logr.e(TAG, "failed to advertise: data is too large");
                    } else {
                        Logr.e(TAG, "other error " + errorCode);
                    }
                    mAdvertising = false;
                    SimpleBTAdvertiserCallbackManager.onAdvertiseStop();
                    SimpleBTAdvertiserCallbackManager.onErrorOther();
                    super.onStartFailure(errorCode);
                }
            };

            mScanner = mBTAdapter.getBluetoothLeScanner();
            mScanFilters = new ArrayList<>();
            mScanFilters.add(new ScanFilter.Builder().build());
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            }
            // Reacts only to ACTION_FOUND; every found device goes straight to a GATT connect
            // attempt.
            bluetoothBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        processScanResult(device);
                    }
                }
            };
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The context is replaced on every call. Dialogs and GATT connects use the most recent one,
     * receivers its application context; the Bluetooth manager and adapter come from the first.
     */
    public static SimpleBTAdvertiser getInstance(Context context) {

        if (msInstance == null) {
            msInstance = new SimpleBTAdvertiser(context);
        }
        msInstance.mContext = context;
        return msInstance;
    }

    /**
     * The adapter callback is unregistered only here, and finalize cannot run while msInstance
     * still refers to this object.
     */
    @Override
    protected void finalize() throws Throwable {
        BTAdapterStateCallback.unregisterCallback(BT_ADAPTER_STATE_CALLBACK);
        super.finalize();
    }

    /**
     * Unwraps an LE scan result into its device and follows the same connect path as a discovery
     * broadcast; null results are ignored.
     */
    private void processScanResult(ScanResult result) {
        if (result != null) {
            Logr.e(TAG, "scan result: " + result.toString());
            processScanResult(result.getDevice());
        }
    }

    /**
     * autoConnect is false, so each call is a direct connection attempt whose outcome arrives in
     * BT_GATT_CALLBACK; exceptions are only logged, never passed to listeners.
     */
    private void processScanResult(BluetoothDevice device) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (device != null) {
            try {
                device.connectGatt(mContext, false, BT_GATT_CALLBACK);
            } catch (Exception e) {
                Logr.e(TAG, "exception thrown while fetching scan result data: " + e.getLocalizedMessage());
            }
        }
    }

    @Nullable
    private String broadcastScanResult(byte[] buffer) {

        if (buffer != null) {
            String id = new String(buffer, StandardCharsets.UTF_8);
            if (!TextUtils.isEmpty(id)) {
                Logr.e(TAG, "broadcasted id: " + id);
                SimpleBTAdvertiserCallbackManager.onScanResult(id);
                return id;
            }
        } else {
            Logr.e(TAG, "buffer is empty");
        }
        return null;
    }

    public boolean isAdvertising() {
        return mAdvertising;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Checks prerequisites in a fixed order and stops at the first one that is missing, starting
     * the matching user action and returning false; true means all are met. The outcome of each
     * action comes back through handleOnPermissionsResult, handleOnActivityResult or
     * handleOnResume.
     */
    public boolean checkBluetoothEnabledState(Activity activity) {
        // check for BLE
        if (!activity.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DialogUtils.showAlertDialog(activity, R.string.error_bluetooth_broadcast_error);
            return false;
        }

        // Checked against mContext, the context from the latest getInstance call, while the
        // request below goes to the activity passed in.
        int bluetoothFine = ContextCompat.checkSelfPermission(mContext, BLUETOOTH);
        int bluetoothAdmin = ContextCompat.checkSelfPermission(mContext, BLUETOOTH_ADMIN);
        int locationCoarse = ContextCompat.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION);

        if (bluetoothFine != PackageManager.PERMISSION_GRANTED
                || bluetoothAdmin != PackageManager.PERMISSION_GRANTED
                || locationCoarse != PackageManager.PERMISSION_GRANTED) {

            // Request code 333 is also used for the enable-Bluetooth intent; the two replies are
            // told apart by which handler the activity forwards them to.
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION
                    },
                    333
            );
            return false;
        }

        // A missing adapter takes this path too, so the enable intent is started even when
        // mBTAdapter is null.
        if (mBTAdapter == null || !mBTAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 333);
            return false;
        }

        // From Marshmallow on, either the network or the GPS provider being enabled is enough to
        // pass.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean gpsAllowed = false;
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                        lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gpsAllowed = true;
                }
            }
            if (!gpsAllowed) {
                DialogUtils.createConfirmationDialog(
                        mContext,
                        R.string.error_group_join_bluetooth_location_services_required_sdk23,
                        R.string.dialog_gps_open_settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Records that the user left for location settings, so
                                // handleOnResume fires the ready listener on return.
                                mUserChangedLocationSettings = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mContext.startActivity(intent);
                            }
                        }
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Fires the ready listener only when every entry in grantResults is granted. For example
     * {GRANTED, DENIED, GRANTED} leaves it waiting, and empty arrays, as from an interrupted
     * request, do nothing.
     */
    public void handleOnPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 333 && permissions.length > 0 && grantResults.length > 0) {
            boolean permissionsGranted = true;
            for (Integer permission : grantResults) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                }
            }
            if (permissionsGranted && mReadyListener != null) {
                // Cleared before the call, so onReady can set a new listener without it being
                // wiped, and a repeated result cannot fire the old one twice.
                OnReadyListener tmpListener = mReadyListener;
                mReadyListener = null;
                tmpListener.onReady();
            }
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user declining to enable Bluetooth, leaves
        // the listener in place.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            if (mReadyListener != null) {
                OnReadyListener tmpListener = mReadyListener;
                mReadyListener = null;
                tmpListener.onReady();
            }
        }
    }

    /**
     * Set only by the location dialog's button; it does not record whether a provider was actually
     * turned on.
     */
    private boolean mUserChangedLocationSettings = false;

    public void handleOnResume() {
        // The location providers are not re-checked here, so onReady only means the user came back
        // from the settings screen.
        if (mUserChangedLocationSettings && mReadyListener != null) {
            mUserChangedLocationSettings = false;
            OnReadyListener tmpListener = mReadyListener;
            mReadyListener = null;
            tmpListener.onReady();
        }
    }

    /**
     * Opens a server only if none is open, so broadcast takes effect only on the first call after
     * closeGattServer; a later call with another id keeps serving the earlier one.
     */
    private void setupGattServer(String broadcast) {
        if (mBluetoothGattServer == null) {
            try {
                mBluetoothGattServer = mBluetoothManager.openGattServer(mContext, new BluetoothGattServerCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                        super.onConnectionStateChange(device, status, newState);
                        Logr.e(TAG, "onConnectionStateChanged: " + device + " | " + status + " | " + newState);
                    }

                    @Override
                    public void onServiceAdded(int status, BluetoothGattService service) {
                        super.onServiceAdded(status, service);
                        Logr.e(TAG, "onServiceAdded: " + status + " | " + service.getUuid());
                    }

                    @Override
                    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                        try {
                            if (CHARACTERISTIC_ID.equals(characteristic.getUuid())) {
                                byte[] buffer = null;
                                // Read requests are answered from the captured broadcast string,
                                // not from the value stored on the characteristic.
                                if (!TextUtils.isEmpty(broadcast)) {
                                    buffer = broadcast.getBytes(StandardCharsets.UTF_8);
                                }
                                // A read can start mid-value, and the reply is the tail from
                                // offset on. For the id "abcd", offset 0 returns all four bytes
                                // and offset 2 returns "cd". Offset 4 or more, or an empty id,
                                // gets GATT_INVALID_OFFSET.
                                if (buffer != null && offset < buffer.length) {
                                    byte[] newBuffer = new byte[buffer.length - offset];
                                    for (int i = offset; i < buffer.length; i++) {
                                        newBuffer[i - offset] = buffer[i];
                                    }
                                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, newBuffer);
                                } else {
                                    Logr.e(TAG, "offset is " + offset + " but buffer-length is only " + (buffer != null ? buffer.length : 0));
                                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                                }
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                        // Logged after any response, also for other characteristics, which get no
                        // response in this callback.
                        Logr.e(TAG, "onCharacteristicReadRequest: " + device + " | " + requestId + " | " + offset + " | " + characteristic.getUuid());
                    }
                });
                BluetoothGattService service = new BluetoothGattService(SERVICE_ID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        CHARACTERISTIC_ID,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ
                );
                // Needs a non-null broadcast; startAdvertising only gets here with a non-empty id.
                characteristic.setValue(broadcast.getBytes(StandardCharsets.UTF_8));
                service.addCharacteristic(characteristic);
                // addService completes asynchronously and reports to onServiceAdded, while
                // startAdvertising goes on to start the advertisement right away.
                mBluetoothGattServer.addService(service);
                mAdvertising = true;
            } catch (Exception e) {
                // reported by startAdvertising
                throw e;
            }
        }
    }

    /**
     * Does nothing when no server is open, so every error path can call it unconditionally.
     */
    private void closeGattServer() {
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.close();
            mBluetoothGattServer = null;
            mAdvertising = false;
        }
    }

    /**
     * The GATT server is set up before the advertisement starts, so the service is requested
     * before any device can connect. Any exception closes the server again and reports SECURITY or
     * HARDWARE.
     */
    public void startAdvertising(@NonNull String id) {

        // A null or empty id reports MISSING_PARAMS to every listener and changes no state.
        if (TextUtils.isEmpty(id)) {
            SimpleBTAdvertiserCallbackManager.broadcastBTAdvertiserAction(new SimpleBTAdvertiserCallbackManager.Hook() {
                @Override
                public void onAction(@NonNull SimpleBTAdvertiserCallback callback) {
                    callback.onError(SimpleBTAdvertiserCallback.ErrorType.MISSING_PARAMS);
                }
            });
            return;
        }

        try {
            // With no adapter or below Lollipop this returns silently, so no event reaches
            // listeners.
            if (mBTAdapter == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            if (mAdvertiser == null) {
                // If this is still null, the startAdvertising call below throws a
                // NullPointerException, which the generic catch reports as HARDWARE.
                mAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }
            setupGattServer(id);
            mAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseCallback);
            mAdvertising = true;
            // Reported as soon as the request is made; a later asynchronous failure arrives
            // through mAdvertiseCallback.
            SimpleBTAdvertiserCallbackManager.onAdvertiseStart();
        } catch (SecurityException se) {
            Logr.e(TAG, "security exception when trying to start advertising: " + se.getLocalizedMessage());
            closeGattServer();
            SimpleBTAdvertiserCallbackManager.onErrorSecurity();
        } catch (Exception e) {
            Logr.e(TAG, "exception when trying to start advertising: " + e.getLocalizedMessage());
            closeGattServer();
            SimpleBTAdvertiserCallbackManager.onErrorHardware();
        }
    }

    /**
     * Stops the advertisement before closing the server. If mAdvertiser is null, as after
     * Bluetooth turned off, the dereference throws, and the generic catch still closes the server
     * but reports HARDWARE instead of a stop.
     */
    public void stopAdvertising() {
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            closeGattServer();
            mAdvertising = false;
            SimpleBTAdvertiserCallbackManager.onAdvertiseStop();
        } catch (SecurityException se) {
            Logr.e(TAG, "security exception when trying to stop advertising: " + se.getLocalizedMessage());
            closeGattServer();
            SimpleBTAdvertiserCallbackManager.onErrorSecurity();
        } catch (Exception e) {
            Logr.e(TAG, "exception when trying to stop advertising: " + e.getLocalizedMessage());
            closeGattServer();
            SimpleBTAdvertiserCallbackManager.onErrorHardware();
        }
    }

    /**
     * Scanning runs on classic discovery: found devices arrive as ACTION_FOUND broadcasts at
     * bluetoothBroadcastReceiver. The receiver is registered on the application context, so
     * stopScan unregisters the same registration whichever context getInstance last received.
     */
    public void startScan() {
        try {
            if (mBTAdapter != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mScanner == null) {
                    mScanner = mBTAdapter.getBluetoothLeScanner();
                }

                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                mContext.getApplicationContext().registerReceiver(bluetoothBroadcastReceiver, filter);
                // The return value of startDiscovery is not checked, so onScanStart is reported
                // even if discovery did not begin.
                mBTAdapter.startDiscovery();

                mScanning = true;
                SimpleBTAdvertiserCallbackManager.onScanStart();
            }
        } catch (SecurityException se) {
            Logr.e(TAG, "security exception when trying to start scan: " + se.getLocalizedMessage());
            SimpleBTAdvertiserCallbackManager.onErrorSecurity();
        } catch (Exception e) {
            Logr.e(TAG, "exception when trying to start scan: " + e.getLocalizedMessage());
            SimpleBTAdvertiserCallbackManager.onErrorOther();
        }
    }

    /**
     * If the receiver is not registered, unregisterReceiver throws IllegalArgumentException; the
     * generic catch reports OTHER and skips cancelDiscovery and the flag reset.
     */
    public void stopScan() {
        try {
            if (mBTAdapter != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mContext.getApplicationContext().unregisterReceiver(bluetoothBroadcastReceiver);
                mBTAdapter.cancelDiscovery();

                mScanning = false;
                SimpleBTAdvertiserCallbackManager.onScanStop();
            }
        } catch (SecurityException se) {
            Logr.e(TAG, "security exception when trying to stop scan: " + se.getLocalizedMessage());
            SimpleBTAdvertiserCallbackManager.onErrorSecurity();
        } catch (Exception e) {
            Logr.e(TAG, "exception when trying to stop scan: " + e.getLocalizedMessage());
            SimpleBTAdvertiserCallbackManager.onErrorOther();
        }
    }
}
