/*
 * Holds one tracked device's record: a row of the tracker profile table plus live status that
 * exists only in memory. getContentValues writes the persisted fields, skipping unset ones, and
 * readProfile(Cursor) loads them back. The persisted bits live together in trackerStatus, where
 * the switch, set and is methods each touch one mask bit. The live status setters return true only
 * when the value really changes. Device info rows are fetched through TrackerDbAdapter, keyed by
 * this profile's private key, so the profile must be saved or loaded first.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol.VenderID;
import com.pribenex.tracker.ioctl.protocol.StandardProtocol;
import com.pribenex.tracker.security.Coder;

import java.util.ArrayList;

/**
 * Extends SqlObject, which supplies the private key and the cache key format used by getCacheKey.
 */
public class TrackerProfile extends SqlObject{
	private static final long serialVersionUID = 2400649543640295230L;
	/**
	 * These connection values go into statusConnect, not into the trackerStatus bit set.
	 */
	public static final int TRACKER_OFFLINE         	= 1;								// 裝置離線
    public static final int TRACKER_ONLINE         		= 2;								// 裝置線上

    /**
     * Bit masks within trackerStatus; each flag is a separate power of two, so flags combine with
     * | and are tested with &.
     */
    public static final int STATUS_EVENT_SENSOR        	= 0x0001;  							// 監控感測器狀態
    public static final int STATUS_EVENT_FOLLOWMODE 	= 0x0002;
    public static final int STATUS_EVENT_GEOFENCE 		= 0x0004;
    public static final int STATUS_EVENT_AUTOACK 		= 0x0008;
    public static final int STATUS_GEO_INRADIUS 		= 0x0010;							// 裝置在電子圍欄中
    public static final int STATUS_FOLLOW_INRADIUS 		= 0x0020;							// 裝置在追蹤模式的活動範圍中
    public static final int STATUS_SENSOR_ALERTMODE_AUTOCALL= 0x0040;							// 震動時自動語音
    public static final int STATUS_SENSOR_ALERTMODE_XMPP= 0x0080;							// 震動時自動xmpp訊息
    public static final int STATUS_SENSOR_ALERTMODE_SMS	= 0x0100;							// 震動時自動sms訊息

    /**
     * Values of statusGpsSignal that hasGpsSignal treats as no fix; any other value counts as a
     * signal.
     */
    public static final int STATUS_GPSSIGNAL_OFFLINE 	= 0;								// 未連線
	public static final int STATUS_GPSSIGNAL_UNAVAILABLE= 5;								// 沒有訊號
	public static final int STATUS_GPSSIGNAL_DISABLE 	= 6;								// 裝置關閉
	
	
    private String xmppAccount; 								// XMPP 帳號
    private String xmppDomain; 									// XMPP domain
    private String phoneNumber; 								// 手機號碼
    /**
     * -1 marks the field as unset, so getContentValues leaves UserType out of the row.
     */
    private int userType 		= -1;
    private String deviceID; 									// 裝置ID
    private String userName;
    // default定為 STATUS_SENSOR_ALERTMODE_XMPP
    private int trackerStatus = 128;						// 裝置上線、裝置連線、監視加速器事件、監視電子圍籬進出事件、裝置是否在電子圍籬內、裝置是否在隨行範圍內
    /**
     * -1 means no position has been assigned yet; getContentValues skips the column until it is 0
     * or more.
     */
    private long orderInList = -1; 
    
    // 連續追蹤
    private int continueTracingInterval = -1;
    /**
     * Both continuous tracing fields use -1 as unset and are written only when 0 or more.
     */
    private long continueTracingEndTime = -1;
    
    // 以下狀態不需儲存
    private int statusConnect; 									// 裝置連線狀態 TRACKER_ONLINE/TRACKER_OFFLINE
    private boolean statusMoving; 								// 裝置移動狀態
    private boolean statusTracking;								// 裝置是否在追蹤中
    private int statusBattery; 									// 裝置剩餘電量
    private int statusGpsSignal; 								// GPS訊號狀態
    
    private boolean isFollowModeOut; 							// 是否超出error範圍
    private boolean isGeoFenceOut; 								// 是否超出error範圍
    private Location lastLocation; 								// 最後記錄到的位置
	/**
	 * Latched true by setStatusMoving when movement starts, and kept until clearIsMoved runs while
	 * the device is still.
	 */
	private boolean isMoved 	= false; 						// 是否移動過
    
