package com.garlelor.earincontrolandroid.utils.patterns.communicator;

import com.garlelor.earincontrolandroid.utils.ByteBuffer;

/**
 * Abstract implementation of an AbstractCommunicator that implements byte methods thread safe
 * using a buffer. To get the communicator to work, extended classes should use the main byte
 * processing method within the communicator when new data has arrived. Sending of data should be
 * implemented according to each implementation, as the send methods may throw checked exceptions.
 */
public abstract class AbstractBufferedByteCommunicator extends AbstractCommunicator {

    /**
     * Accessed only from synchronized methods, so appends and consumption from different threads
     * do not interleave.
     */
    private ByteBuffer buffer;

    /**
     * Constructor.
     */
    public AbstractBufferedByteCommunicator(String identity) {
        super(identity);
        buffer = new ByteBuffer();
    }

    /**
     *
     * @return int				Number of consumed bytes.
     */
    protected abstract int processBufferedBytes(byte[] buffer);


    /**
     * Method to add received bytes to the internal buffer. When this method is invoked, the
     * processBufferedBytes method will also be invoked with all available bytes.
     *
     * @param receivedBytes 	New received data.
     */
    public synchronized void addBytesToBuffer(byte[] receivedBytes) {
        buffer.append(receivedBytes);

        // Keeps handing over the remaining bytes while the subclass consumes some, so one chunk
        // holding several messages is fully processed. It stops when nothing is consumed, leaving
        // a partial message for the next append, or when the buffer is empty.
        while (processBufferedBytes() > 0) {
            if (buffer.size() <= 0) {
                break;
            }
        }
    }

    /**
     * Process the currently buffered bytes. Number of consumed bytes is returned.
     *
     * @return 					Number of consumed bytes.
     */
    public synchronized int processBufferedBytes() {
        byte[] bufferedBytes = buffer.getAllBytes();
        int nbrOfConsumedBytes = processBufferedBytes(bufferedBytes);

        // A zero or negative count leaves the buffer untouched.
        if (nbrOfConsumedBytes > 0) {
            buffer.skip(nbrOfConsumedBytes);
        }
        return nbrOfConsumedBytes;
    }

    /**
     * Retrieve the currently buffered bytes.
     *
     * @return 					All currently buffered bytes.
     */
    public synchronized byte[] getBufferedBytes() {
        return buffer.getAllBytes();
    }

    /**
     * Checks if any bytes are buffered.
     *
     * @return 							True if any bytes are buffered.
     */
    public synchronized boolean hasBufferedBytes() {
        return buffer.size() > 0;
    }

    /**
     * Reset the communicator.
     */
    public synchronized void reset() {
        this.buffer.reset();
    }
}
