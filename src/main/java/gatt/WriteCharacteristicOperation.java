/*
 * Writes a byte value to a characteristic and returns the status reported by
 * onCharacteristicWrite. execute first chooses a write type from the characteristic's properties
 * and the MTU given by an MtuSource. It then stores the value, starts the write and blocks on an
 * Exchanger until the callback thread hands over a CharacteristicResult. A step the stack rejects
 * before the write starts returns null, and no callback within the timeout raises
 * TimeoutException.
 */
package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.hex.HexBytes;
import result.CharacteristicResult;
import log.Logger;

public class WriteCharacteristicOperation extends GattOperation<CharacteristicResult> {
    private static final String tag = WriteCharacteristicOperation.class.getSimpleName();

    public interface MtuSource {
        int getMtu();
    }

    private final Exchanger<CharacteristicResult> resultExchanger;
    private final MtuSource mtuSource;
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;
    /**
     * Assigned null in the constructor, so execute chooses the write type from the
     * characteristic's properties.
     */
    private final Integer writeType;

    public WriteCharacteristicOperation(final BluetoothGattCharacteristic characteristic, final byte[] value, final MtuSource mtuSource) {
        super();
        this.characteristic = Objects.requireNonNull(characteristic);
        this.value = Objects.requireNonNull(value);
        this.writeType = null;
        this.mtuSource = Objects.requireNonNull(mtuSource);
        this.resultExchanger = new Exchanger<>();
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public CharacteristicResult execute(final BluetoothGatt gatt, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        Logger.debug(tag, gatt.getDevice().getAddress() + " execute " + WriteCharacteristicOperation.class.getSimpleName() + " for characteristic " + characteristic.getUuid() + " with value " + HexBytes.toHex(value));

        if (writeType == null) {
            final int properties = characteristic.getProperties();

            // Write-related flags are checked first; a characteristic lacking all of them still
            // gets the default type after a warning.
            if (BitUtils.hasAnyFlag(properties, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)) {
                final int mtu = mtuSource.getMtu();
                // ATT spends 3 bytes of each packet on headers, so with an MTU of 23 a 20-byte
                // value counts as short and a 21-byte value as long.
                if (value.length <= mtu - 3) { // 3 Bytes of Att headers
                    // Short values take write without response when the property allows it;
                    // otherwise the default type is used, and a signed write only when the signed
                    // flag is set without write-without-response.
                    if (BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (!BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    }
                } else {
                    // Long values use the default type when extended properties are present or
                    // signed write is absent; a signed write is used only when the signed flag is
                    // set and extended properties are not.
                    if (BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) || !BitUtils.hasFlag(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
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
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to set characteristic " + characteristic.getUuid() + " value: " + HexBytes.toHex(value));
            return null;
        }

        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.warn(tag, gatt.getDevice().getAddress() + " impossible to initiate write characteristic operation.");
            return null;
        }

        // Returns as soon as the write callback reports, without waiting for any notification or
        // follow-up read.
        return resultExchanger.exchange(null, timeout, unit);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        try {
            // Bounded to one second, so a write callback that arrives after execute has timed out
            // only logs a warning rather than blocking the callback thread.
            resultExchanger.exchange(new CharacteristicResult(status, characteristic), 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(tag, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(tag, "", e);
        }
    }
}
