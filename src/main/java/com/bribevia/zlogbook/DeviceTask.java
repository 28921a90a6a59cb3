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
 * Runs one of three actions, chosen by kind. What target, prompt, view and package_ hold depends
 * on the branch taken.
 */
public final class DeviceTask implements Runnable {

    // Selects which action this task performs.
    public final int kind;
    public final Object target;
    public final Object prompt;
    public final Object view;
    public final Object package_;

    /**
     * The argument order differs from the field order: kind comes last.
     */
    public DeviceTask(Object target, Object prompt, Object view, Object package_, int kind) {
        this.kind = kind;
        this.target = target;
        this.prompt = prompt;
        this.view = view;
        this.package_ = package_;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Object data = this.prompt;
                Object view = this.view;
                MainActivity.startServiceSession(activity, (ProgressDialog) data, (BluetoothDeviceData) view, (MessageReceiverService) this.package_);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                Object data = this.prompt;
                Object view = this.view;
                MainActivity.resumeServiceSession(activity, (ProgressDialog) data, (BluetoothDeviceData) view, (MessageReceiverService) this.package_);
                return;
            }
            // Any kind other than 0 or 1 starts a BLE scan. Here target is the scanner, prompt the
            // filters, view the settings and package_ the callback.
            default: {
                BluetoothLeScanner scanner = (BluetoothLeScanner) this.target;
                Object filters = this.prompt;
                Object settings = this.view;
                Object callback = this.package_;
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
