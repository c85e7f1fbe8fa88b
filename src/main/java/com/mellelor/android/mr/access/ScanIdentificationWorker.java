package com.mellelor.android.mr.access;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.mellelor.android.mr.contract.scan.BleScanWorker;
import com.mellelor.android.mr.contract.scan.DeviceInfo;
import com.mellelor.android.mr.contract.scan.ScanResultParser;

import api.ApiException;
import auth.Authenticator;
import auth.IdAuthenticator;
import auth.ServiceAuthenticator;
import auth.SessionCipher;
import ble.connection.ConnectionManager;
import ble.connection.GattConnection;
import ble.identity.IdentityCommand;
import ble.identity.PlainIdentityCommand;
import ble.identity.SecureIdentityCommand;
import codec.SessionCipherEncoder;
import gatt.BitUtils;
import log.Logger;
import result.ServicesResult;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scans for readers and identifies the client at a reader that qualifies: its advertisement is
 * version 4, the averaged RSSI reaches the RSSI it requires, and the client and the phone meet its
 * foreground and unlock requirements. One identification runs at a time, on the task executor: it
 * connects, authenticates with the client's key and sends the client's identifier through the
 * session cipher.
 */
@Keep
public final class ScanIdentificationWorker implements IdentificationWorker {
    private static final String LOG_TAG = "f";

    /**
     * Keys of the EVENT_CODE_IDENTIFICATION_DONE bundle: whether the reader accepted the identifier,
     * and on failure the ApiException's type, interface code and status.
     */
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_TYPE = "type";
    public static final String KEY_INTERFACE_CODE = "interfaceCode";
    public static final String KEY_STATUS = "status";

    /** The authentication type the authenticators take for identification. */
    private static final int AUTH_TYPE_ID = 2;
    private static final int AUTHENTICATION_INTERFACE = 1;
    private static final int IDENTIFICATION_INTERFACE = 2;
    /** RSSI observations averaged for each reader. */
    private static final int AVERAGE_COUNT = 10;

    private final Context context;
    private final ConnectionManager connections = new ConnectionManager();
    private final AtomicInteger identifications = new AtomicInteger();
    private Session session;

    ScanIdentificationWorker(@NonNull final Context context) {
        this.context = Objects.requireNonNull(context).getApplicationContext();
    }

    /**
     * Starts a new scan for the callback; a scan already running for another callback stops first.
     */
    @Override
    public synchronized void start(@NonNull final Callback callback) {
        Objects.requireNonNull(callback);
        stop();
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        session = new Session(callback);
        session.scanWorker.startScan(ScanFilters.buildScanFilters());
    }

