/*
 * Authenticates through a command characteristic that is written to and a response characteristic
 * that signals each reply by notification and is then read. runAuthentication discovers both,
 * requests an MTU of 515 and enables response notifications. It then sends an init command, a
 * step-one request and the encrypted challenge response, reading one reply after each. The last
 * reply is decrypted, checked against the local random and turned into a CrcSessionCipher. The
 * notification callback and readResponse meet at an Exchanger, so each reply is read only after
 * its notification arrives, and notifications are switched off again in a finally block.
 */
package auth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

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
import java.util.UUID;
import java.util.concurrent.Exchanger;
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

public class ServiceAuthenticator extends Authenticator {
    private static final String LOG_TAG = "a";

    private static final UUID SERVICE_UUID = UUID.fromString("5ac60000-c2a2-70ac-3747-fa350999439b");
    private static final UUID CMD_UUID = BitUtils.deriveUuid(SERVICE_UUID, (short) 0x01);
    private static final UUID RSP_UUID = BitUtils.deriveUuid(SERVICE_UUID, (short) 0x02);

    /**
     * IV used for every cipher operation in this class.
     */
    private static final byte[] ZERO_BLOCK = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Shared AES/CBC/NoPadding cipher, re-initialised before each use, so every input must be a
     * multiple of 16 bytes.
     */
    private Cipher cipher;
    private Key key;
    private IvParameterSpec iv;

    /**
     * Both are set by discoverCharacteristics: commands are written to cmd, and replies are read
     * from rsp.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic rspCharacteristic;
    /**
     * Rendezvous between the GATT callback thread in onCharacteristicChanged and the thread
     * waiting in readResponse. A new one is created on every startAuthentication.
     */
    private Exchanger<Void> notifyExchanger;

    private byte[] localRnd; // This rnd is not null after step 2.
    private byte[] remoteRnd; // This rnd is not null after step 1

