/*
 * Shows a balloon popup anchored to a geographic point on a MapView, with two alternate panels:
 * point info (time, optional stay time, speed) and location (coordinates plus a reverse-geocoded
 * address). The constructor builds the inflated layout inside a width-capped container and adds
 * itself to the map using map-mode layout params. setPoint and setLayoutOffset later move the
 * anchor by writing into that same params object. openInfoView and closeInfoView return to the
 * point-info panel and show or hide the popup. switchInfoView toggles between the panels, and on
 * entering the location panel it starts a background geocoder lookup that later fills in the
 * address text.
 */
package com.pribenex.tracker.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pribenex.tracker.R;
import com.pribenex.tracker.ioctl.protocol.Protocol;
import com.pribenex.tracker.util.LogUtility;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PointInfoView extends FrameLayout {
    
    /**
     * buildView hides the stay-time row for MODE_LOCAL_SESSION and shows it for any other mode
     * value.
     */
    public static final int MODE_LOCAL_SESSION = 0;
    public static final int MODE_LOGGER_SESSION = 1;
    
    private ImageButton imageButtonStreeView;

    /**
     * Layout parameters used for placing this overlay view on the map.
     */
    private MapView.LayoutParams paramsMap = new MapView.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0,
            MapView.LayoutParams.BOTTOM_CENTER);

    
    private ViewGroup baselayout;
    private LinearLayout layout_pointinfo;
    private LinearLayout layout_location_info;
    private TextView textViewTime;
    private TextView textViewLocation;
    private TextView textViewTimeStay;
    private TextView textViewSpeed; 
    private MapView mapView;

    private boolean showInfo = true;
    /**
     * True while the location panel is visible; switchInfoView flips it, and openInfoView and
     * closeInfoView reset it to false.
     */
    private boolean isShowLocationInfo = false;
    /**
     * Last non-null point given to setPoint; the background address lookup in switchInfoView reads
     * it.
     */
    private GeoPoint point;
    private Geocoder geoCoder;
    private Context context;
    /**
     * Must be assigned before buildView runs, because buildView reads it to decide whether the
     * stay-time row is visible.
     */
    private int modeDisplay;
    private TextView textViewAddress;

    /**
     * Caps the popup's width at 280 dp and passes the parent's measure mode through unchanged.
     */
    private class LimitLinearLayout extends LinearLayout {
        private static final int MAX_WIDTH_DP = 280;

        /**
         * Pixels per dp, used to convert the dp cap into pixels.
         */
        final float SCALE = getContext().getResources()
                .getDisplayMetrics().density;

        public LimitLinearLayout(Context context) {
            super(context);
            setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.balloon_overlay_bg_selector));
        }

        public LimitLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.balloon_overlay_bg_selector));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
            int specSize = MeasureSpec.getSize(widthMeasureSpec);
            // Adding 0.5 rounds to the nearest pixel: at density 1.5, 280*1.5+0.5 = 420.5 gives
            // 420 px, so a 720 px parent spec becomes 420, while a 300 px spec stays 300.
            int maxWidthDp = (int) (MAX_WIDTH_DP * SCALE + 0.5f);
            int w = Math.min(specSize, maxWidthDp);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, specMode);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Creates a point info popup and adds it to the given map view.
     */

    public PointInfoView(MapView mapView, int mode) {
        super(mapView.getContext());
        this.mapView = mapView;
        context = mapView.getContext();
        modeDisplay = mode;
        // MODE_MAP positions the popup by the geo point rather than by pixels; the point at 0,0 is
        // used until setPoint replaces it.
        paramsMap.mode =  MapView.LayoutParams.MODE_MAP;
        paramsMap.point = new GeoPoint(0, 0);
        geoCoder = new Geocoder(mapView.getContext(), Locale.getDefault());
        
        buildView(mapView.getContext());
        LayoutParams paramsview = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsview.gravity = Gravity.NO_GRAVITY;

        // The params object stays attached to this view after it is added to the map, so setPoint
        // and setLayoutOffset reposition the popup by mutating it.
        addView(baselayout,  paramsview);

        mapView.addView(this, paramsMap);
    }

    private void buildView(Context context) {

        baselayout = new LimitLinearLayout(context);
        baselayout.setVisibility(View.VISIBLE);
                    
        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with baselayout as root attaches the layout and returns baselayout itself, so
        // the lookups below search inside it.
        View view = inflater.inflate(R.layout.overlay_pointinfo_layout, baselayout);
        layout_pointinfo = (LinearLayout) view.findViewById(R.id.layout_point_info);
        textViewTime = (TextView) view.findViewById(R.id.textViewTime);
        textViewTimeStay = (TextView) view.findViewById(R.id.textViewTimeStay);
        textViewSpeed = (TextView) view.findViewById(R.id.textViewSpeed);
        imageButtonStreeView = (ImageButton) view.findViewById(R.id.imageButton_street);
        
        layout_location_info = (LinearLayout)view.findViewById(R.id.layout_location_info);
        textViewLocation = (TextView) view.findViewById(R.id.textViewLocation);
        textViewAddress = (TextView) view.findViewById(R.id.textViewAddress);

                    
        layout_pointinfo.setVisibility(View.VISIBLE);
        // The popup starts on the point-info panel, which matches isShowLocationInfo starting
        // false.
        layout_location_info.setVisibility(View.GONE);

        if (modeDisplay == MODE_LOCAL_SESSION) {
            textViewTimeStay.setVisibility(View.GONE);
        } else {
            textViewTimeStay.setVisibility(View.VISIBLE);
        }
    }

    public void setButtonClickListener(View.OnClickListener buttonClick) {
        imageButtonStreeView.setOnClickListener(buttonClick);
    }

    /**
     * Blocking reverse-geocode call, which is why switchInfoView runs it from an AsyncTask. A null
     * point, a null or empty result, or an IOException all yield the non-address string. Otherwise
     * the lines of the first result are joined with no separator.
     */
    protected String getAddress(GeoPoint point) {
        List<Address> listAddress;
        String streetAddress = "";
        Address address;
        if (point == null) {
            streetAddress = mapView.getResources()
                    .getString(R.string.text_info_nonAddress);
        } else {
            try {
                // E6 values are microdegrees, so a latitude of 35681236 becomes 35.681236; only
                // one result is requested.
                listAddress = geoCoder.getFromLocation(
                        (double) point.getLatitudeE6() / 1E6, (double) point.getLongitudeE6() / 1E6, 1);

                if (listAddress != null && listAddress.size() > 0) {
                    address = listAddress.get(0);
                    // Uses <= because getMaxAddressLineIndex returns the last valid index; it is
                    // -1 when there are no lines, which leaves the result as the empty string.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        streetAddress += address.getAddressLine(i);
                    }

                } else {
                    streetAddress = mapView.getResources().getString(R.string.text_info_nonAddress);
                }
            } catch (IOException e) {
                LogUtility.e(getClass().getSimpleName(), "getAddress",
                        "IOException: " + e.toString());
                streetAddress =  mapView.getResources().getString(R.string.text_info_nonAddress);
            }
        }
        return streetAddress;

    }

    public void switchInfoView() {
        isShowLocationInfo = !isShowLocationInfo;
        if (isShowLocationInfo == true) {
            // The locationAddress string is shown until the background result replaces it.
            textViewAddress.setText(context.getString(R.string.text_popupActionItem_locationAddress));
            // Resolve the address off the UI thread
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
               @Override
                protected String doInBackground(String... paramArrayOfParams) {
                    // When no point has been set, nothing is published and the label keeps the
                    // text set above.
                    if (point != null) {                        
                        String address = getAddress(point);
                        publishProgress(address);
                    }
                    return null;
                }
                
                @Override
                protected void onProgressUpdate(String... values) {
                    // onProgressUpdate runs on the UI thread, which is where the TextView may be
                    // updated.
                    if (values[0] != null) {
                        textViewAddress.setText(values[0]);
                    } else {
                        textViewAddress.setText(context.getString(R.string.text_info_nonAddress));
                    }
                    super.onProgressUpdate(values);
                }
            };
            // The argument is ignored by doInBackground.
            task.execute("");
        }
        // Switching back does not cancel a running lookup, so the hidden address text can still
        // change afterwards.
        layout_pointinfo.setVisibility(isShowLocationInfo ? View.GONE
                : View.VISIBLE);
        layout_location_info.setVisibility(isShowLocationInfo ? View.VISIBLE
                : View.GONE);
    }
    
    public void openInfoView() {
        isShowLocationInfo = false;
        layout_pointinfo.setVisibility(isShowLocationInfo ? View.GONE
                : View.VISIBLE);
        layout_location_info.setVisibility(isShowLocationInfo ? View.VISIBLE
                : View.GONE);
        this.setVisibility(View.VISIBLE);
    }


    public void closeInfoView() {
        isShowLocationInfo = false;
        layout_pointinfo.setVisibility(isShowLocationInfo ? View.GONE
                : View.VISIBLE);
        layout_location_info.setVisibility(isShowLocationInfo ? View.VISIBLE
                : View.GONE);
        this.setVisibility(View.GONE);
    }

    /**
     * Only writes pixel offsets into the shared map params and requests no layout; a later
     * setPoint call, through setLayoutParams, applies them.
     */
    public void setLayoutOffset(int offset_X, int offset_Y) {
        paramsMap.x = offset_X;
        paramsMap.y = offset_Y;
    }

    /**
     * setPoint runs first to move the anchor. The location text it writes is then overwritten with
     * the two strings from Protocol.googleMapToGPRMC. The point is dereferenced here, so it must
     * not be null.
     */
    public void setPointInfo(String time, GeoPoint point, String TimeStay, int speed) {
        setPoint(point);
        String[] string = Protocol.googleMapToGPRMC(point.getLatitudeE6(), point.getLongitudeE6());
        textViewTime.setText(time);
        textViewLocation.setText(String.format(
                context.getString(R.string.text_sessionPointInfo_location),
                string[0], string[1]));
        textViewTimeStay.setText(String.format(
                context.getString(R.string.text_sessionPointInfo_timestay),
                TimeStay));
        textViewSpeed.setText(String.format(
                context.getString(R.string.text_sessionPointInfo_speed),
                speed));
    }
    
    public void setPoint(GeoPoint point) {
        if (point != null) {
           this.point = point;
           paramsMap.point = point;
           // Reassigning the params requests a layout, so the map moves the popup to the new
           // point.
           setLayoutParams(paramsMap);
           textViewLocation.setText(String.format(
                   context.getString(R.string.text_sessionPointInfo_location),
                   point.getLatitudeE6(), point.getLongitudeE6()));
        } 
    }

    public void setTrackerName(String name) {
        // Reuses the time field to show a name.
        textViewTime.setText(name);
    }

}
