package crypto;

import api.ApiException;

/**
 * A failed encryption, decryption or integrity check.
 */
public class CryptoException extends ApiException {
    public CryptoException(String message) {
        super(message, null);
    }

    public CryptoException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
