package codec;

import crypto.CryptoException;

/**
 * Turns what the identity commands send into what goes over the air, and what comes back into
 * what they read.
 */
public interface Encoder {
    byte[] encode(byte[] data) throws InterruptedException, CodecException, CryptoException;

    byte[] decode(byte[] data) throws InterruptedException, CodecException, CryptoException;
}
