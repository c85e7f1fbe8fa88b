/*
 * Makes sure the negotiated MTU is at least a requested size, and asks for a new MTU only when the
 * size reported by an MtuSource is smaller. execute runs on the caller's thread and blocks on an
 * Exchanger until onMtuChanged hands over the result from the Bluetooth callback thread.
 */
package gatt;

import android.bluetooth.BluetoothGatt;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import result.MtuResult;
import log.Logger;

public class EnsureMtuOperation extends GattOperation<MtuResult> {
    private static final String tag = EnsureMtuOperation.class.getSimpleName();

    public interface MtuSource {
        int getMtu();
    }

    private final Exchanger<MtuResult> resultExchanger = new Exchanger<>();
    private final MtuSource mtuSource;
    private final int mtu;

    public EnsureMtuOperation(final int mtu, final MtuSource mtuSource) {
        this.mtu = mtu;
        this.mtuSource = Objects.requireNonNull(mtuSource);
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public MtuResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        final int currentMtu = mtuSource.getMtu();
        // Example: the source reports 185 and 100 is requested, so a success result carrying 185
        // is returned and no request is sent.
        if (currentMtu >= this.mtu) {
            Logger.debug(tag, "Current MTU " + currentMtu + " is greater/equals requested " + this.mtu + ". Skip operation.");
            return new MtuResult(BluetoothGatt.GATT_SUCCESS, currentMtu);
        }

        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + EnsureMtuOperation.class.getSimpleName() + " with MTU " + this.mtu);

        if (!gatt.requestMtu(this.mtu)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to request the new MTU value: " + this.mtu);
            // Null means the request never started, which is different from an MtuResult that
            // carries a failure status.
            return null;
        }
        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        super.onMtuChanged(gatt, mtu, status);
        try {
            // Waits at most one second for execute to be parked in its own exchange; if execute
            // has already timed out, this call times out too and only logs.
            resultExchanger.exchange(new MtuResult(status, mtu), 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        }
    }
}
