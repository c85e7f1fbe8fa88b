package auth;

import crypto.CryptoException;

/**
 * A decrypted message whose CRC32 does not match its data.
 */
public class ApiEndpoints extends CryptoException {
    public ApiEndpoints(String message) {
        super(message);
    }
}
