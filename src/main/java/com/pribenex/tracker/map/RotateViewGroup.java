/*
 * Rotates its children's drawing and touch input by a heading in any mode other than MODE_MAP.
 * Children are measured as squares sized to the diagonal of the larger side and then centered, so
 * the rotated content still covers the corners. The heading comes from the orientation sensor in
 * modes other than MODE_MAP and MODE_DRIVE, or from setOrientation. The constructor registers the
 * sensor listener and onDestory removes it. dispatchDraw turns the canvas by minus the heading,
 * and dispatchTouchEvent rotates move events by the same heading around the touch-down point.
 */
package com.pribenex.tracker.map;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RotateViewGroup extends ViewGroup {
    /**
     * Square root of 2, the ratio of a square's diagonal to its side.
     */
    private static final float SQ2 = 1.41421356237f;
    private static final float DEFAULT_ORIENTATION = 0.0f;
    private float mHeading = DEFAULT_ORIENTATION;
    private SensorManager sensorManager;
    /**
     * Touch-down position, or -1 when no gesture is active; set on ACTION_DOWN and reset on
     * ACTION_UP.
     */
    private float centerX = -1;
    private float centerY = -1;
    private double range = -1;
    
    public static final int MODE_MAP = 0;
    public static final int MODE_DRIVE = 1;
    public static final int MODE_WALK = 2;
    private int mode = 0;
    

    public RotateViewGroup(Context context) {
        super(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // If the list is empty no listener is registered, and the heading changes only through
        // setOrientation.
        List<Sensor> sensor = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        
        if (sensor.size() != 0) {
            sensorManager.registerListener(sensorManagerListener, sensor.get(0),
                SensorManager.SENSOR_DELAY_UI);

        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mode == MODE_MAP) {
            super.dispatchDraw(canvas);
        } else {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // A negative angle turns the canvas counterclockwise about the view centre; with a
            // heading of 90 the content turns 90 degrees counterclockwise.
            canvas.rotate(-mHeading, getWidth()*.5f, getHeight()*.5f);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int height = getHeight();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            final int childWidth = view.getMeasuredWidth();
            final int childHeight = view.getMeasuredHeight();
            // For a 480x800 view with a 1131 px child, childLeft is (480-1131)/2 = -325 and
            // childTop is (800-1131)/2 = -165, so the child overhangs evenly on every side.
            final int childLeft = (width - childWidth) / 2;
            final int childTop = (height - childHeight) / 2;
            view.layout(childLeft, childTop, childLeft + childWidth, childTop
                    + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int h = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        // Children are sized to the diagonal so the rotated content covers the view
        int sizeSpec;
        if (w > h) {
            sizeSpec = MeasureSpec.makeMeasureSpec((int) (SQ2 * w),
                    MeasureSpec.EXACTLY);
        } else {
            // For 480x800, h is the larger side, and 1.41421356*800 = 1131.37 truncates to 1131
            // for both child dimensions.
            sizeSpec = MeasureSpec.makeMeasureSpec((int) (SQ2 * h),
                    MeasureSpec.EXACTLY);
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            view.measure(sizeSpec, sizeSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
   
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mode == MODE_MAP) {
            return super.dispatchTouchEvent(ev);
        } else {
            // Map move events into the rotated coordinate space around the touch-down point
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                centerX = ev.getX();
                centerY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // The distance from the down point, which the rotation below keeps unchanged.
                range = Math.hypot(ev.getX()-centerX, ev.getY()-centerY);

                
                double x = centerX - ev.getX();
                // y is negated so that upward on screen counts as positive.
                double y = -(centerY - ev.getY());
                // If x is zero and y is positive, or both are zero, none of the branches below
                // match and tan stays 0.
                double tanVal = x/y;
                
                double tan = 0.0f;
                if ((x > 0) && (y > 0)) {
                    tan = 0 + (Math.atan(tanVal) * (180/Math.PI));
                } else if ((x < 0) && (y > 0)) {
                    tan = 360 + (Math.atan(tanVal) * (180/Math.PI));
                } else if ((x < 0) && (y < 0)) {
                    tan = 180 + (Math.atan(tanVal) * (180/Math.PI));
                } else if ((x > 0) && (y < 0)) {
                    tan = 180 + (Math.atan(tanVal) * (180/Math.PI));
                } else if ((x == 0) && (y < 0)) {
                    tan = 180;
                } else if ((x > 0) && (y == 0)) {
                    tan = 90;
                } else if ((x < 0) && (y == 0)) {
                    tan = 270;
                }
                // At heading 0 this is the identity: down at (100,100) and a move to (50,50) give
                // x=50, y=-50, tan=135, angle=-45 degrees and range 70.71, which maps back to
                // (50,50). At heading 90, a move from (100,100) to (100,150) gives tan 0 and angle
                // -90, so children receive (50,100).
                double angle = ((mHeading+tan-180) * Math.PI)/ 180;
                // The event is rewritten in place before the superclass dispatches it.
                ev.setLocation((float)(centerX+(range * Math.sin(angle))) , (float)(centerY - (range * Math.cos(angle))));
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                centerX = -1;
                centerY = -1;
                range = -1;
            }
           
            
            return super.dispatchTouchEvent(ev);
        }
    }

    private SensorEventListener sensorManagerListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only modes other than MAP and DRIVE, such as MODE_WALK, take the sensor heading; in
            // DRIVE mode the heading comes from setOrientation.
            if ((mode != MODE_MAP) && (mode != MODE_DRIVE)) {
                mHeading = event.values[0];
                invalidate();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    /**
     * After this call, sensor updates stop and the heading changes only through setOrientation.
     */
    public void onDestory() {
        sensorManager.unregisterListener(sensorManagerListener);
    }

    public int getRotateMode() {
        return mode;
    }
    
    public void setRotateMode(int rotateMode) {
        mode = rotateMode;
    }

    public void setOrientation(double orientation) {
        // No invalidate here, so the new angle appears on the next redraw.
        mHeading = (float) orientation;
    }
}
