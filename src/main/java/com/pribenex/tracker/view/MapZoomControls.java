/*
 * Shows a zoom-in/zoom-out button panel over a map while the user drags the map, and hides it
 * again after a delay once the finger lifts. Touch listeners on the map and on both buttons cancel
 * or restart one shared Timer held in `timer`. Its task hides the panel on the UI thread and sets
 * isNeedDisplayAnimation, so the next drag fades the panel back in. Button clicks zoom the map
 * through its MapController. The map's touch path does nothing until setZoomControlsDisplay(true)
 * is called, because isEnable starts false.
 */
package com.pribenex.tracker.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

public class MapZoomControls {
	private Context context;
	private MapView mapView;
	private MapController mapControl;
	private Timer timer;
	/**
	 * Gates only the map's touch listener; the buttons' touch listeners restart the hide countdown
	 * whether or not this is set.
	 */
	private boolean isEnable;
	/**
	 * Set true only when the timer hides the panel, and it starts false, so the first showing
	 * appears without a fade-in.
	 */
	private boolean isNeedDisplayAnimation;
	
	private LinearLayout zoomControlsView;
	private ImageButton buttonZoomIn;
	private ImageButton buttonZoomOut;
	
	/**
	 * Listeners are attached here, so the panel reacts to touches as soon as the object exists.
	 */
	public MapZoomControls(Context context, MapView mapView, LinearLayout zoomControlsView,
			ImageButton buttonZoomIn, ImageButton buttonZoomOut) {
		super();

		this.context = context;
		this.mapView = mapView;
		this.zoomControlsView = zoomControlsView;
		this.buttonZoomIn = buttonZoomIn;
		this.buttonZoomOut = buttonZoomOut;
		
		mapControl = mapView.getController();
		
		initMapZoomControls();
	}


	// 顯示4.5秒後消失Map zoom control
	private void disableZoomControls() {
		
		// Each call cancels the previous Timer before making a new one, so the cancel() calls in
		// the touch handlers reach the only pending one.
		if (timer != null) {
			timer.cancel();
		}
		final Timer hideTimer = new Timer();
		timer = hideTimer;
		timer.schedule(new TimerTask() {
			public void run() {
				// The task runs once, so its timer thread is ended here.
				hideTimer.cancel();
				// TimerTask.run executes on the Timer's background thread, so the view change is
				// posted to run on the UI thread.
				zoomControlsView.post(new Runnable() {
					@Override
					public void run() {
						isNeedDisplayAnimation = true;
						zoomControlsView.setVisibility(View.GONE);
					}
				});
			}
		}, 1500*3);
	}
	
	
	// 初始化Map zoom control
	private void initMapZoomControls() {
		
		mapView.setOnTouchListener(new View.OnTouchListener() {
			// Makes each drag show the panel and cancel the timer once, not on every ACTION_MOVE;
			// ACTION_UP resets it for the next drag.
			private boolean isMove;
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (isEnable) {
					switch(event.getAction()) { 
			        case MotionEvent.ACTION_DOWN: 
			        	break; 
			        case MotionEvent.ACTION_UP: 
			        	isMove = false;
			        	disableZoomControls();
			        	break;
			        case MotionEvent.ACTION_MOVE: 
			        	if(!isMove) {
							if(isNeedDisplayAnimation) {
								zoomControlsView.setAnimation(
										AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
								isNeedDisplayAnimation = false;
							}
				        	
			        		zoomControlsView.setVisibility(View.VISIBLE);
			        		if (timer != null) {
								timer.cancel();
							}
				        	isMove = true;
			        	}
			        	break; 
			        } 
				}
				// Returning false leaves the event to MapView as well, so panning still works
				// while the panel is managed.
				return false;
			}
		});
		
		buttonZoomIn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing a button stops the pending hide so the panel stays up while held;
				// releasing starts a fresh countdown.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if (timer != null) {
						timer.cancel();
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					disableZoomControls();
				}
				// Returning false lets the same touch still produce the click that the click
				// listener below handles.
				return false;
			}
		});
		buttonZoomOut.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if (timer != null) {
						timer.cancel();
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					disableZoomControls();
				}
				return false;
			}
		});
		
		// Each click changes the map by one zoom level.
		buttonZoomIn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapControl.zoomIn();
			}
		});
		
		buttonZoomOut.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapControl.zoomOut();
			}
		});
	}
	
	
	// UI
	public void setZoomControlsDisplay(boolean isEnable) {
		this.isEnable = isEnable;
	}
	
}
