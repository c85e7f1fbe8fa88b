package hd

import java.lang.ref.WeakReference
import kz.lanvotia.technofit.pay.onevision.OneVisionActivity

/** Holds the open web payment screen weakly, so a finished screen is never kept alive. */
object ActivityHolder {
    private var activityRef: WeakReference<OneVisionActivity>? = null

    fun setActivity(activity: WeakReference<OneVisionActivity>?) {
        activityRef = activity
    }
}
