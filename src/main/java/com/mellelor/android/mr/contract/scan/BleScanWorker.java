package com.mellelor.android.mr.contract.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts a Bluetooth LE scan with the provided filters and settings,
 * calculates the average RSSI for each device found, and notifies a
 * ScanListener with the average RSSI and corresponding ScanResult.
 */
public final class BleScanWorker {

    /**
     * Both callbacks are delivered on the executor thread, because the scan callbacks only submit
     * tasks and never call the listener directly.
     */
    public interface ScanListener {
        /**
         * Notifies with new (latest gotten) scan result and an RSSI that's
         * average of past averageCount results.
         *
         * @param scanResult Latest scan result of the device
         * @param averageRssi Average of the device's recent RSSIs
         */
        void onRssiUpdate(ScanResult scanResult, float averageRssi);

        /**
         * Notifies when the scan could not be started.
         * This will not be called if the scan is successfully started.
         *
         * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
         */
        void onScanFailed(int errorCode);
    }

    private static final String logTag = "d";

    private final Context context;
    private final ScanSettings scanSettings;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * This is a concurrent map because the executor tasks and forgetDevice read and change it from
     * different threads, and only forgetDevice holds the worker lock.
     */
    private final Map<BluetoothDevice, DeviceRssiHistory> devices;
    private final ScheduledExecutorService executor;
    private final ScanListener listener;
    private final int averageCount;

    /**
     * This flag is volatile because the scan-failure task clears it on the executor thread, while
     * startScan and stopScan read it under the lock.
     */
    private volatile boolean scanning;
    private List<ScanFilter> scanFilters;
    private ScheduledFuture evictionTask;
    private ScheduledFuture stopScanTask;
    private ScheduledFuture startScanTask;
    private ScheduledFuture reportTask;
    /**
     * This counts every result passed to handleScanResult, whether it matches a filter or not.
     * reportRunnable resets it every minute.
     */
    private AtomicInteger resultCount;

    /**
     * Calculates average of the provided numbers.
     * @param numbers happens to be List<Integer> but can be any iterable.
     * @return float average of the input. 0 if the input is empty.
     */
    private static float averageRssi(Collection<Integer> numbers) {
        Objects.requireNonNull(numbers);
        if (numbers.isEmpty()) {
            return 0.0f;
        }
        // For example, the history {-60, -62, -63} sums to -185.
        int sum = 0;
        for (final Integer number : numbers) {
            sum += number;
        }
        // Both operands are cast before dividing so the fraction is kept: -185 / 3 gives
        // -61.666..., not -61.
        return (float) sum / (float) numbers.size();
    }

    /**
     * @param filter Filter to copy
     * @return Copy of ScanFilter but without manufacturer data,
     * or the filter itself if it has no manufacturer data
     */
    private static ScanFilter stripManufacturerData(ScanFilter filter) {
        // Filters given to Android lose their manufacturer constraint. handleScanResult checks the
        // full filter again, including manufacturer ID, data and mask, through ScanFilterMatcher.
        if (filter.getManufacturerData() == null) {
            return filter;
        } else {
            final ScanFilter.Builder builder = new ScanFilter.Builder();
            // Each field is copied only when set, so the rebuilt filter adds no constraint the
            // original filter did not have.
            if (filter.getDeviceAddress() != null) {
                builder.setDeviceAddress(filter.getDeviceAddress());
            }
            if (filter.getDeviceName() != null) {
                builder.setDeviceName(filter.getDeviceName());
            }
            if (filter.getServiceUuid() != null) {
                if (filter.getServiceUuidMask() != null) {
                    builder.setServiceUuid(filter.getServiceUuid(), filter.getServiceUuidMask());
                } else {
                    builder.setServiceUuid(filter.getServiceUuid());
                }
            }
            if (filter.getServiceData() != null) {
                if (filter.getServiceDataMask() != null) {
                    builder.setServiceData(
                            filter.getServiceDataUuid(),
                            filter.getServiceData(),
                            filter.getServiceDataMask());
                } else {
                    builder.setServiceData(
                            filter.getServiceDataUuid(),
                            filter.getServiceData());
                }
            }
            return builder.build();
        }
    }

