// Stand-in for a door reader, the BLE device the access worker identifies a person at, for tests and
// the example under Robolectric. It advertises (manufacturer 1772 version-3 data and the readers'
// service UUID) to the app's scan callbacks, offers the GATT services the authenticators and identity
// commands look for, and answers their protocols: the AES challenge and response with the key it
// shares with the test, then the identifier, which it accepts or refuses with a status. Like a real
// Bluetooth stack it answers every GATT call on a thread of its own.
package doorreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import gatt.BitUtils;

public final class DoorReader {
    /** The services a reader offers: the ID service with one characteristic each, or cmd/rsp pairs. */
    public enum Kind { ID_SERVICE, CMD_RSP }

    /** The status the reader answers a challenge response made with another key. */
    public static final int STATUS_AUTH_FAILED = 0x11;
    /** The status the reader answers an identifier it does not accept. */
    public static final int STATUS_REFUSED = 0x21;

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID ID_CMD = BitUtils.deriveUuid(BitUtils.ID_SERVICE.getUuid(), (short) 1);
    private static final UUID SECURE_CMD = BitUtils.deriveUuid(BitUtils.SERVICE.getUuid(), (short) 1);
    private static final UUID AUTH_SERVICE = UUID.fromString("5ac60000-c2a2-70ac-3747-fa350999439b");
    private static final UUID AUTH_CMD = UUID.fromString("5ac60001-c2a2-70ac-3747-fa350999439b");
    private static final UUID AUTH_RSP = UUID.fromString("5ac60002-c2a2-70ac-3747-fa350999439b");
    private static final UUID PLAIN_SERVICE = UUID.fromString("27690000-9b86-1bb1-8349-b4bafd3f939d");
    private static final UUID PLAIN_CMD = UUID.fromString("27690001-9b86-1bb1-8349-b4bafd3f939d");
    private static final UUID PLAIN_RSP = UUID.fromString("27690002-9b86-1bb1-8349-b4bafd3f939d");
    /** Readers the app's scan filters let through advertise this property (SDK license). */
    private static final int PROPERTY_LICENSE_SDK = 0x08;
    /** The reader's time to work out an answer before it notifies. */
    private static final long ANSWER_DELAY_MS = 50;

    private final BluetoothDevice device;
    private final Kind kind;
    private final byte[] key;
    private final List<byte[]> accepted = new ArrayList<>();
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private int version = 3;
    private int rssi = -50;
    private int requiredRssi = -70;
    private int properties = 0;
    private volatile boolean advertising;
    private volatile int advertisements;
    private Thread advertiser;

