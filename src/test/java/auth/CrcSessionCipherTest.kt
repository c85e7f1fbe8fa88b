/*
 * Checks CrcSessionCipher against a plain AES/CBC reader built from the same key and from IV
 * slices of the three arrays. Outgoing messages must carry a CRC32 after the data, and incoming
 * ones are checked against the CRC they carry. As the two tests build them, the outgoing CRC is
 * big-endian and the incoming one little-endian.
 */
package auth

import crypto.CryptoException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CrcSessionCipherTest {
    private val key = ByteArray(16) { (it + 1).toByte() }
    /**
     * Each array holds a different run of bytes, so a slice taken from the wrong array or at the
     * wrong offset changes the IV and breaks decryption.
     */
    private val remote = ByteArray(16) { (0x20 + it).toByte() }
    private val local = ByteArray(16) { (0x40 + it).toByte() }
    private val device = ByteArray(16) { (0x60 + it).toByte() }
    private val cipher = CrcSessionCipher(key, remote, local, device)

    /** The reader's side: AES/CBC with IV remote[10..15] + local[5..10] + device[0..5] + 0. */
    private fun reader(mode: Int, data: ByteArray): ByteArray {
        // copyOfRange excludes its end index, so each slice gives five bytes; fifteen bytes plus
        // the zero make the 16-byte AES IV.
        val iv = remote.copyOfRange(10, 15) + local.copyOfRange(5, 10) + device.copyOfRange(0, 5) + byteArrayOf(0)
        return Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(data)
    }

    private fun crc(data: ByteArray) = CRC32().apply { update(data) }.value.toInt()

    @Test
    fun sentMessageCarriesItsCrc() {
        val message = ByteArray(20) { it.toByte() }
        val received = reader(Cipher.DECRYPT_MODE, cipher.encrypt(message))
        // ByteBuffer defaults to big-endian, so the CRC is expected most significant byte first.
        assertArrayEquals(message + ByteBuffer.allocate(4).putInt(crc(message)).array(), received)
    }

    @Test
    fun readerMessageDecryptsAndCorruptedOneFailsCrc() {
        val message = ByteArray(20) { it.toByte() }
        val sent = reader(Cipher.ENCRYPT_MODE, message + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc(message)).array())
        assertArrayEquals(message, cipher.decrypt(sent))

        // The 24 plain bytes pad to two blocks; changing ciphertext byte 0 garbles block 0 and
        // flips plain byte 16, so the padding stays valid and only the CRC check can fail.
        sent[0] = (sent[0] + 1).toByte()
        try {
            cipher.decrypt(sent)
            throw AssertionError("corrupted message decrypted")
        } catch (expected: CryptoException) {
            assertEquals("CRC32 integrity check failed", expected.message)
        }
    }
}
