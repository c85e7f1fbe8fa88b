/*
 * Turns a deep-link Intent into pairing data, and builds an HTML reply from the same link. Both
 * public entry points first go through getPayload, which accepts only the expected scheme and
 * authority with a hexadecimal query, and yields the decoded bytes. parseInvitation reads a
 * version byte, then for version 1 a 4-byte salt. MD5 of that salt plus SALT becomes a 16-byte
 * key, XORed cyclically over the rest: id/length/value fields closed by id 7 and a 16-byte MD5
 * check value. makeReplyEmailText packs the payload and a masked digest under the same
 * salt-and-key framing.
 */
package com.mellelor.android.mr.access;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.hex.HexBytes;
import log.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

/**
 * Parses the data in the given {@link Intent} to extract the pairing information.
 */
@Keep
public final class DeepLinkParser {
    private static final String LOG_TAG = DeepLinkParser.class.getSimpleName();
    private static final String SCHEME = "spnx";
    private static final String AUTHORITY = "www.mellelor.com";

    public static final String KEY_PERSON_ID = "personId";
    public static final String KEY_PERSON_TYPE = "personType";
    public static final String KEY_SERVER_EMAIL = "serverEmail";
    public static final String KEY_SERVER_GUID = "serverGUID";
    public static final String KEY_SERVER_NAME = "serverName";
    public static final String KEY_SERVER_SECRET = "serverKey";
    /**
     * Appended after each message's 4-byte salt before hashing, so both directions derive the key
     * from the salt followed by these bytes.
     */
    private static final byte[] SALT = SCHEME.getBytes(StandardCharsets.UTF_8);

    private DeepLinkParser() {
    }

    /**
     * Returns null, after logging, for a missing URI, a scheme or authority other than the
     * constants, a missing query, or a query HexBytes.isHex rejects; only then is the query
     * decoded.
     */
    @Nullable
    private static byte[] getPayload(final Intent intent) {
        final Uri data = intent.getData();
        if (data == null) {
            Logger.warn(LOG_TAG, "Received URI is null.");
            return null;
        }

        final String scheme = data.getScheme();
        if (!SCHEME.equals(scheme)) {
            Logger.warn(LOG_TAG, "Incompatible scheme: " + scheme);
            return null;
        }

        final String authority = data.getAuthority();
        if (!AUTHORITY.equals(authority)) {
            Logger.warn(LOG_TAG, "Incompatible authority: " + authority);
            return null;
        }

        final String encodedQuery = data.getQuery();
        if (encodedQuery == null) {
            Logger.warn(LOG_TAG, "Query is null");
            return null;
        }

        if (!HexBytes.isHex(encodedQuery)) {
            Logger.warn(LOG_TAG, "Query " + encodedQuery + " is not hexadecimal.");
            return null;
        }
        return HexBytes.fromHex(encodedQuery);
    }

