/*
 * Writes a value to a characteristic and waits for confirmation: the write callback alone on
 * failure, a notification judged final, or a follow-up read. A CountDownLatch of three counts
 * gathers these callbacks. A WriteTypeResolver both supplies the MTU for choosing the write type
 * and decides how each incoming notification is handled. Each callback overwrites the shared
 * volatile result, so execute returns whichever result was stored last.
 */
package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.hex.HexBytes;
import result.CharacteristicResult;
import log.Logger;

public class ReliableWriteCharacteristicOperation extends GattOperation<CharacteristicResult> {
    private static final String tag = ReliableWriteCharacteristicOperation.class.getSimpleName();

    /**
     * Supplied by the caller: getMtu picks the write type in execute, and resolveWriteType
     * classifies each notification in onCharacteristicChanged.
     */
    public interface WriteTypeResolver {
        WriteAction resolveWriteType(BluetoothGattCharacteristic characteristic);
        int getMtu();
    }

    public enum WriteAction {
        /**
         * GET takes the notified value as the result, READ issues a read and waits for its
         * callback, and SKIP ignores the notification and leaves the latch unchanged.
         */
        GET, SKIP, READ
    }

    // Counted down by the write, change and read callbacks
    private final CountDownLatch latch = new CountDownLatch(3);
    private final BluetoothGattCharacteristic characteristic;
    private final WriteTypeResolver resolver;
    private final Integer writeType;
    private final byte[] value;
    /**
     * Volatile because callbacks write it on the Bluetooth thread while execute reads it after the
     * latch wait.
     */
    private volatile CharacteristicResult result;

    public ReliableWriteCharacteristicOperation(final BluetoothGattCharacteristic characteristic, final byte[] value, final WriteTypeResolver resolver) {
        super();
        this.characteristic = Objects.requireNonNull(characteristic);
        this.value = Objects.requireNonNull(value);
        this.writeType = null;
        this.resolver = Objects.requireNonNull(resolver);
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public CharacteristicResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + ReliableWriteCharacteristicOperation.class.getSimpleName() + " for characteristic " + characteristic.getUuid() + " with " + HexBytes.toHex(value));

        final int properties = characteristic.getProperties();

        if (writeType == null) {
            if (BitUtils.hasAnyFlag(properties, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)) {
                // Example: with an MTU of 23, a payload of up to 20 bytes fits one packet; a
                // payload of 21 bytes falls through to the long-value branch.
                if (value.length <= resolver.getMtu() - 3) { // 3 Bytes of Att headers
                    // Short values prefer write without response, then the default type unless the
                    // signed-write flag is set, in which case a signed write is used.
                    if (BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (!BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    }
                } else {
                    // Long values never use write without response; extended properties, or the
                    // absence of signed write, select the default type, and otherwise a signed
                    // write is used.
                    if (BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else if (!BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                        Logger.warn(tag, "It is impossible to write such long value using default write types. Queued write will be used instead.");
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    }
                }
            } else {
                Logger.warn(tag, "Characteristic " + characteristic.getUuid() + " does not contain any write property. \"Write Command\" or \"Queued Write\" will be used by default.");
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        } else {
            characteristic.setWriteType(writeType);
        }

        if (!characteristic.setValue(value)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to set characteristic value: " + Arrays.toString(value));
            return null;
        }

        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to start write characteristic operation.");
            return null;
        }

        // Waits for all three counts or for the timeout. On timeout the method still returns the
        // last stored result, possibly null, rather than throwing.
        latch.await(timeout, unit);
        return result;
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Each notification that arrives while the operation is registered is sorted by the
        // resolver; GET supplies two counts, which together with the write callback's one release
        // execute.
        switch (resolver.resolveWriteType(characteristic)) {
            case GET:
                result = new CharacteristicResult(BluetoothGatt.GATT_SUCCESS, characteristic);
                latch.countDown();
                latch.countDown();
                break;
            case READ:
                // Counts the notification now. The read callback supplies the final count, or the
                // extra countDown below replaces it when the read cannot start.
                latch.countDown();
                if (!gatt.readCharacteristic(characteristic)) {
                    Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to initiate read characteristic operation.");
                    latch.countDown();
                    return;
                }

                break;
        }
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        result = new CharacteristicResult(status, characteristic);
        latch.countDown();
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        result = new CharacteristicResult(status, characteristic);
        latch.countDown();

        // A failed write releases the latch at once by taking the two counts a notification would
        // otherwise provide, so execute returns the failure status.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            latch.countDown();
            latch.countDown();
        }
    }
}
