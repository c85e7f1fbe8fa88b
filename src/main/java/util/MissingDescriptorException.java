package util;

import gatt.AttributeNotFoundException;

/**
 * A characteristic lacks the descriptor an operation needs.
 */
public class MissingDescriptorException extends AttributeNotFoundException {
    public MissingDescriptorException(String message) {
        super(message);
    }
}
