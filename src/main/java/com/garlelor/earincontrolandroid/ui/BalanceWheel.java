/*
 * Provides a rotary balance control: a rotor image the user turns by scrolling sideways, with an
 * indicator image shown while the balance is off centre. A GestureDetector turns scroll distances
 * into angles for setRotorPosAngle. That method rotates the rotor through an image matrix, rejects
 * angles beyond ±40°, and reports each change of rounded step to MainActivity.updateBalance with
 * the sign inverted. On release, onTouchEvent snaps the angle to the nearest step: a Timer thread
 * posts about ten 50 ms redraws to the main looper, and a delayed main-thread task stops the timer
 * and sets the final angle. currentBalanceAngle, in degrees, is the state all of these read and
 * write.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlelor.earincontrolandroid.R;

import java.util.Timer;
import java.util.TimerTask;

public class BalanceWheel extends RelativeLayout implements GestureDetector.OnGestureListener {
	public static final double INDICATOR_SPACING = 3.88888888; // degrees per balance step
    /**
     * Spacing used for the outer balance steps.
     */
    public static final double INDICATOR_SPACING_NARROW = 3.85511111;
	private static final String TAG = BalanceWheel.class.getSimpleName();
	/**
	 * The balance range runs in steps from -9 to 9; at the wide spacing the extremes are about
	 * ±35°.
	 */
	public static final int MIN_BALANCE = -9;
	public static final int MAX_BALANCE = 9;

	private GestureDetector gestureDetector;
	private ImageView rotor;
	private ImageView indicator;
	Bitmap mOriginalBitmap, mScaledBitmap, mScaledIndicatorBitmap, mIndicatorBitmap;
	double ratio;

	/**
	 * Rotor angle in degrees, kept within ±40 by setRotorPosAngle; positive angles give negative
	 * balance steps.
	 */
	private double currentBalanceAngle;
	/**
	 * Tracks whether the indicator is shown, so the fade animations run only on a change.
	 */
	private boolean indicatorVisible;

    public BalanceWheel(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * Kept so the fade animations can be loaded.
     */
    private Context context;

    public BalanceWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public BalanceWheel(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }
  
    @Override
    public void setEnabled(boolean isEnabled) {
    	// With the detector null, scrolls no longer rotate the wheel, but an up event still
    	// reaches the snap branch in onTouchEvent.
    	super.setEnabled(isEnabled);
		if(isEnabled) {
			gestureDetector = new GestureDetector(getContext(), this);
		} else {
			gestureDetector = null;
		}
    }

    private void init(Context context) {
    	inflate(getContext(), R.layout.balance_wheel, this);
    	mOriginalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.balance_circle);
    	rotor = new ImageView(context);
    	// mScaledBitmap is still null here; the image is set once onMeasure has scaled it.
    	rotor.setImageBitmap(mScaledBitmap);
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	addView(rotor,layoutParams);
		gestureDetector = new GestureDetector(getContext(), this);
		invalidate();
		initIndicator(context);
        // currentBalanceAngle already starts at 0, so this call returns at its equality check.
        this.setRotorPosAngle(0.0);
    }
    private void initIndicator(Context context) {
    	inflate(getContext(), R.layout.balance_wheel, this);
    	mIndicatorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.balance_circle_indicator);
    	indicator = new ImageView(context);
    	indicator.setImageBitmap(mScaledIndicatorBitmap);
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	addView(indicator,layoutParams);
		invalidate();
		this.setIndicatorRotorPosAngle(0.0f);
		// At construction the balance is 0, so the indicator starts hidden, matching
		// indicatorVisible being false.
		if (this.getBalanceInt() == 0) {
			indicator.setVisibility(View.GONE);
		}

    }
    int iDisplayWidth;
	int iDisplayHeight;

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;

		// Only the first pass computes a size and scales the bitmaps; later passes reuse the
		// stored size.
		if ( iDisplayWidth == 0 ) {

			iDisplayWidth = MeasureSpec.getSize( widthMeasureSpec ) ;
			iDisplayHeight = MeasureSpec.getSize( heightMeasureSpec ) ;

			if ( ratio == 0.0 && mOriginalBitmap != null ) {

				ratio = (double) mOriginalBitmap.getWidth() / (double) mOriginalBitmap.getHeight()  ;
			}

			// Height follows the bitmap's aspect: for a 400-pixel width and a ratio of 0.5, the
			// height is 200.
			iDisplayHeight = (int) (iDisplayWidth * ratio);

			if ( mScaledBitmap == null && mOriginalBitmap != null ) { // initial setup
					mScaledBitmap = Bitmap.createScaledBitmap(mOriginalBitmap,iDisplayWidth,iDisplayHeight, true);
					rotor.setImageBitmap(mScaledBitmap);
			}
			if ( ratio == 0.0 && mIndicatorBitmap != null ) {

				ratio = (double) mIndicatorBitmap.getWidth() / (double) mIndicatorBitmap.getHeight()  ;
			}

			iDisplayHeight = (int) (iDisplayWidth * ratio);

			if ( mScaledIndicatorBitmap == null && mIndicatorBitmap != null ) { // initial setup
				mScaledIndicatorBitmap = Bitmap.createScaledBitmap(mIndicatorBitmap,iDisplayWidth,iDisplayHeight, true);
				indicator.setImageBitmap(mScaledIndicatorBitmap);
			}


			setMeasuredDimension( iDisplayWidth, iDisplayHeight ) ;

		}
		else { // Already measured, reuse the stored size
			setMeasuredDimension(iDisplayWidth,iDisplayHeight);
		}
		

	}

	private float cartesianToPolar(float x, float y) {

		return (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));

	}

	@Override public boolean onTouchEvent(MotionEvent me) {

		Log.v(TAG, "Touch event: " + me.getAction());

		boolean result = false;

		// When the detector consumes the event, for example a tap, because onSingleTapUp returns
		// true, no snapping happens.
		if (gestureDetector != null && gestureDetector.onTouchEvent(me)) {

			result = true;

		}

		else if (me.getAction() == MotionEvent.ACTION_UP) {

			Log.d(TAG, "Touch event UP");

			// step 1 - adjust to nearest balance step
            int closestInt = (int)Math.round(currentBalanceAngle/ INDICATOR_SPACING);

            if(closestInt >= MIN_BALANCE && closestInt <= MAX_BALANCE) {
            } else {
                if(closestInt > MAX_BALANCE) closestInt = MAX_BALANCE;
                else closestInt = MIN_BALANCE;
            }

			if ( closestInt == 0 && indicatorVisible) {
				Animation fadeToDisappear = AnimationUtils.loadAnimation(context, R.anim.fade_to_disappear);
				indicator.startAnimation(fadeToDisappear);
				indicator.setVisibility(View.GONE);
				indicatorVisible = false;
			}



            // Outer steps use the narrow spacing
			double preDegree;
			// Steps within ±6 use the wide spacing. Beyond that, the step is recomputed with the
			// narrow spacing and is not clamped again. For example, 30° gives 7.71 → 8, then
			// 30/3.85511 = 7.78 → 8, so preDegree is 30.84°.
			if ((closestInt <= 6) && (closestInt >= -6)) {
				preDegree = closestInt * INDICATOR_SPACING;
			} else  {
				closestInt = (int)Math.round(currentBalanceAngle/ INDICATOR_SPACING_NARROW);
				preDegree = closestInt * INDICATOR_SPACING_NARROW;
			}
			final double toDegree;
			// Keep balance within bounds
			if(preDegree >= -35 && preDegree <= 35) {
				toDegree = preDegree;
			} else {
				// The outermost narrow step, 9 × 3.85511111 = 34.69599999.
				if(preDegree > 35)
					toDegree = MAX_BALANCE * INDICATOR_SPACING_NARROW;
				else
					toDegree = MIN_BALANCE * INDICATOR_SPACING_NARROW;
			}

			double tempBalance;
			if(currentBalanceAngle < 0) {
				tempBalance = -currentBalanceAngle;
			} else {
				tempBalance = currentBalanceAngle;
			}

			double tempDegree;
			if(toDegree < 0) {
				tempDegree = -toDegree;
			} else {
				tempDegree = toDegree;
			}

			final double fromBalance = tempBalance;
			final double toBalance = tempDegree;
			// Each increment is one tenth of the gap between the magnitudes, signed to move
			// outward or inward on the current side. From 30° to 30.84°, the raw value -0.084 is
			// negated to +0.084; from -30°, it stays -0.084.
			double tempInc = (fromBalance-toBalance)/10;
			if(currentBalanceAngle > 0) tempInc = -tempInc;
			final double incrementValue = tempInc;

			final Timer redrawTimer = new Timer();

			// The Timer thread only schedules the work; each tick posts its redraw to the main
			// looper, because views must be changed on the UI thread.
			redrawTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					timerRedrawMethod(toDegree,fromBalance,toBalance,incrementValue, redrawTimer);
				}
			}, 0, 50);

			// Cancel timer after 540 ms, on the main looper like the redraws
			Runnable task = new Runnable() {
			  public void run() {
				  // Redraw final balance
				  Log.d(TAG, "Stopping redraw-timer");
				  redrawTimer.cancel();
				  setRotorPosAngle(toDegree);
			  }
			};
            // Ten 50 ms ticks take about 500 ms, so this stop at 540 ms lands after the animation
            // and forces the exact target angle.
            final int FULL_BALANCE_ANIMATION_DELAY = 540;
			new Handler(Looper.getMainLooper()).postDelayed(task, FULL_BALANCE_ANIMATION_DELAY);

			result = true;

		} else {

			result = super.onTouchEvent(me);

		}

		

		return result;

	}
	/**
	 * Each call steps the rotor by incrementValue until the magnitude is within one increment of
	 * toBalance. It then sets the exact target and cancels the timer, so ticks queued after that
	 * do nothing further.
	 */
	private void timerRedrawMethod(final double toDegree, double fromBalance, double toBalance, final double incrementValue, final Timer redrawTimer) {
		Handler mainHandler = new Handler(Looper.getMainLooper());

		 Runnable myRunnable = new Runnable() {
			 @Override
			 public void run() {
				 Log.v(TAG, String.format("Redrawing during animation, from %f, inc with %f, towards %f", currentBalanceAngle, incrementValue, toDegree));
				 double tempBalance;
				 if(currentBalanceAngle < 0) {
					 tempBalance = -currentBalanceAngle;
				 } else {
					 tempBalance = currentBalanceAngle;
				 }
				 if(Math.abs(tempBalance - toBalance) > Math.abs(incrementValue)) {
					 setRotorPosAngle(currentBalanceAngle+incrementValue);
				 } else {
					 setRotorPosAngle(toDegree);
					 redrawTimer.cancel();
					 Log.d(TAG, String.format("Finished drawing, current postion: %f, goal: %f", currentBalanceAngle, toDegree));
				 }
			 }
		 };
		 mainHandler.post(myRunnable);

	}


	/**
	 * Returning true claims the gesture, so that later scroll events reach onScroll.
	 */
	public boolean onDown(MotionEvent e) {

		return true;

	}
    @Override
	public boolean onSingleTapUp(MotionEvent e) {

		return true;

	}
	public void setRotorPosAngle(double deg) {
        // Repeated angles are skipped, which also keeps updateBalance from firing twice for the
        // same value.
        if(deg == currentBalanceAngle) return;

		// Angles past 180 are wrapped to negative, so 358 becomes -2; anything outside ±40 is then
		// rejected unchanged.
		if(deg>180) deg = deg - 360;
        if(deg < -40 || deg > 40) return;

		Log.d(TAG, String.format("Balance value has changed to: " + deg));

		Matrix matrix = new Matrix();
		rotor.setScaleType(ImageView.ScaleType.MATRIX);   //required
		// The rotation pivots on the view's centre, so it depends on the view already having a
		// size.
		matrix.postRotate((float) deg, getWidth()/2, getHeight()/2);
		rotor.setImageMatrix(matrix);

        int closestInt = (int)Math.round(deg/ INDICATOR_SPACING);
        // The indicator fades in only for the left-stereo and right-stereo topologies, and only
        // once while it is hidden.
        if (closestInt != 0 && !indicatorVisible && ((MainActivity.connectionTopology == MainActivity.GarlelorConnectionTopologyType.GarlelorConnectionTopologyLeftStereo) || MainActivity.connectionTopology == MainActivity.GarlelorConnectionTopologyType.GarlelorConnectionTopologyRightStereo)) {
            Log.d(TAG, String.format("Show 0-indicator (%d)", closestInt));
            Animation fadeToVisible = AnimationUtils.loadAnimation(context, R.anim.fade_to_visible);
            indicator.startAnimation(fadeToVisible);
            indicator.setVisibility(View.VISIBLE);
            indicatorVisible = true;
        }

		// This must run before the store below, because it compares the new angle with the old
		// currentBalanceAngle.
		updateBalanceText(deg); // Visual feedback


		currentBalanceAngle = deg; // store data (deg)

    }
	public void setIndicatorRotorPosAngle(float deg) {
		if(deg>180) deg = deg - 360;
		if(deg < -40 || deg > 40) return;
		Matrix matrix = new Matrix();
		indicator.setScaleType(ImageView.ScaleType.MATRIX);   //required
		matrix.postRotate(deg, getWidth()/2, getHeight()/2);
		indicator.setImageMatrix(matrix);

	}

	/**
	 * Maps 50% to 0°, 60% to 30° and 40% to -150 + 120 = -30 → 330, which setRotorPosAngle wraps
	 * back to -30°. Values beyond about ±13% from 50 exceed ±40° and are ignored.
	 */
	public void setRotorPercentage(int percentage) {
		int posDegree = percentage * 3 -150;
		if(posDegree <0) posDegree = posDegree + 360;
		this.setRotorPosAngle(posDegree);
	}

	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean result = true;
		// Dragging 25 pixels moves the wheel 1°. Negative results are shifted by 360, for example
		// -2 → 358, and setRotorPosAngle wraps them back.
		float rotDegrees = (float) currentBalanceAngle - (distanceX / 25);
		Log.v(TAG, String.format("Scroll: rotDegrees=%f", rotDegrees));
		if (!Float.isNaN(rotDegrees)) {
			if(rotDegrees < 0) rotDegrees = 360+rotDegrees;
			setRotorPosAngle(rotDegrees);
		} else {
			result = false;
		}
		return result;

	}

	private void updateBalanceText(double deg) {

        // The report is sent only when the rounded step changes. For example, moving from 3.0° to
        // 3.5° stays at step 1 and sends nothing; moving to 6.0° reaches step 2, which is sent as
        // -2.
        double newBalance = deg/ INDICATOR_SPACING;
        int newBalanceInt = (int)Math.round(newBalance);
        double currentBalance= currentBalanceAngle/ INDICATOR_SPACING;
        int currentBalanceInt = (int)Math.round(currentBalance);

        if(newBalanceInt != currentBalanceInt) {
            // We have a new balance increment
            MainActivity.updateBalance(-newBalanceInt);
        }
	}

	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
	}

    public int getBalanceInt() {
        // Rounds steps, not degrees: 7.78° gives -2.
        return (int)Math.round(-currentBalanceAngle / INDICATOR_SPACING);
    }

	public ImageView getIndicator() {
		return indicator;
	}
}
