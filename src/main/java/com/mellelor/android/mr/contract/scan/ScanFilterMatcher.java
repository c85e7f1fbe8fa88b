package com.mellelor.android.mr.contract.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Emulates Android's ScanFilter matching using the provided scan results.
 */
final class ScanFilterMatcher {

    /**
     * Parses the Bluetooth LE advertisement according to its specification and extracts all
     * Manufacturer Specific Data elements into a map. If there are more than one element with the same vendor ID, their
     * data will be merged.
     *
     * @param rawBytes Raw manufacturer data from BLE advertisement
     * @return A sparse array mapping Bluetooth SIG assigned vendor ID (Company ID Identifier) to the corresponding manufacturer data
     */
    static SparseArray<byte[]> parseManufacturerData(byte[] rawBytes) {
        // Each element is a length byte followed by that many bytes, and the length covers the
        // type byte. For example, 05 FF 34 12 AA BB is type FF with ID 0x1234 read little-endian
        // and data AA BB.
        Objects.requireNonNull(rawBytes);
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        if (rawBytes.length <= 0) {
            return manufacturerData;
        }
        ByteBuffer buffer = ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            int fieldLen = ((int) buffer.get()) & 0xff; // unsigned conversion
            // A zero length consumes only its length byte, and parsing continues with the next
            // byte.
            if (fieldLen == 0) {
                // skip empty data elements
                continue;
            }
            // A truncated element ends parsing, and the elements collected before it are still
            // returned.
            if (buffer.remaining() < fieldLen) {
                break; // broken data elements
            }
            int type = ((int) buffer.get()) & 0xff; // unsigned conversion
            if (type == 0xff) { // Data element for Manufacturer Specific Data
                if (fieldLen >= 3) {
                    int manufacturerId = ((int) buffer.getShort()) & 0xffff; // vendorId is in little-endian ordering, uint16, e.g. 004c for Apple, 00e0 for Google
                    fieldLen -= 3; // subtract 3 since we already advanced the buffer by 3 bytes
                    byte[] element = new byte[fieldLen];
                    buffer.get(element);
                    byte[] existingData = manufacturerData.get(manufacturerId);
                    if (existingData == null) {
                        manufacturerData.put(manufacturerId, element);
                    } else {
                        // there are multiple elements sharing the same vendor ID, add to existing data
                        ByteBuffer bb = ByteBuffer.allocate(existingData.length + fieldLen).put(existingData).put(element);
                        manufacturerData.put(manufacturerId, bb.array());
                    }
                } else {
                    // too short for a company ID: skip the rest of the element
                    buffer.position(buffer.position() + fieldLen - 1);
                }
            } else {
                // skipping data elements of other types
                fieldLen -= 1; // subtract 1 since we already advanced the buffer by 1 byte
                byte[] skip = new byte[fieldLen];
                buffer.get(skip);
            }
        }
        return manufacturerData;
    }

    /**
     * @return (a & mask) == (b & mask)
     */
    private static boolean maskedEquals(long a, long b, long mask) {
        return (a & mask) == (b & mask);
    }

    /**
     * @param scanFilter Filter that's being compared with the provided scan result.
     * @param scanResult Scan result that's being compared against the provided filter.
     * @return Whether the provided scan result fits the provided scan filter.
     */
    static boolean matches(final ScanFilter scanFilter, final ScanResult scanResult) {
        Objects.requireNonNull(scanFilter);
        // A null result never matches. A null filter throws instead.
        if (scanResult == null) {
            return false;
        }
        // Device match.
        final BluetoothDevice device = scanResult.getDevice();
        // The address is compared with String.equals, which is case-sensitive.
        if (scanFilter.getDeviceAddress() != null &&
                (device == null || !scanFilter.getDeviceAddress().equals(device.getAddress())))
        {
            return false;
        }

        ScanRecord scanRecord = scanResult.getScanRecord();
        // Without a scan record, a filter can still match on device address alone. Every
        // record-based criterion below returns false.
        if (scanRecord == null) {
            if (scanFilter.getDeviceName() != null || scanFilter.getServiceUuid() != null
                    || scanFilter.getManufacturerData() != null || scanFilter.getServiceData() != null) {
                return false;
            }
        }

        String deviceName = scanRecord == null ? null : scanRecord.getDeviceName();
        if (scanFilter.getDeviceName() != null && !scanFilter.getDeviceName().equals(deviceName)) {
            return false;
        }

        List<ParcelUuid> uuids = scanRecord == null ? null : scanRecord.getServiceUuids();
        if (scanFilter.getServiceUuid() != null
                && !matchesServiceUuids(scanFilter.getServiceUuid(), scanFilter.getServiceUuidMask(), uuids)) {
            return false;
        }

        // Service data match.
        if (scanFilter.getServiceDataUuid() != null) {
            if (scanRecord == null) {
                return false;
            }
            if (!matchesData(
                    scanFilter.getServiceData(),
                    scanFilter.getServiceDataMask(),
                    scanRecord.getServiceData(scanFilter.getServiceDataUuid())))
            {
                return false;
            }
        }

        // Filtering by manufacturer ID.
        if (scanFilter.getManufacturerId() >= 0) {
            if (scanRecord == null) {
                return false;
            }
            // The raw bytes are parsed here so that repeated elements with the same ID are merged
            // before comparison.
            SparseArray<byte[]> manufDataWithIds = parseManufacturerData(scanRecord.getBytes());
            return matchesData(
                    scanFilter.getManufacturerData(),
                    scanFilter.getManufacturerDataMask(),
                    manufDataWithIds.get(scanFilter.getManufacturerId()));
        }

        return true;
    }

    private static boolean matchesServiceUuids(
            ParcelUuid uuid,
            ParcelUuid mask,
            List<ParcelUuid> uuids)
    {
        if (uuid == null) {
            return true;
        }
        if (uuids == null) {
            return false;
        }

        for (ParcelUuid parcelUuid : uuids) {
            // The mask applies to both 64-bit halves of the UUID.
            UUID uuidMask = mask == null ? null : mask.getUuid();
            if (matchesUuid(uuid.getUuid(), parcelUuid.getUuid(), uuidMask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the two UUIDs are equal, or equal under the mask if one is given.
     */
    private static boolean matchesUuid(UUID uuid, UUID parcelUuid, UUID mask) {
        if (mask == null) {
            return Objects.equals(uuid, parcelUuid);
        }
        return maskedEquals(uuid.getLeastSignificantBits(), parcelUuid.getLeastSignificantBits(), mask.getLeastSignificantBits())
                && maskedEquals(uuid.getMostSignificantBits(), parcelUuid.getMostSignificantBits(), mask.getMostSignificantBits());
    }

    /**
     * @return (pattern & mask) == (data & mask)
     */
    private static boolean matchesData(byte[] pattern, byte[] mask, byte[] data) {
        // Data shorter than the pattern never matches. Bytes beyond the pattern's length are
        // ignored, and the mask is read only up to the pattern's length.
        if (data == null || data.length < pattern.length) {
            return false;
        }
        if (mask == null) {
            for (int i = 0; i < pattern.length; ++i) {
                if (data[i] != pattern[i]) {
                    return false;
                }
            }
            return true;
        }
        for (int i = 0; i < pattern.length; ++i) {
            if ((mask[i] & data[i]) != (mask[i] & pattern[i])) {
                return false;
            }
        }
        return true;
    }
}
