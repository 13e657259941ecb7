/*
 * Frames ASCII commands as "<COMMAND>[<payload>];", sends them through the base byte protocol and
 * waits up to a timeout for the reply. Incoming bytes are split into messages using the data-block
 * parser. Each message is then routed by processMessage either to the pending inquirer whose
 * command equals its preamble or to the delegate as an event. processFinishedInquirer turns the
 * inquirer's final state into the returned bytes or an exception.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.cap;

import android.util.Log;

import com.garlelor.earincontrolandroid.utils.ByteBuffer;
import com.garlelor.earincontrolandroid.utils.patterns.protocol.AbstractByteProtocol;
import com.garlelor.earincontrolandroid.utils.patterns.protocol.ByteProtocolBody;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * ASCII command protocol. A request is sent as {@code <COMMAND>[<payload>];}; a message from the
 * device reads {@code <PREAMBLE>[<data>]<ending>;}. A message whose preamble matches a pending
 * inquiry answers it, confirming it when the ending is empty or OK and failing it otherwise. Any
 * other message is an event for the delegate.
 */
public class CommandAsciiProtocol extends AbstractByteProtocol<CommandAsciiProtocolPendingInquirer> {
    private static final String TAG = CommandAsciiProtocol.class.getSimpleName();

    /**
     * Used by the overloads that take no timeout.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 5000;
    private static final String ENDING_OK = "OK";

    private CommandAsciiProtocolDelegate delegate;
    /**
     * Finds where a bracketed data block ends, given everything after '['. A negative result means
     * the block is not complete yet, and getDataBlock returns the block it found last.
     */
    private CommandAsciiProtocolDataBlockParser dataBlockParser = new CommandAsciiProtocolNestedDataBlockParser();

    public CommandAsciiProtocol(String identity, ByteProtocolBody body) {
        super(identity, body);
    }

    public void setDelegate(CommandAsciiProtocolDelegate delegate) {
        this.delegate = delegate;
    }

    public byte[] inquire(String command) throws Exception {
        return inquire(command, null, DEFAULT_TIMEOUT_MILLIS);
    }

    public byte[] inquire(String command, byte[] payload) throws Exception {
        return inquire(command, payload, DEFAULT_TIMEOUT_MILLIS);
    }

    public byte[] inquire(String command, long timeoutMillis) throws Exception {
        return inquire(command, null, timeoutMillis);
    }

    /**
     * For example, command "VOL" with payload "3" is sent as "VOL[3];".
     */
    private byte[] inquire(String command, byte[] payload, long timeoutMillis) throws Exception {
        ByteBuffer request = new ByteBuffer();
        request.append((command + "[").getBytes());
        request.append(payload);
        request.append("];".getBytes());
        // The inquirer is keyed by the bare command, so a reply whose preamble is the same word
        // resolves it.
        return inquire(new CommandAsciiProtocolPendingInquirer(command, request.getAllBytes()), timeoutMillis);
    }

    /**
     * Handles every whole message in the buffer; a partial one is left for the next packet.
     */
    @Override
    protected int processResponseData(ByteBuffer responseBuffer) throws Exception {
        // The return value is the count of leading bytes handled. Bytes after it, such as half a
        // message, stay for the next call.
        byte[] bytes = responseBuffer.getAllBytes();
        int consumed = 0;
        while (true) {
            int start = consumed;
            // Whitespace between messages is skipped and counted as consumed.
            while (start < bytes.length && Character.isWhitespace(bytes[start])) {
                start++;
            }
            int open = indexOf(bytes, '[', start);
            int end = indexOf(bytes, ';', start);
            if (open < 0 && end < 0) {
                // White space only, or a preamble still waiting for its data block
                return start;
            }
            // A ';' before any '[' ends a message with no data block. For example, "ERR;VOL[3];"
            // drops "ERR" and goes on to "VOL[3];".
            if (open < 0 || (end >= 0 && end < open)) {
                // A message without data block cannot be parsed, drop it
                Log.w(TAG, "Dropping malformed message: " + new String(bytes, start, end - start));
                consumed = end + 1;
                continue;
            }
            // The parser sees only the bytes after '[', so its result is an offset from open + 1.
            int blockLength = dataBlockParser.findDataBlock(Arrays.copyOfRange(bytes, open + 1, bytes.length));
            if (blockLength < 0) {
                return start;
            }
            // close is the index of the block's last byte. With "VOL[3]OK;" and a block length of
            // 1, open is 3 and close is 5.
            int close = open + 1 + blockLength;
            // Searching again from close means a ';' inside the data block cannot end the message
            // too early.
            end = indexOf(bytes, ';', close);
            if (end < 0) {
                return start;
            }
            String preamble = new String(bytes, start, open - start).trim();
            // Whatever lies between the block and ';' is the ending. In the example above it is
            // bytes 6 to 7, "OK".
            String ending = new String(bytes, close + 1, end - close - 1).trim();
            consumed = end + 1;
            processMessage(preamble, dataBlockParser.getDataBlock(), ending);
        }
    }

    private void processMessage(String preamble, byte[] data, String ending) {
        // The preamble is already trimmed, so padding around the command word does not stop a
        // match.
        CommandAsciiProtocolPendingInquirer inquirer = findPendingByteInquirer(preamble.getBytes());
        if (inquirer != null) {
            // The ending is compared ignoring case, so "ok" also confirms. Any other text fails
            // the inquiry and becomes its comment.
            if (ending.isEmpty() || ending.equalsIgnoreCase(ENDING_OK)) {
                inquirer.confirm(data, ending);
            } else {
                inquirer.fail(ending);
            }
        } else if (delegate != null) {
            // When no delegate is set, unsolicited messages are silently discarded.
            delegate.parsedCommandAsciiProtocolEvent(preamble, data, ending);
        }
    }

    /**
     * Byte-wise search starting at from; returns -1 when the character is absent.
     */
    private static int indexOf(byte[] bytes, char c, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected byte[] processFinishedInquirer(CommandAsciiProtocolPendingInquirer completedInquirer) throws Exception {
        // Timeouts throw TimeoutException, separate from failures, so callers can tell a silent
        // device from a rejected command.
        switch (completedInquirer.getState()) {
            case CONFIRMED:
                return completedInquirer.getResponse();
            case FAILED:
                throw new Exception("Command " + completedInquirer.getCommand() + " failed: " + completedInquirer.getComment());
            case TIMED_OUT:
                throw new TimeoutException("Command " + completedInquirer.getCommand() + " timed out");
            default:
                throw new Exception("Command " + completedInquirer.getCommand() + " crashed");
        }
    }
}
