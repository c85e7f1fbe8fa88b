package result;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The GATT status of a characteristic operation and the characteristic it was about.
 */
public class CharacteristicResult {
    private final int status;
    private final BluetoothGattCharacteristic characteristic;

    public CharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
        this.status = status;
        this.characteristic = characteristic;
    }

    public int getStatus() {
        return status;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
