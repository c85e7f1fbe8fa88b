/*
 * Builds raw BLE advertisements of a door reader and checks that the scan filters tell the short
 * and long forms apart. It also checks that ScanResultParser reads their manufacturer data into a
 * Bundle. BleScanWorker must average RSSI over the given count of samples, taken from matching
 * devices only. The worker tests feed results through the one callback registered on the shadow
 * scanner, and read the listener's reports from a blocking queue, so they can wait for delivery on
 * the executor. A failed scan must also leave no Bluetooth state receiver registered.
 */
package com.mellelor.android.mr.contract.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import gatt.BitUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Only the seventh argument is true; in the tests, filters[0] accepts the short advertisement
     * and filters[1] accepts only the one with the RSSI and GUID tail.
     */
    private val filters = ScanFilterFactory.buildScanFilters(null, null, null, false, false, false, true, null, null)

    /** A reader's advertisement: SERVICE_UUID and manufacturer 1772 data (version, hw, fw, serial, properties[, RSSI, GUID]). */
    private fun result(address: String, rssi: Int = -50, tail: Boolean = false, version: Int = 3, properties: Int = 0x0C): ScanResult {
        // Byte 0 is the version, byte 2 the hardware revision, bytes 3 and 4 the firmware
        // revision, bytes 5 to 8 the serial and byte 9 the properties; the tail adds a signed RSSI
        // byte and a 16-byte GUID.
        val payload = byteArrayOf(version.toByte(), 0, 66, 1, 2, 10, 11, 12, 13, properties.toByte()) +
            (if (tail) byteArrayOf(-60) + ByteArray(16) { 5 } else byteArrayOf())
        val uuid = BitUtils.SERVICE_UUID.uuid
        // Advertisements carry 128-bit UUIDs little-endian, so the low half goes first and each
        // half is byte-reversed.
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        // Three AD structures follow: flags (length 2, type 1), a complete 128-bit UUID list
        // (length 17, type 7), and manufacturer data (type 0xFF, written as -1). The manufacturer
        // length counts the type byte and the company id 0xEC, 0x06, which read little-endian
        // gives 1772.
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuidBytes + byteArrayOf((payload.size + 3).toByte(), -1, 0xEC.toByte(), 0x06) + payload
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
    }

    @Test
    fun filtersMatchReaderAdvertisementAndParserReadsIt() {
        val short = result(A)
        val long = result(A, tail = true)
        assertTrue(ScanFilterMatcher.matches(filters[0], short))
        assertFalse(ScanFilterMatcher.matches(filters[1], short))
        assertTrue(ScanFilterMatcher.matches(filters[1], long))
        // Properties 0x04 instead of 0x0C fail the first filter, so the filters check the
        // properties byte.
        assertFalse(ScanFilterMatcher.matches(filters[0], result(A, properties = 0x04)))

        val info = ScanResultParser.fromScanResult(long)
        // Version byte 3 is reported as ADV_VER_4.
        assertEquals(DeviceInfo.ADV_VER_4, info.getInt(DeviceInfo.KEY_ADV_VER_CODE, 0))
        assertEquals(66, info.getInt(DeviceInfo.KEY_HW_REVISION, 0))
        // Firmware bytes 1 and 2 read big-endian give 0x0102.
        assertEquals(0x0102, info.getInt(DeviceInfo.KEY_FW_REVISION, 0))
        assertArrayEquals(byteArrayOf(10, 11, 12, 13), info.getByteArray(DeviceInfo.KEY_SERIAL_NUMBER))
        assertEquals(0x0C, info.getInt(DeviceInfo.KEY_PROPERTIES, 0))
        assertEquals(-60, info.getInt(DeviceInfo.KEY_REQUIRED_RSSI, 0))
        assertArrayEquals(ByteArray(16) { 5 }, info.getByteArray(DeviceInfo.KEY_SERVER_GUID))

        val withoutTail = ScanResultParser.fromScanResult(short)
        assertEquals(DeviceInfo.ADV_VER_4, withoutTail.getInt(DeviceInfo.KEY_ADV_VER_CODE, 0))
        // Without the tail no RSSI is stored, so the default 99 comes back.
        assertEquals(99, withoutTail.getInt(DeviceInfo.KEY_REQUIRED_RSSI, 99))
        assertNull(withoutTail.getByteArray(DeviceInfo.KEY_SERVER_GUID))
        // Version 2 is not recognised and maps to ADV_VER_UNKNOWN.
        assertEquals(DeviceInfo.ADV_VER_UNKNOWN, ScanResultParser.fromScanResult(result(A, version = 2)).getInt(DeviceInfo.KEY_ADV_VER_CODE, 0))
    }

    private val updates = LinkedBlockingQueue<Any>()
    /**
     * JUnit creates a new instance for each test, so each test gets its own executor and worker.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * The last argument, 4, is the number of RSSI samples averaged into one report.
     */
    private val worker = BleScanWorker(RuntimeEnvironment.getApplication(), executor, object : BleScanWorker.ScanListener {
        override fun onRssiUpdate(scanResult: ScanResult, averageRssi: Float) { updates.add(scanResult.device.address to averageRssi) }
        override fun onScanFailed(errorCode: Int) { updates.add(errorCode) }
    }, 4)

    @Test
    fun workerReportsAverageOfTheGivenCountOfRssisOfMatchingDeviceOnly() {
        worker.startScan(filters)
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // Results from B fail the filters because of properties 0x04 and must produce no report.
        repeat(10) { callback.onScanResult(1, result(B, properties = 0x04)) }
        // RSSIs -51 to -54 sum to -210, and divided by 4 they give -52.5.
        for (i in 1..4) callback.onScanResult(1, result(A, rssi = -50 - i))
        assertEquals(A to -52.5f, updates.poll(5, TimeUnit.SECONDS))
        worker.stopScan()
        executor.shutdown()
        // Once the executor has drained, no further report may be queued, so the four samples gave
        // exactly one report and B gave none.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(updates.isEmpty())
    }

    @Test
    fun failedScanUnregistersItsBluetoothStateReceiver() {
        worker.startScan(filters)
        // The failure is driven through the callback that the worker registered with the scanner.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        assertEquals(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, updates.poll(5, TimeUnit.SECONDS))
        // After the failure, no registered receiver listens for adapter state changes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
        // stopScan after a failed scan must not throw.
        worker.stopScan()
        executor.shutdown()
    }

    private companion object {
        const val A = "00:11:22:33:44:55"
        const val B = "00:11:22:33:44:66"
    }
}
