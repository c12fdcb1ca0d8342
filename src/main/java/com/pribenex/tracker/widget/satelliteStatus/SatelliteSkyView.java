package com.pribenex.tracker.widget.satelliteStatus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The sky seen from the tracker: the horizon circle with rings at 30° and 60° elevation, north
 * at the top, and each satellite of the last GSV data at its azimuth and elevation, coloured by
 * its signal and labelled with its PRN.
 */
public class SatelliteSkyView extends View {

	private ArrayList<SatelliteStatusProfile> satellites = new ArrayList<SatelliteStatusProfile>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SatelliteSkyView(Context context) {
		this(context, null);
	}

	public SatelliteSkyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(density);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(10 * density);
	}

	/**
	 * Replaces the shown satellites with those of one GSV answer, which lists all in view.
	 */
	public void addGPGSV(ArrayList<SatelliteStatusProfile> datas) {
		satellites = datas == null ? new ArrayList<SatelliteStatusProfile>()
				: new ArrayList<SatelliteStatusProfile>(datas);
	}

	public void clearData() {
		satellites = new ArrayList<SatelliteStatusProfile>();
	}

	/**
	 * Red below 20 dB, yellow below 30 dB, green above.
	 */
	static int getSignalColor(float snr) {
		return snr < 20 ? Color.rgb(0xE0, 0x40, 0x40) : snr < 30 ? Color.rgb(0xE0, 0xC0, 0x30) : Color.rgb(0x40, 0xC0, 0x40);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textSize = textPaint.getTextSize();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - textSize * 1.5f;
		if (radius <= 0) {
			return;
		}
		canvas.drawCircle(cx, cy, radius, linePaint);
		canvas.drawCircle(cx, cy, radius * 2 / 3, linePaint);
		canvas.drawCircle(cx, cy, radius / 3, linePaint);
		canvas.drawLine(cx - radius, cy, cx + radius, cy, linePaint);
		canvas.drawLine(cx, cy - radius, cx, cy + radius, linePaint);
		canvas.drawText("N", cx, cy - radius - textSize / 3, textPaint);
		canvas.drawText("S", cx, cy + radius + textSize, textPaint);
		canvas.drawText("E", cx + radius + textSize / 2, cy + textSize / 3, textPaint);
		canvas.drawText("W", cx - radius - textSize / 2, cy + textSize / 3, textPaint);

		float dotRadius = textSize * 0.8f;
		for (SatelliteStatusProfile satellite : satellites) {
			if (satellite.getElevation() < 0 || satellite.getAzimuth() < 0) {
				continue;
			}
			double distance = radius * (90 - Math.min(satellite.getElevation(), 90)) / 90;
			double angle = Math.toRadians(satellite.getAzimuth());
			float x = (float) (cx + distance * Math.sin(angle));
			float y = (float) (cy - distance * Math.cos(angle));
			dotPaint.setColor(getSignalColor(satellite.getSnr()));
			canvas.drawCircle(x, y, dotRadius, dotPaint);
			canvas.drawText(String.valueOf(satellite.getPrn()), x, y + textSize / 3, textPaint);
		}
	}
}
