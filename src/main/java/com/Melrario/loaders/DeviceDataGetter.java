/*
 * Builds the two POST parameters, "login" and "device", that identify the current user and device.
 * The login is the name of the first Google account, and the device value is the ANDROID_ID forced
 * to exactly 16 characters.
 */
package com.Melrario.loaders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.Melrario.service.PackageDataService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceDataGetter {
	public static String getGoogleAccount(Context contextCaller) {
		AccountManager manager = (AccountManager) 
				contextCaller.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] list = manager.getAccounts();
		// The string "null" is returned when no account of type com.google exists;
		// getSecurityPostParams checks for it.
		String gmail = "null";

		for (Account account: list) {
			if (account.type.equalsIgnoreCase("com.google")) {
				gmail = account.name;
				break;
			}
		}
		return gmail;
	}
	
	public static String getDeviceId(Context contextCaller) {
        String result = Settings.Secure.getString(contextCaller.getContentResolver(),
        		Settings.Secure.ANDROID_ID);
        if (result == null) {
        	result = "";
        }
        // An empty id is only logged; padding then turns it into sixteen zeros.
        if (result.length() == 0) {
        	Log.e(PackageDataService.TAG, "Device ID is 0!");
        }
        // Pads on the right with '0' up to 16 characters, so a 10-character id gets six zeros.
        // Longer ids are cut to their first 16 characters just below.
        for (int i = 16, len = result.length(); i > len; i--) {
        	result += "0";
        }
        if (result.length() > 16) {
        	result = result.substring(0, 16);
        }
        return result;
	}
	
	public static List<NameValuePair> getSecurityPostParams(Context contextCaller) {
		String id = getGoogleAccount(contextCaller);
		// Without a Google account, a fixed login string is sent instead.
		if (id == null || id.equals("null")) id = "testlogin@google.com";
		String deviceId = getDeviceId(contextCaller);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("login", id));
		postParams.add(new BasicNameValuePair("device", deviceId));
		return postParams;
	}
}
