package com.mellelor.android.mr.contract.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Contains device info obtained from scan results.
 */
@Keep
public final class DeviceInfo implements Parcelable {

    /**
     * Advertised SDK hardware revision code for MR-1-BLE.
     */
    public static final int HARDWARE_MR1_BLE = 66;
    /**
     * Advertised SDK hardware revision code for MR-1.
     */
    public static final int HARDWARE_MR1 = 67;
    /**
     * Advertised SDK hardware revision code for MR-1-Mriya.
     */
    public static final int HARDWARE_MR1_MRIYA = 68;
    /**
     * Advertised SDK hardware revision code for MR-1-COTag.
     */
    public static final int HARDWARE_MR1_COTAG = 70;
    /**
     * Access policy value indicating that the app must be on screen.
     */
    public static final int ACCESS_POLICY_APP_ON_SCREEN = 0x00;
    /**
     * Access policy value indicating that the mobile device must be unlocked.
     */
    public static final int ACCESS_POLICY_DEVICE_UNLOCKED = 0x01;
    /**
     * Access policy value indicating that the mobile device may be locked.
     */
    public static final int ACCESS_POLICY_DEVICE_LOCKED = 0x02;
    /**
     * Constant to indicate that device supports advertisement version 1.
     */
    public static final int ADV_VER_1 = 0;
    /**
     * Constant to indicate that device supports advertisement version 2.
     */
    public static final int ADV_VER_2 = 1;
    /**
     * Constant to indicate that device supports advertisement version 3.
     */
    public static final int ADV_VER_3 = 2;
    /**
     * Constant to indicate that device supports advertisement version 4.
     */
    public static final int ADV_VER_4 = 3;
    /**
     * Constant to indicate that the advertisement version is unknown.
     */
    public static final int ADV_VER_UNKNOWN = -1;
    /**
     * Property flag indicating that the mobile device must be unlocked.
     */
    public static final int PROPERTY_UNLOCK_REQUIRED = 0x01;
    /**
     * Constant representing property of SDK which indicates that secure connections are required.
     */
    public static final int PROPERTY_SECURE_REQUIRED = 0x02;
    /**
     * Property flag indicating that the app must be in the foreground.
     */
    public static final int PROPERTY_FOREGROUND_REQUIRED = 0x04;
    /**
     * Property flag indicating compatibility with SDK licenses.
     */
    public static final int PROPERTY_LICENSE_SDK = 0x08;
    /**
     * Constant for advertised bundle key which points to Bluetooth Device.
     */
    public static final String KEY_BLUETOOTH_DEVICE = "bluetoothDevice";
    /**
     * Constant for advertised bundle key which points to advertised version code.
     */
    public static final String KEY_ADV_VER_CODE = "advVerCode";
    /**
     * Constant for advertised bundle key which points to the access policy.
     */
    public static final String KEY_ACCESS_POLICY = "accessPolicy";
    /**
     * Constant for advertised bundle key which points to the required RSSI.
     */
    public static final String KEY_REQUIRED_RSSI = "requiredRSSI";
    /**
     * Constant for advertised bundle key which points to the required distance.
     */
    public static final String KEY_REQUIRED_DISTANCE = "requiredDistance";
    /**
     * Constant for advertised bundle key which points to the normalized RSSI.
     */
    public static final String KEY_NORMALIZED_RSSI = "normalizedRSSI";
    /**
     * Constant for advertised bundle key which points to revision of hardware,
     * see the {@code HARDWARE_} constants.
     */
    public static final String KEY_HW_REVISION = "hwRev";
    /**
     * Constant for advertised bundle key which points to revision of firmware.
     */
    public static final String KEY_FW_REVISION = "fwRev";
    /**
     * Constant for advertised bundle key which points to serial number.
     */
    public static final String KEY_SERIAL_NUMBER = "serialNumber";
    /**
     * Constant for advertised bundle key which points to capabilities flags,
     * see the {@code PROPERTY_} constants.
     */
    public static final String KEY_PROPERTIES = "properties";
    /**
     * Constant for advertised bundle key which points to server identifying GUID.
     */
    public static final String KEY_SERVER_GUID = "serverGUID";

