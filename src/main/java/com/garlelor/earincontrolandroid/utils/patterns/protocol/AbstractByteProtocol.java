package com.garlelor.earincontrolandroid.utils.patterns.protocol;

import com.garlelor.earincontrolandroid.utils.ByteBuffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A byte protocol specific implementation. Implements an abstract protocol that deals with bytes
 * which is serialized from another type.
 */
public abstract class AbstractByteProtocol<T extends PendingByteInquirer> {

    private String identity;
    private ByteProtocolBody body;

    /**
     * Holds inquiries that have been registered but not yet finished, in the order they were
     * started. Callers add and remove them on their own threads while the receiving thread looks
     * them up, so the list is safe for concurrent use.
     */
    private List<T> pendingInquiries;
    private ByteBuffer responseBuffer;

    /**
     * Constructor
     *
     * @param identity    Identity of the device which resources will be used.
     * @param body        Byte protocol body to use within.
     */
    public AbstractByteProtocol(String identity, ByteProtocolBody body) {
        this.body = body;
        this.identity = identity;

        this.pendingInquiries = new CopyOnWriteArrayList<>();

        this.responseBuffer = new ByteBuffer();
    }

    /**
     * Fetch assigned protocol identity. Keep in mind that this identity might not correspond to
     * the real identity of the device being used for the protocol.
     *
     * @return Assigned protocol identity.
     */
    public String getIdentity() {
        return this.identity;
    }

    /**
     * Add received data to the protocol. Received data will appended to a stored response buffer
     * and processed immediately.
     *
     * @param receivedData                Response data to analyze.
     * @return								Number of bytes consumed in the process.
     * @throws Exception					Exception if processing of data was unsuccessful.
     */
    public int addResponseData(byte[] receivedData) throws Exception {
        this.responseBuffer.append(receivedData);
        // The subclass sees the whole accumulated buffer, not just the new bytes. The returned
        // count is dropped from the front, so a partial response waits for more data. If
        // processing throws, the appended bytes stay buffered.
        int nbrOfConsumedBytes = this.processResponseData(this.responseBuffer);
        this.responseBuffer.skip(nbrOfConsumedBytes);
        return nbrOfConsumedBytes;
    }

    /**
     * Reset protocol.
     */
    public void reset() {
        this.responseBuffer.reset();
    }

    /**
     * Process received data.
     *
     * @param responseBuffer			The buffer that holds received data.
     * @return 							Number of consumed bytes.
     * @throws Exception				Exception if processing of data was unsuccessful.
     */
    protected abstract int processResponseData(ByteBuffer responseBuffer) throws Exception;

    /**
     * Determine what pending inquiry that matches the supplied bytes.
     *
     * @param testBytes					Bytes to test.
     * @return 							Matching pending inquirer, if any.
     */
    protected T findPendingByteInquirer(byte[] testBytes) {
        // The first match in insertion order wins, so of two inquirers with overlapping
        // identifiers the older one gets the response. Returns null when none matches.
        for (T inquirer : pendingInquiries) {
            if (inquirer.match(testBytes)) {
                return inquirer;
            }
        }
        return null;
    }

    /**
     * Process an inquiry.
     *
     * @param inquirer					Inquirer which will do the process.
     * @param timeout					Timeout time for the inquiry
     * @throws Exception				Exception if processing of data was unsuccessful.
     */
    protected byte[] inquire(T inquirer, long timeout) throws Exception {
        // Registered before sending so a response arriving before awaitCompletion starts can still
        // be matched.
        this.pendingInquiries.add(inquirer);

        try {
            this.body.sendByteProtocolData(this.identity, inquirer.getData());
            inquirer.awaitCompletion(timeout);
        } catch (Exception x) {
            // Send or wait failures are not rethrown; the inquirer is marked CRASHED and
            // processFinishedInquirer decides whether to throw.
            inquirer.crash();
        }

        // Removed in every outcome, so later responses no longer match this inquirer.
        this.pendingInquiries.remove(inquirer);

        return this.processFinishedInquirer(inquirer);
    }

    /**
     * Do an abstract assessment of the pending inquiry that completed (normally or timed out and
     * returned response (confirmed) bytes to return to the original caller.
     * Throw exception if the overlying protocol deemed it appropriate.
     *
     * @param completedInquirer					The pending inquirer that was completed and should be assessed.
     * @return									Response bytes for call
     * @throws Exception						Exception thrown if protocol should abort due to problematic inquiries.
     */
    protected abstract byte[] processFinishedInquirer(T completedInquirer) throws Exception;
}