    /**
     * Callbacks used by Android to notify when it found a new scan result.
     * The results are handed over to the executor.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        // Each batch entry becomes its own task, so batched and single results go through the same
        // handler.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // This skips submitting work once the executor is shut down, because a shut-down
            // executor rejects new tasks.
            if (executor.isShutdown()) {
                return;
            }
            for (final ScanResult result : results) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleScanResult(result);
                    }
                });
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);

            // Ignore if the scan failed because it was already running.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                return;
            }

            Logger.warn(logTag, "Scan failed with error code " + errorCode);

            if (executor.isShutdown()) {
                return;
            }
            // stopScan cancels the suspend and resume cycle, so it cannot start a scan that failed,
            // unregisters the receiver that went with the scan and clears the flag, so a later
            // startScan can try again.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    listener.onScanFailed(errorCode);
                }
            });
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            if (executor.isShutdown()) {
                return;
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    handleScanResult(result);
                }
            });
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields -1, which never equals STATE_ON.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Restart the scan once Bluetooth is turned on again.
                if (state == BluetoothAdapter.STATE_ON) {
                    // The scanner can be null while the adapter is not on. The restart reuses the
                    // filters stored by startScan.
                    BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.startScan(dedupeFilters(scanFilters), scanSettings, scanCallback);
                    }
                }
            }
        }
    };

    /**
     * Strips manufacturer data from the filters and removes duplicates.
     *
     * @param filters Filters to pass to Android
     * @return List<ScanFilter> in which all filters are unique.
     */
    private static List<ScanFilter> dedupeFilters(List<ScanFilter> filters) {
        Objects.requireNonNull(filters);
        // Duplicates are detected through ScanFilter equality, so filters that differ only in
        // manufacturer data collapse into one after stripping. The order of the list is not kept.
        Set<ScanFilter> uniqueFilters = new HashSet<>(filters.size());
        for (final ScanFilter filter : filters) {
            uniqueFilters.add(stripManufacturerData(filter));
        }
        return new ArrayList<>(uniqueFilters);
    }

    /**
     * Constructs a new BLE scan worker.
     *
     * @param context Application context
     * @param executor For scheduling periodic tasks
     * @param listener For notifying when new RSSI is calculated
     * @param averageCount Number of RSSI observations, must be positive
     */
    public BleScanWorker(Context context,
                  ScheduledExecutorService executor,
                  ScanListener listener,
                  int averageCount)
    {
        if (averageCount <= 0) {
            throw new IllegalArgumentException("RSSI observations number must be positive.");
        }
        // The application context is used so that the receiver registration does not depend on the
        // lifetime of the caller's component.
        this.context = Objects.requireNonNull(context).getApplicationContext();
        this.executor = Objects.requireNonNull(executor);
        this.listener = Objects.requireNonNull(listener);
        this.averageCount = averageCount;
        // getDefaultAdapter returns null on hardware without Bluetooth, so construction fails
        // there.
        this.bluetoothAdapter = Objects.requireNonNull(BluetoothAdapter.getDefaultAdapter());

        this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        this.devices = new ConcurrentHashMap<>();
        this.scanning = false;

        this.resultCount = new AtomicInteger(0);
    }

    /**
     * Stores a scan result's RSSI in its device's history and, once the
     * history is full, informs the listener of the average.
     */
    private void recordResult(ScanResult scanResult) {
        final BluetoothDevice device = scanResult.getDevice();
        // Results without a scan record are dropped before any history entry is created for the
        // device.
        if (scanResult.getScanRecord() == null) {
            return;
        }
        DeviceRssiHistory deviceHistory = devices.get(device);
        if (deviceHistory == null) {
            // A new device holds up to averageCount RSSIs. The listener hears about it only once
            // addLastAndCheckFull reports the history full.
            deviceHistory = new DeviceRssiHistory(averageCount);
            devices.put(device, deviceHistory);
        }
        final boolean fullHistory = deviceHistory.rssiHistory.addLastAndCheckFull(scanResult.getRssi());
        // This timestamp is refreshed on every recorded result, and evictStaleRunnable measures
        // staleness from it on the same elapsed-realtime clock.
        deviceHistory.timestampNanos = scanResult.getTimestampNanos();
        if (fullHistory) {
            listener.onRssiUpdate(scanResult, averageRssi(deviceHistory.rssiHistory));
        }
    }

    /**
     * Handles new scan result. It is recorded if there are no filters
     * or if it matches any of them.
     *
     * @param result Scan result to be ultimately handled.
     */
    private void handleScanResult(ScanResult result) {
        resultCount.incrementAndGet();
        try {
            // Filters are checked again in software because Android received them without
            // manufacturer data. The break records a result once, even if several filters match
            // it.
            if (!scanFilters.isEmpty()) {
                for (final ScanFilter filter : scanFilters) {
                    if (ScanFilterMatcher.matches(filter, result)) {
                        this.recordResult(result);
                        break;
                    }
                }
            } else {
                this.recordResult(result);
            }
        } catch (Exception e) {
            // The exception is logged here. Otherwise it would only be stored in the Future
            // returned by submit, which nothing reads.
            Logger.error(logTag, "", e);
        }
    }

