package gatt;

/**
 * A GATT operation answered with a non-zero status.
 */
public class GattStatusException extends GattException {
    public GattStatusException(String message) {
        super(message);
    }
}
