/*
 * Identifies the caller to a BLE device through a single characteristic that is both written and
 * notified. identify discovers the service, checks the characteristic's properties, turns on
 * notifications if they are off, writes one command frame and blocks for the matching
 * notification. Notifications are switched off in a finally block. The encoder handles only the
 * outgoing payload, and replies are used raw. onCharacteristicChanged runs on the notification
 * thread and passes the reply bytes to the waiting caller through a shared Exchanger, after
 * filtering by characteristic UUID and interface code.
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

import codec.Encoder;

import ble.connection.GattConnection;

import log.Logger;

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

public final class SecureIdentityCommand extends IdentityCommand {
    private static final String TAG = "c";
    private static final UUID SERVICE_UUID = BitUtils.SERVICE.getUuid();
    private static final UUID CHARACTERISTIC_UUID = BitUtils.deriveUuid(SERVICE_UUID, (short) 1);
    /**
     * Passes raw notification values from onCharacteristicChanged to awaitResponse, which offers
     * null in return.
     */
    private Exchanger<byte[]> responseExchanger = new Exchanger<>();
    private BluetoothGattCharacteristic cmdCharacteristic;

    public SecureIdentityCommand(GattConnection gattConnection, int interfaceCode) {
        super(gattConnection, interfaceCode);
    }

    /**
     * setupCharacteristic must run first because it fills cmdCharacteristic. ExecutionException
     * and TimeoutException become ApiException with last argument 1 and 2 respectively.
     */
    @Override
    public int identify(byte[] dataToSend, Encoder encoder) throws InterruptedException, ApiException {
        try {
            setupCharacteristic();
            return sendCommand(dataToSend, encoder);
        } catch (ExecutionException exc) {
            throw new ApiException(exc, 2, getInterfaceCode(), 1);
        } catch (TimeoutException exc) {
            throw new ApiException(exc, 2, getInterfaceCode(), 2);
        } finally {
            getConnection().enableNotifications(cmdCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        Logger.verbose(TAG, "On characteristic changed");
        super.onCharacteristicChanged(characteristic);
        String skipReason = null;
        if (!CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            skipReason = "Characteristic is not equal";
        } else {
            byte[] data = characteristic.getValue();
            ByteBuffer decodedData = ByteBuffer.wrap(data)
                    .order(ByteOrder.LITTLE_ENDIAN);

            // The first two bytes, read as an unsigned little-endian short, must equal this
            // command's interface code; replies for other codes are skipped with a verbose log.
            // For code 0x0102 a reply must start 02 01.
            int interfaceCode = getInterfaceCode();
            if (interfaceCode != (decodedData.getShort() & 0xFFFF)) {
                skipReason = "Interface code is not equal";
            } else {
                try {
                    // Waits up to 5 seconds for awaitResponse to take the bytes; if none does, the
                    // reply is dropped after a debug log.
                    responseExchanger.exchange(data, 5000, TimeUnit.MILLISECONDS);
                } catch (TimeoutException exc) {
                    Logger.debug(TAG, "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", exc);
                } catch (InterruptedException exc) {
                    Thread thread = Thread.currentThread();
                    Logger.error(TAG, "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.");
                    thread.interrupt();
                }
            }
        }

        if (skipReason != null) {
            Logger.verbose(TAG, skipReason);
        }
    }

    /**
     * Only the payload is encoded; the header stays plain: the interface code as a little-endian
     * short, then a 1 marker byte. With code 0x0102 and a 4-byte encoded payload, the written
     * frame is 02 01 01 followed by those 4 bytes, 7 bytes in all.
     */
    private int sendCommand(byte[] data, Encoder encoder) throws InterruptedException, TimeoutException, ApiException {
        Objects.requireNonNull(data);
        Objects.requireNonNull(encoder);

        byte[] dataToSend = encoder.encode(data);

        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES + 1 + dataToSend.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getInterfaceCode())
                .put((byte) 1)
                .put(dataToSend);

        // The write future is not awaited; success is judged only from the reply.
        getConnection().writeCharacteristic(cmdCharacteristic, buffer.array());
        byte[] response = awaitResponse();
        // Index 2 is the status byte after the 2-byte interface code; a non-zero value is reported
        // unsigned, so 0xFF becomes 255.
        byte interfaceStatus = response[2];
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
     * If no matching notification arrives within 8 seconds, this throws a TimeoutException, which
     * identify turns into an ApiException.
     */
    private byte[] awaitResponse() throws InterruptedException, TimeoutException {
        return responseExchanger.exchange(null, 8_000, TimeUnit.MILLISECONDS);
    }

    /**
     * Throws GattStatusException on a bad discovery status and AttributeNotFoundException on a
     * missing service or characteristic. It then checks notify, write-without-response and read
     * with BitUtils.hasFlag.
     */
    private void setupCharacteristic() throws InterruptedException, ExecutionException, TimeoutException, GattStatusException, AttributeNotFoundException, MissingPropertiesException {
        ServicesResult servicesResult = getConnection().discoverServices()
                .get(5, TimeUnit.SECONDS);
        int servicesStatus = servicesResult.getStatus();
        if (servicesStatus != 0) {
            throw new GattStatusException("Discover attributes status: " + servicesStatus);
        }
        BluetoothGattService cbpService = servicesResult.getService(SERVICE_UUID);
        if (cbpService == null) {
            throw new AttributeNotFoundException("There is no such identification service.");
        }
        cmdCharacteristic = cbpService.getCharacteristic(CHARACTERISTIC_UUID);
        if (cmdCharacteristic == null) {
            throw new AttributeNotFoundException("There is no such identification cmd characteristic.");
        }
        final int properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_READ;
        if (!BitUtils.hasFlag(cmdCharacteristic.getProperties(), properties)) {
            throw new MissingPropertiesException(cmdCharacteristic, properties);
        }
        // Notifications are enabled only when they are not already on.
        if (!servicesResult.isNotificationEnabled(cmdCharacteristic)) {
            Future<DescriptorResult> f = getConnection().enableNotifications(cmdCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            int status = f.get(5, TimeUnit.SECONDS).getStatus();
            if (status != 0) {
                throw new GattStatusException("Set characteristic status: " + status);
            }
        }
    }
}
