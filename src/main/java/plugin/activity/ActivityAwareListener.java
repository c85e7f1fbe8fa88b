/*
 * Callbacks an object receives as an Android activity is attached, detached for configuration
 * changes, reattached or finally detached, plus forwarded activity results, new intents,
 * permission results and saved or restored state.
 */
package plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public interface ActivityAwareListener {

    void attach(io.flutter.embedding.android.ExclusiveAppComponent<Activity> binding, Lifecycle lifecycle);

    void detachForConfigChanges();

    void reattach();

    void detach();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    boolean onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults);

    void saveState(Bundle bundle);

    void restoreState(Bundle bundle);
}
