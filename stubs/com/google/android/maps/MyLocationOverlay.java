// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: the
// my-location overlay, reduced to its compass. The app never turns my-location tracking on (it
// draws its own GPS fix), so this stand-in has none and reports it as off.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MyLocationOverlay extends Overlay {
	private final Context context;
	private final MapView mapView;
	private boolean compassEnabled;
	private float bearing;
	private Paint compassPaint;

	private final SensorEventListener compassListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			MyLocationOverlay.this.onSensorChanged(SensorManager.SENSOR_ORIENTATION, event.values);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/** Tracking is never enabled here, so there is nothing to stop. */
	public void disableMyLocation() {
	}

	public boolean isMyLocationEnabled() {
		return false;
	}

	/** Listens to the orientation sensor; false if the device has none. */
	public boolean enableCompass() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		compassEnabled = sensor != null && sm.registerListener(compassListener, sensor, SensorManager.SENSOR_DELAY_UI);
		return compassEnabled;
	}

	public void disableCompass() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sm != null)
			sm.unregisterListener(compassListener);
		compassEnabled = false;
	}

	/** values[0] of the orientation sensor is the azimuth in degrees. */
	public synchronized void onSensorChanged(int sensor, float[] values) {
		if (sensor == SensorManager.SENSOR_ORIENTATION && values != null && values.length > 0) {
			bearing = values[0];
			mapView.postInvalidate();
		}
	}

	/** Draws only the compass; draw(Canvas, MapView, boolean) is left to the subclass. */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (compassEnabled)
			drawCompass(canvas, bearing);
		return false;
	}

	/** A needle in the top-left corner, red end to the north. */
	protected void drawCompass(Canvas canvas, float bearing) {
		if (compassPaint == null) {
			compassPaint = new Paint();
			compassPaint.setAntiAlias(true);
		}
		float cx = 40, cy = 40;
		canvas.save();
		canvas.rotate(-bearing, cx, cy);
		Path half = new Path();
		half.moveTo(cx - 8, cy);
		half.lineTo(cx, cy - 28);
		half.lineTo(cx + 8, cy);
		half.close();
		compassPaint.setColor(0xFFD32F2F);
		canvas.drawPath(half, compassPaint);
		canvas.rotate(180, cx, cy);
		compassPaint.setColor(0xFF607D8B);
		canvas.drawPath(half, compassPaint);
		canvas.restore();
	}
}
