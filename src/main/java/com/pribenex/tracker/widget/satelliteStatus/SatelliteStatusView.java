/*
 * Drives a satellite status panel for one tracker. enable() inflates the layout into the given
 * parent once and starts or resumes a background AskDataThread. Every four seconds that thread
 * asks the tracker I/O module for GPGSV data and, on slower counters, for GPGSA data and GPS power
 * status. Three ack listeners write the replies into the sky view, signal view, fixed-satellite
 * count and GPS icon, dropping replies whose private ID is not the current tracker's key.
 * setTracker() switches trackers and resets the display, disable() pauses polling and destroy()
 * ends the thread; the counters, stop flag and switching flag are shared between these UI calls
 * and the thread.
 */
package com.pribenex.tracker.widget.satelliteStatus;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribenex.tracker.R;
import com.pribenex.tracker.database.sqldata.TrackerProfile;
import com.pribenex.tracker.ioctl.IOControlLayerImpl;
import com.pribenex.tracker.ioctl.OnMessageAckListenerWithTimeOut;
import com.pribenex.tracker.ioctl.TrackerIOInterface;
import com.pribenex.tracker.ioctl.protocol.Command;
import com.pribenex.tracker.ioctl.protocol.MessageData;

import java.util.ArrayList;

public class SatelliteStatusView {

	/**
	 * Polling period in milliseconds: the thread sleeps this long between rounds, and the turn
	 * counters advance by its whole seconds (4) each round.
	 */
	private static final long   INTERVAL_ASKDATA = 4000l;
	/**
	 * Pause before the first poll after setTracker() sets isSwitching, unless an interrupt ends it
	 * early.
	 */
	private static final long   SWITCHING_DELAY = 2000l;
	/**
	 * Counted in polling seconds: starting at 12, GPS status is asked on round 1, then the counter
	 * goes 0, 4, 8, 12 and it is asked again on round 5, so every 16 s.
	 */
	private static final int INTERVAL_GPSSTATUS = (12);
	/**
	 * Starting at 6, GPGSA is asked on round 1, then the counter goes 0, 4, 8 and it is asked
	 * again on round 4, so every third round (12 s).
	 */
	private static final int    INTERVAL_GPGSA = (6);

	private Activity context;   
	private ViewGroup baseLayout;
	private View contentView;

	private SatelliteSkyView satelliteSkyView;
	private SatelliteSignalView satelliteSignalView;

	private TextView countFixed;
	private ImageView imageViewGPS;
	private TextView textViewGPSstatus;
	
	private ProgressBar progressBarGPS;
	private ProgressBar progressBarFixed;
	
	private TrackerIOInterface trackerIO;
	
	private TrackerProfile trackerProfile;
	private AskDataThread askThread;

