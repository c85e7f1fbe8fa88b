/*
 * Robolectric tests that send method calls over a set-up MainActivity's access channel and check
 * the replies against simulated door readers. reader() builds each reader and records it so it is
 * stopped after the test. call() sends a MethodCall with an identifier and key and, unless told
 * not to wait, pumps the main looper until Reply records an answer. Reply also notes how many BLE
 * scans were running at that moment. The tests cover identification at each reader kind, refusals,
 * readers that require unlock, cancellation, failed scans and readers that the worker passes over.
 */
package accesscontrol

import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.os.Bundle
import android.os.Looper
import com.mellelor.android.mr.access.Access
import com.mellelor.android.mr.access.IdentificationWorker
import com.mellelor.android.mr.contract.scan.DeviceInfo
import doorreader.DoorReader
import doorreader.DoorReader.Kind
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import kz.lanvotia.technofit.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessChannelTest {
    private val identifier = "person-7".toByteArray()
    /**
     * Key bytes 0 to 15, shared by the readers built in reader() and by the enter calls, so the
     * two match by default.
     */
    private val key = ByteArray(16) { it.toByte() }
    private val readers = mutableListOf<DoorReader>()
    /**
     * setup() takes the activity through creation and resume, so configureFlutterEngine has
     * registered the channels before any call is sent.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    @After
    fun tearDown() {
        // Runs after every test: Access is stopped first, then every reader that reader() built,
        // including readers a test already stopped.
        Access.stop()
        readers.forEach { it.stop() }
    }

    /**
     * Each reader holds the shared key, accepts identifier and is recorded for tearDown; callers
     * still have to call start().
     */
    private fun reader(address: String, kind: Kind = Kind.ID_SERVICE) =
        DoorReader(address, kind, key).accept(identifier).also { readers += it }

    /** Records the answer as "success <value>" or "error <code> <details>", and the scans still running then. */
    private inner class Reply : MethodChannel.Result {
        /**
         * Volatile so that a write made on another thread is seen by await's polling loop.
         */
        @Volatile var answer: String? = null
        var scansAtAnswer = -1
        override fun success(result: Any?) = answer("success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode $errorDetails")
        override fun notImplemented() = answer("notImplemented")
        private fun answer(text: String) {
            // The scan count is captured before answer is set, so a test waiting on answer sees
            // the count from the moment of the reply.
            scansAtAnswer = scanner.activeScans.size
            answer = text
        }
    }

    private fun call(method: String, identifier: ByteArray? = null, key: ByteArray? = null, wait: Boolean = true): Reply {
        val reply = Reply()
        // Both arguments go into the map even when they are null, so the handler receives the keys
        // with null values.
        activity.flutterEngine!!.dartExecutor.send(
            MainActivity.ACCESS_CHANNEL, MethodCall(method, mapOf("identifier" to identifier, "key" to key)), reply)
        // With wait=false the call returns at once, so a test can act while the call is still
        // pending.
        if (wait) await { reply.answer != null }
        return reply
    }

    private fun await(condition: () -> Boolean) {
        // The wait is limited to 20 seconds. Each pass runs pending main-looper tasks and then
        // sleeps 10 ms, and passing the limit fails the check with "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun enterIdentifiesAtAReaderOfEachKind() {
        // Each kind gets its own address, for example index 0 gives 00:00:00:00:00:10.
        for ((index, kind) in Kind.values().withIndex()) {
            val reader = reader("00:00:00:00:00:1$index", kind).start()
            val reply = call("enter", identifier, key)
            // kind.name is the assertion message, so a failure names the reader kind that broke.
            assertEquals(kind.name, "success Bundle[{success=true}]", reply.answer)
            assertArrayEquals(identifier, reader.received().first())
            assertEquals(0, reply.scansAtAnswer)
            // Stopping the reader here leaves only the next kind's reader running in the following
            // pass.
            reader.stop()
        }
    }

    @Test
    fun enterAnswersTheReadersRefusal() {
        reader("00:00:00:00:00:21").start()
        // A key that differs from the reader's gives identification_failed, with type 1, interface
        // code 1 and the reader's auth-failed status in the details.
        val wrongKey = call("enter", identifier, ByteArray(16)).answer!!
        assertTrue(wrongKey, wrongKey.startsWith("error identification_failed ") &&
            "type=1" in wrongKey && "interfaceCode=1" in wrongKey && "status=${DoorReader.STATUS_AUTH_FAILED}" in wrongKey)
        readers[0].stop()

        // A CMD_RSP reader refuses an identifier it does not accept, with interface code 2 and the
        // refused status, yet it still receives the identifier bytes.
        val reader = reader("00:00:00:00:00:22", Kind.CMD_RSP).start()
        val stranger = call("enter", "stranger".toByteArray(), key).answer!!
        assertTrue(stranger, stranger.startsWith("error identification_failed ") &&
            "type=1" in stranger && "interfaceCode=2" in stranger && "status=${DoorReader.STATUS_REFUSED}" in stranger)
        assertEquals("stranger", String(reader.received().first()))
    }

    @Test
    fun enterAtAReaderRequiringUnlockWithoutSecureLockIsImpossible() {
        // With no secure lock set on the keyguard, a reader that requires unlock gives
        // identification_impossible and receives nothing.
        val reader = reader("00:00:00:00:00:31").properties(DeviceInfo.PROPERTY_UNLOCK_REQUIRED).start()
        assertTrue(call("enter", identifier, key).answer!!.startsWith("error identification_impossible "))
        assertTrue(reader.received().isEmpty())
    }

    @Test
    fun cancelStopsTheWorker() {
        // The enter call is left pending with one scan running. cancel then answers "success null"
        // and ends the scan, and the enter reply stays unanswered.
        val enter = call("enter", identifier, key, wait = false)
        assertEquals(1, scanner.activeScans.size)
        assertEquals("success null", call("cancel").answer)
        assertEquals(0, scanner.activeScans.size)
        assertNull(enter.answer)
    }

    @Test
    fun enterAnswersAFailedScan() {
        val enter = call("enter", identifier, key, wait = false)
        // Reports SCAN_FAILED_INTERNAL_ERROR (3) to the only scan callback; the reply's code is
        // scan_failed_ followed by that number.
        scanner.scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        await { enter.answer != null }
        assertEquals("error scan_failed_3 null", enter.answer)
    }

    @Test
    fun workerPassesOverReadersThatDoNotQualify() {
        // The device is made secure and locked, so the unlock-required reader does not qualify.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).apply {
            setIsDeviceSecure(true)
            setIsDeviceLocked(true)
        }
        val asked = Collections.synchronizedList(mutableListOf<String>())
        Access.start(activity, object : IdentificationWorker.Callback {
            // Records each offered reader's address and returns null, so no identification goes
            // ahead.
            override fun getIdentifier(present: Bundle): ByteArray? {
                asked += present.getParcelable<BluetoothDevice>(DeviceInfo.KEY_BLUETOOTH_DEVICE)!!.address
                return null
            }
            override fun getKey(identifier: ByteArray): ByteArray? = null
            override fun isInForeground() = false
            override fun onIdentificationEvent(data: Bundle, code: Int, id: Int) {}
            override fun onScanFailed(code: Int) {}
        })
        // Four readers, each with one disqualifying trait: version 2, RSSI of -80 and -70,
        // requires foreground while the callback reports background, or requires unlock while the
        // device is locked.
        val passedOver = listOf(
            reader("00:00:00:00:00:41").version(2),
            reader("00:00:00:00:00:42").rssi(-80, -70),
            reader("00:00:00:00:00:43").properties(DeviceInfo.PROPERTY_FOREGROUND_REQUIRED),
            reader("00:00:00:00:00:44").properties(DeviceInfo.PROPERTY_UNLOCK_REQUIRED),
        ).onEach { it.start() }
        // the scan handles results in order: these readers' averages come before the next one's
        await { passedOver.all { it.advertisements() >= 10 } }
        // This reader starts only after each of the four has sent ten or more advertisements, so
        // the worker has seen their averages before this reader's.
        reader("00:00:00:00:00:45").start()
        await { asked.isNotEmpty() }
        // The addresses are compared as a set because the same reader may be offered more than
        // once.
        assertEquals(setOf("00:00:00:00:00:45"), asked.toSet())
    }
}
