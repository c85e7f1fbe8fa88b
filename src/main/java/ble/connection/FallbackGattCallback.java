package ble.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Makes the gatt tokens of a GattConnection and receives its events while it holds none.
 */
public abstract class FallbackGattCallback extends BluetoothGattCallback {
    /**
     * Connects to the device with gattCallback receiving the token's events.
     *
     * @return the connected token, or null when the connection failed.
     */
    public abstract BluetoothGatt connect(Context context, BluetoothDevice device, BluetoothGattCallback gattCallback) throws InterruptedException;

    /**
     * Called when the connection shuts down while holding no token.
     */
    public abstract void shutdown();
}