	/**
	 * Handles GPGSA replies: the number of entries in the returned satellite list is shown as the
	 * fixed count in place of the spinner.
	 */
	private OnMessageAckListenerWithTimeOut listenerGPGSA = 
			new OnMessageAckListenerWithTimeOut() {
		
		@Override
		public void onMessageReceiver(MessageData messageData) {

			// Replies for a tracker other than the current one, such as requests sent before
			// setTracker(), are dropped.
			if( messageData.getPrivateID() == trackerProfile.getPrivateKey() ) {
				ArrayList<SatelliteStatusProfile> datas = messageData.getAckData()
						.getParcelableArrayList(MessageData.AckData.DATA_KEY_GPGSA_SATELLITEDATA.toString());

				countFixed.setText(""+datas.size());
				
				countFixed.setVisibility(View.VISIBLE);
				progressBarFixed.setVisibility(View.GONE);

				baseLayout.invalidate();
			}
		}

		@Override
		public void sendCommandFail(Command command) {
			countFixed.setText("0");
			countFixed.setVisibility(View.VISIBLE);
			progressBarFixed.setVisibility(View.GONE);

			baseLayout.invalidate();
			super.sendCommandFail(command);
		}
	};

	
	/**
	 * Handles GPGSV replies, feeding the same satellite list to both the sky view and the signal
	 * view on each polling round.
	 */
	private OnMessageAckListenerWithTimeOut listenerGPGSV = 
			new OnMessageAckListenerWithTimeOut() {
		
		@Override
		public void onMessageReceiver(MessageData messageData) {

			if( messageData.getPrivateID() == trackerProfile.getPrivateKey() ) {
				ArrayList<SatelliteStatusProfile> datas = messageData.getAckData()
						.getParcelableArrayList(MessageData.AckData.DATA_KEY_GPGSV_SATELLITEDATA.toString());
				
				satelliteSkyView.addGPGSV(datas);
				satelliteSignalView.addGPGSV(datas);


				baseLayout.invalidate();
				satelliteSkyView.invalidate();
				satelliteSignalView.invalidate();
			}

		}

		@Override
		public void onTimeOut(Command command) {
			super.onTimeOut(command);
		}

		@Override
		public void sendCommandFail(Command command) {
			super.sendCommandFail(command);
		}
	};
	
	
	/**
	 * Handles GPS status replies, setting the icon and text from the save-mode and power flags,
	 * which are checked in that order.
	 */
	private OnMessageAckListenerWithTimeOut listenerGPSstatus = 
			new OnMessageAckListenerWithTimeOut() {

		@Override
		public void onMessageReceiver(MessageData messageData) {

				if( messageData.getPrivateID() == trackerProfile.getPrivateKey() ) {
					Bundle data = messageData.getAckData();
					
					imageViewGPS.setVisibility(View.VISIBLE);
					textViewGPSstatus.setVisibility(View.VISIBLE);
					progressBarGPS.setVisibility(View.GONE);
					
					// Power saving takes precedence over the power flag; the tracker is then told
					// to power GPS on, and its ack switches the display to green and on.
					if( data.getBoolean(MessageData.AckData.DATA_KEY_STATUS_SAVEMODE.toString()) ) {
						// Save power mode

						imageViewGPS.setImageResource(R.drawable.da_dot_yellow);
						textViewGPSstatus.setText(R.string.text_gpsStatus_PowerSaving);
						
						// Auto wake up

						trackerIO.setGPSPower(trackerProfile.getPrivateKey(), true, new OnMessageAckListenerWithTimeOut(){

							@Override
							public void onMessageReceiver(MessageData messageData) {

								imageViewGPS.setImageResource(R.drawable.da_dot_green);
								textViewGPSstatus.setText(R.string.text_gpsStatus_On);
							}

						});
					} else if( data.getBoolean(MessageData.AckData.DATA_KEY_STATUS_POWER.toString()) ) {
						// is power on

						imageViewGPS.setImageResource(R.drawable.da_dot_green);
						// Powered GPS shows fixed only when the profile reports a signal.
						if(trackerProfile.hasGpsSignal()) {
							textViewGPSstatus.setText(R.string.text_gpsStatus_Fixed);
						} else {
							textViewGPSstatus.setText(R.string.text_gpsStatus_On);
						}
					} else {
						imageViewGPS.setImageResource(R.drawable.da_dot_gray);
						textViewGPSstatus.setText(R.string.text_gpsStatus_Off);
					}

					baseLayout.invalidate();
				}
		}


	};

	/**
	 * These start at their thresholds, so the first round after enable(), disable() or
	 * setTracker() asks for GPGSA and GPS status at once.
	 */
	private int countGSATurn = INTERVAL_GPGSA;
	private int countGPSTurn = INTERVAL_GPSSTATUS;

	/**
	 * True between enable() and disable(); while it is false, updateTrackerStatus() ignores
	 * updates.
	 */
	private boolean isFront = false;
	/**
	 * Set by setTracker(); makes the thread wait SWITCHING_DELAY before polling the new tracker.
	 */
	private boolean isSwitching = false;
	

