/*
 * Wraps the GATT link to one Bluetooth LE device. Requests become operations that enqueue submits
 * to a single-thread executor, so they run one at a time in submission order. Each operation first
 * gets a gatt token from obtainGatt, which reuses the held token or, when none is held, optionally
 * scans for the device and asks the fallback callback to connect; the operation then executes with
 * a 25000 ms timeout. One BluetoothGattCallback receives every platform event and, under the
 * connection's monitor, routes it to the running operation, or to the fallback callback while no
 * token is held. Characteristic changes and disconnects also go to registered observers. The
 * token, current operation, MTU, discovery flag and notifying-characteristic set are shared state,
 * and all of it is reset when the link drops.
 */
package ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import gatt.ConnectionPriorityOperation;
import gatt.EnsureMtuOperation;
import gatt.GattOperation;
import gatt.ReadCharacteristicOperation;
import gatt.ReadRssiOperation;
import gatt.RequestMtuOperation;
import gatt.ServicesDiscoveryOperation;
import gatt.WriteCharacteristicOperation;
import gatt.WriteDescriptorOperation;
import log.Logger;
import result.CharacteristicResult;
import result.DescriptorResult;
import result.MtuResult;
import result.RssiResult;
import result.ServicesResult;
import gatt.BitUtils;
import util.MissingDescriptorException;
import gatt.MissingPropertiesException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Equality and hash code depend only on the device, so two instances for the same device compare
 * equal even though each owns its own executor, token and observers.
 */
