package result;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The GATT status of a service discovery, the services found and the UUIDs of the characteristics
 * whose notifications are on.
 */
public class ServicesResult {
    private final int status;
    private final List<BluetoothGattService> services;
    private final Collection<UUID> notifyingCharacteristics;

    public ServicesResult(int status, List<BluetoothGattService> services, Collection<UUID> notifyingCharacteristics) {
        this.status = status;
        this.services = services;
        this.notifyingCharacteristics = notifyingCharacteristics;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the service with this UUID, or null when the device has none.
     */
    public BluetoothGattService getService(UUID uuid) {
        for (final BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    public boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
        return notifyingCharacteristics.contains(characteristic.getUuid());
    }
}
