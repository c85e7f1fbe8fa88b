package gatt;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Bit tests on property and flag masks, and the UUIDs of the readers' services.
 */
public final class BitUtils {
    /**
     * Advertised by the readers; the scan filters and the scan result parser look for it.
     */
    public static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("521c0000-b272-441e-8f46-6b010774d9fe");
    /**
     * The ID service that IdAuthenticator authenticates through.
     */
    public static final ParcelUuid ID_SERVICE = ParcelUuid.fromString("31440000-33a7-4ca3-8f8a-6dab33bde936");
    /**
     * The service of SecureIdentityCommand.
     */
    public static final ParcelUuid SERVICE = ParcelUuid.fromString("22a90000-cc70-4d20-9e9b-06a34f330e53");

    private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

    private BitUtils() {
    }

    /**
     * Puts the value into the 16 bits after the first four hex digits: 5ac60000-... with 1 gives
     * 5ac60001-....
     */
    public static UUID deriveUuid(UUID base, short value) {
        final long msb = (base.getMostSignificantBits() & ~(0xFFFFL << 32)) | ((value & 0xFFFFL) << 32);
        return new UUID(msb, base.getLeastSignificantBits());
    }

    /**
     * The Bluetooth base UUID for a 16-bit value: 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuidFromShort(short value) {
        return new UUID(((value & 0xFFFFL) << 32) | 0x1000L, BASE_UUID_LSB);
    }

    /**
     * True when all bits of flag are set in value.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * True when at least one bit of flags is set in value.
     */
    public static boolean hasAnyFlag(int value, int flags) {
        return (value & flags) != 0;
    }
}
