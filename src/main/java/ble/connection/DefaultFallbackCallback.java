package ble.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import log.Logger;

/**
 * Connects with device.connectGatt and waits for the connection state the token reports.
 */
public class DefaultFallbackCallback extends FallbackGattCallback {
    private static final String logTag = "e";
    /**
     * A little over the 30 s after which the platform gives up a direct connection itself.
     */
    private static final long CONNECT_TIMEOUT_IN_MS = 35000;

    private CountDownLatch stateLatch;
    private boolean connected;

    @Override
    public BluetoothGatt connect(final Context context, final BluetoothDevice device, final BluetoothGattCallback gattCallback) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this) {
            this.stateLatch = latch;
            this.connected = false;
        }
        final BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            return null;
        }
        boolean success = false;
        try {
            // Events of the token reach onConnectionStateChange through the connection's callback
            // while the connection holds no token yet.
            final boolean answered = latch.await(CONNECT_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
            synchronized (this) {
                success = answered && this.connected;
            }
        } finally {
            if (!success) {
                Logger.warn(logTag, device.getAddress() + " connection failed.");
                gatt.disconnect();
                gatt.close();
            }
        }
        return success ? gatt : null;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        synchronized (this) {
            if (stateLatch == null) {
                return;
            }
            connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            stateLatch.countDown();
        }
    }

    /**
     * Ends a pending connect as failed.
     */
    @Override
    public synchronized void shutdown() {
        if (stateLatch != null) {
            connected = false;
            stateLatch.countDown();
        }
    }
}
