package com.bribevia.zlogbook;

import android.app.ProgressDialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.services.MessageReceiverService;

import java.util.List;

/**
 * Runs one of three actions, chosen by kind. What target, first, second and third hold depends
 * on the branch taken.
 */
public final class DeviceTask implements Runnable {

    // Selects which action this task performs.
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The argument order differs from the field order: kind comes last.
     */
    public DeviceTask(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                MainActivity.startServiceSession(activity, (ProgressDialog) this.first, (BluetoothDeviceData) this.second, (MessageReceiverService) this.third);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                MainActivity.resumeServiceSession(activity, (ProgressDialog) this.first, (BluetoothDeviceData) this.second, (MessageReceiverService) this.third);
                return;
            }
            // Any kind other than 0 or 1 starts a BLE scan. Here target is the scanner, first the
            // filters, second the settings and third the callback.
            default: {
                BluetoothLeScanner scanner = (BluetoothLeScanner) this.target;
                Object filters = this.first;
                Object settings = this.second;
                Object callback = this.third;
                // Catching these exceptions keeps run from throwing. The caller then gets no sign
                // that the scan never began, and the callback simply receives nothing.
                try {
                    scanner.startScan((List<ScanFilter>) filters, (ScanSettings) settings, (ScanCallback) callback);
                }
                catch (IllegalStateException | NullPointerException | SecurityException ignored) {
                    // Scan start failures are ignored.
                }
                return;
            }
        }
    }
}
