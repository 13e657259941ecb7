package com.garlelor.earincontrolandroid.utils.patterns.protocol;

/**
 * Body that does the actual talk with a lower protocol level.
 * This interface is used to communicate generically with a low level protocol.
 */
public interface ByteProtocolBody {

    /**
     * Send supplied data to a lower level protocol.
     *
     * @param identity			Identity of the device to be used.
     * @param data              Data to send.
     */
    void sendByteProtocolData(String identity, byte[] data) throws Exception;

}
