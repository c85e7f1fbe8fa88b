/*
 * Supplies the Bluetooth LE scan filter list by delegating to ScanFilterFactory with one fixed set
 * of arguments.
 */
package com.mellelor.android.mr.access;

import android.bluetooth.le.ScanFilter;

import com.mellelor.android.mr.contract.scan.ScanFilterFactory;

import java.util.ArrayList;

final class ScanFilters {
    static ArrayList<ScanFilter> buildScanFilters() {
        return ScanFilterFactory.buildScanFilters(null, null, null, false, false, false, true, null, null);
    }
}
