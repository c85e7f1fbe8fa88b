/*
 * Asks the Android stack to change the connection priority of a GATT link and returns at once,
 * since there is no result value to wait for.
 */
package gatt;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.TimeUnit;

import log.Logger;

public class ConnectionPriorityOperation extends GattOperation<Void> {
    private static final String tag = ConnectionPriorityOperation.class.getSimpleName();

    private int priority;

    public ConnectionPriorityOperation(final int priority) {
        this.priority = priority;
    }

    @Override
    public boolean expectsResponse() {
        // Reports that no callback result will follow, so execute returns null whether or not the
        // stack accepted the request.
        return false;
    }

    @Override
    public Void execute(BluetoothGatt gatt, long timeout, TimeUnit unit) {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + ConnectionPriorityOperation.class.getSimpleName() + " priority: " + priority);

        if (!gatt.requestConnectionPriority(priority)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible request connection priority: " + priority);
        }
        return null;
    }
}
