/*
 * Two constructors: one takes a ready message, and the other builds the message from the
 * characteristic's UUID, the required property mask and the mask it actually has, both printed as
 * decimal integers.
 */
package gatt;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic lacks properties its use requires.
 */
public class MissingPropertiesException extends GattException {
    public MissingPropertiesException(String message) {
        super(message);
    }

    public MissingPropertiesException(BluetoothGattCharacteristic characteristic, int properties) {
        this("Characteristic " + characteristic.getUuid() + " has no required properties. Required: " + properties + ", found: " + characteristic.getProperties());
    }
}
