package keepscreenon

import android.app.Activity
import android.view.WindowManager
import screensecurity.KeepScreenOnMessages
import screensecurity.NoActivityException

class KeepScreenOnController {
    private var activity: Activity? = null

    /**
     * Sets the activity.
     */
    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Needs a non-null activity; the public methods check this first.
     */
    private fun isKeepScreenOnFlagSet(): Boolean {
        return (activity!!.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
    }

    /**
     * Returns whether the keep-screen-on flag is currently set.
     */
    fun getKeepScreenOn(): KeepScreenOnMessages.State {
        // The flag lives on the activity window, so a missing activity throws NoActivityException.
        if (activity == null) {
            throw NoActivityException()
        }

        val state = KeepScreenOnMessages.State()
        state.enabled = isKeepScreenOnFlagSet()

        return state
    }

    /**
     * Adds or clears the keep-screen-on flag as the message requests.
     */
    fun setKeepScreenOn(message: KeepScreenOnMessages.Request) {
        if (activity == null) {
            throw NoActivityException()
        }

        // The flag is only added or cleared when it differs from the request. A null message.enabled
        // throws.
        val isKeepScreenOnFlagSet = isKeepScreenOnFlagSet()
        if (message.enabled!!) {
            if (!isKeepScreenOnFlagSet) {
                activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            if (isKeepScreenOnFlagSet) {
                activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