	/**
	 * constructor
	 * @param context
	 * @param baseLayout
	 */
	public SatelliteStatusView(Activity context, ViewGroup baseLayout) {
		this.context = context;
		this.baseLayout = baseLayout;
		
		trackerIO = IOControlLayerImpl.getInstance(context).getTrackerIOModule();
	}

	
	/**
	 * Does nothing until a tracker is set. GPGSV is asked on every call; the other two are asked
	 * only when their counters have reached the threshold, and the thread resets the counters
	 * afterwards.
	 */
	private void getSatelliteData() {
		if(trackerIO != null && trackerProfile != null) {
			long privateID = trackerProfile.getPrivateKey();

			trackerIO.getGPGSV(privateID, listenerGPGSV);

			if(countGSATurn >= INTERVAL_GPGSA) {
				trackerIO.getGPGSA(privateID, listenerGPGSA);
			}
			if(countGPSTurn >= INTERVAL_GPSSTATUS) {
				trackerIO.getGPSStatus(privateID, listenerGPSstatus);
			}	
		}
	}
	
	/**
	 * have to call in UI main thread
	 */
	public synchronized void enable() {
		isFront = true;
		if(satelliteSkyView == null || satelliteSignalView == null) {
			satelliteSkyView = new SatelliteSkyView(context);
			satelliteSignalView = new SatelliteSignalView(context);
		}
		
		// The layout is inflated and added to baseLayout only on the first call; later calls reuse
		// it.
		if(contentView == null) {
			contentView = LayoutInflater.from(context).inflate(R.layout.satellite_signal_layout, null);
			
			satelliteSkyView = (SatelliteSkyView)contentView.findViewById(R.id.satelliteSkyView);
			satelliteSignalView = (SatelliteSignalView)contentView.findViewById(R.id.satelliteSignalView);
			
			imageViewGPS = (ImageView)contentView.findViewById(R.id.imageViewGPS);
			textViewGPSstatus = (TextView)contentView.findViewById(R.id.textViewGPSstatus);
			progressBarGPS = (ProgressBar)contentView.findViewById(R.id.progressBarGPS);
			countFixed = (TextView)contentView.findViewById(R.id.textView_countFixed);
			progressBarFixed = (ProgressBar)contentView.findViewById(R.id.progressBarFixed);
			
			baseLayout.addView(contentView);
		}
		
		// The first call starts the thread. Later calls clear the stop flag and notify on the
		// thread object, which wakes the wait loop at the end of a round.
		if(askThread == null) {
			askThread = new AskDataThread();
			askThread.start();
		} else {
			synchronized (askThread) {
				askThread.setStop(false);
				askThread.notify();
			}
		}
	}
	

	/**
	 * call when not use.
	 * have to call in UI main thread
	 */
	public synchronized void disable() {
		isFront = false;
		if(askThread != null) {
			askThread.setStop(true);
		}
		
		// The counters return to their thresholds, so the next enable() asks for all data right
		// away.
		countGSATurn = INTERVAL_GPGSA;
		countGPSTurn = INTERVAL_GPSSTATUS;
		
		if(countFixed != null) {
			countFixed.setText("0");
			countFixed.setVisibility(View.GONE);
			progressBarFixed.setVisibility(View.VISIBLE);
		}
	}
	
	public synchronized void destroy() {
		// Stopping, interrupting and clearing askThread together let the thread leave its wait
		// loop and return, because askThread no longer refers to it; any exception here, such as
		// from a null askThread, is swallowed.
		try {
			askThread.setStop(true);
			askThread.interrupt();
			askThread = null;
		} catch(Exception ex) {}
	}
	
	
	/**
	 * Set tracker .....
	 * @param trackerProfile
	 */
	public synchronized void setTracker(TrackerProfile trackerProfile) {
		this.trackerProfile = trackerProfile;
		
		if(satelliteSkyView != null) {
			satelliteSkyView.clearData();
			satelliteSkyView.invalidate();
		}
		if(satelliteSignalView != null) {
			satelliteSignalView.clearData();
			satelliteSignalView.invalidate();
		}
		
		if(countFixed != null) {
			countFixed.setText("0");
			countFixed.setVisibility(View.GONE);
			progressBarFixed.setVisibility(View.VISIBLE);
		}
		
		if(imageViewGPS != null) {
			imageViewGPS.setVisibility(View.GONE);
			textViewGPSstatus.setText("");
			textViewGPSstatus.setVisibility(View.GONE);
			progressBarGPS.setVisibility(View.VISIBLE);
		}

		// The flag plus the interrupt cut the current 4 s sleep short, so the thread moves to the
		// 2 s switching delay and then polls the new tracker with fresh counters.
		isSwitching = true;
		countGSATurn = INTERVAL_GPGSA;
		countGPSTurn = INTERVAL_GPSSTATUS;
		
		if(askThread != null) {
			askThread.interrupt();
		}
	}
	
