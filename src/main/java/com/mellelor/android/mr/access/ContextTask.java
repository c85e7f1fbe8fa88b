/*
 * Defines work that computes a value from a supplied Android Context.
 */
package com.mellelor.android.mr.access;

import android.content.Context;

abstract class ContextTask<V> {
    public abstract V perform(final Context context);
}