    /**
     * Separator for the name, type and phone string built by getUserNameForRemote and parsed by
     * setUserName.
     */
    public static final String SPILT_EXP = ",";
	/**
	 * Derived from the first two letters of the XMPP account in setVenderID, or read from the
	 * VenderID column.
	 */
	public VenderID venderID;

    public TrackerProfile(String tableName){
    	super(tableName);
    }
    
    @Override
    public ContentValues getContentValues(ContentValues contentValues){
    	// The caller's map is cleared first, so keys left over from a previous profile cannot leak
    	// into this row.
    	contentValues.clear();
    	
    	if(xmppAccount != null){
    		// The account is stored through Coder.desEncrypt; readProfile reads it back through
    		// Coder.desDecrypt.
    		contentValues.put("XmppAccount", Coder.desEncrypt(xmppAccount));
    	}
    	if(xmppDomain != null){
    		contentValues.put("XmppDomain", xmppDomain.toString());
    	}
    	if(venderID != null){
    		contentValues.put("VenderID", venderID.toString());
    	}
    	if (phoneNumber != null) {
    		contentValues.put("PhoneNumber", phoneNumber);
    	}
    	
    	if (deviceID != null) {
    		contentValues.put("DeviceID", deviceID);
    	}
    	if (userName != null) {
    		contentValues.put("UserName", userName);
    	}
    	if (userType >= 0){
    		contentValues.put("UserType", userType);
    	}
    	// With the default of 128 only the XMPP alert bit is written; a negative status is left
    	// out entirely.
    	if(trackerStatus >= 0){
    		contentValues.put("Status", trackerStatus);
    	}
    	if(orderInList >= 0){
    		contentValues.put("OrderInList", orderInList);
    	}
    	
    	if(continueTracingInterval >= 0){
    		contentValues.put("ContinueTracingInterval", continueTracingInterval);
    	}
    	if(continueTracingEndTime >= 0){
    		contentValues.put("ContinueTracingEndTime", continueTracingEndTime);
    	}
    	    	
    	return contentValues;
    }

    @Override
    public SqlObject readProfile(Cursor cursor){
    	setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
    	
    	// A null result from decryption becomes an empty string, so later code sees "" rather than
    	// null.
    	xmppAccount 		= Coder.desDecrypt( cursor.getString(cursor.getColumnIndex("XmppAccount")) );
    	if( xmppAccount == null ){
    		xmppAccount		= "";
    	}
    	xmppDomain 			= cursor.getString(cursor.getColumnIndex("XmppDomain"));
    	try {
    		// If the stored text names no VenderID constant, the exception is caught and venderID
    		// keeps whatever value it had before.
    		venderID 			= VenderID.valueOf( cursor.getString(cursor.getColumnIndex("VenderID")));
    	} catch (IllegalArgumentException ex) {
        }
    	
    	phoneNumber			= cursor.getString(cursor.getColumnIndex("PhoneNumber"));
    	deviceID 			= cursor.getString(cursor.getColumnIndex("DeviceID"));
    	userName 			= cursor.getString(cursor.getColumnIndex("UserName"));
    	
    	userType 			= cursor.getInt(cursor.getColumnIndex("UserType"));
    	trackerStatus 		= cursor.getInt(cursor.getColumnIndex("Status"));
    	orderInList 		= cursor.getLong(cursor.getColumnIndex("OrderInList"));
    	
    	continueTracingInterval			= cursor.getInt(cursor.getColumnIndex("ContinueTracingInterval"));
    	continueTracingEndTime			= cursor.getLong(cursor.getColumnIndex("ContinueTracingEndTime"));
    	
    	return this;
    }
    
    @Override
    public ArrayList<String> getCacheKey(){
    	// Builds one lookup key per identifying column that has a value, so a cache can find the
    	// same profile by row id, account or phone.
    	ArrayList<String> cachKeyArray = new ArrayList<String>();
    	if(getPrivateKey() >= 0){
			cachKeyArray.add( getCacheKey("TrackerProfile", "_id", getPrivateKey()+""));
		}
    	if(xmppAccount != null){
			cachKeyArray.add( getCacheKey("TrackerProfile", "XmppAccount", xmppAccount));
		}
    	if(phoneNumber != null){
			cachKeyArray.add( getCacheKey("TrackerProfile", "PhoneNumber", phoneNumber));
		}
    	return cachKeyArray;
    }
    
