/*
 * Stateless static helpers that look up app, resource, device and telephony details through the
 * Context, Build and Locale APIs; each call queries the system afresh.
 */
package com.calromex.moabebe.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CommonUtil {
	public static String getAppVersion(Context context) {
		PackageInfo appInfo = null;
		String version = null;

		try {
			appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = appInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// won't happen...
		}

		// Null if the package lookup fails; versionName itself may also be null.
		return version;
	}

	public static int getArrayResourceId(Context context, String name) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// check for 0 before using the id.
		return context.getResources().getIdentifier(name, "array", context.getPackageName());
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getDrawableResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static String getLocale() {
		return Locale.getDefault().getLanguage();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPhoneNo(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNo = "";

		try {
			// If the permission is missing, the SecurityException is caught and "" is returned; if
			// the number is null, replace throws and the method returns null.
			phoneNo = telephonyManager.getLine1Number();
			// replace changes every occurrence, not only a leading one, e.g. "+82X" becomes "0X".
			phoneNo = phoneNo.replace("+82", "0");
		} catch (Exception e) {}

		return phoneNo;
	}
	
	
	public static boolean isCalling(Context context){
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// True only in the off-hook state; a phone that is ringing or idle returns false.
		return manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
		
	}

	/* ***********************************************************************************************************
	 * * Constants
	 * ***********************************************************************************************************
	 */
	public static final String DOWNLOAD_DIRECTORY = "allmyplayer";
}