    public ServiceAuthenticator(GattConnection gattConnection, int interfaceCode) {
        super(gattConnection, interfaceCode);

        notifyExchanger = new Exchanger<>();

        iv = new IvParameterSpec(ZERO_BLOCK);

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the status byte that starts every reply, leaving the payload.
     */
    private byte[] stripLeadingByte(byte[] value) {
        return Arrays.copyOfRange(value, 1, value.length);
    }

    /**
     * Every reply starts with a status byte, and each caller treats any non-zero value as failure.
     */
    private byte getStatus(byte[] response) {
        return response[0];
    }

    /**
     * The step-one command is two bytes, opcode 1 and the app id. Unlike the init command, it
     * carries no interface code.
     */
    private Future<CharacteristicResult> sendStepOneRequest(int appId) {
        byte[] command = new byte[] {0x01, (byte) appId};
        return getConnection().writeCharacteristic(cmdCharacteristic, command);
    }

    /**
     * A fresh 16-byte localRnd plus the device random as returned by HexBytes.rotateLeft with
     * count 1 make 32 bytes. These encrypt without padding to 32 bytes, so the command is 33 bytes
     * with opcode 2 first.
     */
    private Future<CharacteristicResult> sendChallengeResponse() throws BadPaddingException, IllegalBlockSizeException {
        localRnd = new byte[16];
        new SecureRandom().nextBytes(localRnd);

        byte[] rotatedRemoteRnd = HexBytes.rotateLeft(remoteRnd, 1);
        byte[] challengeResponse = ByteBuffer.allocate(32)
                .put(localRnd)
                .put(rotatedRemoteRnd)
                .array();

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            challengeResponse = cipher.doFinal(challengeResponse);
            byte[] command = ByteBuffer.allocate(challengeResponse.length + 1)
                    .put((byte) 0x02)
                    .put(challengeResponse)
                    .array();
            return getConnection().writeCharacteristic(cmdCharacteristic, command);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    private SessionCipher runAuthentication(int appId) throws InterruptedException, AttributeNotFoundException, MissingPropertiesException, AuthenticationException {
        try {
            discoverCharacteristics();
            getConnection().requestMtu(515);

            // readResponse depends on these notifications reaching the exchanger; without them
            // every reply wait times out after 5000 ms.
            Future<DescriptorResult> futureResult = getConnection().enableNotifications(rspCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            DescriptorResult result = futureResult.get(5000, TimeUnit.MILLISECONDS);
            if (result.getStatus() != 0) {
                throw new GattStatusException("Set characteristic notification status: " + result.getStatus());
            }

            Future<CharacteristicResult> futureResponse = sendInitRequest();
            // This checks only the GATT write status. The device's own status comes in the reply
            // that readResponse fetches next.
            CharacteristicResult initResponse = futureResponse.get(5000, TimeUnit.MILLISECONDS);
            if (initResponse.getStatus() != 0) {
                throw new GattStatusException("Init authentication status: " + initResponse.getStatus());
            }

            byte[] initResponseValue = readResponse();
            byte initResponseStatus = getStatus(initResponseValue);
            if (initResponseStatus != 0) {
                throw new AuthenticationException("Init authentication response status: " + initResponseStatus, 1, getInterfaceCode(), initResponseStatus & 0xFF);
            }

            Future<CharacteristicResult> stepOneFuture = sendStepOneRequest(appId);
            CharacteristicResult stepOneResult = stepOneFuture.get(5000, TimeUnit.MILLISECONDS);
            if (stepOneResult.getStatus() != 0) {
                throw new GattStatusException("Authentication step one status: " + stepOneResult.getStatus());
            }

            byte[] authChallengeResponse = readResponse();
            byte authChallengeResponseStatus = getStatus(authChallengeResponse);
            if (authChallengeResponseStatus != 0) {
                throw new AuthenticationException("Authentication step one response status: " +
                        authChallengeResponseStatus,
                        1,
                        getInterfaceCode(),
                        authChallengeResponseStatus & 0xFF);
            }

            // Reply bytes 1–16 are the encrypted device random. Decrypted, it becomes remoteRnd,
            // used by step two and by the session key.
            authChallengeResponse = decryptBlock(Arrays.copyOfRange(authChallengeResponse, 1, 17));
            remoteRnd = authChallengeResponse;

            Future<CharacteristicResult> stepTwoFuture = sendChallengeResponse();
            CharacteristicResult stepTwoResult = stepTwoFuture.get(5000, TimeUnit.MILLISECONDS);
            if (stepTwoResult.getStatus() != 0) {
                throw new GattStatusException("Authentication step two status: " + stepTwoResult.getStatus());
            }

            byte[] authenticationResponse = readResponse();
            byte authenticationResponseStatus = getStatus(authenticationResponse);
            if (authenticationResponseStatus != 0) {
                throw new AuthenticationException("Authentication step two response status: " +
                        authenticationResponseStatus,
                        1,
                        getInterfaceCode(),
                        authenticationResponseStatus & 0xFF);
            }

            // After stripping, the payload goes to verifyResponse. A length that is not a multiple
            // of 16 raises IllegalBlockSizeException, reported as sub-code 7.
            authenticationResponse = stripLeadingByte(authenticationResponse);

            return verifyResponse(authenticationResponse);

        } catch (ExecutionException e) {
            // Failures map to first code 2 with sub-codes: 1 for ExecutionException (keeping its
            // cause), 2 for timeout, 5 for bad padding and 7 for bad block size.
            // GattStatusException is wrapped directly.
            throw new AuthenticationException(e.getCause(), 2, getInterfaceCode(), 1);
        }
        catch (TimeoutException e) {
            throw new AuthenticationException(e, 2, getInterfaceCode(), 2);
        }
        catch (BadPaddingException e) {
            throw new AuthenticationException(e, 2, getInterfaceCode(), 5);
        }
        catch (IllegalBlockSizeException e) {
            throw new AuthenticationException(e, 2, getInterfaceCode(), 7);
        }
        catch (GattStatusException e) {
            throw new AuthenticationException(e);
        }
        finally {
            // Runs after success and after every failure. The returned future is not waited on.
            getConnection().enableNotifications(rspCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Decrypts a 16-byte-aligned block with the secret key and the shared IV.
     */
    private byte[] decryptBlock(byte[] block) throws BadPaddingException, IllegalBlockSizeException {
        Objects.requireNonNull(block);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(block);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The decrypted payload is a 16-byte device block, then 16 bytes that must equal localRnd
     * after HexBytes.rotateRight by 1; a mismatch gives codes (1, interface code, 9).
     */
    private SessionCipher verifyResponse(byte[] encryptedChallengeResponse) throws BadPaddingException, IllegalBlockSizeException, AuthenticationException {
        Objects.requireNonNull(encryptedChallengeResponse);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] challengeResponse = cipher.doFinal(encryptedChallengeResponse);
            ByteBuffer buffer = ByteBuffer.wrap(challengeResponse);
            byte[] deviceBlock = new byte[16];
            buffer.get(deviceBlock);
            byte[] localReversed = new byte[16];
            buffer.get(localReversed);
            if (!Arrays.equals(localRnd, HexBytes.rotateRight(localReversed, 1))) {
                throw new AuthenticationException("Local rnd and remote rnd did not match.", 1, getInterfaceCode(), 9);
            }
            // The session key is local bytes 0–3, remote 12–15, local 4–7 and remote 8–11,
            // encrypted with the secret key. For example, local a0..a15 and remote b0..b15 give
            // a0–a3 b12–b15 a4–a7 b8–b11.
            byte[] sessionKey = ByteBuffer.allocate(16)
                    .put(Arrays.copyOfRange(localRnd, 0, 4))
                    .put(Arrays.copyOfRange(remoteRnd, 12, 16))
                    .put(Arrays.copyOfRange(localRnd, 4, 8))
                    .put(Arrays.copyOfRange(remoteRnd, 8, 12))
                    .array();
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            sessionKey = cipher.doFinal(sessionKey);

            return new CrcSessionCipher(sessionKey, remoteRnd, localRnd, deviceBlock);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to 5000 ms for onCharacteristicChanged to reach the exchanger, then reads rsp and
     * waits up to another 5000 ms, so one reply can take about 10 seconds. A read with non-zero
     * status throws GattStatusException.
     */
    private byte[] readResponse() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException {
        notifyExchanger.exchange(null, 5000, TimeUnit.MILLISECONDS);
        Future<CharacteristicResult> futureResult = getConnection().readCharacteristic(rspCharacteristic);
        CharacteristicResult result = futureResult.get(5000, TimeUnit.MILLISECONDS);
        if (result.getStatus() != 0) {
            throw new GattStatusException("Read characteristic " + result.getCharacteristic().getUuid() + " status: " + result.getStatus());
        }
        return result.getCharacteristic().getValue();
    }
    /**
     * Discovery waits 5 seconds. Both characteristics must exist and pass BitUtils.hasFlag against
     * masks 0x12 (rsp) and 0xC (cmd).
     */
    private void discoverCharacteristics() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, MissingPropertiesException {
        Future<ServicesResult> futureResult = getConnection().discoverServices();
        ServicesResult result = futureResult.get(5L, TimeUnit.SECONDS);
        if (result.getStatus() != 0) {
            throw new GattStatusException("Discover attributes status: " + result.getStatus());
        }

        BluetoothGattService service = result.getService(SERVICE_UUID);
        if (service == null) {
            throw new AttributeNotFoundException("Remote device has no authentication service.");
        }
        cmdCharacteristic = service.getCharacteristic(CMD_UUID);
        if (cmdCharacteristic == null) {
            throw new AttributeNotFoundException("Remote device has no authentication cmd characteristic.");
        }
        rspCharacteristic = service.getCharacteristic(RSP_UUID);
        if (rspCharacteristic == null) {
            throw new AttributeNotFoundException("Remote device has no authentication rsp characteristic.");
        }
        if (!BitUtils.hasFlag(rspCharacteristic.getProperties(), 0x12)) {
            throw new MissingPropertiesException("Authentication rsp characteristic has no required properties. Required: 18, found: " + rspCharacteristic.getProperties());
        }
        if (!BitUtils.hasFlag(cmdCharacteristic.getProperties(), 0xC)) {
            throw new MissingPropertiesException("Authentication cmd characteristic has no required properties. Required: 12, found: " + cmdCharacteristic.getProperties());
        }
    }

    /**
     * The init command is opcode 0 followed by the interface code as a little-endian short. For
     * example, code 0x0304 gives 00 04 03.
     */
    private Future<CharacteristicResult> sendInitRequest() {
        byte[] command = ByteBuffer.allocate(3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0)
                .putShort((short) getInterfaceCode())
                .array();
        return getConnection().writeCharacteristic(cmdCharacteristic, command);
    }

    /**
     * For rsp notifications, this blocks the calling thread up to 5000 ms until readResponse meets
     * it at the exchanger. Notifications from other characteristics go only to the superclass.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        if (characteristic.getUuid().equals(RSP_UUID)) {
            try {
                notifyExchanger.exchange(null, 5000, TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException e) {
                // No reader arrived in time, so this notification is dropped and the next
                // readResponse pairs with a later one.
                Logger.warn(LOG_TAG, "Exchanging timeout reached. Looks like another thread is interrupted. " +
                        "Exchange aborted.", e);
            }
            catch (InterruptedException e) {
                // The interrupt is logged, and the method returns normally.
                Thread thread = Thread.currentThread();
                Logger.error(LOG_TAG, "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " " +
                        "interrupted.", e);
            }
        }
    }

    @Override
    public SessionCipher startAuthentication(int appId, byte[] secret) throws InterruptedException, AttributeNotFoundException, MissingPropertiesException, AuthenticationException {
        // Any app id other than 1 or 2 fails before any GATT traffic.
        if (appId != 1 && appId != 2) {
            throw new IllegalArgumentException("AppCode must be one of AUTH_TYPE_SERVICE or " +
                    "AUTH_TYPE_ID");
        }
        // A new exchanger means callback threads still blocked on the previous one cannot pair
        // with this run's reads.
        notifyExchanger = new Exchanger<>();
        // The secret bytes become the AES key unchanged. A length AES rejects surfaces at the
        // first cipher init as a RuntimeException.
        key = new SecretKeySpec(secret, "AES");
        return runAuthentication(appId);
    }
}