    @Nullable
    public static CharSequence makeReplyEmailText(Intent intent, byte[] mask) {
        final byte[] payload = getPayload(intent);
        if (payload == null) {
            Logger.warn(LOG_TAG, "Payload is null");
            return null;
        }

        // An empty query decodes to zero bytes, which leaves nothing to reply about, so it is
        // rejected here.
        if (payload.length <= 0) {
            Logger.warn(LOG_TAG, "Illegal payload length: " + payload.length);
            return null;
        }

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // The digest of the raw payload is combined with the caller's mask, so the reply
            // carries a value tied to both the link and the mask.
            final byte[] maskedPayloadDigest = HexBytes.xorMask(mask, digest.digest(payload));
            // Layout is tag 8, payload length, payload, tag 9, digest length, digest. Lengths are
            // single bytes, so only payload.length modulo 256 is kept. A 10-byte payload with a
            // 16-byte masked digest gives 2 + 10 + 2 + 16 = 30 bytes.
            final ByteBuffer payloadDigest = ByteBuffer.allocate(2 + payload.length + 2 + maskedPayloadDigest.length)
                    .put((byte) 8)
                    .put((byte) payload.length)
                    .put(payload)
                    .put((byte) 9)
                    .put((byte) maskedPayloadDigest.length)
                    .put(maskedPayloadDigest);

            // A fresh 4-byte salt for each reply; hashing it with SALT gives the same kind of
            // 16-byte key that parsePayloadVer1 derives from an incoming salt.
            final byte[] salt = new byte[4];
            new Random().nextBytes(salt);
            final byte[] maskedDigest = HexBytes.xorMask(payloadDigest.array(), digest.digest(ByteBuffer.allocate(salt.length + SALT.length).put(salt).put(SALT).array()));
            // The frame is version byte 1, the salt in clear, then the masked body, the same
            // prefix parseInvitation reads; hex encoding doubles the size, so a 35-byte frame
            // becomes 70 characters.
            final ByteBuffer specs = ByteBuffer.allocate(1 + salt.length + maskedDigest.length).put((byte) 1).put(salt).put(maskedDigest);
            final String encodedSpecs = HexBytes.toHex(specs.array());
            // The hex string appears twice, each time prefixed with $: once in a data-mrid
            // attribute and once as visible text. Html.fromHtml turns the markup into styled text
            // for the email body.
            final String htmlText = "<html><body><p>Specs:</p><div data-mrid=\"$" + encodedSpecs + "\"><p>$" + encodedSpecs + "</p></body></html>";
            return Html.fromHtml(htmlText);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public static Bundle parseInvitation(Intent intent) {
        final byte[] query = getPayload(intent);
        if (query == null) {
            Logger.warn(LOG_TAG, "Payload is null");
            return null;
        }

        if (query.length <= 0) {
            Logger.warn(LOG_TAG, "Illegal query length: " + query.length);
            return null;
        }

        // The version byte is read in clear, before any key is known. An unknown version gives
        // null, and every IOException is logged and also ends in null, including truncation, a bad
        // field or a failed integrity check.
        try (InputStream stream = new ByteArrayInputStream(query)) {
            // parse version
            final int version = stream.read();
            if (version == -1)
                throw new IOException("Unexpected end of query.");
            switch (version) {
                case 1:
                    return parsePayloadVer1(stream);
                default:
                    return null;
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "", e);
        }
        return null;
    }

    /**
     * Throws IOException on truncation, bad field lengths, an invalid email or a check-value
     * mismatch, so a partly filled Bundle is never returned.
     */
    private static Bundle parsePayloadVer1(InputStream stream) throws IOException {
        try {
            // read salt
            final DataInputStream str = new DataInputStream(stream);
            final byte[] salt = new byte[4];
            str.readFully(salt);

            // One MessageDigest first derives the key (digest() resets it), then accumulates the
            // check value over the decoded fields.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] keyBase = ByteBuffer.allocate(salt.length + SALT.length).put(salt).put(SALT).array();
            final byte[] cryptographicKey = digest.digest(keyBase);

            // Key bytes and body bytes are consumed one for one, so the key position tracks the
            // byte offset after the salt: the 17th body byte uses key[0] again.
            final CyclicKeyStream keyStream = new CyclicKeyStream(cryptographicKey);
            final InputStream entityStream = new XorInputStream(keyStream, stream);
            // Field values are read through hashedStream so they update the digest automatically.
            // Field ids, the terminator 7 and the trailing signature are read straight from
            // entityStream.
            final InputStream hashedStream = new DigestInputStream(entityStream, digest);

            final Bundle result = new Bundle();
            boolean stop = false;
            while (!stop) {
                final int fieldId = entityStream.read();
                if (fieldId == 7)
                    stop = true;
                else if (fieldId == -1) throw new EOFException();
                else {
                    // The id byte bypassed the DigestInputStream, so it is hashed by hand; the
                    // terminator 7 never is.
                    digest.update((byte) fieldId);

                    final FieldType fieldType = FieldType.fromCode(fieldId);
                    if (fieldType == null) {
                        // Unknown ids are skipped by their length prefix but still hashed, so
                        // their bytes count toward the integrity check.
                        parseUnknownType(hashedStream);
                    } else {
                        final FieldParser parser = fieldType.parser;
                        // Each parser stores its value in result; a repeated id replaces the
                        // earlier value under the same key.
                        parser.parse(hashedStream, result);
                    }
                }
            }

            // The digest is finished before the signature is read, so it covers exactly the ids
            // and values seen before the terminator.
            final byte[] digestValue = digest.digest();
            final DataInputStream entityDirectStream = new DataInputStream(entityStream);
            // The length byte and signature are still XOR-decoded but not hashed; any length other
            // than 16 is rejected.
            final int sigLen = entityDirectStream.readUnsignedByte(); // must be 16 for MD5 signature
            if (sigLen != 16)
                throw new IOException("Wrong signature length: " + sigLen);

            final byte[] signature = new byte[sigLen];
            entityDirectStream.readFully(signature);

            // Changing any decoded id or value byte changes the MD5, and the content comparison
            // fails here.
            if (!Arrays.equals(digestValue, signature))
                throw new IOException("Integrity error");
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Consumes a one-byte length (0 to 255) and that many value bytes, then discards them. Reading
     * through the caller's stream keeps the bytes in the digest.
     */
    private static void parseUnknownType(final InputStream stream) throws IOException {
        final DataInputStream str = new DataInputStream(stream);

        final int value_len = str.readUnsignedByte();
        final byte[] value = new byte[value_len];
        str.readFully(value);
    }

    private interface FieldParser {
        void parse(InputStream stream, Bundle result) throws IOException;
    }

    /**
     * Maps wire ids 1 to 6 to their parsers; id 7 ends the field list and is handled before any
     * lookup.
     */
    private enum FieldType {
        SERVER_NAME(1, new ServerNameParser()),
        SERVER_GUID(2, new ServerGuidParser()),
        SERVER_KEY(3, new ServerKeyParser()),
        SERVER_EMAIL(4, new ServerEmailParser()),
        PERSON_TYPE(5, new PersonTypeParser()),
        PERSON_ID(6, new PersonIdParser());

        private final int code;
        private final FieldParser parser;

        FieldType(int code, FieldParser parser) {
            this.code = code;
            this.parser = Objects.requireNonNull(parser);
        }

        /**
         * Linear search over the constants; any other id returns null, which the caller treats as
         * an unknown field.
         */
        private static FieldType fromCode(final int code) {
            for (final FieldType t : values())
                if (t.code == code) return t;
            return null;
        }
    }

    private static final class ServerNameParser implements FieldParser {
        @Override
        public void parse(InputStream stream, Bundle result) throws IOException {
            final DataInputStream str = new DataInputStream(stream);
            // Length 0 is allowed and yields an empty name; malformed UTF-8 becomes replacement
            // characters rather than an error.
            final int byteCount = str.readUnsignedByte();
            final byte[] byteValue = new byte[byteCount];
            str.readFully(byteValue);
            result.putString(KEY_SERVER_NAME, new String(byteValue, StandardCharsets.UTF_8));
        }
    }

    /**
     * The GUID here and the key in the next parser both require a length byte of exactly 16, and
     * fail before reading any value bytes otherwise.
     */
    private static final class ServerGuidParser implements FieldParser {
        @Override
        public void parse(InputStream stream, Bundle result) throws IOException {
            final DataInputStream str = new DataInputStream(stream);
            final int byteCount = str.readUnsignedByte();
            if (byteCount != 16)
                throw new IOException("Wrong server GUID length: " + byteCount);

            final byte[] guid = new byte[byteCount];
            str.readFully(guid);

            result.putByteArray(KEY_SERVER_GUID, guid);
        }
    }

    private static final class ServerKeyParser implements FieldParser {
        @Override
        public void parse(InputStream stream, Bundle result) throws IOException {
            final DataInputStream str = new DataInputStream(stream);
            final int byteCount = str.readUnsignedByte();
            if (byteCount != 16)
                throw new IOException("Wrong server key length: " + byteCount);

            final byte[] key = new byte[byteCount];
            str.readFully(key);

            result.putByteArray(KEY_SERVER_SECRET, key);
        }
    }

    private static final class ServerEmailParser implements FieldParser {

        @Override
        public void parse(InputStream stream, Bundle result) throws IOException {
            final DataInputStream str = new DataInputStream(stream);
            final int byteCount = str.readUnsignedByte();
            // A zero length is rejected up front; the decoded text must then match Android's
            // Patterns.EMAIL_ADDRESS in full.
            if (byteCount <= 0)
                throw new IOException("Wrong server email length: " + byteCount);

            final byte[] email = new byte[byteCount];
            str.readFully(email);
            final String address = new String(email, StandardCharsets.UTF_8);
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches())
                throw new IOException("Invalid email address: " + address);

            result.putString(KEY_SERVER_EMAIL, address);
        }
    }

    private static final class PersonTypeParser implements FieldParser {

        @Override
        public void parse(InputStream stream, Bundle result) throws IOException {
            final DataInputStream str = new DataInputStream(stream);
            final int byteCount = str.readUnsignedByte();
            if (byteCount != 1)
                throw new IOException("Unexpected person type length: " + byteCount);
            // The type is a single unsigned byte, 0 to 255.
            final int personType = str.readUnsignedByte();
            result.putInt(KEY_PERSON_TYPE, personType);
        }
    }

    private static final class PersonIdParser implements FieldParser {

        @Override
        public void parse(InputStream stream, Bundle result) throws IOException {
            final DataInputStream str = new DataInputStream(stream);
            final int cnt = str.readUnsignedByte();
            if (cnt != 4)
                throw new IOException("Unexpected person id length: " + cnt);
            final byte[] dt = new byte[cnt];
            str.readFully(dt);
            final ByteBuffer bf = ByteBuffer.wrap(dt);
            // Bytes are little-endian: 01 00 00 00 gives 1, and FF FF FF FF gives -1 because the
            // result is a signed int.
            bf.order(ByteOrder.LITTLE_ENDIAN);
            final int personId = bf.getInt();
            result.putInt(KEY_PERSON_ID, personId);
        }
    }

    /**
     * XORs two streams byte by byte, and the end of either one ends the output. Bulk reads fall
     * back to InputStream's default, which calls read() once per byte.
     */
    private static class XorInputStream extends InputStream {

        private final InputStream left;
        private final InputStream right;

        XorInputStream(InputStream left, InputStream right) {
            this.left = Objects.requireNonNull(left);
            this.right = Objects.requireNonNull(right);
        }

        @Override
        public void close() throws IOException {
            this.left.close();
            this.right.close();
        }

        @Override
        public int read() throws IOException {
            final int b1 = left.read();
            final int b2 = right.read();
            // Both reads happen before the end check, so the key stream advances even on the final
            // -1.
            if (b1 < 0 || b2 < 0) return -1;
            return b1 ^ b2;
        }
    }

    /**
     * An endless stream that repeats the key. read never returns -1, so only the data side can end
     * an XorInputStream.
     */
    private static class CyclicKeyStream extends InputStream {
        private final byte[] key;
        private int position;

        private CyclicKeyStream(byte[] key) {
            this.key = Objects.requireNonNull(key);
        }

        @Override
        public int read() {
            // Masking with 0xFF keeps values in 0..255, so a key byte 0xFF is not mistaken for end
            // of stream.
            return key[position++ % key.length] & 0xFF; // get unsigned value
        }
    }
}
