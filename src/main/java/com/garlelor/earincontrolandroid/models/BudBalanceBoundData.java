/*
 * Plain holder for the two bounds. MainActivity builds it from UserInfo on connect and clamps each
 * side's step to the range between min and max.
 */
package com.garlelor.earincontrolandroid.models;

/**
 * Lowest and highest volume trim the buds accept, in balance steps.
 */
public class BudBalanceBoundData {

    private int min;
    private int max;

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
