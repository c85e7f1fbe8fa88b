package access

import android.app.ActivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.mellelor.android.mr.access.IdentificationWorker
import com.mellelor.android.mr.access.ScanIdentificationWorker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One person's pass through a door: it gives the person's identifier to a reader and the key for
 * that identifier, and hands the outcome to callback once, on the main thread: (true, null, data)
 * when the reader accepted the identifier, (false, reason, data) when it did not or identification
 * is impossible, (false, reason, null) when the scan failed.
 */
class AccessRequest(
    private val identifier: ByteArray,
    private val key: ByteArray,
    private val callback: (success: Boolean, error: String?, bundle: Bundle?) -> Unit,
) : IdentificationWorker.Callback {
    private val finished = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getIdentifier(present: Bundle): ByteArray = identifier

    override fun getKey(identifier: ByteArray): ByteArray? = if (identifier.contentEquals(this.identifier)) key else null

    override fun isInForeground(): Boolean {
        val process = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(process)
        return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun onIdentificationEvent(data: Bundle, code: Int, id: Int) {
        when (code) {
            IdentificationWorker.EVENT_CODE_IDENTIFICATION_DONE ->
                if (data.getBoolean(ScanIdentificationWorker.KEY_SUCCESS)) finish(true, null, data)
                else finish(false, "identification_failed", data)
            IdentificationWorker.EVENT_CODE_IDENTIFICATION_IMPOSSIBLE -> finish(false, "identification_impossible", data)
        }
    }

    override fun onScanFailed(code: Int) = finish(false, "scan_failed_$code", null)

    private fun finish(success: Boolean, error: String?, bundle: Bundle?) {
        if (finished.compareAndSet(false, true)) {
            mainHandler.post { callback(success, error, bundle) }
        }
    }
}
