/*
 * Keeps one process-wide Application object in a static field, set in onCreate, through which
 * other code shares the Bluetooth connection and the name of the firmware update file; getInstance
 * returns null until Android has run onCreate.
 */
package com.dralalin.app;

import android.app.Application;

import com.dralalin.connection.BluetoothConnection;

/**
 * 应用实例，保存蓝牙连接与升级文件名
 */
public class CBApplication extends Application {
    private static CBApplication instance;
    private BluetoothConnection connection;
    private String fileNameForUpdate;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CBApplication getInstance() {
        return instance;
    }

    public BluetoothConnection getConnection() {
        return connection;
    }

    public void setConnection(BluetoothConnection connection) {
        this.connection = connection;
    }

    public String getFileNameForUpdate() {
        return fileNameForUpdate;
    }

    public void setFileNameForUpdate(String fileNameForUpdate) {
        this.fileNameForUpdate = fileNameForUpdate;
    }
}
