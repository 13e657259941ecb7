/*
 * Plain holder sent by MainActivity.updateBalance, which sets at most one side to a nonzero step
 * before clamping.
 */
package com.garlelor.earincontrolandroid.models;

/**
 * Left and right volume trim of the buds, in balance steps.
 */
public class BudBalanceData {

    private int left;
    private int right;

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }
}