    @Override
    public synchronized void stop() {
        if (session != null) {
            session.close();
            session = null;
        }
        connections.closeAll();
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Connects, authenticates with the key and sends the identifier.
     *
     * @return the outcome for EVENT_CODE_IDENTIFICATION_DONE
     */
    private Bundle identify(final Context context, final BluetoothDevice device, final byte[] identifier, final byte[] key) throws InterruptedException {
        final Bundle outcome = new Bundle();
        final GattConnection connection = connections.open(context, device);
        try {
            final ServicesResult services = connection.discoverServices().get(25, TimeUnit.SECONDS);
            final boolean idService = services != null && services.getService(BitUtils.ID_SERVICE.getUuid()) != null;
            final Authenticator authenticator = idService
                    ? new IdAuthenticator(connection, AUTHENTICATION_INTERFACE)
                    : new ServiceAuthenticator(connection, AUTHENTICATION_INTERFACE);
            final SessionCipher cipher;
            try {
                cipher = authenticator.startAuthentication(AUTH_TYPE_ID, key);
            } finally {
                authenticator.close();
            }
            final IdentityCommand command = idService
                    ? new SecureIdentityCommand(connection, IDENTIFICATION_INTERFACE)
                    : new PlainIdentityCommand(connection, IDENTIFICATION_INTERFACE);
            try {
                command.identify(identifier, new SessionCipherEncoder(cipher));
            } finally {
                command.close();
            }
            outcome.putBoolean(KEY_SUCCESS, true);
        } catch (ApiException e) {
            failed(outcome, e);
        } catch (ExecutionException | RuntimeException e) {
            // a failed operation, or one that could not start and left no result
            failed(outcome, new ApiException(e, 2, 0, 1));
        } catch (TimeoutException e) {
            failed(outcome, new ApiException(e, 2, 0, 2));
        } finally {
            connections.close(connection);
        }
        return outcome;
    }

    private static void failed(final Bundle outcome, final ApiException e) {
        Logger.warn(LOG_TAG, "Identification failed", e);
        outcome.putBoolean(KEY_SUCCESS, false);
        outcome.putInt(KEY_TYPE, e.getType());
        outcome.putInt(KEY_INTERFACE_CODE, e.getInterfaceCode());
        outcome.putInt(KEY_STATUS, e.getStatus());
    }

    /**
     * The scan and the executor of one start, with the callback they report to.
     */
    private final class Session implements BleScanWorker.ScanListener, AutoCloseable {
        private final Callback callback;
        private final TaskExecutor executor = new TaskExecutor(context);
        private final ScheduledExecutorService scanExecutor = Executors.newSingleThreadScheduledExecutor();
        private final BleScanWorker scanWorker;
        /**
         * Set while an identification runs; RSSI updates meanwhile are passed over.
         */
        private volatile boolean identifying;

        private Session(final Callback callback) {
            this.callback = callback;
            this.scanWorker = new BleScanWorker(context, scanExecutor, this, AVERAGE_COUNT);
        }

        @Override
        public void onRssiUpdate(final ScanResult scanResult, final float averageRssi) {
            if (identifying) return;
            final DeviceInfo info = ScanResultParser.fromScanResult(scanResult);
            if (info.getInt(DeviceInfo.KEY_ADV_VER_CODE, DeviceInfo.ADV_VER_UNKNOWN) != DeviceInfo.ADV_VER_4) return;
            // an advertisement without the optional tail requires no RSSI
            if (averageRssi < info.getInt(DeviceInfo.KEY_REQUIRED_RSSI, Integer.MIN_VALUE)) return;
            final int properties = info.getInt(DeviceInfo.KEY_PROPERTIES, 0);
            if ((properties & DeviceInfo.PROPERTY_FOREGROUND_REQUIRED) != 0 && !callback.isInForeground()) return;
            if ((properties & DeviceInfo.PROPERTY_UNLOCK_REQUIRED) != 0) {
                final KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
                if (!keyguard.isDeviceSecure()) {
                    callback.onIdentificationEvent(info.toBundle(), EVENT_CODE_IDENTIFICATION_IMPOSSIBLE, STATUS_IMPOSSIBLE_DEVICE_NOT_SECURE);
                    return;
                }
                if (keyguard.isDeviceLocked()) return;
            }
            final byte[] identifier = callback.getIdentifier(info.toBundle());
            if (identifier == null) return;
            final byte[] key = callback.getKey(identifier);
            if (key == null) return;

            final int id = identifications.incrementAndGet();
            identifying = true;
            callback.onIdentificationEvent(info.toBundle(), EVENT_CODE_IDENTIFICATION_BEGIN, id);
            executor.submit(new ContextTask<Void>() {
                @Override
                public Void perform(final Context context) {
                    try {
                        final Bundle outcome = identify(context, info.getBluetoothDevice(), identifier, key);
                        callback.onIdentificationEvent(outcome, EVENT_CODE_IDENTIFICATION_DONE, id);
                    } catch (InterruptedException e) {
                        // stopped: no outcome to report
                    } finally {
                        // the reader's next identification waits for a fresh average
                        scanWorker.forgetDevice(info.getBluetoothDevice());
                        identifying = false;
                    }
                    return null;
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            callback.onScanFailed(errorCode);
        }

        @Override
        public void close() {
            scanWorker.stopScan();
            scanExecutor.shutdownNow();
            executor.close();
        }
    }
}
