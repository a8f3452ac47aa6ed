/*
 * Draws a square countdown dial whose ring fills clockwise from 12 o'clock as a slider knob is
 * dragged around it, mapping one full turn to 3600 seconds, with an on/off image in the middle. A
 * size change starts a background task that computes the dial geometry and loads scaled bitmaps,
 * and only after it finishes does onDraw layer the empty dial, the revealed parts of the full
 * dial, the knob and the state image. Touch handling turns finger positions into a sweep angle,
 * keeps mSweepAngle and mSeconds in step, and reports drag start, progress, end, cancel and center
 * taps to registered listeners. setTime and setSwitchState let outside code update the dial, but
 * both are ignored while a drag is active.
 */
package com.quatezo.switcher.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.graphics.BitmapUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Geometry fields below are in dial coordinates, with (0, 0) at the top-left of the clock bitmap;
 * mClockLeft and mClockTop shift them onto the view.
 */
public class TimerView extends View {

    /**
     * Receives each event built by onTouchEvent and handleTouchMove, called synchronously from
     * notifyListeners.
     */
    public static interface TimerEventListener {

        void onEvent(TimerEvent event);

    }

    /**
     * Pairs an event kind with the seconds value at that moment; switch-state clicks always carry
     * 0.
     */
    public class TimerEvent {
        public static final int EVENT_TYPE_TIMER_SET_START = 1;

        public static final int EVENT_TYPE_INTERMEDIATE_TIMER_SET = 2;

        public static final int EVENT_TYPE_TIMER_SET_END = 3;

        public static final int EVENT_TYPE_TIMER_CANCELED = 4;

        public static final int EVENT_TYPE_SWITCH_STATE_CLICK = 5;

        private int mType;
        private int mSeconds;

        public TimerEvent(int eventType, int seconds) {
            mType = eventType;
            mSeconds = seconds;
        }

        public int getType() {
            return mType;
        }

        public int getSeconds() {
            return mSeconds;
        }
    }

    /**
     * Knob edge as a fraction of the smaller measured side; a 620 px square view suggests 620 * 10
     * / 62 = 100 px.
     */
    private static final float SLIDER_WIDTH_RATIO_RELATIVE_TO_MEASURED_SCREEN
            = 10F / 62F;

    /** Clock ring line width relative to the Clock diameter. */
    private static final float RING_LINE_WIDTH_RATIO
            = 1F / 13F;

    /**
     * Seconds represented by one full 360-degree turn, so each degree is 10 seconds.
     */
    private static final float FULL_TIMER_SECONDS = 3600F;

    /**
     * Largest distance in pixels between a press and the ring's centerline that still grabs the
     * knob.
     */
    private static final float TOUCH_ACCURACY_DISTANCE = 50F;

    /**
     * Angular window, in degrees, for grabbing the knob and for a drag leaving 0 or 360.
     */
    private static final int TOUCH_ACCURACY_DEG = 20;

    /**
     * The on/off image takes a quarter of the dial's width and height.
     */
    private static final double TIMER_STATE_IMAGE_SIZE_FACTOR = 4.0;

    private static final String TAG = "TimerView";

    private Bitmap mSliderBitmap;

    private Bitmap mClockFullBitmap;

    private Bitmap mClockEmptyBitmap;

    private Bitmap mTimerStateOnBitmap;

    private Bitmap mTimerStateOffBitmap;

    private int mTimerStateImageWidth;

    private int mTimerStateImageHeight;

    /**
     * A set, so registering the same listener twice still delivers each event once; iteration
     * order is unspecified.
     */
    private Set<TimerEventListener> mListeners
            = new HashSet<TimerEventListener>();

    /**
     * The pending geometry-and-bitmap load; a newer size change cancels it before starting
     * another.
     */
    private AsyncTask<Void, Void, Void> mLoaderTask;

    /**
     * False while a load runs; onDraw draws the dial only once this is true, since the background
     * task fills in geometry and bitmaps.
     */
    private boolean mInitialized = false;

    private int mRingLineWidth = 0;

    /**
     * The dial is centered inside the view after room for the knob is reserved.
     */
    private float mClockLeft;

    private float mClockTop;

    /**
     * The radius reaches the middle of the ring line, which is the path the knob travels.
     */
    private float mClockCenterX;

    private float mClockCenterY;

    private float mClockRadius;


