/*
 * Receives a transport's connection outcome, its disconnection and its incoming bytes, each call
 * naming the transport that raised it.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.transports;

public interface TransportDelegate {
    void transportConnected(AbstractTransport transport);

    void transportDisconnected(AbstractTransport transport);

    void transportFailedToConnected(AbstractTransport transport, Exception causedBy);

    void transportReceivedData(AbstractTransport transport, byte[] data);
}
