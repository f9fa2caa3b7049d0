/*
 * Reads the Wi-Fi MAC address and the ANDROID_ID, and uses "n/a" for either one when it is missing
 * or its lookup throws. It stores both, trimmed, under "mac_address" and "android_id" in the
 * "prefs" preferences, where Edit_Profile reads them.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;

public class FetchDeviceInfo {
	static void fetch(Activity activity) {
		// get access to shared prefs
		SharedPreferences preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		// fetch MAC address
		String mac_address;
		try {
			WifiManager wifiMan = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			mac_address = wifiInf.getMacAddress();
			// A null address throws here and is caught, and a literal "null" string is mapped too,
			// so both give "n/a".
			if (mac_address.contentEquals("null")) {
				mac_address = "n/a";
			}
		} catch (Exception e) {
			mac_address = "n/a";
		}

		// fetch Android id
		String android_id;
		try {
			android_id = Secure.getString(activity.getContentResolver(),
					Secure.ANDROID_ID);
			if (android_id.contentEquals("null")) {
				android_id = "n/a";
			}
		} catch (Exception e) {
			android_id = "n/a";
		}

		// write to shared preferences file
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mac_address", mac_address.trim());
		editor.putString("android_id", android_id.trim());
		editor.commit();
	}
}
