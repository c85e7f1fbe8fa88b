package result;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT status of a descriptor write and the descriptor it was about.
 */
public class DescriptorResult {
    private final int status;
    private final BluetoothGattDescriptor descriptor;

    public DescriptorResult(int status, BluetoothGattDescriptor descriptor) {
        this.status = status;
        this.descriptor = descriptor;
    }

    public int getStatus() {
        return status;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }
}
