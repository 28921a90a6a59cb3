package com.bribevia.zlogbook.bluetooth;

/**
 * State of the Bluetooth connection to the buoy
 */
public enum BluetoothStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    /**
     * Bluetooth logged in: set when the password reply starts with ":FF,50,01".
     */
    LOGGED_IN
}
