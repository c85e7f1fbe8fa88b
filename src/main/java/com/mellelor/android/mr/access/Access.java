package com.mellelor.android.mr.access;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Main client-facing interface. The following interactions with this API are allowed:
 * <ul>
 *     <li> Start identification - {@link #start(Context, IdentificationWorker.Callback)} </li>
 *     <li> Stop identification - {@link #stop()} </li>
 * </ul>
 */
@Keep
public final class Access {
    private static volatile IdentificationWorker worker;

    private Access() {
    }

    /**
     * Starts scanning process with the given callback.
     *
     * @param callback provides interaction with the client
     */
    public static void start(@NonNull final Context context, @NonNull final IdentificationWorker.Callback callback) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(callback);
        if (worker == null)
            synchronized (Access.class) {
                if (worker == null) worker = new ScanIdentificationWorker(context);
            }
        worker.start(callback);
    }

    public static void stop() {
        synchronized (Access.class) {
            if (worker == null) return;
            worker.stop();
        }
    }
}