    /**
     * Fills the profile from separate values instead of a cursor; it does not touch the private
     * key.
     */
    public SqlObject readProfile(
            String xmppAccount, 							// = XMPP 帳號
            String xmppDomain, 								// = XMPP domain
            String phoneNumber, 							// = 手機號碼
            String deviceID, 								// = 裝置ID
            String userName, 								// = 匿名
            int userType,
            int trackerStatus								// = TRACKER_ONLINE
            												// = STATUS_EVENT_SENSOR
            												// = STATUS_EVENT_FOLLOWMODE
            												// = STATUS_EVENT_GEOFENCE
            ){
    	// setXmppAccount also sets venderID from the account's first two characters.
    	setXmppAccount(xmppAccount);
    	this.xmppDomain = xmppDomain;
    	this.phoneNumber = phoneNumber;
    	this.deviceID = deviceID;
    	this.userType = userType;
    	// Runs after userType is assigned, so a combined name such as "dad,2,555" overrides it
    	// with type 2 and phone "555".
    	setUserName(userName);
    	this.trackerStatus = trackerStatus;
    	
    	return this;
    }
    
    public ArrayList<DeviceInfoProfile> getAllDeviceInfo(Context context){
    	TrackerDbAdapter trackerDB = TrackerDbAdapter.getInstance(context).open();
    	// A null second argument is passed, and the returned list is cast to device info profiles
    	// for this private key.
    	ArrayList<DeviceInfoProfile> deviceInfoList = (ArrayList<DeviceInfoProfile>)trackerDB.getDeviceInfos(getPrivateKey(), null);
    	trackerDB.close();
    	return deviceInfoList;
    }

    public String getXmppAccount() {
        return xmppAccount;
    }

    public void setXmppAccount(String xmppAccount) {
    	// Takes the first two characters as the vendor code, for example "st" from "st1234".
    	String vender = xmppAccount.substring(0, 2);
    	setVenderID(vender);
    	this.xmppAccount = xmppAccount;
    }

    public VenderID getVenderID(){
    	return venderID;
    }
    
    public void setVenderID(VenderID venderID){
    	this.venderID = venderID;
    }

    public void setVenderID(String vender){
    	// The code "ct" maps to ST directly. Any other code is upper-cased and looked up by name,
    	// and an unknown name falls back to ST, so a string argument never leaves venderID null.
    	if( vender.equals("ct") ){
    		venderID = VenderID.ST;
    	}else{
    		try {
	    		venderID = VenderID.valueOf(vender.toUpperCase());
    		} catch (IllegalArgumentException ex) {
    			venderID = null;
    		}
	    	if( venderID == null ){
	    		venderID = VenderID.ST;
	    	}
    	}
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
    	// A null argument is stored as "", so the phone column is never skipped for this reason.
    	if( phoneNumber == null )
    		this.phoneNumber = "";
    	else
    		this.phoneNumber = phoneNumber;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getUserName() {
        return userName;
    }
    
    public String getUserNameForRemote(){
    	
    	// Produces "name,type,phone", for example "dad,2,555"; a null name or phone appears as the
    	// text "null".
    	return userName + SPILT_EXP + userType +SPILT_EXP +phoneNumber;
    }

    public void setUserName(String userName){
    	// Only the first field is required. A second field replaces userType, a third replaces
    	// phoneNumber, and a non-numeric second field throws NumberFormatException.
    	String[] stringArray = userName.split(SPILT_EXP);
    	if( stringArray!= null ){
    		this.userName = stringArray[0];
    		
    		if( stringArray.length >= 2){
    			this.userType = Integer.parseInt(stringArray[1]);
    		}
    		
    		if( stringArray.length >= 3 ){
    			this.phoneNumber = stringArray[2];
    		}
    		
    	}
    }
    
    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
    	this.userType = userType;
    }
    
    public int getTrackerStatus() {
        return trackerStatus;
    }

    public void setTrackerStatus(int trackerStatus) {
        this.trackerStatus = trackerStatus;
    }
    
    public void switchTrackerFollowModeState(){
    	// XOR flips only this bit, for example 0x0080 becomes 0x0082 and a second call returns it
    	// to 0x0080.
    	trackerStatus ^= STATUS_EVENT_FOLLOWMODE;
    }
    
    public boolean isFollowEnable(){
    	return (trackerStatus & STATUS_EVENT_FOLLOWMODE) > 0 ? true:false;
    }
    
    public void switchTrackerSensorState(){
    	trackerStatus ^= STATUS_EVENT_SENSOR;
    }
    
    public boolean isSensorEnable(){
    	return (trackerStatus & STATUS_EVENT_SENSOR) > 0 ? true:false;
    }
    
