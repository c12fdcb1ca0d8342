/*
 * Holds the signed-in account's profile, tier and private-cloud settings, stored in
 * SharedPreferences as strings encrypted with Coder's DES helpers. readPreference decrypts each
 * field; for the country code, phone and private-cloud keys it goes through checkBackUp, so a
 * value missing from the main store is restored from the backup store. savePreference writes every
 * field to the main store and copies only those same keys to the backup store. setAccountInfo
 * fills the fields from a server reply Bundle. The numeric level picks an AccountLevel, whose
 * per-tier quotas feed the max getters, and a PRIVATECLOUD server type overrides both the level
 * and the rank.
 */
package com.pribenex.tracker.preference.prefdata;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.pribenex.tracker.ioctl.protocol.RemoteServicesProtocol;
import com.pribenex.tracker.security.Coder;
import com.pribenex.tracker.util.PreferenceKey;
import com.pribenex.tracker.util.Utility;

public class AccountDataObject extends PrefObject implements PreferenceKey {

	/**
	 * Per-tier quotas. For example, normal allows 2 trackers and 1 geofence, Platinum allows 20
	 * and 10, and PrivateCloud allows 50 trackers with 2000 sessions.
	 */
	private enum AccountLevel {
		normal {
			@Override
			public int getAvailableTrackerCount() {
				return 2;
			}
			@Override
			public int getAvailableSessonCount() {
				return 100;
			}
			@Override
			public int getAvailableSessonPointsCount() {
				return 600;
			}
			@Override
			public int getAvailableGeofenceCount() {
				return 1;
			}
			@Override
			public int getAvailableLoggerMaxCount() {
				return 2;
			}
			@Override
			public int getAvailableLoggerMaxPreserve() {
				return 7;
			}
		},
		Platinum {
			@Override
			public int getAvailableTrackerCount() {
				return 20;
			}
			@Override
			public int getAvailableSessonCount() {
				return 1000;
			}
			@Override
			public int getAvailableSessonPointsCount() {
				return 2000;
			}
			@Override
			public int getAvailableGeofenceCount() {
				return 10;
			}
			@Override
			public int getAvailableLoggerMaxCount() {
				return 7;
			}
			@Override
			public int getAvailableLoggerMaxPreserve() {
				return 30;
			}
		},
		PrivateCloud{
			@Override
			public int getAvailableTrackerCount() {
				return 50;
			}
			@Override
			public int getAvailableSessonCount() {
				return 2000;
			}
			@Override
			public int getAvailableSessonPointsCount() {
				return 2000;
			}
			@Override
			public int getAvailableGeofenceCount() {
				return 10;
			}
			@Override
			public int getAvailableLoggerMaxCount() {
				return 7;
			}
			@Override
			public int getAvailableLoggerMaxPreserve() {
				return 30;
			}
			
		};
		public abstract int getAvailableTrackerCount();
		public abstract int getAvailableSessonCount();
		public abstract int getAvailableSessonPointsCount();
		public abstract int getAvailableGeofenceCount();
		public abstract int getAvailableLoggerMaxCount();
		public abstract int getAvailableLoggerMaxPreserve();
		
	};
	
	public enum ServerType{
		PUBLICCLOUD, PRIVATECLOUD
	}

	private String countryCode;
    private String userPhone;
    private String nickName;

	/**
	 * Raw numeric level as read from storage or sent by the server. It can be negative after
	 * setAccountInfo, which getAccountLevel hides by returning 0.
	 */
	private int accountLevel;
	/**
	 * Derived from accountLevel or from the server type, and null until readPreference,
	 * setAccountInfo or setServerType(PRIVATECLOUD) sets it; every quota getter dereferences it,
	 * so one of these must run first.
	 */
	private AccountLevel accountRank;
    private int pointMax;
    private int pathMax;
	private long validityTime;
	private long lastLoginTime;
	private long createTime;
	/**
	 * Set by setAccountInfo when the server moves the account to a negative level it did not
	 * already have.
	 */
	private boolean needNoticeExpired = false;
	private ServerType serverType;
	
	
	private String privateCloudServerAddress;
	/**
	 * Stays -1 until readPreference, which falls back to 20030 when neither store holds a port.
	 */
	private int privateCloudServerPort = -1;
	private String privateCloudAccount;
	private String privateCloudPassword;

	
	
