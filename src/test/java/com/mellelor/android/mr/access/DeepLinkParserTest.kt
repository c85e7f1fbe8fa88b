/*
 * Builds invitation links the way a server would, then checks that DeepLinkParser reads their
 * fields into a Bundle, refuses altered links, and masks a reply text that carries the link back.
 * The link query is the hex of a version byte, a four-byte salt and a body. The body holds
 * id-length-value fields followed by their MD5 digest, and is XORed with the MD5 of the salt and
 * spnx. The reply test undoes the same masking on the text's hex to check the fields it carries.
 */
package com.mellelor.android.mr.access

import android.content.Intent
import android.net.Uri
import app.hex.HexBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DeepLinkParserTest {
    private fun md5(vararg parts: ByteArray) = MessageDigest.getInstance("MD5").digest(parts.reduce(ByteArray::plus))
    /**
     * Each field is an id byte, a one-byte length and the value, so Gym becomes 1, 3 and then its
     * three bytes.
     */
    private fun field(id: Int, value: ByteArray) = byteArrayOf(id.toByte(), value.size.toByte()) + value
    private val salt = byteArrayOf(1, 2, 3, 4)
    private val spnx = "spnx".toByteArray()

    /** A version-1 invitation as the server makes it: fields and their MD5, XORed with MD5(salt + "spnx"). */
    private fun link(version: Int = 1, brokenDigest: Boolean = false): Intent {
        val fields = field(1, "Gym".toByteArray()) + field(2, ByteArray(16) { it.toByte() }) + field(3, ByteArray(16) { 7 }) +
            field(9, byteArrayOf(1, 2)) + field(4, "desk@gym.kz".toByteArray()) + field(5, byteArrayOf(2)) +
            field(6, byteArrayOf(0x39, 0x30, 0, 0))
        // Changing one digest byte keeps the link well formed, so only the digest check can refuse
        // it.
        val digest = md5(fields).also { if (brokenDigest) it[3] = (it[3] + 1).toByte() }
        // The digest travels as field 7 with length 16, after all the other fields.
        val plain = fields + byteArrayOf(7, 16) + digest
        val key = md5(salt, spnx)
        // The 16-byte key repeats across the body, so body byte 17 is XORed with key byte 1.
        val body = ByteArray(plain.size) { (plain[it].toInt() xor key[it % 16].toInt()).toByte() }
        return intent("spnx://www.mellelor.com?" + HexBytes.toHex(byteArrayOf(version.toByte()) + salt + body))
    }

    private fun intent(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun parseInvitationReadsVersionOneLinkAndRefusesBadOnes() {
        val bundle = DeepLinkParser.parseInvitation(link())!!
        assertEquals("Gym", bundle.getString(DeepLinkParser.KEY_SERVER_NAME))
        assertArrayEquals(ByteArray(16) { it.toByte() }, bundle.getByteArray(DeepLinkParser.KEY_SERVER_GUID))
        assertArrayEquals(ByteArray(16) { 7 }, bundle.getByteArray(DeepLinkParser.KEY_SERVER_SECRET))
        assertEquals("desk@gym.kz", bundle.getString(DeepLinkParser.KEY_SERVER_EMAIL))
        assertEquals(2, bundle.getInt(DeepLinkParser.KEY_PERSON_TYPE))
        // Field 6 holds 0x39, 0x30, 0, 0, which read little-endian give 0x3039, that is 12345.
        assertEquals(12345, bundle.getInt(DeepLinkParser.KEY_PERSON_ID))

        val query = link().data!!.query
        // Wrong scheme, wrong host, a non-hex query, version 2 and a bad digest must each give
        // null; the link text serves as the assertion message so the failing case is named.
        for (bad in listOf(intent("http://www.mellelor.com?$query"), intent("spnx://www.example.com?$query"),
                intent("spnx://www.mellelor.com?0g12"), link(version = 2), link(brokenDigest = true))) {
            assertNull(bad.dataString, DeepLinkParser.parseInvitation(bad))
        }
    }

    @Test
    fun replyEmailCarriesMaskedSpecsOfTheLink() {
        val mask = ByteArray(16) { (it * 3).toByte() }
        val text = DeepLinkParser.makeReplyEmailText(link(), mask).toString()
        // The masked specs follow a $ sign in the text as lowercase hex.
        val specs = HexBytes.fromHex(Regex("\\$([0-9a-f]+)").find(text)!!.groupValues[1])
        // Byte 0 is the format version, and bytes 1 to 4 are the salt that unmasks the rest.
        assertEquals(1, specs[0].toInt())
        val payload = HexBytes.fromHex(link().data!!.query)
        // Field 8 holds the whole link payload (here 90 bytes, which fits the one-byte length),
        // and field 9 holds the mask XORed with the payload's MD5.
        val expected = byteArrayOf(8, payload.size.toByte()) + payload + byteArrayOf(9, 16) + HexBytes.xorMask(mask, md5(payload))
        assertArrayEquals(expected, HexBytes.xorMask(specs.copyOfRange(5, specs.size), md5(specs.copyOfRange(1, 5), spnx)))
        // abc has an odd length and so is not hex, and no text is made.
        assertNull(DeepLinkParser.makeReplyEmailText(intent("spnx://www.mellelor.com?abc"), mask))
    }
}
