/*
 * Protects messages for a session agreed by an authenticator: encrypt appends a CRC32 of the
 * plaintext and AES-CBC-encrypts the result with PKCS5 padding, and decrypt reverses this and
 * rejects data whose checksum does not match. Key and IV are fixed at construction from the
 * handshake values. One Cipher object and one CRC32 object are reused by every call, so calls on
 * one instance must not overlap.
 */
package auth;

import crypto.CryptoException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CrcSessionCipher implements SessionCipher {
    private final Cipher cipher;
    private final CRC32 crc;
    private final Key key;
    private final IvParameterSpec iv;

    /**
     * Package-private, so only the authenticators in this package build it once their handshake
     * succeeds. The IV is 16 bytes: remoteRnd bytes 10–14, localRnd bytes 5–9, deviceBlock bytes
     * 0–4, then one zero byte.
     */
    CrcSessionCipher(byte[] sessionKey, byte[] remoteRnd, byte[] localRnd, byte[] deviceBlock) {
        Objects.requireNonNull(sessionKey);
        Objects.requireNonNull(remoteRnd);
        Objects.requireNonNull(localRnd);
        Objects.requireNonNull(deviceBlock);

        this.crc = new CRC32();

        byte[] ivKey = ByteBuffer.allocate(16)
                .put(Arrays.copyOfRange(remoteRnd, 10, 15))
                .put(Arrays.copyOfRange(localRnd, 5, 10))
                .put(deviceBlock, 0, 5)
                .put((byte) 0)
                .array();
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            key = new SecretKeySpec(sessionKey, "AES");
            iv = new IvParameterSpec(ivKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] block) throws BadPaddingException, IllegalBlockSizeException {
        // Reset first because the CRC32 object is shared across calls. An n-byte block becomes n +
        // 4 bytes of plaintext before padding, so 10 bytes in give 14 bytes, padded to one 16-byte
        // block.
        crc.reset();
        crc.update(block);
        byte[] data = ByteBuffer.allocate(block.length + 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(block)
                .put(ByteBuffer.allocate(4).putInt((int) crc.getValue()).flip())
                .array();

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] block) throws BadPaddingException, IllegalBlockSizeException, CryptoException {
        try {
            // Re-initialising with the same key and IV on every call makes each message decrypt on
            // its own, independent of any earlier message.
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            block = cipher.doFinal(block);

            ByteBuffer buffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            // The last four decrypted bytes are the checksum. The leading bytes are returned only
            // if their recomputed CRC32 equals it; otherwise a CryptoException is thrown.
            byte[] data = new byte[block.length - 4];
            buffer.get(data);
            int crc32 = buffer.getInt();
            crc.reset();
            crc.update(data);
            if ((int) crc.getValue() != crc32) {
                throw new CryptoException("CRC32 integrity check failed");
            }
            return data;

        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
