/*
 * Hands out the input and output streams of a BluetoothSocket that must first be given through
 * setBluetoothSocket; before that both getters throw NullPointerException.
 */
package com.dralalin.connection;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 蓝牙连接，提供与刷卡器通信的输入输出流
 */
public class BluetoothConnection {
    private BluetoothSocket bluetoothSocket;

    public void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
    }

    public InputStream getInputStream() {
        // An IOException here is printed and turned into null, whereas getOutputStream lets it
        // propagate, so callers of this getter must check for null.
        try {
            return bluetoothSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return bluetoothSocket.getOutputStream();
    }
}
