/*
 * Draws a battery level as a ring arc that starts at the top and sweeps clockwise by an angle of
 * up to 360°. At or below 72° (20%) the arc is red, otherwise white, and a disconnected state
 * draws a thin grey arc with no background ring. onMeasure sizes the view once and fixes the frame
 * rectangle that onDraw relies on. The static animateChange and the loading methods start view
 * animations that drive the arc over time.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class BatteryView extends View {
    private static final int DEGREE_360 = 360;
    /**
     * Sweep in degrees; 360 is a full ring.
     */
    float angle;
    private float percentage;

    /**
     * Default radius, replaced in onMeasure by a radius based on the view's width.
     */
    int radius = 40;
    int padding = 8;

    private Paint mPaintBackgroundCircle;
    private Paint mPaintNormalBattery;
    private Paint mPaintLowBattery;
    private Paint mPaintDisconnectedBattery;
    private boolean disconnected;

    public BatteryView(Context context) {
        super(context);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaintBackgroundCircle = new Paint();
        mPaintBackgroundCircle.setColor(Color.parseColor("#ffffff"));
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mPaintBackgroundCircle.setStrokeWidth(strokeWidth);
        mPaintBackgroundCircle.setStyle(Paint.Style.STROKE);
        mPaintBackgroundCircle.setAntiAlias(true);

        mPaintNormalBattery = new Paint();
        mPaintNormalBattery.setColor(Color.parseColor("#ffffff"));
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mPaintNormalBattery.setStrokeWidth(strokeWidth);
        mPaintNormalBattery.setStyle(Paint.Style.STROKE);
        mPaintNormalBattery.setAntiAlias(true);

        mPaintLowBattery = new Paint();
        mPaintLowBattery.setColor(Color.parseColor("#EA4335"));
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mPaintLowBattery.setStrokeWidth(strokeWidth);
        mPaintLowBattery.setStyle(Paint.Style.STROKE);
        mPaintLowBattery.setAntiAlias(true);

        mPaintDisconnectedBattery = new Paint();
        mPaintDisconnectedBattery.setColor(Color.parseColor("#656565"));
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
        mPaintDisconnectedBattery.setStrokeWidth(strokeWidth);
        mPaintDisconnectedBattery.setStyle(Paint.Style.STROKE);
        mPaintDisconnectedBattery.setAntiAlias(true);
    }

    RectF frameRectangle;
    /**
     * Set by showLoadingArc; while true, the background ring is not drawn, so only the spinning
     * arc shows.
     */
    boolean isLoading;




    @Override
    protected void onDraw(Canvas canvas) {
        // -90 places the start of the arc at twelve o'clock; drawArc's third argument is a sweep,
        // not an end angle.
        float startAngle = -90;
        float endAngle = angle;
        // A disconnected battery draws only a grey arc, so its sweep alone shows the last level.
        if (disconnected) {
            canvas.drawArc(frameRectangle, startAngle,
                    endAngle, false,
                    mPaintDisconnectedBattery);
        } else {
            if (!isLoading) {
                canvas.drawCircle(frameRectangle.centerX(), frameRectangle.centerY(), radius - padding, mPaintBackgroundCircle);
            }
            // 72° is 20% of 360, the threshold for the low-battery colour.
            if (angle <= 72) {
                canvas.drawArc(frameRectangle, startAngle,
                        endAngle, false,
                        mPaintLowBattery);
            } else {
                canvas.drawArc(frameRectangle, startAngle,
                        endAngle, false,
                        mPaintNormalBattery);
            }
        }
    }

    int iDisplayWidth;
    int iDisplayHeight;

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(iDisplayWidth == 0) {
            iDisplayWidth = MeasureSpec.getSize(widthMeasureSpec);
            iDisplayHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The width is clamped to the height so that the ring fits in a square.
            if (iDisplayWidth > iDisplayHeight) iDisplayWidth = iDisplayHeight;
            int iCenterPoint = iDisplayWidth / 2;
            // radius is 40% of half the width, and a frame made on a zero-width pass is made
            // again. For a width of 200: centre 100, radius 40, height 80, frame (68, 8, 132, 72).
            radius = 40 * iCenterPoint / 100;
            iDisplayHeight = radius * 2;
            if (frameRectangle == null || frameRectangle.isEmpty()) {
                int iTop = padding;
                int iLeft = iCenterPoint - radius + iTop;
                int iRight = iCenterPoint + radius - iTop;
                int iBottom = radius * 2 - iTop;
                Log.d("BatteryView", String.format("Left: %d, Top: %d, Right: %d, Bottom: %d", iLeft, iTop, iRight, iBottom));
                frameRectangle = new RectF(iLeft, iTop, iRight, iBottom);
            }
            this.setMeasuredDimension(iDisplayWidth, iDisplayHeight);
        } else {
            // Later passes keep the current measured width but reuse the height computed on the
            // first pass.
            this.setMeasuredDimension(getMeasuredWidth(),iDisplayHeight);
        }
    }

    public void setPercentage(float percentage) {
        // For example, 25% gives 0.25 × 360 = 90°, a quarter ring.
        angle = (percentage / 100)
                * DEGREE_360;
        invalidate();
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Unlike setPercentage, this does not call invalidate, so the caller decides when to redraw.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setDisconnected(boolean disconnected) {
        // Takes effect at the next draw, because nothing is invalidated here.
        this.disconnected = disconnected;
    }

    public static void animateChange(BatteryView battery, float percentage) {
        animateChange(battery,percentage,false);
    }
    public static void animateChange(BatteryView battery, float percentage, boolean repeat) {
        // Remove here any previous animation on old angle
        battery.clearAnimation();

        CircleAngleAnimation animation = new CircleAngleAnimation(
                battery, percentage);
        animation.setDuration(1000);
        animation.setRepeatMode(0);

        // A repeating change restarts every 1000 ms indefinitely.
        if (repeat) {
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
        }

        battery.startAnimation(animation);
    }

    public void showLoadingArc(BatteryView battery) {
        isLoading = true;
        // 75° sits just above the 72° threshold, so the spinning arc uses the white paint.
        angle = 75;

        // The whole view rotates around its own centre once a second without end, easing in and
        // out on each turn.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,  0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());

        battery.startAnimation(rotate);

    }

    public void showLoadingCircle(BatteryView battery) {
        // Starts a CircleLoadingAnimation toward 100 on the given view, repeating every 1000 ms
        // without end.
        CircleLoadingAnimation animation = new CircleLoadingAnimation(battery, 100);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        battery.startAnimation(animation);
    }

}
