/*
 * Plain mutable holder pairing a left/right flag with a remote address string. It does no
 * validation, and the values start as false and null.
 */
package com.garlelor.earincontrolandroid.models;

public class PeerConfigurationData {

    private boolean isLeft;
    private String remoteBudAddress;

    public boolean getIsLeft() {
        return isLeft;
    }

    public void setIsLeft(boolean left) {
        isLeft = left;
    }

    public String getRemoteBudAddress() {
        return remoteBudAddress;
    }

    public void setRemoteBudAddress(String remoteBudAddress) {
        this.remoteBudAddress = remoteBudAddress;
    }

}