    public void switchTrackerGeoState(){
    	trackerStatus ^= STATUS_EVENT_GEOFENCE;
    }
    
    public boolean isGeoFenceEnable(){
    	return (trackerStatus & STATUS_EVENT_GEOFENCE) > 0 ? true:false;
    }
    
    public void switchTrackerAutoAck(){
    	trackerStatus ^= STATUS_EVENT_AUTOACK;
    }
    
    public boolean isAutoAckEnable(){
    	return (trackerStatus & STATUS_EVENT_AUTOACK) > 0 ? true:false;
    }
    
    public boolean isInGeoRadius(){
    	return (trackerStatus & STATUS_GEO_INRADIUS) > 0 ? true:false;
    }
    
    public void setInGeoRadius(boolean isInRadius ){
    	// OR sets and AND with the inverted mask clears, so the other flags in trackerStatus keep
    	// their values.
    	if( isInRadius )
    		trackerStatus |= STATUS_GEO_INRADIUS;
    	else
    		trackerStatus &= ~STATUS_GEO_INRADIUS;
    		
    }
    
    public boolean isInFollowRadius(){
    	return (trackerStatus & STATUS_FOLLOW_INRADIUS) > 0 ? true:false;
    }
    
    public void setInFollowRadius( boolean isInRadius ){
    	if( isInRadius )
    		trackerStatus |= STATUS_FOLLOW_INRADIUS;
    	else
    		trackerStatus &= ~STATUS_FOLLOW_INRADIUS;
    }

    public long getOrderInList() {
        return orderInList;
    }

    public void setOrderInList(long orderInList) {
        this.orderInList = orderInList;
    }
    
    public DeviceInfoProfile getDeviceInfo( Context context, StandardProtocol commandID ){
    	TrackerDbAdapter trackerDB = TrackerDbAdapter.getInstance(context).open();
    	// Looks up the single device info row for this profile and the given command.
    	DeviceInfoProfile deviceInfoProfile = (DeviceInfoProfile) trackerDB.getDeviceInfoByCommandID( getPrivateKey(), commandID);
    	trackerDB.close();
    	return deviceInfoProfile;
    }
    

	public int getStatusConnect() {
		return statusConnect;
	}

	public boolean setStatusConnect(int statusConnect) {
		
		// Returns true only on a real change, so callers can react once per transition. The field
		// starts at 0, which is neither online nor offline, so the first call always reports a
		// change.
		if( this.statusConnect == statusConnect )
			return false;
		else{
			this.statusConnect = statusConnect;
			return true;
		}
	}
	
	public boolean isStatusConnect(){
		return statusConnect == TRACKER_ONLINE ? true:false;
	}
	
	public boolean setStatusConnect(boolean isOnline){
		// Maps the flag onto the two connection constants and reuses the change detection of the
		// int overload.
		return setStatusConnect( isOnline ? TrackerProfile.TRACKER_ONLINE : TrackerProfile.TRACKER_OFFLINE);
	}
	
	public boolean isStatusMoving() {
		return statusMoving;
	}
	
	public boolean setStatusMoving(boolean statusMoving) {
		
		if( this.statusMoving == statusMoving )
			return false;
		else{
			this.statusMoving = statusMoving;
			// Starting to move sets the latch; stopping leaves it set until clearIsMoved.
			if( statusMoving )
				isMoved = true;
			return true;
		}
	}
	
	public boolean isStatusTracking() {
		return statusTracking;
	}

	public boolean setStatusTracking(boolean statusTracking) {
		if( this.statusTracking == statusTracking )
			return false;
		else{
			this.statusTracking = statusTracking;
			return true;
		}
	}
	
	public int getStatusBattery() {
		return statusBattery;
	}
	
	public boolean setStatusBattery(int statusBattery) {
		
		// Equal readings return false, so a repeated battery report counts as no update.
		if( this.statusBattery == statusBattery){
			return false;
		}else{
			this.statusBattery = statusBattery;
			return true;
		}
	}
	
	public int getStatusGpsSignal() {
		return statusGpsSignal;
	}
	
	public boolean setStatusGpsSignal(int statusGpsSignal) {
		
		if( this.statusGpsSignal == statusGpsSignal)
			return false;
		else{
			this.statusGpsSignal = statusGpsSignal;
			return true;
		}
	}
	
	public boolean hasGpsSignal(){
		// Offline (0), unavailable (5) and disabled (6) all mean no signal; the initial value 0
		// also gives false.
		return ( statusGpsSignal == STATUS_GPSSIGNAL_DISABLE || statusGpsSignal == STATUS_GPSSIGNAL_OFFLINE || statusGpsSignal ==STATUS_GPSSIGNAL_UNAVAILABLE) ? false: true;
	}

