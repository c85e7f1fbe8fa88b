/*
 * Gives a plugin the current Android activity and its lifecycle, and lets it register listeners
 * for activity results, saved state and permission results. StateListener is a nested pair of save
 * and restore callbacks.
 */
package plugin.activity;

import android.app.Activity;
import android.os.Bundle;

import listener.ActivityResultListener;
import listener.OnSaveStateListener;
import listener.RequestPermissionsResultListener;

public interface ActivityPluginBinding {
    public Activity getActivity();

    public interface StateListener {
        public void restoreState(Bundle bundle);

        public void saveState(Bundle bundle);
    }

    /**
     * Returned as Object, so callers must cast it to the lifecycle type the implementation
     * supplies.
     */
    public Object getLifecycle();

    void addActivityResultListener(ActivityResultListener listener);

    void removeActivityResultListener(ActivityResultListener listener);

    void addOnSaveStateListener(OnSaveStateListener listener);

    void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener);

    void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
}
