/*
 * Runs a two-step identification exchange with a BLE device using a command characteristic and a
 * separate response characteristic. identify finds both characteristics, turns on notifications
 * for the response one, sends a session-start frame and then a data frame, and turns notifications
 * off again in a finally block. Each frame goes through the caller's Encoder before it is written.
 * Each reply is fetched by waiting for a notification, reading the response characteristic and
 * decoding the value. Notifications arrive on another thread in onCharacteristicChanged, which
 * passes the characteristic to the waiting caller through a shared Exchanger, so a reply is only
 * picked up while readResponse is waiting.
 */
package ble.identity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import gatt.MissingPropertiesException;
import api.ApiException;
import gatt.AttributeNotFoundException;
import gatt.BitUtils;
import gatt.GattStatusException;
import api.ResponseException;

import codec.CodecException;
import codec.Encoder;

import ble.connection.GattConnection;

import crypto.CryptoException;

import log.Logger;

import result.CharacteristicResult;
import result.DescriptorResult;
import result.ServicesResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class PlainIdentityCommand extends IdentityCommand {
    private static final String TAG = "b";
    private static final UUID SERVICE_UUID = UUID.fromString("27690000-9b86-1bb1-8349-b4bafd3f939d");
    private static final UUID CMD_UUID = BitUtils.deriveUuid(SERVICE_UUID, (short) 1);
    private static final UUID RSP_UUID = BitUtils.deriveUuid(SERVICE_UUID, (short) 2);
    /**
     * Meeting point between the notification thread, which offers the changed characteristic, and
     * readResponse, which offers null and takes the characteristic in return.
     */
    private Exchanger<BluetoothGattCharacteristic> responseExchanger = new Exchanger<>();
    /**
     * Filled by discoverServices, which must run before any other step of identify.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic rspCharacteristic;

    public PlainIdentityCommand(GattConnection gattConnection, int interfaceCode) {
        super(gattConnection, interfaceCode);
    }

    /**
     * The order matters: discovery fills the characteristic fields, notifications must be on
     * before a reply can arrive, and the session frame goes before the data frame. An
     * ExecutionException becomes an ApiException with last argument 1, and a TimeoutException
     * becomes one with last argument 2.
     */
    @Override
    public int identify(byte[] dataToSend, Encoder encoder) throws InterruptedException, ApiException {
        try {
            discoverServices();
            writeRspCharacteristic(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true);
            initSession(encoder);
            return sendData(dataToSend, encoder);
        } catch (ExecutionException exc) {
            throw new ApiException(exc, 2, getInterfaceCode(), 1);
        } catch (TimeoutException exc) {
            throw new ApiException(exc, 2, getInterfaceCode(), 2);
        } finally {
            getConnection().enableNotifications(rspCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Only notifications from the response characteristic are passed on. If no readResponse call
     * takes one within 5 seconds, the exchange times out and that notification is dropped after a
     * debug log.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);

        if (characteristic.getUuid().equals(RSP_UUID)) {
            try {
                responseExchanger.exchange(characteristic, 5000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException exc) {
                Logger.debug(TAG, "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", exc);
            } catch (InterruptedException exc) {
                // Sets the interrupt flag again so callers up the callback thread can still see
                // it.
                Thread thread = Thread.currentThread();
                Logger.error(TAG, "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.");
                thread.interrupt();
            }
        }
    }

    /**
     * Writes the encoded 3-byte frame: a 0 marker byte, then the interface code as a little-endian
     * short. It waits up to 5 seconds for the write status, then up to 8 seconds for the reply.
     * For code 0x0102 the frame before encoding is 00 02 01; the short cast drops any bits above
     * 16.
     */
    private void initSession(Encoder encoder) throws InterruptedException, ExecutionException, TimeoutException, ApiException {
        Objects.requireNonNull(encoder);

        ByteBuffer buffer = ByteBuffer.allocate(1 + Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);

        byte[] encodedData =
                encoder.encode(
                        buffer
                                .put((byte) 0)
                                .putShort((short) getInterfaceCode())
                                .array());

        int status = getConnection().writeCharacteristic(cmdCharacteristic, encodedData)
                .get(5_000, TimeUnit.MILLISECONDS)
                .getStatus();
        if (status != 0) {
            throw new GattStatusException("Init send id status: " + status);
        }

        byte[] response = readResponse(encoder, 8_000);
        // The first decoded byte is the device status; a non-zero value is reported unsigned, so a
        // byte of -1 becomes 255.
        byte interfaceStatus = response[0];
        if (interfaceStatus != 0) {
            throw new ApiException(
                    1,
                    getInterfaceCode(),
                    interfaceStatus & 255);
        }
    }

    /**
     * The frame is a 1 marker byte followed by the caller's bytes, and it is encoded as a whole,
     * so five data bytes make a 6-byte frame before encoding.
     */
    private int sendData(byte[] dataToSend, Encoder encoder) throws InterruptedException, ExecutionException, TimeoutException, ApiException {
        Objects.requireNonNull(dataToSend);
        Objects.requireNonNull(encoder);

        ByteBuffer buffer = ByteBuffer.allocate(1 + dataToSend.length).order(ByteOrder.LITTLE_ENDIAN);

        byte[] encodedData =
                encoder.encode(
                        buffer.put((byte) 1)
                                .put(dataToSend)
                                .array());

        // Unlike initSession, this does not wait on the write future; only the reply that follows
        // is checked.
        getConnection().writeCharacteristic(cmdCharacteristic, encodedData);

        byte[] response = readResponse(encoder, 8_000);
        byte interfaceStatus = response[0];
        if (interfaceStatus != 0) {
            throw new ApiException(
                    1,
                    getInterfaceCode(),
                    interfaceStatus & 255);
        }

        // Identification only confirms success; no data is returned.
        return 0;

    }

    /**
     * Blocks up to timeoutMs for onCharacteristicChanged to pass the characteristic over, then
     * reads it over GATT within 5 seconds and decodes the value that was read. A missed
     * notification shows up here as a TimeoutException.
     */
    private byte[] readResponse(Encoder encoder, long timeoutMs) throws InterruptedException,
            ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, ResponseException,
            MissingPropertiesException, CodecException, CryptoException {
        BluetoothGattCharacteristic characteristic = responseExchanger.exchange(
                null, timeoutMs, TimeUnit.MILLISECONDS);
        CharacteristicResult readResult = getConnection().readCharacteristic(characteristic)
                .get(5_000, TimeUnit.MILLISECONDS);

        if (readResult.getStatus() != 0) {
            throw new GattStatusException(
                    "Read characteristic status: " + readResult.getStatus());
        }

        return encoder.decode(readResult.getCharacteristic().getValue());
    }

    /**
     * Sets the response characteristic's notification state to the given value. When confirm is
     * false, the future is not awaited and its status is not checked.
     */
    private void writeRspCharacteristic(byte[] value, boolean confirm) throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, MissingPropertiesException {
        Objects.requireNonNull(value);

        Future<DescriptorResult> enableFuture = getConnection().enableNotifications(rspCharacteristic, value);
        if (confirm) {
            int status = enableFuture.get(5_000, TimeUnit.MILLISECONDS).getStatus();
            if (status != 0) {
                throw new GattStatusException("Set characteristic status: " + status);
            }
        }
    }

    /**
     * Waits up to 5 seconds for discovery and stores both characteristics. A bad status or a
     * missing attribute throws before later steps run. The command characteristic is checked
     * against the write masks and the response one against notify and read, because replies are
     * both notified and read.
     */
    private void discoverServices() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, MissingPropertiesException {
        ServicesResult servicesResult = getConnection().discoverServices()
                .get(5, TimeUnit.SECONDS);
        int servicesStatus = servicesResult.getStatus();
        if (servicesStatus != 0) {
            throw new GattStatusException("Discover attributes status: " + servicesStatus);
        }
        BluetoothGattService service = servicesResult.getService(SERVICE_UUID);
        if (service == null) {
            throw new AttributeNotFoundException("There is no such identification service.");
        }
        cmdCharacteristic = service.getCharacteristic(CMD_UUID);
        if (cmdCharacteristic == null) {
            throw new AttributeNotFoundException("There is no such identification cmd characteristic.");
        }
        rspCharacteristic = service.getCharacteristic(RSP_UUID);
        if (rspCharacteristic == null) {
            throw new AttributeNotFoundException("There is no such identification rsp characteristic.");
        }
        final int writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (!BitUtils.hasFlag(cmdCharacteristic.getProperties(), writeProperties)) {
            throw new MissingPropertiesException(cmdCharacteristic, writeProperties);
        }
        final int readProperties = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;
        if (!BitUtils.hasFlag(rspCharacteristic.getProperties(), readProperties)) {
            throw new MissingPropertiesException(rspCharacteristic, readProperties);
        }
    }
}