    public AccountDataObject(SharedPreferences preference, SharedPreferences backupPreference) {
    	super(preference, backupPreference);
	}
    
    // falls back to the backup preferences when the main value is empty, restoring it if found
    private String checkBackUp(String key, String decodeData, String defaultData){
    	if(decodeData.equals("")){
			decodeData = backupPreference.getString(key, "");
			if(!decodeData.equals("")){
				preference.edit().putString(key, decodeData).commit();
			} else {
				decodeData = defaultData;
			}
    	}
    	return decodeData;
    }

    @Override
	public synchronized PrefObject readPreference() {
		String tempDecryptData;
		
		countryCode = preference.getString("preCountry", "");
		countryCode = Coder.desDecrypt(checkBackUp("preCountry", countryCode, ""));
		userPhone = preference.getString("prePhone", "");
		userPhone = Coder.desDecrypt(checkBackUp("prePhone", userPhone, ""));
		// The nickname has no backup copy, so an empty main value decrypts as is.
		nickName = Coder.desDecrypt(preference.getString("preAccountNickname", ""));

		tempDecryptData = preference.getString("preAccountLevel", "");
		// A missing level means 0 and the normal rank; a stored 1 gives Platinum, and any other
		// value gives normal.
		if(tempDecryptData != null && !tempDecryptData.equals("")){
			accountLevel = Integer.parseInt(Coder.desDecrypt(tempDecryptData));
			switch(accountLevel){
				case 0:accountRank = AccountLevel.normal;break;
				case 1:accountRank = AccountLevel.Platinum;break;
				case 2:accountRank = AccountLevel.normal;
				default:
					accountRank = AccountLevel.normal;
			}
		} else {
			accountLevel = Integer.parseInt("0");
			accountRank = AccountLevel.normal;
		}
		
		// Each missing timestamp is read as -1, and callers can test for that value.
		tempDecryptData = preference.getString("preAccountValidity", "");
		if(tempDecryptData != null && !tempDecryptData.equals("")){
			validityTime = Long.parseLong(Coder.desDecrypt(tempDecryptData));
		} else {
			validityTime = Long.parseLong("-1");
		}
		
		tempDecryptData = preference.getString("preAccountLastLoginTime", "");
		if(tempDecryptData != null && !tempDecryptData.equals("")){
			lastLoginTime = Long.parseLong(Coder.desDecrypt(tempDecryptData));
		} else {
			lastLoginTime = Long.parseLong("-1");
		}
		
		tempDecryptData = preference.getString("preAccountCreateTime", "");
		if(tempDecryptData != null && !tempDecryptData.equals("")){
			createTime = Long.parseLong(Coder.desDecrypt(tempDecryptData));
		} else {
			createTime = Long.parseLong("-1");
		}
		
		
		// The server type is stored as the enum name, and valueOf turns it back into the constant;
		// a missing value means PUBLICCLOUD.
		tempDecryptData = preference.getString("preServerType", "");
		if(tempDecryptData != null && !tempDecryptData.equals("")){
			serverType =ServerType.valueOf(Coder.desDecrypt(tempDecryptData));
		} else {
			serverType = ServerType.PUBLICCLOUD;
		}
		// Runs after the level has been read, so a private-cloud account always ends with level 2
		// and the PrivateCloud rank, whatever level was stored.
		if(serverType == ServerType.PRIVATECLOUD){
			accountLevel = 2;
			accountRank = AccountLevel.PrivateCloud;
		}
		
		privateCloudServerAddress = preference.getString("prePrivateCloudServerAddress", "");
		privateCloudServerAddress = Coder.desDecrypt(checkBackUp("prePrivateCloudServerAddress", privateCloudServerAddress, ""));
		
		tempDecryptData = preference.getString("prePrivateCloudServerPort", "");
		// The default is the encrypted form of "20030", so after decrypting and parsing it the
		// port becomes 20030; this default is not written to the main store.
		privateCloudServerPort = Integer.parseInt(Coder.desDecrypt(checkBackUp("prePrivateCloudServerPort", 
				tempDecryptData, Coder.desEncrypt("20030"))));
		
		privateCloudAccount = preference.getString("prePrivateCloudAccount", "");
		privateCloudAccount = Coder.desDecrypt(checkBackUp("prePrivateCloudAccount", privateCloudAccount, ""));
		
		privateCloudPassword = preference.getString("prePrivateCloudPassword", "");
		privateCloudPassword = Coder.desDecrypt(checkBackUp("prePrivateCloudPassword", privateCloudPassword, ""));
		

		return this;
	}

