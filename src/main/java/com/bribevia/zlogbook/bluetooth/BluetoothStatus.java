package com.bribevia.zlogbook.bluetooth;

/**
 * State of the Bluetooth connection to the buoy
 */
public enum BluetoothStatus {
    DISCONNECTED,
    CONNECTING,
    /**
     * LOGGED_IN is set when the password reply starts with ":FF,50,01".
     */
    CONNECTED,
    ///Bluetooth logged in
    LOGGED_IN
}
