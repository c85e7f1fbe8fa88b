package gatt;

/**
 * The device lacks a service, characteristic or descriptor.
 */
public class AttributeNotFoundException extends GattException {
    public AttributeNotFoundException(String message) {
        super(message);
    }
}
