/*
 * Runs registered configuration steps one by one on a background thread. Each step's title is
 * posted to a TextView and its returned fraction to the progress bar, and a listener is then told
 * whether the run finished without being stopped.
 */
package com.pribenex.tracker.util;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class LoadConfigureTool {

	public volatile boolean isStartConfigure;

	public ProgressBar progress;

	public TextView showStatus;

	public OnConfigureFinish configureFinish;

	public ArrayList<Configure> configureList;

	public LoadConfigureTool(ProgressBar progress, TextView showStatus, OnConfigureFinish configureFinishListener) {
		this.progress = progress;
		this.showStatus = showStatus;
		this.configureFinish = configureFinishListener;
		// Progress uses a 0–100 scale, which matches the fraction-times-100 conversion in
		// startConfigure.
		progress.setMax(100);
		progress.setProgress(0);
		configureList = new ArrayList<Configure>();
	}

	public void stopConfigure() {
		isStartConfigure = false;
	}

	public void startConfigure() {
		isStartConfigure = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The count is read once, so steps added after the thread starts are not run.
				final int configureSize = configureList.size();
				for (int i = 0; i < configureSize; ++i) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// The flag is checked only between steps, so stopConfigure cannot cut short a
					// doConfigure call already running.
					if(! isStartConfigure) {
						break;
					}
					
					final Configure configure = configureList.get(i);
					showStatus.post(new Runnable() {
						@Override
						public void run() {
							showStatus.setText(configure.getConfigureTitle());
						}
					});
					
					// doConfigure runs on this worker thread; a return of 0.5f becomes progress
					// 50.
					final int progressNumber = (int) (100 * configure.doConfigure());
					progress.post(new Runnable() {
						@Override
						public void run() {
							progress.setProgress(progressNumber);
						}
					});
				}
				
				try {
					Thread.sleep(500);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				// This runs on the worker thread, not the UI thread; it passes true only if
				// stopConfigure was not called.
				configureFinish.onConfigureFinish(isStartConfigure);
			}
		}).start();
	}

	public boolean addConfigure(Configure configure) {
		return configureList.add(configure);
	}

	public interface Configure {
		public String getConfigureTitle();

		public float doConfigure();
	}

	public interface OnConfigureFinish {
		public void onConfigureFinish(boolean isSuccess);
	}
}
