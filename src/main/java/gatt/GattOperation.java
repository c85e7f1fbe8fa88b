/*
 * Base type for one GATT request: execute starts it and, when expectsResponse is true, may block
 * until a callback override supplies the result.
 */
package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class GattOperation<T> extends BluetoothGattCallback {
    public abstract boolean expectsResponse();

    public abstract T execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException;
}
