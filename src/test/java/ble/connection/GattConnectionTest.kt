/*
 * Drives GattConnection against simulated door readers under Robolectric. Service discovery, MTU,
 * notifications, writes, reads, RSSI and connection priority each return a Future that holds the
 * device's answer. A second test checks that shutdown ends a pending discovery for a device that
 * never answers, with or without Bluetooth support. A third checks that IdAuthenticator and
 * enableNotifications report a missing service, characteristic, property or descriptor. Every
 * connect call starts a reader and records it and its connection, so tearDown can release both.
 */
package ble.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import auth.IdAuthenticator
import doorreader.DoorReader
import gatt.AttributeNotFoundException
import gatt.BitUtils
import gatt.MissingPropertiesException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import util.MissingDescriptorException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GattConnectionTest {
    private val readers = mutableListOf<DoorReader>()
    private val connections = mutableListOf<GattConnection>()
    /**
     * UUID of the characteristic inside the ID service that the tests read, write and authenticate
     * through.
     */
    private val idUuid = BitUtils.deriveUuid(BitUtils.ID_SERVICE.uuid, 1)

    private fun connect(address: String, kind: DoorReader.Kind): GattConnection {
        // The reader is started before any connection is made to its device.
        val reader = DoorReader(address, kind, ByteArray(16)).start().also { readers += it }
        return GattConnection(RuntimeEnvironment.getApplication(), reader.device).also { connections += it }
    }

    /**
     * Lazy, so a reader at this address starts only in tests that touch connection.
     */
    private val connection by lazy { connect("00:11:22:33:44:55", DoorReader.Kind.ID_SERVICE) }

    @After
    fun tearDown() {
        // Connections are shut down before their readers stop.
        connections.forEach { it.shutdown() }
        readers.forEach { it.stop() }
    }

    /**
     * Waiting with a timeout makes a hung operation fail the test after ten seconds instead of
     * blocking it.
     */
    private fun <T> Future<T>.done(): T = get(10, TimeUnit.SECONDS)

    @Test
    fun operationsReachTheDeviceAndReturnItsAnswers() {
        val services = connection.discoverServices().done()
        assertEquals(0, services.status)
        val characteristic = services.getService(BitUtils.ID_SERVICE.uuid).getCharacteristic(idUuid)
        assertFalse(services.isNotificationEnabled(characteristic))

        assertEquals(185, connection.requestMtu(185).done().mtu)
        // The granted MTU is also kept on the connection itself.
        assertEquals(185, connection.mtu)
        assertEquals(0, connection.enableNotifications(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).done().status)
        // The state is read back from a fresh discovery, so enabling must have reached the
        // device's descriptor.
        assertTrue(connection.discoverServices().done().isNotificationEnabled(characteristic))

        assertEquals(0, connection.writeCharacteristic(characteristic, byteArrayOf(1, 2, 9)).done().status)
        val read = connection.readCharacteristic(characteristic).done()
        assertEquals(0, read.status)
        // The read returns the bytes the earlier write stored on the device.
        assertArrayEquals(byteArrayOf(1, 2, 9), read.characteristic.value)

        // single() also confirms the connection opened exactly one GATT client on the device.
        val gatt = shadowOf(shadowOf(readers[0].device).bluetoothGatts.single())
        gatt.setRssi(-42)
        assertEquals(-42, connection.readRssi().done().rssi)
        // The priority request completes with null, and its effect shows on the shadow GATT.
        assertNull(connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).done())
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, gatt.connectionPriority)
        // 7 is not one of the priority constants, and the call throws at once rather than through
        // the Future.
        assertThrows(IllegalArgumentException::class.java) { connection.requestConnectionPriority(7) }
    }

    @Test
    fun shutdownEndsTheSearchForADeviceOutOfRangeOrWithoutBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The supported and unsupported Bluetooth cases must both end the same way.
        for (bluetooth in listOf(true, false)) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(bluetooth)
            // No reader serves this address, so discovery never completes by itself.
            val lost = GattConnection(RuntimeEnvironment.getApplication(), adapter.getRemoteDevice("00:11:22:33:44:77"))
            val services = lost.discoverServices()
            // Gives the connection time to begin its search before shutdown is called.
            Thread.sleep(300)
            // Shutdown runs on its own thread, so a hang shows up as a thread still alive after
            // two seconds instead of blocking the test.
            val shutdown = Thread { lost.shutdown() }.apply { start(); join(2000) }
            assertFalse(shutdown.isAlive)
            // The pending discovery ends with null rather than an exception.
            assertNull(services.get(2, TimeUnit.SECONDS))
        }
    }

    @Test
    fun missingServiceCharacteristicPropertiesOrDescriptorAreReported() {
        val cmdRspReader = connect("00:11:22:33:44:66", DoorReader.Kind.CMD_RSP)
        // A CMD_RSP reader lacks the authentication service that the ID authenticator looks for.
        assertEquals("Remote device has no authentication service.", assertThrows(AttributeNotFoundException::class.java) {
            IdAuthenticator(cmdRspReader, 7).startAuthentication(1, ByteArray(16))
        }.message)

        val service = connection.discoverServices().done().getService(BitUtils.ID_SERVICE.uuid)
        val authenticate = { IdAuthenticator(connection, 7).startAuthentication(1, ByteArray(16)) }
        // The authenticator works on the service object returned here, so emptying its
        // characteristics makes the cmd characteristic missing.
        service.characteristics.clear()
        assertEquals("Remote device has no authentication cmd characteristic.",
            assertThrows(AttributeNotFoundException::class.java) { authenticate() }.message)

        // Has the 0x2902 configuration descriptor but only the read property, so the missing
        // property is what fails.
        val readOnly = BluetoothGattCharacteristic(idUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0)
        readOnly.addDescriptor(BluetoothGattDescriptor(BitUtils.uuidFromShort(0x2902), 0))
        service.addCharacteristic(readOnly)
        assertThrows(MissingPropertiesException::class.java) { authenticate() }
        // All three descriptor values, disable included, are refused for this read-only
        // characteristic.
        for (value in listOf(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            assertThrows(MissingPropertiesException::class.java) { connection.enableNotifications(readOnly, value) }
        }

        service.characteristics.clear()
        // 0x16 combines the read, write-without-response and notify property bits, but no
        // descriptor is added, so authentication fails on the missing descriptor.
        service.addCharacteristic(BluetoothGattCharacteristic(idUuid, 0x16, 0))
        assertThrows(MissingDescriptorException::class.java) { authenticate() }
    }
}
