/*
 * A balloon view pinned to a geographic point on a MapView. It shows a tracker's name, the time of
 * its last fix, its addresses and speed, and it has a second block holding four action buttons.
 * The constructor inflates the layout into a width-capped LinearLayout, starts hidden and adds
 * itself to the map using the shared paramsMap, which setPoint and setLayoutOffset later change.
 * switchWindow fades the frame out, and the animation listener then swaps the visible block and
 * flips showInfo; showInfo() and closeInfo() force the info block back.
 */
package com.pribenex.tracker.map;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pribenex.tracker.R;
import com.pribenex.tracker.util.Utility;

public class TrackerItemView extends FrameLayout{
	private TextView trackerName;
	private TextView trackerLocationAddress;
	private TextView trackerGeoAddress;
	private TextView textViewTimeLastLocation;
	private TextView textViewSpeed;
	private ImageButton buttonStreet;
	private ImageButton buttonGuideCar;
	private ImageButton buttonGuideWalk;
	private ImageButton buttonCall;
	private LinearLayout layout;
	private FrameLayout frame;
	private LinearLayout infoBlock, buttonBlock;
	private Animation anime;
	private String defaultLocationAddress = "";
	
	/**
	 * The swap runs only when the fade ends, so the blocks change after the frame has faded rather
	 * than at the moment switchWindow is called.
	 */
	Animation.AnimationListener listener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation arg0) {}
		@Override
		public void onAnimationRepeat(Animation arg0) {}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			// toggle between the info block and the button block once the fade finishes
			infoBlock.setVisibility(showInfo?LinearLayout.GONE:LinearLayout.VISIBLE);
			buttonBlock.setVisibility(showInfo?LinearLayout.VISIBLE:LinearLayout.GONE);
			
			showInfo = !showInfo;
		}
	};
	
	/**
	 * True while the info block is visible and the button block is gone; only the listener,
	 * showInfo() and closeInfo() change it.
	 */
	private boolean showInfo = true;
	
	/**
	 * Shared with the MapView for this view's whole life: MODE_MAP plus the point anchors the
	 * view's bottom centre to a GeoPoint, and x/y hold the pixel offset.
	 */
	MapView.LayoutParams paramsMap = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	private MapView mapView;
	/**
	 * setupView must run before addView(layout), because it creates layout; the view stays GONE
	 * until showInfo() is called.
	 */
	public TrackerItemView(MapView mapView) {
		super(mapView.getContext());
		this.mapView = mapView;
		paramsMap.mode = MapView.LayoutParams.MODE_MAP;
		setupView(mapView.getContext());
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = 0;
		addView(layout, params);
		
		setVisibility(View.GONE);
		
		mapView.addView(this, paramsMap);
	}

	private void setupView(Context context) {
		layout = new LimitLinearLayout(context);
		layout.setVisibility(View.VISIBLE);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		// Because a root is passed, inflate attaches the XML children to layout and returns layout
		// itself, so the lookups below search inside it.
		View view = inflater.inflate(R.layout.overlay_trackeritem_layout, layout);
		
		frame = (FrameLayout) view.findViewById(R.id.layout_info_frame);
		infoBlock = (LinearLayout) view.findViewById(R.id.layout_infomation);
		
		trackerName = ((TextView) view.findViewById(R.id.trackeritem_name));
		textViewTimeLastLocation = ((TextView) view.findViewById(R.id.textViewTimeLastLocation));
		trackerGeoAddress = ((TextView) view.findViewById(R.id.trackeritem_geoAddress));
		trackerLocationAddress = ((TextView) view.findViewById(R.id.trackeritem_locationAddress));
		textViewSpeed = ((TextView) view.findViewById(R.id.trackeritem_speed));
		// Keeps the layout's initial address text so that resetLocationAddress can put it back
		// after setLocationAddress has replaced it.
		defaultLocationAddress = trackerLocationAddress.getText().toString();
		
		
		buttonBlock = (LinearLayout) view.findViewById(R.id.layout_button);
		buttonGuideCar = (ImageButton) view.findViewById(R.id.imageButton_Guide_Car);
		buttonGuideWalk = (ImageButton) view.findViewById(R.id.imageButton_Guide_Walk);
		buttonStreet = (ImageButton) view.findViewById(R.id.imageButton_street);
		buttonCall = (ImageButton) view.findViewById(R.id.imageButton_call);
		
		// The listener has to be attached here, because switchWindow only starts this animation
		// and relies on onAnimationEnd to do the toggle.
		anime = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		anime.setAnimationListener(listener);
		
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.balloon_overlay_bg_selector));
	}
	public void removeView(){
		mapView.removeView(this);
	}
	
	public boolean isShowInfo(){
		return showInfo;
	}
	public void showInfo(){
		setVisibility(View.VISIBLE);
		infoBlock.setVisibility(View.VISIBLE);
		buttonBlock.setVisibility(View.GONE);
		showInfo = true;
	}
	/**
	 * Resets to the info block as well as hiding, so the next showInfo() followed by switchWindow
	 * starts from info and moves to buttons.
	 */
	public void closeInfo(){
		setVisibility(View.GONE);
		infoBlock.setVisibility(View.VISIBLE);
		buttonBlock.setVisibility(View.GONE);
		showInfo = true;
	}
	public void switchWindow(){
		frame.startAnimation(anime);
	}
	/**
	 * A null point is ignored and the view keeps its previous anchor; a non-null point is applied
	 * by passing paramsMap back to setLayoutParams.
	 */
	public void setPoint(GeoPoint geoPoint) {
		if(geoPoint!= null){
			paramsMap.point = geoPoint;
			setLayoutParams(paramsMap);
		}
	}
	
	public void setInfo(String name, String geoAddressString, String speedString, long timeActive) {
		name = (geoAddressString==null)?"":(name==null)?"":name;
		
		trackerName.setText(name);
		// The time is shown as Utility's date string and time string for timeActive, joined by one
		// space.
		textViewTimeLastLocation.setText(Utility.getDateString(timeActive)+" "+Utility.getTimesString(timeActive));
		trackerGeoAddress.setText(geoAddressString);
		textViewSpeed.setText(speedString);
	}
	public void setLocationAddress(String address) {
		trackerLocationAddress.setText(address);
	}
	public void resetLocationAddress(){
		if(defaultLocationAddress!=null){
			trackerLocationAddress.setText(defaultLocationAddress);
		}
	}
	/**
	 * Only changes paramsMap; the offset takes effect the next time setPoint passes the params to
	 * setLayoutParams.
	 */
	public void setLayoutOffset(int offset_X, int offset_Y) {
		paramsMap.x = offset_X;
		paramsMap.y = offset_Y;
	}
	/**
	 * One listener is used for all four buttons, so it must work out which button was clicked from
	 * the View it receives.
	 */
	public void setButtonClickListener(View.OnClickListener buttonClick) {
		buttonStreet.setOnClickListener(buttonClick);
		buttonGuideCar.setOnClickListener(buttonClick);
		buttonGuideWalk.setOnClickListener(buttonClick);
		buttonCall.setOnClickListener(buttonClick);
	}
	
	/**
	 * Caps its width at 280 dp whatever width its parent offers.
	 */
	private class LimitLinearLayout extends LinearLayout {
		private static final int MAX_WIDTH_DP = 280;
		/**
		 * Pixels per dp for this display, used to turn MAX_WIDTH_DP into pixels.
		 */
		final float SCALE = getContext().getResources().getDisplayMetrics().density;

		public LimitLinearLayout(Context context) {
			super(context);
		}
	
		public LimitLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	
			// cap the width at MAX_WIDTH_DP converted to pixels
			int adjustedMaxWidth = (int) (MAX_WIDTH_DP * SCALE + 0.5f);
			// Example: at density 2.0 the cap is 560 px, so an offered 720 px becomes 560 and an
			// offered 400 px stays 400; the measure mode is kept unchanged.
			int adjustedWidth = Math.min(measuredWidth, adjustedMaxWidth);
			int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, mode);
			super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
		}
	}
}