    @Override
	public synchronized PrefObject savePreference() {
        SharedPreferences.Editor edit = preference.edit();
        SharedPreferences.Editor backup = backupPreference.edit();
        
		String tempString = Coder.desEncrypt(countryCode);
		edit.putString("preCountry", tempString);
		backup.putString("preCountry", tempString);
		
        tempString = Coder.desEncrypt(userPhone);
        edit.putString("prePhone", tempString);
        backup.putString("prePhone", tempString);
        
        edit.putString("preAccountLevel", Coder.desEncrypt(accountLevel));
        edit.putString("prePathMax", Coder.desEncrypt(pathMax));
        edit.putString("prePointMax", Coder.desEncrypt(pointMax));
        edit.putString("preAccountValidity", Coder.desEncrypt(validityTime));
        edit.putString("preAccountLastLoginTime", Coder.desEncrypt(lastLoginTime));
        edit.putString("preAccountCreateTime", Coder.desEncrypt(createTime));
        edit.putString("preAccountNickname", Coder.desEncrypt(nickName));
        
        // --------------------------- Private ----------------------------------
        
        edit.putString("preServerType", Coder.desEncrypt(serverType.toString()));
        
        tempString = Coder.desEncrypt(privateCloudServerAddress);
        edit.putString("prePrivateCloudServerAddress", tempString);
        backup.putString("prePrivateCloudServerAddress", tempString);
        
        tempString = Coder.desEncrypt(privateCloudServerPort);
        edit.putString("prePrivateCloudServerPort", tempString);
        backup.putString("prePrivateCloudServerPort", tempString);
        
        tempString = Coder.desEncrypt(privateCloudAccount);
        edit.putString("prePrivateCloudAccount", tempString);
        backup.putString("prePrivateCloudAccount", tempString);
        
        tempString = Coder.desEncrypt(privateCloudPassword);
        edit.putString("prePrivateCloudPassword", tempString);
        backup.putString("prePrivateCloudPassword", tempString);
        
        

        // Both stores are committed synchronously, main first, then backup.
        edit.commit();
        backup.commit();
		return this;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		
	}

	/**
	 * A null bundle changes nothing. Nothing here is persisted, so the caller has to call
	 * savePreference to keep the new values.
	 */
	public void setAccountInfo(Bundle b){
		if(b != null){
			createTime = b.getLong(RemoteServicesProtocol.ReplyAccountInfo.CREATION_DATE.toString());
			validityTime = b.getLong(RemoteServicesProtocol.ReplyAccountInfo.EXPIRY_DATE.toString());
			
			
			int tempLevel = b.getInt(RemoteServicesProtocol.ReplyAccountInfo.LEVEL.toString());
			// Example: if the current level is 1 and the reply says -1, the flag is set; if both
			// are -1, it is cleared, so the notice fires once per drop to a negative level.
			if(tempLevel != accountLevel && tempLevel < 0 ){
				needNoticeExpired = true;
			} else {
				needNoticeExpired = false;
			}
			accountLevel = tempLevel;
			
			
			// Unlike readPreference, this does not check the server type, so the PrivateCloud rank
			// from setServerType can be replaced by normal or Platinum here.
			switch(accountLevel){
				case 0:accountRank = AccountLevel.normal;break;
				case 1:accountRank = AccountLevel.Platinum;break;
				case 2:accountRank = AccountLevel.normal;
				default:
					accountRank = AccountLevel.normal;
			}
			
			
			countryCode = b.getString(RemoteServicesProtocol.ReplyAccountInfo.COUNTRY_CODE.toString()).trim();
			String phone = b.getString(RemoteServicesProtocol.ReplyAccountInfo.USERNAME.toString()).trim();
			// The reply's username begins with the country code, which is cut off by its length.
			// For example, country "44" and username "441234" give "1234", which is then stripped
			// by Utility before it is stored.
			phone = phone.substring(countryCode.length());
			
			String nickname = b.getString(RemoteServicesProtocol.ReplyAccountInfo.NICKNAME.toString());
			nickName = nickname;
			
			setPhoneNumberWithOutCountryCode(phone);
			
			setLastLoginTime(System.currentTimeMillis());
			
			
		}
	}
	
	
	public String getCountryCode() {
		return countryCode == null ? "" : countryCode;
	}
	public void setCountryCode(String countryCode){
		this.countryCode = countryCode;
	}

