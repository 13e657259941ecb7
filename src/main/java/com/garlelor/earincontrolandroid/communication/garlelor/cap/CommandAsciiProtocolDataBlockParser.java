package com.garlelor.earincontrolandroid.communication.garlelor.cap;

/**
 * Used by CommandAsciiProtocol to locate and return binary data blocks inside received response
 * bytes.
 */
public interface CommandAsciiProtocolDataBlockParser {

    /**
     * Special interface used by {@link CommandAsciiProtocol} to fetch data through an assigned parser interface
     * @return Byte block received as "binary" response data
     */
    byte [] getDataBlock();

    /**
     * Provided a buffer of bytes, the parser looks for a data block in it
     * @param buffer bytes to search
     * @return result of the search for the data block
     */
    int findDataBlock (final byte [] buffer);
}
