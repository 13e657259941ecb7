package com.garlelor.earincontrolandroid.communication.garlelor.cap;

/**
 * Protocol for a delegate to the {@link CommandAsciiProtocol}. The class
 * is responsible for forwarding parse events to the delegate.
 */
public interface CommandAsciiProtocolDelegate {
    /**
     * Called upon the successful parsing of a message
     *
     * @param preamble   ASCII string encoding of the preamble for the message
     * @param binaryData Binary data of the message, if any
     * @param ending     ASCII string encoding of the ending received with the message
     */
    void parsedCommandAsciiProtocolEvent(String preamble, byte[] binaryData, String ending);
}
