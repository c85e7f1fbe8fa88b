package device;

import ble.connection.ConnectionObserver;
import ble.connection.GattConnection;

/**
 * One interface of a device: an observer of its GattConnection that speaks with the interface
 * code.
 */
public abstract class DeviceInterface extends ConnectionObserver {
    private final int interfaceCode;

    protected DeviceInterface(GattConnection connection, int interfaceCode) {
        super(connection);
        this.interfaceCode = interfaceCode;
    }

    public int getInterfaceCode() {
        return interfaceCode;
    }
}
