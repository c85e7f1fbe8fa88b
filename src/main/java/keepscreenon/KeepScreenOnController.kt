package keepscreenon

import android.app.Activity
import android.view.WindowManager
import screensecurity.a_2
import screensecurity.e_2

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
    fun getKeepScreenOn(): a_2.a_3 {
        // The flag lives on the activity window, so a missing activity throws e_2.
        if (activity == null) {
            throw e_2()
        }

        val state = a_2.a_3()
        state.b(isKeepScreenOnFlagSet())

        return state
    }

    /**
     * Adds or clears the keep-screen-on flag as the message requests.
     */
    fun setKeepScreenOn(message: a_2.b_2) {
        if (activity == null) {
            throw e_2()
        }

        // The flag is only added or cleared when it differs from the request. A null message.b()
        // throws.
        val isKeepScreenOnFlagSet = isKeepScreenOnFlagSet()
        if (message.b()!!) {
            if (isKeepScreenOnFlagSet == false) {
                activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            if (isKeepScreenOnFlagSet) {
                activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
