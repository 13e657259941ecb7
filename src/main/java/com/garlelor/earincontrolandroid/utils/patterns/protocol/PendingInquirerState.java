/*
 * Lists the states an inquiry moves through, from waiting to one of four outcomes.
 */
package com.garlelor.earincontrolandroid.utils.patterns.protocol;

/**
 * States of a pending inquiry; it leaves PENDING once confirmed, failed, crashed or timed out.
 */
public enum PendingInquirerState {
    PENDING,
    CONFIRMED,
    FAILED,
    CRASHED,
    TIMED_OUT
}
