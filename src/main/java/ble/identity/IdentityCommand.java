package ble.identity;

import api.ApiException;
import codec.Encoder;
import device.DeviceInterface;
import ble.connection.GattConnection;

public abstract class IdentityCommand extends DeviceInterface {
    /**
     * Package-private, so only subclasses in this package can call it. Both arguments are handed
     * unchanged to DeviceInterface.
     */
    IdentityCommand(GattConnection gattConnection, int interfaceCode) {
        super(gattConnection, interfaceCode);
    }

    /**
     * Sends identification data to the device over BLE.
     *
     * @param dataToSend data that goes to the device.
     * @param encoder encoder that encodes data for the request and decodes data from the response.
     * @return 0 once the device confirms success
     * @throws InterruptedException This means that operation was interrupted
     */
    public abstract int identify(byte[] dataToSend, Encoder encoder)
            throws InterruptedException, ApiException;
}
