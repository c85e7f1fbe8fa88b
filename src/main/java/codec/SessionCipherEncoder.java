package codec;

import api.ApiException;
import auth.SessionCipher;
import crypto.CryptoException;

import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encodes through the session cipher an authentication produced: encode encrypts, decode decrypts.
 * Cipher failures become CryptoException; other errors of the cipher are wrapped in CodecException.
 */
public final class SessionCipherEncoder implements Encoder {
    private final SessionCipher cipher;

    public SessionCipherEncoder(final SessionCipher cipher) {
        this.cipher = Objects.requireNonNull(cipher);
    }

    @Override
    public byte[] encode(final byte[] data) throws InterruptedException, CodecException, CryptoException {
        try {
            return cipher.encrypt(data);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (ApiException e) {
            throw new CodecException(e);
        }
    }

    @Override
    public byte[] decode(final byte[] data) throws InterruptedException, CodecException, CryptoException {
        try {
            return cipher.decrypt(data);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (CryptoException e) {
            // the failed CRC check
            throw e;
        } catch (ApiException e) {
            throw new CodecException(e);
        }
    }
}
