/*
 * Writes a value to the descriptor with short UUID 0x2902 on a given characteristic. This is the
 * standard Client Characteristic Configuration descriptor, which enables or disables notifications
 * and indications. execute looks up the descriptor, stores the value, starts the write and waits
 * on an Exchanger that onDescriptorWrite fills from the Bluetooth callback thread. A failure in
 * the lookup or at the start returns null instead of waiting.
 */
package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.hex.HexBytes;
import result.DescriptorResult;
import log.Logger;

public class WriteDescriptorOperation extends GattOperation<DescriptorResult> {
    private static final String tag = WriteDescriptorOperation.class.getSimpleName();

    private final Exchanger<DescriptorResult> resultExchanger = new Exchanger<>();
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public WriteDescriptorOperation(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        super();
        this.characteristic = Objects.requireNonNull(characteristic);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public DescriptorResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + WriteDescriptorOperation.class.getSimpleName() + " for characteristic " + characteristic.getUuid() + " with value " + HexBytes.toHex(value));

        // The short UUID is expanded to a full UUID through BitUtils.uuidFromShort before the
        // lookup on the characteristic.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BitUtils.uuidFromShort((short) 0x2902));
        // A characteristic without this descriptor ends the operation with null before anything is
        // sent to the device.
        if (descriptor == null) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " notification descriptor not found.");
            return null;
        }

        if (!descriptor.setValue(value)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to set notification descriptor value " + HexBytes.toHex(value));
            return null;
        }

        if (!gatt.writeDescriptor(descriptor)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to initiate write notification descriptor operation");
            return null;
        }

        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        try {
            // The result wraps the descriptor passed to the callback; if execute has already timed
            // out, this exchange waits one second, fails and only logs.
            resultExchanger.exchange(new DescriptorResult(status, descriptor), 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        }
    }
}
