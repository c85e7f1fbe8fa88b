package gatt;

import api.ApiException;

/**
 * An error of the GATT layer: a failed status, or attributes the device lacks.
 */
public class GattException extends ApiException {
    public GattException(String message) {
        super(message, null);
    }
}