	public String getPhoneNumber() {
		return userPhone == null ? "" : userPhone;
	}

	public void setPhoneNumberWithOutCountryCode(String userPhone) {
		if(userPhone == null){
			this.userPhone = "";
		} else {
			this.userPhone = Utility.striptPhoneNumber(userPhone);
		}
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getNickName(){
		return nickName;
	}
	
	
	
	
	/**
	 * Joins the stored fields directly, for example "44" and "1234" give "441234", the same form
	 * that setAccountInfo splits apart.
	 */
	public String getAccount(){
		return countryCode+userPhone;
	}

	public int getAccountLevel() {
		return accountLevel<0?0:accountLevel;
	}

	/**
	 * Does not update accountRank, so the quota getters keep the old tier until readPreference or
	 * setAccountInfo recomputes it.
	 */
	public void setAccountLevel(int accountLevel) {
		this.accountLevel = accountLevel;
	}

	public AccountLevel getAccountRank() {
		return accountRank;
	}
	
	public ServerType getServerType() {
		return serverType;
	}

	/**
	 * Setting PUBLICCLOUD leaves the level and rank as they are; only PRIVATECLOUD forces level 2
	 * and the PrivateCloud rank.
	 */
	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
		if(serverType == ServerType.PRIVATECLOUD){
			accountLevel = 2;
			accountRank = AccountLevel.PrivateCloud;
		}
	}

	public String getPrivateCloudServerAddress() {
		return privateCloudServerAddress;
	}

	public void setPrivateCloudServerAddress(String privateCloudServerAddress) {
		this.privateCloudServerAddress = privateCloudServerAddress;
	}

	public int getPrivateCloudServerPort() {
		return privateCloudServerPort;
	}

	public void setPrivateCloudServerPort(int privateCloudServerPort) {
		this.privateCloudServerPort = privateCloudServerPort;
	}

	public String getPrivateCloudAccount() {
		return privateCloudAccount;
	}

	public void setPrivateCloudAccount(String privateCloudAccount) {
		this.privateCloudAccount = privateCloudAccount;
	}

	public String getPrivateCloudPassword() {
		return privateCloudPassword;
	}

	public void setPrivateCloudPassword(String privateCloudPassword) {
		this.privateCloudPassword = privateCloudPassword;
	}

	/**
	 * Every quota comes from accountRank rather than from a stored field; for example, a
	 * PrivateCloud account gets 50 trackers and a path max of 2000.
	 */
	public int getTrackerMax(){
		return accountRank.getAvailableTrackerCount();
	}
	public int getPathMax() {
		return accountRank.getAvailableSessonCount();
	}
	public int getPointMax() {
		return accountRank.getAvailableSessonPointsCount();
	}
	
	public int getGeofenceMax(){
		return accountRank.getAvailableGeofenceCount();
	}
	
	public int getLoggerMaxCount(){
		return accountRank.getAvailableLoggerMaxCount();
	}

	public int getLoggerMaxPreserve() {
		return accountRank.getAvailableLoggerMaxPreserve();
	}

	
	

	/**
	 * Returns -1 when no validity was stored or received.
	 */
	public long getValidityTime() {
		return validityTime;
	}
	public void setValidityTime(long validityTime) {
		this.validityTime = validityTime;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public boolean isNeedNoticeExpired() {
		return needNoticeExpired;
	}
	public void setNeedNoticeExpired(boolean needNoticeExpired) {
		this.needNoticeExpired = needNoticeExpired;
	}

}
