/*
 * Reads the remote signal strength of a connected device and returns it together with the GATT
 * status. execute starts the read and then waits on an Exchanger that onReadRemoteRssi fills from
 * the Bluetooth callback thread; it returns null when the read cannot start.
 */
package gatt;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import result.RssiResult;
import log.Logger;

public class ReadRssiOperation extends GattOperation<RssiResult> {
    private static final String tag = ReadRssiOperation.class.getSimpleName();

    private final Exchanger<RssiResult> resultExchanger = new Exchanger<>();

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public RssiResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + ReadRssiOperation.class.getSimpleName());

        if (!gatt.readRemoteRssi()) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to request remote RSSI value.");
            return null;
        }
        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        try {
            // Pairs with the exchange in execute. The one-second wait covers a callback that
            // arrives before execute reaches its exchange, and the interrupt flag is restored if
            // the wait is interrupted.
            resultExchanger.exchange(new RssiResult(status, rssi), 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        }
    }
}