	public boolean isFollowModeOut() {
		return isFollowModeOut;
	}

	public void setFollowModeOut(boolean isFollowModeOut) {
		this.isFollowModeOut = isFollowModeOut;
	}
	
	public void switchFollowModeOut() {
		// Inverts the flag in memory only; these out-of-range flags are never written by
		// getContentValues.
		this.isFollowModeOut = !this.isFollowModeOut;
	}
	
	public boolean isGeoFenceOut() {
		return isGeoFenceOut;
	}

	public void setGeoFenceOut(boolean isGeoFenceOut) {
		this.isGeoFenceOut = isGeoFenceOut;
	}
	
	public void switchGeoFenceOut() {
		this.isGeoFenceOut = !this.isGeoFenceOut;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public GeoPoint getLastGeoPoint(){
		
		// Converts degrees to integer microdegrees, for example 25.0330 becomes 25033000 and any
		// finer fraction is cut off. It needs lastLocation to be set first.
		return new GeoPoint((int)(lastLocation.getLatitude()*1E6),(int)(lastLocation.getLongitude()*1E6));
	}
	
	public void setLastLocation(double lat , double lon) {
		// Creates a Location with provider "gps" on first use and reuses it afterwards, so fields
		// other than latitude and longitude keep their earlier values.
		if( lastLocation == null ){
			lastLocation = new Location("gps");
		}
		lastLocation.setLatitude(lat);
		lastLocation.setLongitude(lon);
	}
	
	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public boolean isMoved(){
		return isMoved;
	}
	
	public void clearIsMoved(){
		// Resets the latch to the current state, so a device that is still moving keeps reporting
		// that it moved.
		if( statusMoving ){
			isMoved = true;
		}else{
			isMoved = false;
		}
	}

	public int getContinueTracingInterval() {
		return continueTracingInterval;
	}

	public void setContinueTracingInterval(int continueTracingInterval) {
		this.continueTracingInterval = continueTracingInterval;
	}

	public long getContinueTracingEndTime() {
		return continueTracingEndTime;
	}

	public void setContinueTracingEndTime(long continueTracingEndTime) {
		this.continueTracingEndTime = continueTracingEndTime;
	}
	
	public boolean[] getMovingAlertMode(){
		boolean[] flag = new boolean[3];
		// Index 0 is auto call, 1 is XMPP and 2 is SMS; the default status 128 gives false, true,
		// false.
		flag[0] = (trackerStatus & STATUS_SENSOR_ALERTMODE_AUTOCALL) > 0 ? true:false;
		flag[1] = (trackerStatus & STATUS_SENSOR_ALERTMODE_XMPP) > 0 ? true:false;
		flag[2] = (trackerStatus & STATUS_SENSOR_ALERTMODE_SMS) > 0 ? true:false;
		return flag;
	}

	public void setMovingAlertMode(boolean autoCall, boolean xmpp, boolean sms){
		// Each bit is flipped only when it differs from the wanted value, so
		// setMovingAlertMode(true, true, false) on 0x0080 yields 0x00C0 and leaves the other flags
		// unchanged.
		if( ((trackerStatus & STATUS_SENSOR_ALERTMODE_AUTOCALL) > 0) != autoCall ){
			trackerStatus ^= STATUS_SENSOR_ALERTMODE_AUTOCALL;
		}
		if( ((trackerStatus & STATUS_SENSOR_ALERTMODE_XMPP) > 0) != xmpp ){
			trackerStatus ^= STATUS_SENSOR_ALERTMODE_XMPP;
		}
		if( ((trackerStatus & STATUS_SENSOR_ALERTMODE_SMS) > 0) != sms ){
			trackerStatus ^= STATUS_SENSOR_ALERTMODE_SMS;
		}
	}

	public boolean isMovingAlertModeAutocall(){
	    // Same bit as flag[0] of getMovingAlertMode, without building the array.
	    return (trackerStatus & STATUS_SENSOR_ALERTMODE_AUTOCALL) > 0 ? true:false;
	}
	
	public boolean isMovingAlertModeXmpp(){
	    return (trackerStatus & STATUS_SENSOR_ALERTMODE_XMPP) > 0 ? true:false;
	}
	
	public boolean isMovingAlertModeSms(){
	    return (trackerStatus & STATUS_SENSOR_ALERTMODE_SMS) > 0 ? true:false;
	}
	
}
