package com.pribenex.tracker.widget.satelliteStatus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * One bar per satellite of the last GSV data, its height the SNR (full height at 50 dB and
 * above), coloured as in SatelliteSkyView, with the SNR above the bar and the PRN below it.
 */
public class SatelliteSignalView extends View {

	private static final float MAX_SNR = 50;
	/** at least this many bar places are laid out, so a few satellites keep narrow bars */
	private static final int MIN_SLOTS = 12;

	private ArrayList<SatelliteStatusProfile> satellites = new ArrayList<SatelliteStatusProfile>();
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SatelliteSignalView(Context context) {
		this(context, null);
	}

	public SatelliteSignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ArrayList<SatelliteStatusProfile> shown = satellites;
		float textSize = textPaint.getTextSize();
		float bottom = getHeight() - textSize * 1.5f;
		float top = textSize * 1.5f;
		if (bottom <= top) {
			return;
		}
		canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);

		float slot = getWidth() / (float) Math.max(MIN_SLOTS, shown.size());
		for (int i = 0; i < shown.size(); i++) {
			SatelliteStatusProfile satellite = shown.get(i);
			float snr = Math.max(0, Math.min(satellite.getSnr(), MAX_SNR));
			float left = slot * i + slot / 6;
			float right = slot * (i + 1) - slot / 6;
			float barTop = bottom - (bottom - top) * snr / MAX_SNR;
			float center = (left + right) / 2;
			barPaint.setColor(SatelliteSkyView.getSignalColor(snr));
			canvas.drawRect(left, barTop, right, bottom, barPaint);
			canvas.drawText(String.valueOf((int) snr), center, barTop - textSize / 3, textPaint);
			canvas.drawText(String.valueOf(satellite.getPrn()), center, bottom + textSize * 1.2f, textPaint);
		}
	}
}
