/*
 * Each constructor passes a type, an interface code and a status to ApiException. The last
 * constructor copies these values and the message from a GattStatusException, which it keeps as
 * the cause.
 */
package security;

import api.ApiException;
import gatt.GattStatusException;

/**
 * A failed authentication with the device.
 */
public class AuthenticationException extends ApiException {
    public AuthenticationException(String message, int type, int interfaceCode, int status) {
        super(message, null, type, interfaceCode, status);
    }

    public AuthenticationException(Throwable cause, int type, int interfaceCode, int status) {
        super(cause, type, interfaceCode, status);
    }

    public AuthenticationException(GattStatusException cause) {
        super(cause.getMessage(), cause, cause.getType(), cause.getInterfaceCode(), cause.getStatus());
    }
}