    /**
     * Stops the scans initiated previously by this worker.
     * If no scans have been started by this worker, this call will have no effect.
     */
    public synchronized void stopScan() {
        if (scanning) {
            Log.i(logTag, "Stop scan worker.");

            // The receiver is registered only when scanning becomes true, so guarding with the
            // same flag keeps registration and unregistration paired.
            context.unregisterReceiver(stateReceiver);

            if (evictionTask != null) {
                evictionTask.cancel(true);
            }
            if (stopScanTask != null) {
                stopScanTask.cancel(true);
            }
            if (startScanTask != null) {
                startScanTask.cancel(true);
            }
            if (reportTask != null) {
                reportTask.cancel(true);
            }
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // Results still held by the controller are delivered before the scan stops.
                bluetoothLeScanner.flushPendingScanResults(scanCallback);
                bluetoothLeScanner.stopScan(scanCallback);
            }
            scanning = false;
        }
    }

    /**
     * Stops calculating average RSSI for the provided device.
     */
    public synchronized void forgetDevice(BluetoothDevice device) {
        // A result already queued on the executor can add the device back after this removal.
        devices.remove(device);
    }

    /**
     * Starts a scan with the specified filters.
     * If filters are empty, no constraints will be set on which devices
     * to scan for. Otherwise a scan result is handled if it matches any
     * of the filters.
     *
     * @param scanFilterList List of scan filters
     */
    public synchronized void startScan(List<ScanFilter> scanFilterList) {
        // A call made while scanning is ignored, including any new filters passed with it.
        if (!scanning) {
            Log.i(logTag, "Start scan worker.");

            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, intentFilter);

            // The filters are stored before the scan starts, because handleScanResult and every
            // restart read this field.
            this.scanFilters = Objects.requireNonNull(scanFilterList);

            /**
             * Evict stale RSSIs every 10 seconds from the
             * beginning of the scanning.
             */
            evictionTask = executor.scheduleAtFixedRate(
                    evictStaleRunnable,
                    10000L,
                    10000L,
                    TimeUnit.MILLISECONDS
            );

            /**
             * Stop scan and automatically suspend scanner for a limited period.
             * That is – stop scanning for 5 seconds every 9 minutes.
             */
            stopScanTask = executor.schedule(stopScanRunnable, 540000L, TimeUnit.MILLISECONDS);
            // Each log line covers the results since the previous report, about 60 seconds.
            reportTask = executor.scheduleAtFixedRate(reportRunnable, 60000L, 60000L, TimeUnit.MILLISECONDS);

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                // When the scanner is null, for example while Bluetooth is off, the worker still
                // counts as scanning. stateReceiver starts the scan once the state becomes
                // STATE_ON.
                bluetoothLeScanner.startScan(dedupeFilters(scanFilters), scanSettings, scanCallback);
            }
            scanning = true;
        }
    }

    /**
     * Essentially just a struct that holds device's RSSI history
     * including the timestamp of its last change.
     */
    private class DeviceRssiHistory {
        private BoundedLinkedList<Integer> rssiHistory;
        private long timestampNanos;

        /**
         * @param historyLength Is the maximum length of a history sequence.
         */
        private DeviceRssiHistory(int historyLength) {
            this.rssiHistory = new BoundedLinkedList<>(historyLength);
        }
    }

    /**
     * Task that's periodically run to remove devices whose last scan result
     * is 30 seconds old or older.
     */
    private Runnable evictStaleRunnable = new Runnable() {
        @Override
        public void run() {
            Iterator<Map.Entry<BluetoothDevice, DeviceRssiHistory>> iterator = devices.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<BluetoothDevice, DeviceRssiHistory> record = iterator.next();
                final long currentTimestamp = SystemClock.elapsedRealtimeNanos();
                // For example, a last result at 5 s with a check at 40 s gives 35000 ms, and the
                // entry is removed. With checks every 10 s, a silent device can stay listed for up
                // to about 40 s.
                if (TimeUnit.NANOSECONDS.toMillis(currentTimestamp - record.getValue().timestampNanos) >= 30000L) {
                    iterator.remove();
                }
            }
        }
    };

    /**
     * Stops the scan and schedules its restart in 5 seconds.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            // The restart is scheduled even when Bluetooth is off, so the cycle of 540000 ms
            // scanning and 5000 ms paused keeps running. Overwriting the field under the lock,
            // only while scanning, lets stopScan cancel the latest task.
            synchronized (BleScanWorker.this) {
                if (scanning) {
                    startScanTask = executor.schedule(startScanRunnable, 5000L, TimeUnit.MILLISECONDS);
                }
            }
        }
    };

    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Under the lock, and only while scanning, so a scan stopped by stopScan stays stopped.
            synchronized (BleScanWorker.this) {
                if (!scanning) {
                    return;
                }
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.getBluetoothLeScanner().startScan(dedupeFilters(scanFilters), scanSettings, scanCallback);
                }
                // startScanRunnable and stopScanRunnable reschedule each other. Only the newest
                // future is kept in each field.
                stopScanTask = executor.schedule(stopScanRunnable, 540000L, TimeUnit.MILLISECONDS);
            }
        }
    };

    /**
     * Logs the number of scan results found during the last minute.
     */
    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            // getAndSet reads and resets the counter in one step, so results counted while logging
            // are not lost.
            Logger.info(logTag, resultCount.getAndSet(0) + " scan results found during last 60000 milliseconds.");
        }
    };
}
