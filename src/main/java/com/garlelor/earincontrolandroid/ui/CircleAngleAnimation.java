/*
 * Animates a BatteryView's arc from its current angle to the angle for a percentage, where 100
 * maps to 360 degrees. Each frame stores the interpolated angle rounded to a whole number. For
 * example, going from 90 to a 50 percent target of 180, the frame at interpolatedTime 0.5 sets
 * 135.
 */
package com.garlelor.earincontrolandroid.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation {

    private BatteryView battery;

    private float oldAngle;
    private float newAngle;

    public CircleAngleAnimation(BatteryView battery, float percentage) {
        // The start angle is read when the animation is built, not when it starts running.
        this.oldAngle = battery.getAngle();
        this.newAngle = (percentage/100)*360;
        this.battery = battery;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
        battery.setAngle(Math.round(angle));
        battery.requestLayout();
    }

}
