/*
 * Animates a BatteryView's arc from zero up to the angle for a percentage, where 100 maps to 360
 * degrees, whatever angle the view held before. For example, 25 percent targets 90, and the frame
 * at interpolatedTime 0.5 sets 45.
 */
package com.garlelor.earincontrolandroid.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleLoadingAnimation extends Animation {

    private BatteryView battery;

    private float oldAngle = 0f;
    private float newAngle;

    public CircleLoadingAnimation(BatteryView battery, float percentage) {
        this.newAngle = (percentage/100)*360;
        this.battery = battery;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
        // The angle is rounded to a whole number before it is stored on the view.
        battery.setAngle(Math.round(angle));
        battery.requestLayout();
    }

}
