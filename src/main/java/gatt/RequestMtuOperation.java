/*
 * Requests a new MTU without first checking the current size, and returns the value and status
 * reported by onMtuChanged. The result is passed from the Bluetooth callback thread to the waiting
 * execute call through an Exchanger.
 */
package gatt;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import result.MtuResult;
import log.Logger;

public class RequestMtuOperation extends GattOperation<MtuResult> {
    private static final String tag = RequestMtuOperation.class.getSimpleName();

    private final int mtu;
    private final Exchanger<MtuResult> resultExchanger = new Exchanger<>();

    public RequestMtuOperation(final int mtu) {
        this.mtu = mtu;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public MtuResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + RequestMtuOperation.class.getSimpleName() + " with MTU " + mtu);

        if (!gatt.requestMtu(mtu)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to request the new MTU value: " + mtu);
            // Null signals that the stack refused to start the request, so there is nothing to
            // wait for.
            return null;
        }
        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        super.onMtuChanged(gatt, mtu, status);
        try {
            // The result carries the callback's mtu argument, which shadows the field holding the
            // requested size; the one-second limit stops this thread from blocking once execute
            // has timed out.
            resultExchanger.exchange(new MtuResult(status, mtu), 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        }
    }
}