    /**
     * Raw finger position in dial coordinates, updated only while a drag is active.
     */
    private float mTouchX = 0;

    private float mTouchY = 0;

    /**
     * Knob center placed on the ring at the current angle; drawing uses this rather than the raw
     * finger position.
     */
    private float mAdjustedTouchX = 0;

    private float mAdjustedTouchY = 0;

    private int mClockWidth;

    private int mClockHeight;

    private int mMSliderWidth;

    private int mMSliderHeight;

    /**
     * Timer value, kept consistent with mSweepAngle by setSeconds and setSweepAngle.
     */
    private int mSeconds = 0;

    private boolean mSwitchState = false;

    /**
     * Degrees clockwise from 12 o'clock, from 0 to 360.
     */
    private float mSweepAngle = 0;

    /**
     * Reused by every draw helper for source and destination rectangles, so drawing allocates
     * nothing.
     */
    private Rect mCopySrc = new Rect();

    private Rect mCopyDst = new Rect();

    /**
     * True from a press that grabs the knob until the matching up or cancel event.
     */
    private boolean mIsDuringMove = false;

    public TimerView(Context context) {
        super(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * All geometry derives from the measured size, so every size change reloads it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        loadBitmaps();
    }

    private void loadBitmaps() {
        // Cleared first so draws during the reload show nothing rather than mixing old bitmaps
        // with new geometry.
        mInitialized = false;
        // cancel(true) only requests interruption; a cancelled AsyncTask skips onPostExecute, so
        // it cannot set mInitialized.
        if (mLoaderTask != null) {
            mLoaderTask.cancel(true);
        }

        mLoaderTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loadSliderBitmap();
                mMSliderWidth = mSliderBitmap.getWidth();
                mMSliderHeight = mSliderBitmap.getHeight();

                // Subtracting the whole knob size leaves half a knob on each side, so the knob can
                // sit on the ring's outer edge inside the view. Example: a 620x620 view with a 100
                // px knob gives a 520 px dial at left = top = 50.
                mClockWidth = getMeasuredWidth() - mMSliderWidth;
                mClockHeight = getMeasuredHeight() - mMSliderHeight;

                // Forced square by taking the smaller side.
                mClockWidth = Math.min(mClockWidth, mClockHeight);
                mClockHeight = mClockWidth;

                mClockLeft
                        = (getMeasuredWidth() - mClockWidth) / 2;
                mClockTop
                        = (getMeasuredHeight() - mClockHeight) / 2;

                // For a 520 px dial this is (int)(520 / 13) = 40.
                mRingLineWidth = (int)(mClockWidth * RING_LINE_WIDTH_RATIO);

                // Integer halves: with 520 and 40 the radius is 260 - 20 = 240 and the center is
                // 240 + 20 = 260, half the dial width.
                mClockRadius = mClockWidth / 2 - mRingLineWidth / 2;
                mClockCenterX = mClockRadius + mRingLineWidth / 2;
                mClockCenterY = mClockRadius + mRingLineWidth / 2;

                Log.d(TAG, "width=" + mClockWidth + ", height=" + mClockHeight
                        + ", left=" + mClockLeft + ", top=" + mClockTop
                        + ", lineWidth=" + mRingLineWidth
                        + ", mClockRadius=" + mClockRadius
                        + ", mClockCenterX=" + mClockCenterX
                        + ", mClockCenterY=" + mClockCenterY);

                // Seeds raw and adjusted positions; adjustTouchPosition then replaces the adjusted
                // pair, while the raw pair keeps this start until a drag updates it.
                mTouchX = mClockCenterX;
                mAdjustedTouchX = mTouchX;

                // The slider starts at 12 o'clock, on the ring's centerline, then moves to the
                // angle already set, which a time set before this layout may have changed.
                mTouchY = mRingLineWidth / 2;
                mAdjustedTouchY = mTouchY;
                adjustTouchPosition(mSweepAngle);

                // Dial and state images are sized from the dial dimensions just computed, so they
                // load after them.
                loadClockBitmaps();

                loadTimerStateBitmaps();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread, so the fields written in doInBackground are ready to
                // draw.
                mInitialized = true;
                invalidate();
            }

            // Loads the knob only once; later size changes keep the existing bitmap, and its
            // actual width and height, not the suggested size, drive the layout.
            private void loadSliderBitmap() {
                int suggestedSliderSize
                        = (int)(Math.min(getMeasuredWidth(),
                            getMeasuredHeight())
                        * SLIDER_WIDTH_RATIO_RELATIVE_TO_MEASURED_SCREEN);
                if (mSliderBitmap == null) {
                    mSliderBitmap = BitmapUtils.loadScaledBitmap(
                        getContext(),
                        R.drawable.slider,
                        suggestedSliderSize,
                        suggestedSliderSize
                    );

                }
            }

            // Reloads each dial image only when missing or not exactly the dial size, so
            // drawFullClockRect can use dial coordinates directly as bitmap coordinates.
            private void loadClockBitmaps() {
                if (mClockFullBitmap == null
                        || mClockFullBitmap.getWidth() != mClockWidth
                        || mClockFullBitmap.getHeight() != mClockHeight) {
                    mClockFullBitmap = BitmapUtils.loadScaledBitmap(
                        getContext(),
                        R.drawable.clock_all,
                        mClockWidth,
                        mClockHeight
                    );
                }
                if (mClockEmptyBitmap == null
                        || mClockEmptyBitmap.getWidth() != mClockWidth
                        || mClockEmptyBitmap.getHeight() != mClockHeight) {
                    mClockEmptyBitmap = BitmapUtils.loadScaledBitmap(
                        getContext(),
                        R.drawable.clock_empty,
                        mClockWidth,
                        mClockHeight
                    );
                }
            }

            private void loadTimerStateBitmaps() {
                // In the 520 px example this is (int)(520 / 4.0) = 130 px each way.
                mTimerStateImageWidth
                        = (int) (mClockWidth / TIMER_STATE_IMAGE_SIZE_FACTOR);
                mTimerStateImageHeight
                        = (int) (mClockHeight / TIMER_STATE_IMAGE_SIZE_FACTOR);
                if (mTimerStateOnBitmap == null
                        || mTimerStateOnBitmap.getWidth()
                            != mTimerStateImageWidth
                        || mTimerStateOnBitmap.getHeight()
                            != mTimerStateImageHeight) {
                    mTimerStateOnBitmap = BitmapUtils.loadScaledBitmap(
                        getContext(),
                        R.drawable.on,
                        mTimerStateImageWidth,
                        mTimerStateImageHeight
                    );
                }
                if (mTimerStateOffBitmap == null
                        || mTimerStateOffBitmap.getWidth()
                            != mTimerStateImageWidth
                        || mTimerStateOffBitmap.getHeight()
                            != mTimerStateImageHeight) {
                    mTimerStateOffBitmap = BitmapUtils.loadScaledBitmap(
                        getContext(),
                        R.drawable.off,
                        mTimerStateImageWidth,
                        mTimerStateImageHeight
                    );
                }
            }
        };
        mLoaderTask.execute((Void[])null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the full dial is painted over the empty one, then the knob and the center
        // image on top.
        if (mInitialized) {
            drawEmptyClock(canvas);
            drawFullClock(canvas, mSweepAngle);
            drawSlider(canvas);
            drawSwitchStateImage(canvas, mSwitchState);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    private void drawSlider(Canvas canvas) {
        mCopySrc.left = 0;
        mCopySrc.top = 0;
        mCopySrc.right = mMSliderWidth;
        mCopySrc.bottom = mMSliderHeight;

        // Centers the knob bitmap on the adjusted position plus the dial offset; at 0 degrees in
        // the example it spans x 260 to 360 and y 20 to 120.
        mCopyDst.left = (int)(mClockLeft + mAdjustedTouchX - mMSliderWidth / 2);
        mCopyDst.top = (int)(mClockTop + mAdjustedTouchY - mMSliderHeight / 2);
        mCopyDst.right
                = (int)(mClockLeft + mAdjustedTouchX + mMSliderWidth / 2);
        mCopyDst.bottom
                = (int)(mClockTop + mAdjustedTouchY + mMSliderHeight / 2);

        canvas.drawBitmap(mSliderBitmap, mCopySrc, mCopyDst, null);
    }

    private void drawEmptyClock(Canvas canvas) {
        mCopySrc.left = 0;
        mCopySrc.top = 0;
        mCopySrc.right = mClockWidth;
        mCopySrc.bottom = mClockHeight;

        mCopyDst.left = (int)mClockLeft;
        mCopyDst.top = (int)mClockTop;
        mCopyDst.right = (int)mClockLeft + mClockWidth;
        mCopyDst.bottom = (int)mClockTop + mClockHeight;
        canvas.drawBitmap(mClockEmptyBitmap, mCopySrc, mCopyDst, null);
    }

    /**
     * Centers the on or off image on the dial center.
     */
    private void drawSwitchStateImage(Canvas canvas, boolean switchStateOn) {
        Bitmap bitmap
                = switchStateOn ? mTimerStateOnBitmap : mTimerStateOffBitmap;
        mCopySrc.left = 0;
        mCopySrc.top = 0;
        mCopySrc.right = mTimerStateImageWidth;
        mCopySrc.bottom = mTimerStateImageHeight;

        mCopyDst.left
                = (int)(mClockLeft + mClockCenterX - mTimerStateImageWidth / 2);
        mCopyDst.top
                = (int)(mClockTop + mClockCenterY - mTimerStateImageHeight / 2);
        mCopyDst.right
                = (int)(mClockLeft + mClockCenterX + mTimerStateImageWidth / 2);
        mCopyDst.bottom
                = (int)(mClockTop + mClockCenterY + mTimerStateImageHeight / 2);
        canvas.drawBitmap(bitmap, mCopySrc, mCopyDst, null);
    }

    /**
     * Reveals the filled ring by copying axis-aligned rectangles from the full bitmap: each
     * completed quadrant is copied whole, and the quadrant holding the knob gets a rectangle from
     * that quadrant's starting axis to the knob. At 45 degrees in the example the knob is near
     * (429.7, 90.3), so the copied rectangle is (260, 0, 449, 90).
     */
    private void drawFullClock(Canvas canvas, float sweepAngle) {
        // The max, min and half-line terms widen each partial rectangle to the full ring thickness
        // near the quadrant's start; at 0 degrees the knob y is 20, and max with 40 still spans
        // the ring.
        if (sweepAngle < 90) {
            drawFullClockRect(
                    canvas,
                    (int)mClockCenterX,
                    0,
                    (int)mAdjustedTouchX + mRingLineWidth / 2,
                    Math.max((int)mAdjustedTouchY, mRingLineWidth)
            );
            return;
        }

        // From 90 degrees on, the top-right quadrant is fully revealed.
        drawFullClockRect(
                canvas,
                (int)mClockCenterX,
                0,
                mClockWidth,
                (int)mClockCenterY
        );

        if(sweepAngle < 180) {
            // At 90 degrees the knob x is 500, which min lowers to 480 so the rectangle covers the
            // whole 40 px ring.
            drawFullClockRect(
                canvas,
                Math.min((int)mAdjustedTouchX, mClockWidth - mRingLineWidth),
                (int)mClockCenterY,
                mClockWidth,
                (int)mAdjustedTouchY + mRingLineWidth / 2
            );
            return;
        }

        // From 180 degrees on, the bottom-right quadrant is also revealed.
        drawFullClockRect(
                canvas,
                (int)mClockCenterX,
                (int)mClockCenterY,
                mClockWidth,
                mClockHeight
        );

        if (sweepAngle < 270) {
            drawFullClockRect(
                    canvas,
                    (int)mAdjustedTouchX - mRingLineWidth / 2,
                    Math
                        .min((int)mAdjustedTouchY, mClockHeight - mRingLineWidth),
                    (int)mClockCenterX,
                    mClockHeight
            );
            return;
        }

        drawFullClockRect(
                canvas,
                0,
                (int)mClockCenterY,
                (int)mClockCenterX,
                mClockHeight
        );

        // The upper-left rectangle grows up from the center line; at 360 the knob is at (260, 20),
        // so it covers (0, 0, 260, 260) and the whole dial is revealed.
        drawFullClockRect(
                canvas,
                0,
                (int)mAdjustedTouchY - mRingLineWidth / 2,
                Math.max((int)mAdjustedTouchX, mRingLineWidth),
                (int)mClockCenterY
        );
    }

    /**
     * Source and destination are the same rectangle, the destination only shifted by the dial
     * offset.
     */
    private void drawFullClockRect(Canvas canvas, int l, int t, int r, int b) {
        mCopySrc.left = l;
        mCopySrc.top = t;
        mCopySrc.right = r;
        mCopySrc.bottom = b;

        mCopyDst.left = (int)mClockLeft + l;
        mCopyDst.top = (int)mClockTop + t;
        mCopyDst.right = (int)mClockLeft + r;
        mCopyDst.bottom = (int)mClockTop + b;

        canvas.drawBitmap(mClockFullBitmap, mCopySrc, mCopyDst, null);
    }

    /**
     * Converts a dial-coordinate point to degrees clockwise from 12 o'clock. With y pointing down,
     * atan2 gives 0 at 3 o'clock and -90 at 12; only the upper-left quadrant falls below -90, so
     * it is lifted by 360 before the 90-degree shift. Straight up gives 0, right 90, down 180,
     * left 270, and (-1, -1) from center gives -135 + 360 + 90 = 315.
     */
    private float calcSweepAngle(float x, float y) {
        float xFromCenter = x - mClockCenterX;
        float yFromCenter = y - mClockCenterY;

        float angle = (float)Math.toDegrees(
                Math.atan2(yFromCenter, xFromCenter)
        );
        if (xFromCenter < 0 && yFromCenter < 0) {
            angle += 360;
        }
        angle += 90;
        angle = Math.round(angle);
        return adjustSweepAngleBoundaries(angle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Converted to dial coordinates so they compare directly with the center and knob
        // position.
        float touchX = event.getX() - mClockLeft;
        float touchY = event.getY() - mClockTop;

        // Uses the flag left by earlier events, so the raw position is tracked only after a
        // grabbing press; the press itself is tested with the local values.
        if (mIsDuringMove) {
            mTouchX = touchX;
            mTouchY = touchY;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsDuringMove = isTouchNearSlider(touchX, touchY);
                if (mIsDuringMove) {
                    notifyListeners(new TimerEvent(
                            TimerEvent.EVENT_TYPE_TIMER_SET_START, mSeconds)
                    );
                }

                Log.d(TAG, "Touch event down, during move=" + mIsDuringMove);

                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsDuringMove) {
                    handleTouchMove();
                }
                break;
            // A release ends a drag; otherwise a release within the center image's radius counts
            // as a click, wherever the press started.
            case MotionEvent.ACTION_UP:
                if (mIsDuringMove) {
                    mIsDuringMove = false;
                    notifyListeners(new TimerEvent(
                        TimerEvent.EVENT_TYPE_TIMER_SET_END, mSeconds)
                    );
                } else if (isTouchOnSwitchStateImage(touchX, touchY)) {
                    notifyListeners(new TimerEvent(
                        TimerEvent.EVENT_TYPE_SWITCH_STATE_CLICK, 0)
                    );

                }
                break;
            // Cancel keeps the value reached so far and reports it.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDuringMove) {
                    mIsDuringMove = false;
                    notifyListeners(new TimerEvent(
                        TimerEvent.EVENT_TYPE_TIMER_CANCELED, mSeconds)
                    );
                }
                break;
        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    private void handleTouchMove() {
        // don't let the slider go to backward quickly

        float sweepAngle = calcSweepAngle(mTouchX, mTouchY);
        // At 0 the knob only leaves for angles up to 20, and at 360 only for angles from 340, so a
        // finger that crosses 12 o'clock leaves it parked.
        if ((mSweepAngle == 0 && sweepAngle > TOUCH_ACCURACY_DEG)
                || (mSweepAngle == 360
                && sweepAngle < 360 - TOUCH_ACCURACY_DEG)) {
            // don't allow touch to be on a negative side
            sweepAngle = mSweepAngle;
        } else if (Math.abs(sweepAngle - mSweepAngle) > 180) {
            // A jump over 180 degrees means the finger crossed the seam; the knob is pinned to the
            // end it was nearer. From 10, a finger at 350 differs by 340, so the angle becomes 0.
            sweepAngle = (mSweepAngle < 180 ? 0 : 360);
        }

        // The knob is drawn on the ring at the chosen angle, not under the finger.
        adjustTouchPosition(sweepAngle);
        setSweepAngle(sweepAngle);

        notifyListeners(new TimerEvent(
                TimerEvent.EVENT_TYPE_INTERMEDIATE_TIMER_SET, mSeconds
        ));

        invalidate();
    }

    /**
     * A press grabs the knob within 50 px of the ring's centerline and within 20 degrees of the
     * current angle, measured both ways round; with the knob at 0, a touch at 350 differs by 350,
     * above 340, so it counts.
     */
    private boolean isTouchNearSlider(float x, float y) {
        float distanceFromClock = calcTouchDistanceFromRadius(x, y);
        float sweepAngle = calcSweepAngle(x, y);

        float angleDiff = Math.abs(sweepAngle - mSweepAngle);

        return distanceFromClock < TOUCH_ACCURACY_DISTANCE
                && (angleDiff < TOUCH_ACCURACY_DEG
                || angleDiff > 360 - TOUCH_ACCURACY_DEG);
    }

    /**
     * Treats the center image as a circle of half its width.
     */
    private boolean isTouchOnSwitchStateImage(float x, float y) {
        float distanceFromCenter = calcTouchRadius(x, y);
        return distanceFromCenter <= mTimerStateImageWidth / 2;
    }

    /**
     * Distance from the ring's centerline, whether the touch is inside or outside it.
     */
    private float calcTouchDistanceFromRadius(float x, float y) {
        float radius = calcTouchRadius(x, y);
        return Math.abs(mClockRadius - radius);
    }

    private float calcTouchRadius(float x, float y) {
        float distanceXFromCenter = mClockCenterX - x;
        float distanceYFromCenter = mClockCenterY - y;

        return (float)Math.sqrt(
                distanceXFromCenter * distanceXFromCenter
                        + distanceYFromCenter * distanceYFromCenter
        );
    }

    /**
     * Shifting by -90 turns the 12 o'clock-based angle back into the trigonometric one with y
     * down. At 0 degrees in the example this gives (260, 260 - 240) = (260, 20).
     */
    private void adjustTouchPosition(float sweepAngle) {
        double sweepAngleRad = Math.toRadians(sweepAngle - 90);
        mAdjustedTouchX
                = mClockCenterX + (float)(mClockRadius * Math.cos(sweepAngleRad));
        mAdjustedTouchY
                = mClockCenterY + (float)(mClockRadius * Math.sin(sweepAngleRad));
    }

    /**
     * Null is ignored; a duplicate collapses in the set.
     */
    public void registerEventListener(TimerEventListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void unregisterEventListener(TimerEventListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Calls each listener in turn on the calling thread.
     */
    private void notifyListeners(TimerEvent event) {
        for (TimerEventListener listener : mListeners) {
            listener.onEvent(event);
        }
    }

    /**
     * Keeps the exact seconds but snaps the angle: 900 s gives 90 degrees, while 3560 s gives 356,
     * stored as 360 with mSeconds still 3560.
     */
    private void setSeconds(int seconds) {
        mSeconds = seconds;

        Log.d(TAG, "Setting Timer-View to: " + seconds + " sec.");
        mSweepAngle
                = adjustSweepAngleBoundaries(
                    (float)seconds / FULL_TIMER_SECONDS * 360
                );
    }

    /**
     * Derives seconds from the snapped angle by truncation; 45 degrees gives 450 s, and 357 snaps
     * to 360, giving 3600.
     */
    private void setSweepAngle(float angle) {
        mSweepAngle = adjustSweepAngleBoundaries(angle);
        mSeconds
                = (int)(mSweepAngle
                    / 360F
                    * FULL_TIMER_SECONDS
                );
    }

    /**
     * Ignored during a drag so the knob stays under the finger. Values above 3600 are capped and
     * fractions dropped by the cast; a negative value is kept as seconds while its angle snaps to
     * 0. postInvalidate may be called off the UI thread.
     */
    public void setTime(float seconds) {
        if (!mIsDuringMove) {
            setSeconds(
                    (int)(seconds > FULL_TIMER_SECONDS
                            ? FULL_TIMER_SECONDS : seconds)
            );
            adjustTouchPosition(mSweepAngle);
            postInvalidate();
        }
    }

    /**
     * Also ignored during a drag; the new image shows at the next draw.
     */
    public void setSwitchState(boolean switchState) {
        if (!mIsDuringMove) {
            mSwitchState = switchState;
            postInvalidate();
        }
    }

    /** Snaps angles within 5 degrees of either end to 0 or 360. */
    private float adjustSweepAngleBoundaries(float angle) {
        // Bounds are strict: exactly 355 and 5 stay as they are.
        if (angle > 355) {
            angle = 360;
        } else if (angle < 5) {
            angle = 0;
        }
        return angle;
    }
 }
