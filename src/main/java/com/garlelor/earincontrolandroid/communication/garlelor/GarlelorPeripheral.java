package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

/**
 * One scan entry per device, kept in GarlelorScanController.garlelorDevices and keyed by address. The
 * Boolean fields stay null until assigned, and unboxing a null Boolean throws.
 */
public class GarlelorPeripheral {

    public BluetoothDevice peripheral;
    public String RSSI;
    public Boolean connected;
    public String serial;
    public Boolean paired;
    public Boolean connecting;
    public Date lastUpdate; //Timeout mechanism

    public GarlelorPeripheral (){

    }

    public GarlelorPeripheral (BluetoothDevice peripheral, String RSSI, String serial, Boolean connecting, Boolean paired, Boolean connected, Date lastUpdate){
        this.peripheral = peripheral;
        this.RSSI = RSSI;
        this.serial = serial;
        this.connecting = connecting;
        this.paired = paired;
        this.connected = connected;
        this.lastUpdate = lastUpdate;
    }
}
