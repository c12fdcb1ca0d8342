/*
 * Packs a dialog title and message into a Bundle keyed by enum constant names, the same keys the
 * activities' packDataForBundle writes.
 */
package com.pelsavo;

import android.os.Bundle;

import java.util.HashMap;

public class DataPackage {
	
	HashMap<String, String> listDataItems = new HashMap<String, String>();
	
	public enum key
	{
		TITLE, MESSAGE, TEXT_BUTTON_POSITIVE, TEXT_BUTTON_NEGITIVE, TEXT_BUTTON_NEUTRAL, NEXT_DIALOG
	}
	
	
	public String getDataItem(String key)
	{
		return listDataItems.get(key);
	}
	
	public String putDataItem(String key, String data)
	{
		return null;
	}
	
	public static Bundle packDataForBundle(String dialogTitle, String dialogMessage) {
		Bundle data = new Bundle();
		// Enum toString gives the constant name, so the title is stored under "TITLE".
		data.putString(key.TITLE.toString(), dialogTitle);
		data.putString(key.MESSAGE.toString(), dialogMessage);
		return data;
	}
}
