/*
 * Fills itself from one cursor row, then travels as a Parcel that holds the row id and four
 * strings in a fixed order. writeToParcel and CREATOR share that order. getContentValues gives no
 * columns and getCacheKey gives no key, so as a SqlObject it only reads.
 */
package com.pribenex.tracker.database.sqldata;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pribenex.tracker.security.Coder;

import java.util.ArrayList;

/**
 * What the service needs to map an inbound message's sender to its tracker: the tracker's
 * private key, its XMPP account (decrypted) and domain, its phone number and its vendor. Read from
 * TrackerProfile rows and handed to the service as parcels; never written back.
 */
public class PackageFilterProfile extends SqlObject implements Parcelable {

	private static final long serialVersionUID = 3907265317722043583L;

	private String xmppAccount;
	private String xmppDomain;
	private String phoneNumber;
	private String venderID;

	public PackageFilterProfile() {
		super();
	}

	@Override
	public SqlObject readProfile(Cursor cursor) {
		// The row's _id becomes the private key, which the parcel also carries first.
		setPrivateKey(cursor.getLong(cursor.getColumnIndex("_id")));
		xmppAccount = Coder.desDecrypt(cursor.getString(cursor.getColumnIndex("XmppAccount")));
		// A null column, or text that desDecrypt cannot decrypt, gives null here; it is replaced
		// by empty text, so getXmppAccount does not return null after readProfile.
		if (xmppAccount == null) {
			xmppAccount = "";
		}
		// These three are kept exactly as stored and may be null; the cursor must project each of
		// these columns, or getColumnIndex gives -1.
		xmppDomain = cursor.getString(cursor.getColumnIndex("XmppDomain"));
		phoneNumber = cursor.getString(cursor.getColumnIndex("PhoneNumber"));
		venderID = cursor.getString(cursor.getColumnIndex("VenderID"));
		return this;
	}

	@Override
	public ContentValues getContentValues(ContentValues contentValues) {
		// Returns the caller's ContentValues emptied, with no column of this profile in it.
		contentValues.clear();
		return contentValues;
	}

	@Override
	public ArrayList<String> getCacheKey() {
		// No cache key: the result is null, not an empty list.
		return null;
	}

	public String getXmppAccount() {
		return xmppAccount;
	}

	public String getXmppDomain() {
		return xmppDomain;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getVenderID() {
		return venderID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel is read back by position, so this order must match createFromParcel exactly.
		dest.writeLong(getPrivateKey());
		dest.writeString(xmppAccount);
		dest.writeString(xmppDomain);
		dest.writeString(phoneNumber);
		dest.writeString(venderID);
	}

	public static final Parcelable.Creator<PackageFilterProfile> CREATOR = new Parcelable.Creator<PackageFilterProfile>() {
		@Override
		public PackageFilterProfile createFromParcel(Parcel source) {
			// Built with the no-argument constructor and filled in write order; a string written
			// as null comes back as null.
			PackageFilterProfile profile = new PackageFilterProfile();
			profile.setPrivateKey(source.readLong());
			profile.xmppAccount = source.readString();
			profile.xmppDomain = source.readString();
			profile.phoneNumber = source.readString();
			profile.venderID = source.readString();
			return profile;
		}

		@Override
		public PackageFilterProfile[] newArray(int size) {
			return new PackageFilterProfile[size];
		}
	};
}
