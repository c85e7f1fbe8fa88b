/*
 * Abstract base for GATT authenticators, where each subclass runs a challenge exchange over the
 * connection and returns a SessionCipher. The interface code is handed on to DeviceInterface.
 */
package auth;

import ble.connection.GattConnection;

import device.DeviceInterface;

import gatt.AttributeNotFoundException;
import gatt.MissingPropertiesException;

import security.AuthenticationException;

public abstract class Authenticator extends DeviceInterface {
    protected Authenticator(GattConnection bluetoothGatt, int interfaceCode) {
        super(bluetoothGatt, interfaceCode);
    }

    public abstract SessionCipher startAuthentication(int authType, byte[] secret) throws InterruptedException, AttributeNotFoundException, MissingPropertiesException, AuthenticationException;
}
