package com.garlelor.earincontrolandroid.utils.patterns.protocol;

/**
 * A pending serial protocol inquiry. Holds serial specific data, such as data to send and byte
 * matching methods.
 */
public class PendingByteInquirer extends PendingInquirer {

    private byte[] identifier, data;
    private byte[] response;

    /**
     * Constructor
     * @param identifier		Identifier to use when determining if an response is an answer to the inquiry.
     * @param data				Data to send to begin and do the inquiry
     */
    public PendingByteInquirer(byte[] identifier, byte[] data) {
        this.identifier = identifier;
        this.data = data;
        this.response = null;
    }

    /**
     * Match supplied test bytes with pending inquirer identifier bytes.
     *
     * @param testBytes				Bytes to test.
     * @return						True upon positive match between the bytes.
     */
    public boolean match(byte[] testBytes) {
        // Prefix match: identifier {0x01, 0x02} matches {0x01, 0x02, 0x7F} but not {0x01}. An
        // empty identifier matches any non-null bytes.
        if (this.identifier != null) {
            if (testBytes == null || testBytes.length < identifier.length) {
                return false;
            } else {
                for (int i = 0; i < this.identifier.length; ++i) {
                    if (this.identifier[i] != testBytes[i]) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            // A null identifier matches only null test bytes.
            if (testBytes != null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Get the serial identifier instance.
     *
     * @return Identifier bytes.
     */
    public byte[] getIdentifier() {
        return this.identifier;
    }

    /**
     * Get the serial inquiry data.
     *
     * @return Inquiring data.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Get the serial inquiry response.
     *
     * @return Inquiry response.
     */
    public byte[] getResponse() {
        return this.response;
    }

    /**
     * Check if pending inquirer has response bytes. Will then try to return with the
     * confirmed response back to upper level.
     *
     * @return True if the inquirer has response data.
     */
    public boolean hasResponse() {
        // An empty response array counts as no response.
        if (this.response != null && this.response.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Confirm inquiry (extended)
     */
    @Override
    public void confirm() {
        // Confirming without data leaves the response null, so hasResponse returns false.
        this.confirm(null);
    }

    /**
     * Confirm inquiry (extended)
     */
    public void confirm(byte[] response) {
        // Stores the response, which may be null, before marking the inquiry CONFIRMED, so a
        // waiter that sees the new state also sees the response.
        this.response = response;
        super.confirm();
    }

}
