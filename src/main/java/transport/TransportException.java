package transport;

import api.ApiException;

/**
 * A failure while carrying data to or from the device.
 */
public class TransportException extends ApiException {
    public TransportException(String message) {
        super(message, null);
    }
}