    /**
     * Fields are read in the order writeToParcel writes them: device first, then bundle. Changing
     * either side alone corrupts unparcelling.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            BluetoothDevice device = source.readParcelable(BluetoothDevice.class.getClassLoader());
            Bundle bundle = source.readBundle(DeviceInfo.class.getClassLoader());
            return new DeviceInfo(device, bundle);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private final Bundle mBundle;
    private final BluetoothDevice mDevice;

    /**
     * @hide
     */
    DeviceInfo(@NonNull BluetoothDevice device, @NonNull Bundle bundle) {
        // Both arguments are required, so the getters and equals never see null fields.
        Objects.requireNonNull(device);
        mDevice = device;
        Objects.requireNonNull(bundle);
        mBundle = bundle;
    }

    /**
     * Keys are visited in sorted order, so the result doesn't depend on the Bundle's own iteration
     * order. Nested bundles and byte arrays are hashed by content through hashCode(Object).
     */
    private static int bundleHash(Bundle bundle) {
        int result = 1;
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            result = 31 * result + hashCode(key);
            result = 31 * result + hashCode(value);
        }
        return result;
    }

    /**
     * A size mismatch fails fast. Once sizes match, a key present on only one side is caught by
     * the containsKey check over the union of keys.
     */
    private static boolean equalBundles(Bundle one, Bundle other) {
        if (one.size() != other.size())
            return false;

        Set<String> allKeys = new HashSet<>(one.keySet());
        allKeys.addAll(other.keySet());
        for (String key : allKeys) {
            //noinspection SimplifiableIfStatement
            if (!one.containsKey(key) || !other.containsKey(key))
                return false;

            Object first = one.get(key);
            Object second = other.get(key);
            // Values must have the same runtime class, so an Integer 1 and a Long 1 under the same
            // key compare unequal.
            Class firstClass = first == null ? null : first.getClass();
            Class secondClass = second == null ? null : second.getClass();

            if (!Objects.equals(firstClass, secondClass))
                return false;
            else if (first instanceof Bundle && !equalBundles((Bundle) first, (Bundle) second))
                return false;
            else if (!(first instanceof Bundle) && !Objects.deepEquals(first, second))
                return false;
        }
        return true;
    }

    /**
     * Null hashes to 0. Byte arrays such as the serial number and server GUID hash by content, so
     * two separately parsed equal arrays give the same hash.
     */
    private static int hashCode(Object object) {
        if (object == null)
            return 0;
        else if (object instanceof Bundle)
            return bundleHash((Bundle) object);
        else if (object instanceof byte[])
            return Arrays.hashCode((byte[]) object);
        else
            return Objects.hash(object);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o)
            return true;
        else if (!(o instanceof DeviceInfo))
            return false;

        DeviceInfo that = (DeviceInfo) o;
        // Two instances are equal only when the Bluetooth device matches and the metadata bundles
        // match by content, not by identity.
        return that.mDevice.equals(mDevice) &&
                equalBundles(that.mBundle, mBundle);
    }

    /**
     * Gets {@link BluetoothDevice} associated with device.
     *
     * @return {@link BluetoothDevice} associated with device.
     */
    @SuppressWarnings("unused")
    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    /**
     * Get the byte array value for hidden key.
     *
     * @param key {@code KEY_} prefixed key from {@link DeviceInfo}
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    @Nullable
    public byte[] getByteArray(String key) {
        // Returns null when the key is absent or holds a non-byte-array value.
        return mBundle.getByteArray(key);
    }

    /**
     * Get the int value for hidden key.
     *
     * @param key          {@code KEY_} prefixed key from {@link DeviceInfo}
     * @param defaultValue Value to return if invalid type or key doesn't exist
     */
    public int getInt(String key, int defaultValue) {
        // For example, KEY_REQUIRED_RSSI is written only when the optional payload tail was
        // present, so callers get defaultValue for shorter advertisements.
        return mBundle.getInt(key, defaultValue);
    }

    @Override
    public int hashCode() {
        // Combines the device with the content hash of the bundle, which mirrors the fields
        // compared in equals.
        return Objects.hash(mDevice, bundleHash(mBundle));
    }

    /**
     * @hide
     */
    @NonNull
    public Bundle toBundle() {
        // Puts into a copy, so adding the device entry leaves mBundle unchanged. Any existing
        // KEY_BLUETOOTH_DEVICE entry is overwritten.
        Bundle bundle = new Bundle(mBundle);
        bundle.putParcelable(KEY_BLUETOOTH_DEVICE, mDevice);
        return bundle;
    }

    @Override
    public String toString() {
        return DeviceInfo.class.getName() + ": { " +
                mDevice + ", " +
                "meta: " + mBundle +
                " }";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeBundle(mBundle);
    }
}
