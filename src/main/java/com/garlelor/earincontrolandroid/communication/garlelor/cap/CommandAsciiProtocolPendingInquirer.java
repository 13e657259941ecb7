package com.garlelor.earincontrolandroid.communication.garlelor.cap;

import com.garlelor.earincontrolandroid.utils.patterns.protocol.PendingByteInquirer;

public class CommandAsciiProtocolPendingInquirer extends PendingByteInquirer {

    private String comment;

    public CommandAsciiProtocolPendingInquirer(String command, byte[] data) {
        super(command.getBytes(), data);
        comment = null;
    }

    /**
     * Decodes with the default charset, which matches the encoding used in the constructor.
     */
    public String getCommand() {
        return new String(getIdentifier());
    }

    public String getComment() {
        return comment;
    }

    public void fail(String comment) {
        this.comment = comment;
        super.fail();
    }

    public void confirm(byte[] data, String comment) {
        // As in fail, the comment is stored before the state changes, so a waiter sees it.
        this.comment = comment;
        super.confirm(data);
    }
}
