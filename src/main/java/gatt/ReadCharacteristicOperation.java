/*
 * Reads one characteristic and returns its value and status synchronously. execute starts the read
 * and then waits on an Exchanger, and onCharacteristicRead, called on the Bluetooth thread, passes
 * a CharacteristicResult across it. A read that cannot be started yields null, while a missing
 * callback raises TimeoutException from execute.
 */
package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import result.CharacteristicResult;
import log.Logger;

public class ReadCharacteristicOperation extends GattOperation<CharacteristicResult> {
    private static final String tag = ReadCharacteristicOperation.class.getSimpleName();

    private final Exchanger<CharacteristicResult> resultExchanger = new Exchanger<>();
    private final BluetoothGattCharacteristic characteristic;

    public ReadCharacteristicOperation(final BluetoothGattCharacteristic characteristic) {
        super();
        // Checked here so that a null characteristic fails when the operation is built rather than
        // inside execute.
        this.characteristic = Objects.requireNonNull(characteristic);
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public CharacteristicResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + ReadCharacteristicOperation.class.getSimpleName() + " UUID " + characteristic.getUuid());

        if (!gatt.readCharacteristic(characteristic)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to initiate read characteristic operation.");
            return null;
        }

        // This side offers null and receives the callback's result; if no callback arrives within
        // the timeout, TimeoutException propagates to the caller.
        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        try {
            // The one-second limit keeps the callback thread from blocking forever when execute
            // has already given up.
            resultExchanger.exchange(new CharacteristicResult(status, characteristic), 1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        }
    }
}
