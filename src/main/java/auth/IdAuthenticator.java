/*
 * Runs a two-step mutual challenge over one GATT characteristic that carries both the commands and
 * the notified replies. startAuthentication turns the secret into an AES key, finds the
 * characteristic and enables its notifications, and requests an MTU of 515. It then sends step
 * one, decrypts the device's 16-byte random, and sends step two with its own random plus the
 * device's transformed one. buildCipher checks that the device echoed the local random and derives
 * the session key for a CrcSessionCipher. key, localRnd, remoteRnd and idCharacteristic are
 * instance state set along the way, so the private steps only work in that order.
 */
package auth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import gatt.ReliableWriteCharacteristicOperation;
import gatt.ReliableWriteCharacteristicOperation.WriteAction;
import gatt.ReliableWriteCharacteristicOperation.WriteTypeResolver;

import ble.connection.GattConnection;

import app.hex.HexBytes;

import result.CharacteristicResult;
import result.DescriptorResult;
import result.ServicesResult;

import log.Logger;

import gatt.AttributeNotFoundException;
import gatt.BitUtils;
import gatt.GattStatusException;
import gatt.MissingPropertiesException;

import security.AuthenticationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IdAuthenticator extends Authenticator {
    private static final String LOG_TAG = "b";

    private static final UUID SERVICE_UUID = BitUtils.ID_SERVICE.getUuid();
    private static final UUID CMD_UUID = BitUtils.deriveUuid(SERVICE_UUID, (short) 0x01);

    /**
     * One AES/CBC/NoPadding cipher serves every step and is re-initialised before each use.
     * Because there is no padding, every input must be a multiple of 16 bytes.
     */
    private final Cipher cipher;
    private final IvParameterSpec iv;
    private Key key;
    /**
     * Source of the fresh 16-byte localRnd for each step two.
     */
    private final Random random = new SecureRandom();
    /**
     * Set by discoverCharacteristic. Both write resolvers compare notifications against it by
     * reference, not by UUID.
     */
    private BluetoothGattCharacteristic idCharacteristic;

    /**
     * localRnd is filled in sendChallenge; remoteRnd is filled in startAuthentication after step
     * one. buildCipher needs both.
     */
    private byte[] localRnd;
    private byte[] remoteRnd;

    public IdAuthenticator(GattConnection bluetoothGatt, int interfaceCode) {
        super(bluetoothGatt, interfaceCode);
        byte[] zeroBlock = new byte[16];
        Arrays.fill(zeroBlock, (byte) 0x0);
        iv = new IvParameterSpec(zeroBlock);
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts one message with the password key. Input that is not a multiple of 16 bytes raises
     * IllegalBlockSizeException, which startAuthentication maps to sub-code 4.
     */
    private byte[] decrypt(byte[] block) throws BadPaddingException, IllegalBlockSizeException {
        Objects.requireNonNull(block);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(block);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The step-one command is 4 bytes: the interface code as a little-endian short, opcode 1, and
     * the auth type. For example, interface code 0x0102 with type 2 gives 02 01 01 02.
     */
    private Future<CharacteristicResult> sendStepOneRequest(int authType) {
        byte[] command = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getInterfaceCode())
                .put((byte) 1)
                .put((byte) authType)
                .array();

        WriteTypeResolver resolver = new WriteTypeResolver() {
            @Override
            public int getMtu() {
                return getConnection().getMtu();
            }

            // Consulted for each notification during the reliable write. A notification from
            // another characteristic, or whose first two bytes differ from the interface code,
            // returns SKIP; a matching one returns GET.
            @Override
            public WriteAction resolveWriteType(BluetoothGattCharacteristic characteristic) {
                Logger.debug(LOG_TAG, "on notification callback");
                if (characteristic != idCharacteristic) {
                    Logger.debug(LOG_TAG, "characteristic did not match");
                    return WriteAction.SKIP;
                }

                ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                // Masking with 0xFFFF reads the short as unsigned, so interface codes above 0x7FFF
                // still compare equal to getInterfaceCode().
                if ((buffer.getShort() & 0xFFFF) != getInterfaceCode()) {
                    Logger.debug(LOG_TAG, "interface code did not match");
                    return WriteAction.SKIP;
                }

                return WriteAction.GET;
            }
        };

        return getConnection().enqueue(new ReliableWriteCharacteristicOperation(
                idCharacteristic,
                command,
                resolver));
    }

    /**
     * The decrypted 32 bytes hold a 16-byte device block, later passed to CrcSessionCipher, and
     * then 16 bytes that must equal localRnd after HexBytes.rotateRight by 1. A mismatch raises
     * AuthenticationException with codes (1, interface code, 5).
     */
    private SessionCipher buildCipher(byte[] result) throws BadPaddingException, IllegalBlockSizeException, AuthenticationException {
        Objects.requireNonNull(result);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            ByteBuffer buffer = ByteBuffer.wrap(cipher.doFinal(result));
            result = new byte[16];
            buffer.get(result);
            byte[] localReversed = new byte[16];
            buffer.get(localReversed);

            if (!Arrays.equals(localRnd, HexBytes.rotateRight(localReversed, 1))) {
                throw new AuthenticationException("Local rnd and remote rnd did not match.", 1, getInterfaceCode(), 5);
            }

            // The session key interleaves 4-byte slices: local 0–3, remote 12–15, local 4–7,
            // remote 8–11. With local bytes 00..0F and remote bytes 10..1F this gives 00 01 02 03
            // 1C 1D 1E 1F 04 05 06 07 18 19 1A 1B, which is then encrypted with the password key.
            byte[] sessionKey = ByteBuffer.allocate(16)
                    .put(Arrays.copyOfRange(localRnd, 0, 4))
                    .put(Arrays.copyOfRange(remoteRnd, 12, 16))
                    .put(Arrays.copyOfRange(localRnd, 4, 8))
                    .put(Arrays.copyOfRange(remoteRnd, 8, 12))
                    .array();
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            sessionKey = cipher.doFinal(sessionKey);

            return new CrcSessionCipher(sessionKey, remoteRnd, localRnd, result);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    private Future<CharacteristicResult> sendChallenge() throws BadPaddingException, IllegalBlockSizeException {
        // A new random is drawn on every call, so each step two uses a different localRnd, which
        // buildCipher later checks against.
        localRnd = new byte[16];
        random.nextBytes(localRnd);

        byte[] rotatedRemoteRnd = HexBytes.rotateLeft(remoteRnd, 1);
        // 32 bytes of plaintext: localRnd, then the device random as returned by
        // HexBytes.rotateLeft with count 1. Under NoPadding they encrypt to exactly 32 bytes, so
        // the command is 35 bytes: interface code, opcode 2, ciphertext.
        byte[] challengeResponse = ByteBuffer.allocate(32)
                .put(localRnd)
                .put(rotatedRemoteRnd)
                .array();

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            challengeResponse = cipher.doFinal(challengeResponse);
            byte[] command = ByteBuffer.allocate(challengeResponse.length + 3)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) getInterfaceCode())
                    .put((byte) 2)
                    .put(challengeResponse)
                    .array();

            WriteTypeResolver resolver = new WriteTypeResolver() {
                @Override
                public int getMtu() {
                    return getConnection().getMtu();
                }

                @Override
                public WriteAction resolveWriteType(BluetoothGattCharacteristic characteristic) {
                    Logger.debug(LOG_TAG, "on notification callback");
                    if (characteristic != idCharacteristic) {
                        Logger.debug(LOG_TAG, "characteristic did not match");
                        return WriteAction.SKIP;
                    }

                    ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                    if ((buffer.getShort() & 0xFFFF) != getInterfaceCode()) {
                        Logger.debug(LOG_TAG, "interface code did not match");
                        return WriteAction.SKIP;
                    }

                    // After the 2-byte interface code, a notification with at least 32 remaining
                    // bytes returns GET. A shorter one returns READ.
                    if (buffer.remaining() >= 32) {
                        return WriteAction.GET;
                    }

                    return WriteAction.READ;
                }
            };
            return getConnection().enqueue(new ReliableWriteCharacteristicOperation(idCharacteristic, command, resolver));
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to 25 seconds for discovery, then requires the service, the command characteristic
     * and property mask 0x16, raising AttributeNotFoundException or MissingPropertiesException
     * otherwise. Notifications are enabled only when the discovery result reports them off. A
     * non-zero GATT status at either stage becomes a GattStatusException.
     */
    private void discoverCharacteristic() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, MissingPropertiesException {
        Future<ServicesResult> futureResult = getConnection().discoverServices();
        ServicesResult result = futureResult.get(25, TimeUnit.SECONDS);
        if (result.getStatus() != 0) {
            throw new GattStatusException("Discover attributes status: " + result.getStatus());
        }

        BluetoothGattService service = result.getService(SERVICE_UUID);
        if (service == null) {
            throw new AttributeNotFoundException("Remote device has no authentication service.");
        }

        idCharacteristic = service.getCharacteristic(CMD_UUID);
        if (idCharacteristic == null) {
            throw new AttributeNotFoundException("Remote device has no authentication cmd characteristic.");
        }

        if (!BitUtils.hasFlag(idCharacteristic.getProperties(), 0x16)) {
            // Read + Write without response + Notify
            throw new MissingPropertiesException("Authentication rsp characteristic has no required properties. Required: 22, found: " + idCharacteristic.getProperties());
        }

        if (!result.isNotificationEnabled(idCharacteristic)) {
            Future<DescriptorResult> futureResponse = getConnection().enableNotifications(idCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            DescriptorResult response = futureResponse.get(25, TimeUnit.SECONDS);
            if (response.getStatus() != 0) {
                throw new GattStatusException("Set characteristic notification status: " + response.getStatus());
            }
        }
    }

    @Override
    public SessionCipher startAuthentication(int authType, byte[] password) throws InterruptedException, AttributeNotFoundException, MissingPropertiesException, AuthenticationException {
        // Any auth type other than 1 or 2 fails before any GATT traffic.
        if (authType != 1 && authType != 2) {
            throw new IllegalArgumentException("AppCode must be one of AUTH_TYPE_SERVICE or AUTH_TYPE_ID");
        }
        // The password bytes are used as the AES key unchanged. A length AES rejects surfaces at
        // the first cipher init, in decrypt, as a RuntimeException wrapping InvalidKeyException.
        key = new SecretKeySpec(password, "AES");

        try {
            discoverCharacteristic();
            getConnection().requestMtu(515);

            Future<CharacteristicResult> stepOneFuture = sendStepOneRequest(authType);
            // Each step waits at most 5000 ms. A timeout becomes AuthenticationException with
            // sub-code 2.
            CharacteristicResult stepOneResponse = stepOneFuture.get(5000, TimeUnit.MILLISECONDS);
            if (stepOneResponse.getStatus() != 0) {
                throw new GattStatusException("Authentication step one status: " + stepOneResponse.getStatus());
            }

            // Reply layout: bytes 0–1 are the interface code, byte 2 is the status, then the
            // payload. A non-zero status is reported unsigned with first code 1.
            byte[] message = stepOneResponse.getCharacteristic().getValue();
            byte status = message[2];
            if (status != 0) {
                throw new AuthenticationException("Authentication step one response status: " + status, 1, getInterfaceCode(), status & 0xFF);
            }

            // Bytes 3–18 are the encrypted device random. copyOfRange zero-fills if the reply is
            // shorter than 19 bytes.
            remoteRnd = decrypt(Arrays.copyOfRange(message, 3, 19));

            Future<CharacteristicResult> stepTwo = sendChallenge();
            CharacteristicResult stepTwoResponse = stepTwo.get(5000, TimeUnit.MILLISECONDS);
            if (stepTwoResponse.getStatus() != 0) {
                throw new GattStatusException("Authentication step two status: " + stepTwoResponse.getStatus());
            }

            message = stepTwoResponse.getCharacteristic().getValue();
            status = message[2];
            if (status != 0) {
                throw new AuthenticationException("Authentication step two response status: " + status, 1, getInterfaceCode(), status & 0xFF);
            }

            // Bytes 3–34 carry the 32-byte encrypted confirmation that buildCipher decrypts.
            return buildCipher(Arrays.copyOfRange(message, 3, 35));
        } catch (ExecutionException e) {
            // Failures map to first code 2 with sub-codes: 1 for ExecutionException (keeping its
            // cause), 2 for timeout, 3 for bad padding and 4 for bad block size.
            // GattStatusException is wrapped directly. InterruptedException and the attribute
            // exceptions propagate unchanged.
            throw new AuthenticationException(e.getCause(), 2, getInterfaceCode(), 1);
        } catch (TimeoutException e) {
            throw new AuthenticationException(e, 2, getInterfaceCode(), 2);
        } catch (BadPaddingException e) {
            throw new AuthenticationException(e, 2, getInterfaceCode(), 3);
        } catch (IllegalBlockSizeException e) {
            throw new AuthenticationException(e, 2, getInterfaceCode(), 4);
        } catch (GattStatusException e) {
            throw new AuthenticationException(e);
        }
    }
}
