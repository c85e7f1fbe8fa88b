/*
 * Turns a BLE scan result into a DeviceInfo whose bundle is filled as the advertisement is
 * decoded. The DeviceInfo is created first around an empty bundle, and every later put lands in
 * that same bundle. Each early return therefore still yields a device with version ADV_VER_UNKNOWN
 * and no other fields. Only manufacturer data under id 1772, sent with the BitUtils service UUID
 * and starting with version byte 3, is passed to readPayload.
 */
package com.mellelor.android.mr.contract.scan;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import gatt.BitUtils;
import log.Logger;

/**
 * {@link ScanResult} parser.
 *
 * @hide
 */
public final class ScanResultParser {
    private static final String LOG_TAG = "a";

    public static DeviceInfo fromScanResult(@NonNull ScanResult result) {
        Bundle bundle = new Bundle();
        DeviceInfo deviceInfo = new DeviceInfo(result.getDevice(), bundle);

        // Unknown until a version 3 payload is read in full.
        bundle.putInt(DeviceInfo.KEY_ADV_VER_CODE, DeviceInfo.ADV_VER_UNKNOWN);

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null)
            return deviceInfo;

        //noinspection ConstantConditions
        SparseArray<byte[]> data = ScanFilterMatcher.parseManufacturerData(scanRecord.getBytes());
        if (data == null || data.size() <= 0)
            return deviceInfo;

        // 1772 is the manufacturer id of the advertisement data
        byte[] advData = data.get(1772);
        if (advData == null || scanRecord.getServiceUuids() == null
                || !scanRecord.getServiceUuids().contains(BitUtils.SERVICE_UUID))
            return deviceInfo;

        try (InputStream is = new ByteArrayInputStream(advData)) {
            // An empty advData makes read return -1, which & 0xff turns into 255; that matches no
            // case, so the version stays unknown.
            int advVer = is.read() & 0xff;
            switch (advVer) {
                case DeviceInfo.ADV_VER_4:
                    // A truncated mandatory part throws EOFException, which is logged below. The
                    // version code then stays ADV_VER_UNKNOWN, and no mandatory field is stored
                    // because the puts follow all the reads.
                    readPayload(is, bundle);
                    bundle.putInt(DeviceInfo.KEY_ADV_VER_CODE, DeviceInfo.ADV_VER_4);
                    break;
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "", e);
        }
        return deviceInfo;
    }

    private static void readPayload(@NonNull InputStream is, @NonNull Bundle args) throws IOException {
        Objects.requireNonNull(args);
        Objects.requireNonNull(is);

        DataInputStream dis = new DataInputStream(is);

        // Fields are big-endian, so hw bytes 0x00 0x43 give 67, HARDWARE_MR1.
        int hw = dis.readUnsignedShort();
        int fw = dis.readUnsignedShort();

        byte[] serialNumber = new byte[4];
        dis.readFully(serialNumber);
        // readByte is signed, so properties 0x88 is stored as -120, not 136; requiredRSSI below
        // likewise reads 0xC4 as -60.
        byte properties = dis.readByte();
        args.putInt(DeviceInfo.KEY_HW_REVISION, hw);
        args.putInt(DeviceInfo.KEY_FW_REVISION, fw);
        args.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, serialNumber);
        args.putInt(DeviceInfo.KEY_PROPERTIES, properties);

        // The optional part needs 17 more bytes; if fewer remain, readFully throws, neither
        // optional key is stored, and the mandatory fields already put stay.
        try {
            int requiredRSSI = dis.readByte();
            byte[] serverGUID = new byte[16];
            dis.readFully(serverGUID);
            args.putInt(DeviceInfo.KEY_REQUIRED_RSSI, requiredRSSI);
            args.putByteArray(DeviceInfo.KEY_SERVER_GUID, serverGUID);
        } catch (EOFException ignore) {
            //the optional RSSI and server GUID are absent
        }
    }
}
