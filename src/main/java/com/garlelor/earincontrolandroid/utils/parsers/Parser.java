/*
 * Holds only a log tag constant; the class has no other members.
 */
package com.garlelor.earincontrolandroid.utils.parsers;

public class Parser {
    private static final String TAG = Parser.class.getSimpleName();
}
