package com.garlelor.earincontrolandroid.utils.patterns.protocol;

/**
 * An abstract pending inquirer object that will take care of timeout, state and such. Requires the
 * implementation taking care that the working protocol calls to confirm when the inquiry has been
 * answered.
 */
public abstract class PendingInquirer {

    /**
     * Written by the protocol side through the setters and read by the loop in awaitCompletion;
     * volatile so that the waiting thread sees a change made on the receiving thread.
     */
    private volatile PendingInquirerState state;

    /**
     * Constructor
     */
    public PendingInquirer() {
        this.state = PendingInquirerState.PENDING;
    }

    /**
     * Let the inquirer await the completion of the data exchange. This method will hold as long as
     * the state is pending, that is until the inquiry has been confirmed, failed or crashed.
     * If the state hasn't changed within the timeout span, the inquiry will then timeout.
     *
     * @param timeout			Timeout time.
     */
    public void awaitCompletion(long timeout) {
        // Busy-waits, yielding each pass, until the state leaves PENDING. The timeout is in
        // milliseconds; once the elapsed time exceeds it, the state becomes TIMED_OUT, which ends
        // the loop. A negative timeout expires on the first check.
        long startStamp = System.currentTimeMillis();
        while (this.state == PendingInquirerState.PENDING) {
            Thread.yield();
            if ((System.currentTimeMillis() - startStamp) > timeout) {
                this.timeout();
            }
        }
    }

    /**
     * Fetch inquirer state.
     *
     * @return Current inquirer state.
     */
    public PendingInquirerState getState() {
        return this.state;
    }

    /**
     * Set a timeout for this pending inquirer.
     */
    public void timeout() {
        // The setters change the state unconditionally, so a later call overwrites it; a confirm
        // after a timeout turns TIMED_OUT into CONFIRMED.
        this.state = PendingInquirerState.TIMED_OUT;
    }

    /**
     * Set a failure that has occurred while doing the inquiry.
     */
    public void fail() {
        this.state = PendingInquirerState.FAILED;
    }

    /**
     * Set an error (crashed) that has occurred while doing the inquiry.
     */
    public void crash() {
        this.state = PendingInquirerState.CRASHED;
    }

    /**
     * Confirm that the communication has been successful.
     */
    public void confirm() {
        this.state = PendingInquirerState.CONFIRMED;
    }

}
