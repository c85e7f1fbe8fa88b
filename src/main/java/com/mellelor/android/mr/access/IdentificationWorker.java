package com.mellelor.android.mr.access;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Defines an interface that can be either started or stopped. Clients of such a thread can be notified
 * of the various events related to the execution of this thread.
 */
@Keep
public interface IdentificationWorker extends AutoCloseable {
    /**
     * Starts this worker, making events available for the given callback.
     *
     * @param callback receiver of the events produced by this worker.
     */
    void start(@NonNull Callback callback);

    /**
     * Sends a signal to the worker to stop as soon as possible.
     */
    void stop();

    /**
     * Defines communication between this worker and its client.
     */
    @Keep
    interface Callback {

        /**
         * Invoked by the worker to get a key for the given identifier in order to decrypt the received data.
         *
         * @param identifier identifier from the received translation.
         * @return a key that can be used to decrypt received data or <code>null</code> if encrypted data is not recognized
         */
        byte[] getKey(byte[] identifier);

        /**
         * Invoked by the worker to ask if the client is in the foreground.
         * This can be used to start an interaction with the client.
         *
         * @return <code>true</code> if the client is in the foreground (active state).
         */
        boolean isInForeground();

        /**
         * Reports the given event to the client.
         *
         * @param data additional information about this event
         * @param code event code
         * @param id   event id
         */
        void onIdentificationEvent(Bundle data, int code, int id);

        /**
         * Invoked if the identification session was not started due to some error.
         *
         * @param code error code
         */
        void onScanFailed(int code);

        /**
         * Returns an identifier to be used for the given received present.
         *
         * @param present encoded data received from the contact server.
         * @return a byte array containing the identifier for the data from the given present or <code>null</code> if not recognized.
         */
        byte[] getIdentifier(final Bundle present);
    }

    /*
        Events triggered during the identification.
     */

    /**
     * Identification is impossible on this device.
     */
    int EVENT_CODE_IDENTIFICATION_IMPOSSIBLE = 1;

    /**
     * Identification is about to be started.
     */
    int EVENT_CODE_IDENTIFICATION_BEGIN = EVENT_CODE_IDENTIFICATION_IMPOSSIBLE + 1;

    /**
     * Identification session has finished.
     */
    int EVENT_CODE_IDENTIFICATION_DONE = EVENT_CODE_IDENTIFICATION_BEGIN + 1;

    /*
        Subcodes used for the EVENT_CODE_IDENTIFICATION_IMPOSSIBLE code.
     */

    /**
     * Identification issue code: the device is not secure.
     */
    int STATUS_IMPOSSIBLE_DEVICE_NOT_SECURE = 1;
}