public class GattConnection {
    private static final String logTag = "a";
    /**
     * Passed as the timeout to every operation's execute; when an operation gets no answer within
     * 25000 ms, enqueue logs the TimeoutException and the future yields null.
     */
    private static final int CONNECTION_TIMEOUT_IN_MS = 25000;
    /**
     * Bounds each scan round in scanForDevice. It is also the sleep length when no adapter or
     * scanner is available, so every round takes time and the retry loop in obtainGatt does not
     * spin.
     */
    private static final int SCAN_TIMEOUT_IN_MS = 6100;
    /**
     * Additions and removals are synchronized on the connection, and every iteration over the set
     * happens inside a block synchronized on the connection, so the set cannot change while
     * observers are being notified from another thread.
     */
    private final Set<ConnectionObserver> observers;
    private final BluetoothDevice device;
    /**
     * Holds the UUIDs of characteristics whose configuration descriptor was written successfully
     * with an enable value. onDescriptorWrite maintains it, a disconnect clears it, and it is
     * handed to the service discovery operation.
     */
    private final Collection<UUID> notifyingCharacteristics;
    private final ExecutorService executor;
    private final Context context;
    /**
     * Null while no token is held. obtainGatt sets it and a disconnect clears it. Every callback
     * checks it to choose between the fallback callback and the current operation.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Set only for operations that expect a response. It is cleared in enqueue's finally block, on
     * disconnect and by shutdown, so late events find no operation and are dropped.
     */
    private volatile GattOperation currentOperation;
    /**
     * Becomes true on a successful discovery callback and false on disconnect.
     * ServicesDiscoveryOperation reads it through isDiscovered.
     */
    private volatile boolean servicesDiscovered;
    /* Indicates whether a scan should be performed automatically is the device can not be connected by the current gatt token. */
    private volatile boolean autoConnect;
    /* makes sure on the first connection attempt observers are not notified about a found device. */
    private volatile boolean firstAttempt;
    /**
     * Starts at 23, the default ATT MTU. Every onMtuChanged updates it, whatever the status, and a
     * disconnect resets it to 23.
     */
    private volatile int mtu;
    /**
     * Receives platform events while gatt is null and produces new tokens through connect.
     * setFallbackCallback can replace it.
     */
    private volatile FallbackGattCallback fallbackCallback;
    /**
     * This is the single callback passed to connect. Each override calls super first and then does
     * its work while holding the connection's monitor, so it sees a gatt and currentOperation pair
     * that does not change partway through.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            synchronized (GattConnection.this) {
                // With no token held, a change goes only to the fallback; neither the operation
                // nor the observers see it.
                if (GattConnection.this.gatt == null) {
                    GattConnection.this.fallbackCallback.onCharacteristicChanged(gatt, characteristic);
                } else {
                    // The running operation sees the change before the observers do. Only
                    // operations that expect a response are ever current, so during other
                    // operations only observers are told.
                    if (GattConnection.this.currentOperation != null)
                        GattConnection.this.currentOperation.onCharacteristicChanged(gatt, characteristic);
                    // Observers run while the connection's monitor is held, so a slow observer
                    // delays every other callback and every synchronized method.
                    for (final ConnectionObserver observer : observers) {
                        observer.onCharacteristicChanged(characteristic);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            synchronized (GattConnection.this) {
                // Logged under the monitor, so log order matches the order in which events are
                // routed.
                Logger.debug(logTag, gatt.getDevice().getAddress() + " read characteristic " + characteristic.getUuid() + " status: " + status);
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    // An event that arrives while a token is held but no operation is running is
                    // dropped. For example, a read answer that comes after its operation hit the
                    // 25000 ms timeout finds currentOperation already null and goes nowhere.
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (GattConnection.this) {
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Logged before the lock is taken, so the line appears even while another thread holds
            // the monitor.
            Logger.debug(logTag, gatt.getDevice().getAddress() + " new connection state: " + newState + ", status: " + status);
            synchronized (GattConnection.this) {
                // While no token is held, state changes go only to the fallback, and none of the
                // reset below runs.
                if (GattConnection.this.gatt == null) {
                    GattConnection.this.fallbackCallback.onConnectionStateChange(gatt, status, newState);
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed status that still reports connected only triggers a disconnect. The
                    // cleanup is left to the state-change callback that follows the disconnect.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.disconnect();
                    } else {
                        // Closing releases the platform client. The fields are then reset so that
                        // the next enqueued operation finds gatt null and obtainGatt connects
                        // again.
                        gatt.close();
                        // default ATT MTU
                        GattConnection.this.mtu = 23;
                        GattConnection.this.servicesDiscovered = false;
                        // Clearing the token is what sends later events to the fallback and makes
                        // obtainGatt request a new token.
                        GattConnection.this.gatt = null;
                        GattConnection.this.notifyingCharacteristics.clear();
                        GattConnection.this.currentOperation = null;
                        // Observers receive the status code, not newState. A failed link reports
                        // the error status; a clean disconnect further down reports GATT_SUCCESS,
                        // which is 0.
                        for (final ConnectionObserver observer : observers) {
                            observer.onConnectionStateChange(status);
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    // default ATT MTU
                    GattConnection.this.mtu = 23;
                    GattConnection.this.servicesDiscovered = false;
                    GattConnection.this.gatt = null;
                    GattConnection.this.notifyingCharacteristics.clear();
                    GattConnection.this.currentOperation = null;
                    for (final ConnectionObserver observer : observers) {
                        observer.onConnectionStateChange(status);
                    }
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            synchronized (GattConnection.this) {
                Logger.debug(logTag, gatt.getDevice().getAddress() + " read descriptor " + descriptor.getUuid() + " status: " + status);
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            synchronized (GattConnection.this) {
                Logger.debug(logTag, gatt.getDevice().getAddress() + " write descriptor " + descriptor.getUuid() + " status: " + status);
                // Notification bookkeeping happens only on success and before routing, so the set
                // is already updated when the operation's own callback runs.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // 0x2902 is the 16-bit UUID of the Client Characteristic Configuration
                    // descriptor defined by the Bluetooth standard.
                    final UUID notificationDescriptorId = BitUtils.uuidFromShort((short) 0x2902);
                    if (descriptor.getUuid().equals(notificationDescriptorId)) {
                        final byte[] value = descriptor.getValue();
                        final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                        // The value stored on the descriptor object decides the local state. Both
                        // null and the disable value turn off local delivery and drop the UUID
                        // from the set.
                        if (value == null || Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                            gatt.setCharacteristicNotification(characteristic, false);
                            GattConnection.this.notifyingCharacteristics.remove(characteristic.getUuid());
                        } else if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            GattConnection.this.notifyingCharacteristics.add(characteristic.getUuid());
                        } else {
                            // Any other value leaves local delivery and the set unchanged.
                            Logger.info(logTag, "Unexpected value " + Arrays.toString(value) + " for notification descriptor.");
                        }
                    }
                }
                // Routing happens for every descriptor write, including failed writes and writes
                // to other descriptors.
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger.debug(logTag, gatt.getDevice().getAddress() + " MTU changed " + mtu + ", status: " + status);
            synchronized (GattConnection.this) {
                // The MTU is stored before routing and whatever the status or token state, so
                // getMtu reflects the last value the platform reported.
                GattConnection.this.mtu = mtu;
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            synchronized (GattConnection.this) {
                // rssi value = signal strength
                Logger.debug(logTag, gatt.getDevice().getAddress() + " read rssi " + rssi + ", status: " + status);
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    // fallback
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            synchronized (GattConnection.this) {
                Logger.debug(logTag, gatt.getDevice().getAddress() + " reliable write completed. Status: " + status);
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    // fallback
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.debug(logTag, gatt.getDevice().getAddress() + " services discovered status: " + status);
            synchronized (GattConnection.this) {
                // Only a successful discovery sets the flag; a failed one leaves the earlier value
                // in place.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    GattConnection.this.servicesDiscovered = true;
                }
                BluetoothGattCallback operation;
                if (GattConnection.this.gatt == null) {
                    // fallback
                    operation = GattConnection.this.fallbackCallback;
                } else {
                    if (GattConnection.this.currentOperation == null) return;
                    operation = GattConnection.this.currentOperation;
                }
                operation.onServicesDiscovered(gatt, status);
            }
        }
    };

    GattConnection(final Context context, final BluetoothDevice device) {
        // Uses DefaultFallbackCallback when the caller supplies none.
        this(context, device, new DefaultFallbackCallback());
    }

    GattConnection(final Context context, final BluetoothDevice device, final FallbackGattCallback callback) {
        this.currentOperation = null;
        // A single thread means at most one operation runs at a time; BleThreadFactory names that
        // thread after the device.
        this.executor = Executors.newSingleThreadExecutor(new BleThreadFactory());
        this.firstAttempt = true;
        // default ATT MTU
        this.mtu = 23;
        this.observers = Collections.synchronizedSet(new HashSet<>());

        Objects.requireNonNull(context, "Context is null");
        Objects.requireNonNull(device, "BluetoothDevice is null");

        this.context = context;
        this.device = device;

        // Starts true, so the first obtainGatt scans for the device before asking for a token.
        this.autoConnect = true;
        this.notifyingCharacteristics = Collections.synchronizedSet(new HashSet<>());
        // Goes through the same method used for later replacement, so a null callback throws
        // NullPointerException here too.
        this.setFallbackCallback(callback);
    }

    /**
     * Sets the callback that creates new gatt tokens and receives the events while no gatt token is held.
     *
     * @param callback The callback to use.
     */
    public final synchronized void setFallbackCallback(final FallbackGattCallback callback) {
        // Callbacks read this field under the same monitor, so a replacement takes effect between
        // two events, never in the middle of one.
        this.fallbackCallback = Objects.requireNonNull(callback);
    }

