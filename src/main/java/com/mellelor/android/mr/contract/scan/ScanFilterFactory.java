/*
 * Builds two BLE scan filters that require the BitUtils service UUID and manufacturer data under
 * id 1772. They match advertised fields only where the caller passes a value or true. Two streams
 * are written in lockstep, one with the expected bytes and one with the mask, so each data byte
 * has a mask byte at the same offset. The first filter covers a 10-byte prefix, and the second
 * extends it to 27 bytes, the full length ScanResultParser decodes.
 */
package com.mellelor.android.mr.contract.scan;

import android.bluetooth.le.ScanFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import gatt.BitUtils;
import log.Logger;

/**
 * {@link ScanFilter} factory.
 *
 * @hide
 */
public final class ScanFilterFactory {
    private static final String LOG_TAG = "c";

    @NonNull
    public static ArrayList<ScanFilter> buildScanFilters(@Nullable Short license, @Nullable Short stamp,
                                                         @Nullable Integer mobId, boolean unlockRequired,
                                                         boolean secureRequired, boolean foregroundRequired,
                                                         boolean sdkLicense,
                                                         @Nullable Byte apiVer, @Nullable byte[] serverGUID) {
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        // The builder is reused for both filters, so this service UUID carries into the second one
        // and only the manufacturer data is replaced.
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(BitUtils.SERVICE_UUID);

        try (ByteArrayOutputStream maskBas = new ByteArrayOutputStream();
             ByteArrayOutputStream bas = new ByteArrayOutputStream()) {
            DataOutputStream mask = new DataOutputStream(maskBas);
            DataOutputStream dos = new DataOutputStream(bas);
            // The version byte must be exactly ADV_VER_4, the value ScanResultParser accepts.
            dos.write(DeviceInfo.ADV_VER_4);
            mask.write(0xff);
            // A null field writes zero under a zero mask, so those bytes match anything; a given
            // value is masked with 0xFFFF, e.g. license 0x1234 requires 0x12 0x34 at offsets 1 and
            // 2.
            dos.writeShort(license == null ? 0 : license);
            mask.writeShort(license == null ? 0 : -1);
            dos.writeShort(stamp == null ? 0 : stamp);
            mask.writeShort(stamp == null ? 0 : -1);
            dos.writeInt(mobId == null ? 0 : mobId);
            mask.writeInt(mobId == null ? 0 : -1);

            // Only requested bits enter the mask, so the filter asks that those bits be set and
            // ignores the rest; unlockRequired plus sdkLicense gives value and mask 0x09, which an
            // advertised 0x0B also passes.
            byte properties = 0;
            byte propertiesMask = 0;
            if (unlockRequired) {
                properties |= DeviceInfo.PROPERTY_UNLOCK_REQUIRED;
                propertiesMask |= DeviceInfo.PROPERTY_UNLOCK_REQUIRED;
            }
            if (secureRequired) {
                properties |= DeviceInfo.PROPERTY_SECURE_REQUIRED;
                propertiesMask |= DeviceInfo.PROPERTY_SECURE_REQUIRED;
            }
            if (foregroundRequired) {
                properties |= DeviceInfo.PROPERTY_FOREGROUND_REQUIRED;
                propertiesMask |= DeviceInfo.PROPERTY_FOREGROUND_REQUIRED;
            }
            if (sdkLicense) {
                properties |= DeviceInfo.PROPERTY_LICENSE_SDK;
                propertiesMask |= DeviceInfo.PROPERTY_LICENSE_SDK;
            }
            dos.write(properties);
            mask.write(propertiesMask);

            // 1772 is the manufacturer id of the advertisement data
            builder.setManufacturerData(1772, bas.toByteArray(), maskBas.toByteArray());
            // toByteArray copies what has been written so far, so this filter keeps only the first
            // 10 bytes although the streams grow afterwards.
            scanFilters.add(builder.build());

            // the second filter extends the first one with the API version and server GUID
            dos.write(apiVer == null ? 0 : apiVer);
            mask.write(apiVer == null ? 0 : 0xff);

            byte[] arr = new byte[16];
            Arrays.fill(arr, (byte) 0xff);
            dos.write(serverGUID != null ? serverGUID : new byte[16]);
            mask.write(serverGUID != null ? arr : new byte[16]);

            builder.setManufacturerData(1772, bas.toByteArray(), maskBas.toByteArray());
            scanFilters.add(builder.build());
        } catch (IOException e) {
            // On IOException the returned list holds only the filters added before it, possibly
            // none.
            Logger.error(LOG_TAG, "", e);
        }

        return scanFilters;
    }
}