    public DoorReader(String address, Kind kind, byte[] key) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.kind = kind;
        this.key = key.clone();
    }

    /** Identifiers this reader lets through; any other is refused with STATUS_REFUSED. */
    public DoorReader accept(byte[] identifier) {
        accepted.add(identifier.clone());
        return this;
    }

    /** The advertisement's version byte (3 is what the app reads). */
    public DoorReader version(int version) {
        this.version = version;
        return this;
    }

    /** The signal strength the app receives and the one the reader requires. */
    public DoorReader rssi(int rssi, int requiredRssi) {
        this.rssi = rssi;
        this.requiredRssi = requiredRssi;
        return this;
    }

    /** The advertised property flags (DeviceInfo.PROPERTY_*), besides the SDK license one. */
    public DoorReader properties(int properties) {
        this.properties = properties;
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The identifiers the app sent, in order. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** How many advertisements reached a scan so far. */
    public int advertisements() {
        return advertisements;
    }

    /** Starts advertising and answering connections. */
    public DoorReader start() {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(Link::new);
        final ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        advertising = true;
        advertiser = new Thread(() -> advertise(scanner), "reader " + device.getAddress());
        advertiser.start();
        return this;
    }

    public void stop() throws InterruptedException {
        advertising = false;
        advertiser.join();
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(null);
    }

    private void advertise(ShadowBluetoothLeScanner scanner) {
        while (advertising) {
            final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime());
            for (final ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                try {
                    if (scan != null && scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        advertisements++;
                    }
                } catch (RuntimeException e) {
                    // a scanner stopping while it receives: the next advertisement goes on
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (final ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /** Flags, the service UUID and the manufacturer data: version, hw, fw, serial, properties, RSSI, GUID. */
    private byte[] advertisement() {
        final UUID service = BitUtils.SERVICE_UUID.getUuid();
        final ByteBuffer payload = ByteBuffer.allocate(27)
                .put((byte) version).putShort((short) 66).putShort((short) 1)
                .putInt(device.getAddress().hashCode()).put((byte) (PROPERTY_LICENSE_SDK | properties))
                .put((byte) requiredRssi).put(new byte[16]);
        return ByteBuffer.allocate(3 + 18 + 4 + payload.capacity()).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {2, 0x01, 0x06})
                .put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
                .put((byte) (3 + payload.capacity())).put((byte) 0xFF).putShort((short) 1772).put(payload.array())
                .array();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static byte[] concat(byte[]... parts) {
        final ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (final byte[] part : parts) buffer.put(part);
        return buffer.array();
    }

    private static byte[] rotateLeft(byte[] value) {
        return concat(Arrays.copyOfRange(value, 1, value.length), new byte[] {value[0]});
    }

    private static void run(Runnable answer) {
        new Thread(answer, "reader stack").start();
    }

    /**
     * One connection: its own services and session. It stands between the shadow gatt, which calls
     * back on the caller's thread, and the app's callback, which it answers on new threads.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final List<BluetoothGattService> services = new ArrayList<>();
        private final BluetoothGattCharacteristic authRsp;
        private final BluetoothGattCharacteristic plainRsp;
        private byte[] remoteRnd;
        private Cipher session;
        private SecretKeySpec sessionKey;
        private IvParameterSpec sessionIv;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            this.app = shadow.getGattCallback();
            final int notifying = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            final int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            if (kind == Kind.ID_SERVICE) {
                characteristic(service(BitUtils.ID_SERVICE.getUuid()), ID_CMD, notifying | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                characteristic(service(BitUtils.SERVICE.getUuid()), SECURE_CMD, notifying | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                authRsp = plainRsp = null;
            } else {
                final BluetoothGattService auth = service(AUTH_SERVICE);
                characteristic(auth, AUTH_CMD, writable);
                authRsp = characteristic(auth, AUTH_RSP, notifying);
                final BluetoothGattService plain = service(PLAIN_SERVICE);
                characteristic(plain, PLAIN_CMD, writable);
                plainRsp = characteristic(plain, PLAIN_RSP, notifying);
            }
            for (final BluetoothGattService service : services) shadow.addDiscoverableService(service);
            shadow.setGattCallback(this);
            gatt.connect();
        }

        private BluetoothGattService service(UUID uuid) {
            final BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
            return service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            run(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            run(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            run(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            run(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            run(() -> app.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            run(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            run(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                try {
                    received(characteristic, value);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** The reader's side of each protocol, on the characteristic the app wrote. */
        private synchronized void received(BluetoothGattCharacteristic characteristic, byte[] value) throws InterruptedException, GeneralSecurityException {
            final UUID uuid = characteristic.getUuid();
            if (uuid.equals(ID_CMD)) {
                // interface code (2 bytes), step, then the step's data; answers repeat the code
                final byte[] code = Arrays.copyOf(value, 2);
                if (value[2] == 1) {
                    notify(characteristic, concat(code, new byte[1], challenge()));
                } else if (value[2] == 2) {
                    final byte[] response = respond(Arrays.copyOfRange(value, 3, 35));
                    notify(characteristic, response == null ? concat(code, new byte[] {STATUS_AUTH_FAILED}) : concat(code, new byte[1], response));
                }
            } else if (uuid.equals(SECURE_CMD)) {
                // interface code, opcode 1, then the encrypted identifier; the status goes back plain
                final byte[] identifier = open(Arrays.copyOfRange(value, 3, value.length));
                notify(characteristic, concat(Arrays.copyOf(value, 2), new byte[] {identify(identifier)}));
            } else if (uuid.equals(AUTH_CMD)) {
                // step 0 opens with the interface code, 1 asks for the challenge, 2 answers it
                if (value[0] == 0) {
                    notify(authRsp, new byte[1]);
                } else if (value[0] == 1) {
                    notify(authRsp, concat(new byte[1], challenge()));
                } else if (value[0] == 2) {
                    final byte[] response = respond(Arrays.copyOfRange(value, 1, 33));
                    notify(authRsp, response == null ? new byte[] {STATUS_AUTH_FAILED} : concat(new byte[1], response));
                }
            } else if (uuid.equals(PLAIN_CMD)) {
                // encrypted: opcode 0 with the interface code opens, opcode 1 carries the identifier
                final byte[] message = open(value);
                final byte status = message == null ? STATUS_REFUSED : message[0] == 0 ? 0 : identify(Arrays.copyOfRange(message, 1, message.length));
                notify(plainRsp, seal(new byte[] {status}));
            }
        }

        private void notify(BluetoothGattCharacteristic characteristic, byte[] value) throws InterruptedException {
            Thread.sleep(ANSWER_DELAY_MS);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        private byte identify(byte[] identifier) {
            if (identifier == null) return STATUS_REFUSED;
            received.add(identifier);
            for (final byte[] one : accepted) {
                if (Arrays.equals(one, identifier)) return 0;
            }
            return STATUS_REFUSED;
        }

        private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        }

        /** The reader's random, encrypted with the shared key. */
        private byte[] challenge() throws GeneralSecurityException {
            remoteRnd = new byte[16];
            random.nextBytes(remoteRnd);
            return aes(Cipher.ENCRYPT_MODE, remoteRnd);
        }

        /**
         * Checks the app's random and the reader's rotated random; answers the device block and the
         * app's random rotated, and starts the session. Null when the app used another key.
         */
        private byte[] respond(byte[] challengeResponse) throws GeneralSecurityException {
            final byte[] plain = aes(Cipher.DECRYPT_MODE, challengeResponse);
            final byte[] localRnd = Arrays.copyOf(plain, 16);
            if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotateLeft(remoteRnd))) return null;
            final byte[] deviceBlock = new byte[16];
            random.nextBytes(deviceBlock);
            sessionKey = new SecretKeySpec(aes(Cipher.ENCRYPT_MODE, concat(
                    Arrays.copyOfRange(localRnd, 0, 4), Arrays.copyOfRange(remoteRnd, 12, 16),
                    Arrays.copyOfRange(localRnd, 4, 8), Arrays.copyOfRange(remoteRnd, 8, 12))), "AES");
            sessionIv = new IvParameterSpec(concat(Arrays.copyOfRange(remoteRnd, 10, 15),
                    Arrays.copyOfRange(localRnd, 5, 10), Arrays.copyOf(deviceBlock, 5), new byte[1]));
            session = Cipher.getInstance("AES/CBC/PKCS5Padding");
            return aes(Cipher.ENCRYPT_MODE, concat(deviceBlock, rotateLeft(localRnd)));
        }

        /** Decrypts a session message; its CRC32 follows big-endian. Null when the check fails. */
        private byte[] open(byte[] message) throws GeneralSecurityException {
            session.init(Cipher.DECRYPT_MODE, sessionKey, sessionIv);
            final byte[] plain = session.doFinal(message);
            final byte[] data = Arrays.copyOf(plain, plain.length - 4);
            final CRC32 crc = new CRC32();
            crc.update(data);
            return ByteBuffer.wrap(plain, data.length, 4).getInt() == (int) crc.getValue() ? data : null;
        }

        /** Encrypts a session message with its CRC32 little-endian, as the app reads it. */
        private byte[] seal(byte[] data) throws GeneralSecurityException {
            final CRC32 crc = new CRC32();
            crc.update(data);
            session.init(Cipher.ENCRYPT_MODE, sessionKey, sessionIv);
            return session.doFinal(concat(data, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array()));
        }
    }
}
