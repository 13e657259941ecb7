package com.garlelor.earincontrolandroid.utils.patterns.communicator;

/**
 * A generic communication interface class. Contains and handles generic communication methods
 * for the implemented communication method. This class does not implement any communication
 * tool or method, so in order to get the communication to work, a real communicator must be
 * implemented.
 */
public abstract class AbstractCommunicator {

    private String identity;
    private String command;
    private boolean connected;
    /**
     * The default of 0 means a single connect attempt with no retries.
     */
    private int nbrOfConnectRetries;

    /**
     * Constructor
     *
     * @param identity An optional identity for the communicator.
     */
    public AbstractCommunicator(String identity) {
        // May be null; a null identity makes getIdentity try to extract one from the communicator.
        this.identity = identity;
        this.command = null;

        this.connected = false;
        this.nbrOfConnectRetries = 0;
    }

    /**
     * Fetch number of connect retries that should be performed before throwing a connection
     * exception.
     *
     * @return Number of configured connection retries.
     */
    public int getNbrOfConnectRetries() {
        return this.nbrOfConnectRetries;
    }

    /**
     * Set number of connect retries that should be performed before throwing a connection
     * exception.
     *
     * @param nbrOfRetries Number of connection retries.
     */
    public void setNbrOfConnectRetries(int nbrOfRetries) {
        this.nbrOfConnectRetries = nbrOfRetries;
    }

    /**
     * Set a communication command. This command will be treat as an identifier for the
     * connected communicator, and can be used at several places in the implementation.
     *
     * @param command Identifier for the communicator.
     */
    public void setCommunicatorCommand(String command) {
        this.command = command;
    }

    /**
     * Fetch assigned communicator command (which is usually an identifier).
     *
     * @return The assigned communicator command.
     */
    public String getCommunicatorCommand() {
        return this.command;
    }

    /**
     * Base connect method. Checks for connection state and delegates to implementation class.
     * This method properly handles the connection state and connection retries.
     *
     * @throws Exception if no successful connection has been made.
     */
    public void connect() throws Exception {
        Exception lastReceivedConnectException = null;

        // Attempts are retries plus one: with 2 retries, connectCommunicator runs up to 3 times. A
        // negative value still gives exactly one attempt, since the do-while body runs before the
        // check.
        int retriesLeft = nbrOfConnectRetries;
        do {
            try {
                connectCommunicator();
                connected = true;

            } catch (Exception x) {
                lastReceivedConnectException = x;
                connected = false;
            }

        } while (!connected && --retriesLeft >= 0);

        if (!connected) {
            if (lastReceivedConnectException == null) {
                lastReceivedConnectException = new Exception("Connect operation failed");
            }
            // Only the most recent failure is thrown; earlier attempt failures are discarded.
            throw lastReceivedConnectException;
        }
    }

    /**
     * Base disconnect method. Checks for connection state and delegates to implementation class.
     *
     * @throws Exception if no successful disconnection has been made.
     */
    public void disconnect() throws Exception {
        // Does nothing when not connected, so disconnectCommunicator is not called for a
        // connection that never opened. If it throws, the state stays connected.
        if (this.isConnected()) {
            disconnectCommunicator();
            connected = false;
        }
    }

    /**
     * Checks if the communicator is connected.
     *
     * @return True if the communicator is connected.
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Method for setting the communicator identity.
     *
     * @param identity Communicator identity to set
     */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * Method for fetching the identity from the communicator. This method also caches the fetched
     * identity, so that the communicator won't need to be called several times.
     *
     * @return String 			Identity from the communicator.
     */
    public String getIdentity() {
        // A cached identity, including one set by the constructor or setIdentity, skips extraction
        // and never opens a connection.
        if (this.identity != null) {
            // Identity is already known, just return it
            return this.identity;
        }
        // Try to extract identity
        if (this.isConnected()) {
            // The communicator is already connected, using this connection to get identity
            try {
                this.identity = extractCommunicatorIdentity();
            } catch (Exception x) {
                // A failed extraction leaves the identity null, so the next call tries again;
                // callers must handle a null result.
                this.identity = null;
            }
        } else {
            // Opens a temporary connection only for the extraction and always closes it again, so
            // the communicator ends up disconnected.
            try {
                // Not connected, connecting prior determining identity will be made
                connect();
                this.identity = extractCommunicatorIdentity();
            } catch (Exception x) {
                this.identity = null;
            } finally {
                try {
                    // Runs even when connect failed; disconnect then does nothing because the
                    // state is not connected.
                    disconnect();
                } catch (Exception x) {
                    // Nothing needs to be done here
                }
            }
        }
        return this.identity;
    }

    /**
     * Reset locally stored identity; following identity queries will instead need to call to
     * extracting method.
     */
    public void resetIdentity() {
        this.identity = null;
    }

    /**
     * Implementation method for connect operations.
     *
     * @throws Exception if no successful connection has been made.
     */
    protected abstract void connectCommunicator() throws Exception;

    /**
     * Implementation method for disconnect operations.
     *
     * @throws Exception if no successful disconnection has been made.
     */
    protected abstract void disconnectCommunicator() throws Exception;

    /**
     * Implementation method that determines the identity which will be used as identifier of the
     * communicator.
     *
     * @throws Exception if extraction of the device identity fails.
     */
    protected abstract String extractCommunicatorIdentity() throws Exception;

}