    /**
     * Obtains and initializes a gatt token on this connection.
     */
    private BluetoothGatt obtainGatt() throws InterruptedException {
        BluetoothGatt g;
        // The held token is read under the lock; a non-null one returns on the first pass without
        // scanning.
        synchronized (this) {
            g = this.gatt;
        }
        // Each pass either stores and returns a token, or scans and asks the fallback again. A
        // null from connect leads to another pass, so the method blocks until a token exists or
        // the thread is interrupted.
        while (true) {
            ScanResult result;
            synchronized (this) {
                // Storing g in the field under the lock is the point at which event routing
                // switches from the fallback to operations.
                if (null != g) {
                    this.gatt = g;
                    break;
                }
            }
            // auto connect is used to determine, if a scan should be performed
            result = null;
            // When autoConnect is false, connect is called without a scan and result stays null.
            if (this.autoConnect) {
                // Each round blocks at most SCAN_TIMEOUT_IN_MS (6100 ms), outside the lock so that
                // callbacks and shutdown go on; the loop ends once a scan result arrives, or when
                // shutdown interrupts it.
                while (null == result) {
                    result = new DeviceScanner().scanForDevice(this.device);
                }
            }
            Logger.verbose(logTag, "request new gatt token");
            // connect runs outside the lock. Events it causes still go to the fallback because
            // gatt is null until the next pass stores the token.
            g = this.fallbackCallback.connect(this.context, this.device, this.gattCallback);
            Logger.verbose(logTag, "produced gatt token: " + g);
            // notify observers that the device has been found again
            synchronized (this) {
                // The first token ever produced notifies nobody; each later token, which is a
                // reconnection, passes the scan result to onDeviceFound. That result is null when
                // autoConnect is false.
                if (null != g && this.firstAttempt) {
                    this.firstAttempt = false;
                } else if (null != g) {
                    for (final ConnectionObserver observer : this.observers) {
                        observer.onDeviceFound(result);
                    }
                }
            }
        }
        return this.gatt;
    }

