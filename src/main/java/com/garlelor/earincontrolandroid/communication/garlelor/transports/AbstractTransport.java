/*
 * Base for byte transports that connect to a Bluetooth device, write raw bytes and report back
 * through one TransportDelegate. Subclasses implement connect, cleanup and write and call the
 * protected did methods. Each of those forwards to the delegate only when one is set and otherwise
 * drops the event. Protocol data reaching sendByteProtocolData goes straight to
 * writeTransportData.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.transports;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.garlelor.earincontrolandroid.utils.patterns.protocol.ByteProtocolBody;

import java.util.Arrays;

public abstract class AbstractTransport implements ByteProtocolBody {
    private static final String TAG = AbstractTransport.class.getSimpleName();

    /**
     * Used only as the toString result and in the creation log.
     */
    private String identity;

    /**
     * Null until setDelegate is called, and events raised before then are lost.
     */
    private TransportDelegate delegate;

    public AbstractTransport(String identity) {
        this.identity = identity;
        this.delegate = null;

        Log.d(TAG, "Created transport with id; " + identity);
    }

    public void setDelegate(TransportDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Passes the caller's array to the delegate as it stands, on whatever thread the subclass
     * calls from.
     */
    protected void didReceiveData(byte[] data) {
        Log.d(TAG, "Transport did receive data; " + Arrays.toString(data));
        if(delegate != null) {
            delegate.transportReceivedData(this, data);
        }
    }

    protected void didSucceedWithConnection() {
        if(delegate != null) {
            delegate.transportConnected(this);
        }
    }

    protected void didFailWithConnection(Exception x) {
        if(delegate != null) {
            delegate.transportFailedToConnected(this, x);
        }
    }

    protected void didDisconnect() {
        if(delegate != null) {
            delegate.transportDisconnected(this);
        }
    }

    abstract public void connectTransport(BluetoothDevice peripheral) throws Exception;

    abstract public void cleanupTransport() throws Exception;

    abstract public void writeTransportData(byte[] data) throws Exception;

    public String toString() {
        return identity;
    }

    // ByteProtocol body

    @Override
    public void sendByteProtocolData(String protocolIdentity, byte[] data) throws Exception {
        // protocolIdentity is ignored, so every protocol goes over the same transport write, and
        // any exception from the subclass reaches the caller.
        Log.d(TAG, "Sendind protocol data -> delegate to impl. class transport");
        writeTransportData(data);
    }

    abstract public String connectedDeviceAddress();

    abstract public BluetoothDevice currentDevice();

}