	public boolean isFront() {
		return isFront;
	}

	/**
	 * auto set satellite signal qualities to offline (if tracker is offline).
	 */
	public synchronized void updateTrackerStatus(final TrackerProfile trackerProfile) {
		
		// Acts only while shown and only for the current tracker's key; this needs a tracker set
		// by setTracker().
		if(isFront && trackerProfile.getPrivateKey() == this.trackerProfile.getPrivateKey()) {
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Set with GPS signal condition
					//  -    GPS power on:  da_dot_green
					//	-	GPS power off: da_dot_gray
					//	-	GPS power Saving: da_dot_yellow (not set here)
					
					if(trackerProfile.hasGpsSignal()) {
						imageViewGPS.setImageResource(R.drawable.da_dot_green);
						textViewGPSstatus.setText(R.string.text_gpsStatus_Fixed);
					}
					// Runs after the signal check, so a disconnected tracker shows off even when
					// it reports a signal.
					if(!trackerProfile.isStatusConnect()) {
						imageViewGPS.setImageResource(R.drawable.da_dot_gray);
						textViewGPSstatus.setText(R.string.text_gpsStatus_Off);
					}
					baseLayout.invalidate();
				}
			});
		}
	}


	private class AskDataThread extends Thread {
		
		/**
		 * Starts true and run() clears it. While it is true the thread sends no requests and,
		 * after its sleep, blocks in wait() until enable() clears it and notifies.
		 */
		boolean isStop = true;
		
		public void setStop(boolean state) {
			isStop = state;
		}
		
		@Override
		public void run() {

			isStop = false;
			
			while(true) {

				if(isSwitching) {
					try {
						sleep(SWITCHING_DELAY);
					}catch (InterruptedException e) {
						// An interrupt during the delay ends it early; the flag is cleared either
						// way.
						isSwitching = true;
					}
					isSwitching = false;
				}
				
				if(trackerProfile != null && trackerProfile.isStatusConnect()) {

					// The counters update right after the requests, so a counter at its threshold
					// triggers a request this round and restarts at 0.
					if(trackerProfile.isStatusConnect() && !isStop ) {
						getSatelliteData();
						
						//increase GPGSA and GPS Signal condition
						countGSATurn = (countGSATurn >= INTERVAL_GPGSA)? 0: (int)(countGSATurn+INTERVAL_ASKDATA/1000l);
						countGPSTurn = (countGPSTurn >= INTERVAL_GPSSTATUS)? 0: (int)(countGPSTurn+INTERVAL_ASKDATA/1000l);
					}

				} else {
					// Reset layout,
					isStop = true;

					// A missing or disconnected tracker parks the thread: the display resets to
					// GPS off with a count of 0, and after this round's sleep the thread waits
					// until enable() resumes it.
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							imageViewGPS.setVisibility(View.VISIBLE);
							textViewGPSstatus.setVisibility(View.VISIBLE);
							progressBarGPS.setVisibility(View.GONE);
							
							countFixed.setText("0");
							countFixed.setVisibility(View.VISIBLE);
							progressBarFixed.setVisibility(View.GONE);
							
							imageViewGPS.setImageResource(R.drawable.da_dot_gray);
							textViewGPSstatus.setText(R.string.text_gpsStatus_Off);
						}
					});
				}
				
				try {
					sleep(INTERVAL_ASKDATA);
				}catch (InterruptedException e) {
				}

				// Loops because interrupts, such as from setTracker(), wake wait() without
				// clearing the stop flag. Only a notify after the flag is cleared, or destroy()
				// clearing askThread, ends the loop.
				while(isStop && askThread != null) {
					synchronized (askThread) {
						try {
							askThread.wait();
						}catch (InterruptedException e) {
						}
					}
				}

				// A thread that destroy() has detached ends here, even if a later enable() has
				// started a new one.
				if(askThread != this) {
					return;
				}
			}
			
		}
	}
	
}