    /**
     * Scans for a device in range that matches the provided device.
     */
    private static final class DeviceScanner {
        /**
         * Callbacks deliver only while this is true and clear it after their first delivery
         * attempt. The waiting thread also clears it when it gives up, so later results are
         * ignored.
         */
        private boolean scanning;

        private ScanResult scanForDevice(final BluetoothDevice device) throws InterruptedException {
            // The caller's exchange(null) pairs with a single callback's exchange(result). The
            // callback's value becomes the caller's return value, and the callback gets null back.
            final Exchanger<ScanResult> exchanger = new Exchanger<>();
            final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bleAdapter == null) {
                // ble feature is not available on this device; a round without a scan lasts as long
                // as a scan, so the caller's loop waits instead of spinning
                Thread.sleep(SCAN_TIMEOUT_IN_MS);
                return null;
            }
            final BluetoothLeScanner scanner = bleAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                // Bluetooth is off
                Thread.sleep(SCAN_TIMEOUT_IN_MS);
                return null;
            }
            // filter and settings
            final List<ScanFilter> filters = new ArrayList<>();
            // The platform filters by address; the callbacks compare the address again before
            // handing over a result.
            filters.add(new ScanFilter.Builder().setDeviceAddress(device.getAddress()).build());
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            final ScanCallback callback = new ScanCallback() {
                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    synchronized (this) {
                        // Batches that arrive after scanning was cleared are ignored.
                        if (!DeviceScanner.this.scanning) return;
                    }
                    try {
                        for (final ScanResult result : results) {
                            if (result.getDevice().getAddress().equals(device.getAddress())) {
                                // Each match waits up to 1 s for the caller to be waiting at the
                                // exchange. If the caller has already timed out, the
                                // TimeoutException is logged instead.
                                exchanger.exchange(result, 1, TimeUnit.SECONDS);
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.warn(logTag, "", e);
                        Thread.currentThread().interrupt();
                    } catch (TimeoutException e) {
                        Logger.error(logTag, "", e);
                    } finally {
                        synchronized (this) {
                            DeviceScanner.this.scanning = false;
                        }
                        scanner.stopScan(this);
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    super.onScanFailed(errorCode);
                    Logger.info(logTag, "Scan failed with code: " + errorCode);
                    // Already-started is ignored: nothing is exchanged and the scan stays flagged,
                    // so the caller waits for a result or its own timeout.
                    if (errorCode == SCAN_FAILED_ALREADY_STARTED) return;
                    try {
                        // Handing over null lets the caller return at once instead of waiting out
                        // the 6100 ms. obtainGatt then starts another round.
                        exchanger.exchange(null, 1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Logger.warn(logTag, "", e);
                        Thread.currentThread().interrupt();
                    } catch (TimeoutException e) {
                        Logger.error(logTag, "", e);
                    } finally {
                        synchronized (this) {
                            DeviceScanner.this.scanning = false;
                        }
                        scanner.stopScan(this);
                    }
                }

                @Override
                public void onScanResult(final int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    synchronized (this) {
                        if (!DeviceScanner.this.scanning) return;
                    }
                    try {
                        if (result.getDevice().getAddress().equals(device.getAddress())) {
                            exchanger.exchange(result, 1, TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException e) {
                        Logger.warn(logTag, "", e);
                        Thread.currentThread().interrupt();
                    } catch (TimeoutException e) {
                        Logger.error(logTag, "", e);
                    } finally {
                        // This runs whether or not the address matched, so any result delivered
                        // here ends this scan.
                        synchronized (this) {
                            DeviceScanner.this.scanning = false;
                        }
                        scanner.stopScan(this);
                    }
                }
            };
            // The flag is set before startScan so that results arriving right away are accepted.
            synchronized (this) {
                this.scanning = true;
            }
            scanner.startScan(filters, settings, callback);
            try {
                // Blocks up to 6100 ms. It returns the matched result, or null if onScanFailed
                // handed one over. An interrupt propagates to obtainGatt after the finally block
                // runs.
                return exchanger.exchange(null, SCAN_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                Logger.warn(logTag, "Scan timeout reached. Return no scan result.");
                return null;
            } finally {
                synchronized (this) {
                    this.scanning = false;
                }
                // Pending results are flushed and the scan stopped on every exit, including
                // timeout and interrupt. Flushed results arrive with scanning already false and
                // are ignored.
                scanner.flushPendingScanResults(callback);
                scanner.stopScan(callback);
            }
        }
    }

    /**
     * Reads the signal strength.
     */
    public Future<RssiResult> readRssi() {
        // Runs on the queue like every other request, after all operations submitted earlier.
        return this.enqueue(new ReadRssiOperation());
    }

    /**
     * Requests the MTU even when the current one is already as large; requestMtu skips that case.
     */
    public Future<MtuResult> forceRequestMtu(final int mtu) {
        return this.enqueue(new RequestMtuOperation(mtu));
    }

    public Future<MtuResult> requestMtu(final int mtu) {
        Logger.info(logTag, "Increase mtu with: " + mtu);
        // The MtuSource reads the MTU when the operation executes, not when it is queued, so an
        // earlier queued MTU change is already reflected.
        return this.enqueue(new EnsureMtuOperation(mtu, new EnsureMtuOperation.MtuSource() {
            @Override
            public int getMtu() {
                return GattConnection.this.getMtu();
            }
        }));
    }

    /**
     * Gets the current mtu.
     *
     * @return The mtu.
     */
    public final synchronized int getMtu() {
        return this.mtu;
    }

    /**
     * Discovers services for this connection.
     *
     * @return A future to read the result of the discovery from.
     */
    public Future<ServicesResult> discoverServices() {
        // The source reads the flag and the set under the monitor only when the operation asks. A
        // discovery queued behind a reconnection therefore sees the reset state.
        ServicesDiscoveryOperation service = new ServicesDiscoveryOperation(
                new ServicesDiscoveryOperation.ServicesSource() {

                    @Override
                    public boolean isDiscovered() {
                        synchronized (GattConnection.this) {
                            return GattConnection.this.servicesDiscovered;
                        }
                    }

                    @Override
                    public Collection<UUID> getUuids() {
                        synchronized (GattConnection.this) {
                            return GattConnection.this.notifyingCharacteristics;
                        }
                    }

                }
        );
        return GattConnection.this.enqueue(service);
    }

    /**
     * Merges the execution of the operation into the sequential execution queue.
     *
     * @param operation The operation to run.
     * @param <T>       The type of the result returned by the future.
     * @return A future which can read the result from.
     */
    public final <T> Future<T> enqueue(final GattOperation<T> operation) {
        // Tasks run one after another in submission order. A task stuck in obtainGatt's scan loop
        // holds up everything queued behind it.
        return this.executor.submit(new Callable<T>() {
            @Override
            public T call() {
                try {
                    // Operations that expect no response never become current, so events during
                    // them are dropped, or go to the fallback while no token is held.
                    if (operation.expectsResponse()) {
                        synchronized (GattConnection.this) {
                            // The operation is set before obtainGatt. Events route to it as soon
                            // as a token is stored, even before execute starts.
                            GattConnection.this.currentOperation = operation;
                        }
                    }
                    final BluetoothGatt gatt = GattConnection.this.obtainGatt();
                    // Receives the token and the 25000 ms timeout; whatever execute returns
                    // becomes the future's value.
                    return operation.execute(gatt, CONNECTION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    final Thread thread = Thread.currentThread();
                    Logger.warn(logTag, "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.");
                    thread.interrupt();
                } catch (TimeoutException e) {
                    Logger.error(logTag, "", e);
                } finally {
                    // Also after a timeout or an interrupt, so that a finished operation receives
                    // no callbacks meant for later ones.
                    synchronized (GattConnection.this) {
                        GattConnection.this.currentOperation = null;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Enables or disables notifications for the provided {@code characteristic} by writing the provided {@code value} to the notification descriptor of the specified
     * {@code characteristic}.
     *
     * @param characteristic The characteristic for which the state of notifications changes.
     * @param value          The value that should be set. Must be one of {@link BluetoothGattDescriptor#ENABLE_NOTIFICATION_VALUE},
     *                       {@link BluetoothGattDescriptor#ENABLE_INDICATION_VALUE} or {@link BluetoothGattDescriptor#DISABLE_NOTIFICATION_VALUE}.
     */
    public Future<DescriptorResult> enableNotifications(final BluetoothGattCharacteristic characteristic, final byte[] value) throws MissingDescriptorException, MissingPropertiesException {
        Objects.requireNonNull(characteristic, "Passed characteristic is null");
        Objects.requireNonNull(value, "Passed value is null");
        // The descriptor lookup and the checks below run on the caller's thread, so a missing
        // descriptor or property throws before anything is queued.
        final BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor(BitUtils.uuidFromShort((short) 0x2902));
        if (null == notificationDescriptor) {
            throw new MissingDescriptorException("Characteristic " + characteristic.getUuid() + " has no notification descriptor");
        }
        final GattOperation operation;
        // Each enable value needs its matching property, while disabling accepts either one. A
        // characteristic with only PROPERTY_INDICATE can be disabled, but enabling notifications
        // on it throws MissingPropertiesException.
        if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            if (!BitUtils.hasFlag(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                throw new MissingPropertiesException("Characteristic " + characteristic.getUuid() + " has no notification property.");
            }
            operation = new WriteDescriptorOperation(characteristic, value);
        } else if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            if (!BitUtils.hasFlag(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                throw new MissingPropertiesException("Characteristic " + characteristic.getUuid() + " has no indication property.");
            }
            operation = new WriteDescriptorOperation(characteristic, value);
        } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            if (!BitUtils.hasFlag(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY) &&
                    !BitUtils.hasFlag(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                throw new MissingPropertiesException("Characteristic " + characteristic.getUuid() + " has no notification or indication property.");
            }
            operation = new WriteDescriptorOperation(characteristic, value);
        } else {
            throw new IllegalArgumentException("Value must be one of: "
                    + "ENABLE_NOTIFICATION_VALUE"
                    + ", ENABLE_INDICATION_VALUE or"
                    + " DISABLE_NOTIFICATION_VALUE");
        }
        // setCharacteristicNotification and the notifying set are updated later in
        // onDescriptorWrite, and only when the write reports success.
        return this.enqueue(operation);
    }

    public Future<Void> requestConnectionPriority(final int connectionPriority) {
        // An invalid priority throws on the caller's thread before anything is queued.
        switch (connectionPriority) {
            case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                break;
            default:
                throw new IllegalArgumentException("Priority must be one of " +
                        "CONNECTION_PRIORITY_LOW_POWER" + ", " +
                        "CONNECTION_PRIORITY_BALANCED" + " or " +
                        "CONNECTION_PRIORITY_HIGH");
        }
        return this.enqueue(new ConnectionPriorityOperation(connectionPriority));
    }

    /**
     * Reads from the provided characteristic.
     *
     * @param characteristic The characteristic to read from.
     * @return A future to read the status of the operation from.
     */
    public Future<CharacteristicResult> readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        Objects.requireNonNull(characteristic);
        // A characteristic without the read property fails at once with a plain RuntimeException.
        if (!BitUtils.hasFlag(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_READ)) {
            throw new RuntimeException();
        }
        return this.enqueue(new ReadCharacteristicOperation(characteristic));
    }

    /**
     * Writes into the provided characteristic.
     *
     * @param characteristic The characteristic to write to.
     * @param value          The value to write.
     * @return A future to read status of the operation from.
     */
    public Future<CharacteristicResult> writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        Objects.requireNonNull(characteristic);
        Objects.requireNonNull(value);
        // Like requestMtu's source, this reads the MTU when the write executes, so a queued MTU
        // request ahead of it is taken into account.
        return this.enqueue(new WriteCharacteristicOperation(characteristic, value, new WriteCharacteristicOperation.MtuSource() {
            @Override
            public int getMtu() {
                synchronized (GattConnection.this) {
                    return GattConnection.this.getMtu();
                }
            }
        }));
    }

    /**
     * @return Whether a scan is performed before a new gatt token is requested.
     */
    final synchronized boolean isAutoConnect() {
        return this.autoConnect;
    }

    final synchronized void addObserver(final ConnectionObserver listener) {
        // Synchronized on the connection, so no callback can be iterating the observers while the
        // set changes. ConnectionObserver's constructor calls this.
        this.observers.add(Objects.requireNonNull(listener));
    }

    final synchronized void removeObserver(final ConnectionObserver listener) {
        this.observers.remove(Objects.requireNonNull(listener));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        // Compares devices only; the executor, token and observers take no part.
        return this == other || (other instanceof GattConnection && this.device.equals(((GattConnection) other).device));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.device.hashCode();
    }

    /**
     * Shuts down this connection.
     */
    final synchronized void shutdown() {
        // shutdownNow interrupts the running task, such as a scan wait in obtainGatt or an
        // operation waiting for its answer, and drops queued tasks that have not started.
        this.executor.shutdownNow();
        this.currentOperation = null;
        // With no token held, the fallback is told to shut down. Otherwise the link is
        // disconnected, and the state reset happens when the disconnected callback arrives.
        if (this.gatt == null) {
            this.fallbackCallback.shutdown();
        } else {
            this.gatt.disconnect();
        }
    }

    private final class BleThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(final Runnable r) {
            // The thread name carries the device address, which tells the executors of different
            // connections apart.
            return new Thread(r, "BLE-" + GattConnection.this.device.getAddress());
        }
    }
}
