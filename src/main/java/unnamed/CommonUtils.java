package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torlazo.hpe.SDK;

/**
 * Common utility class for SDK.
 */
public class CommonUtils {
	/**
	 * Loaded lazily from the first context passed in and reused for every later call. The methods
	 * are synchronized on the class so the lazy load runs only once.
	 */
	private static SharedPreferences preferences;
	
	/**
	 * Store the package name of an app in the shared preferences.<br>
	 * The key is "PackageName_" + appId. 
	 * @param context Application context.
	 * @param appId Application identifier.
	 * @param info App package name.
	 */
	public synchronized static void storeAppPackageName(final Context context, final int appId,
			final String info) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}

			HpnsLog.logDebug("HpnsPreferences", context,
					"storeAppPackageName | appId=" + appId + ", packageName="
							+ info);
			// The write goes through commit(), which is synchronous, so it blocks the calling
			// thread until it is on disk. Failures are only logged and never reported to the
			// caller.
			preferences.edit()
					.putString("PackageName_"
							+ String.valueOf(appId), info).commit();
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
		}
	}

	/**
	 * Restore the package name of an app from the shared preferences.
	 * @param context Application context.
	 * @param appId Application identifier.
	 * @return package name of app, or null.
	 */
	public synchronized static String restoreAppPackageName(
			final Context context, final int appId) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}
			HpnsLog.logDebug("HpnsPreferences", context,
					"restoreAppPackageName | appId=" + appId);
			// Returns null when nothing was stored for this appId or when reading fails.
			return preferences.getString("PackageName_"
					+ String.valueOf(appId), null);
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
			return null;
		}
	}
	
	/**
	 * Store the appIndex info of app in the shared preferences.<br>
	 * The key is "Info_" + appId. 
	 * @param context Application context.
	 * @param appId Application identifier.
	 * @param index App index info.
	 */
	public synchronized static void storeAppInfoIndex(final Context context, final int appId,
			final String index) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}

			HpnsLog.logDebug("HpnsPreferences", context,
					"storeAppInfoIndex | appId=" + appId + ", index=" + index);
			preferences.edit()
					.putString("Info_" + String.valueOf(appId), index).commit();
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
		}
	}

	/**
	 * Restore the appIndex info of app from the shared preferences.
	 * @param context Application context.
	 * @param appId Application identifier.
	 * @return appIndex info of app.
	 */
	public synchronized static String restoreAppInfoIndex(
			final Context context, final int appId) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}
			HpnsLog.logDebug("HpnsPreferences", context,
					"restoreAppInfoIndex | appId=" + appId);
			// Returns null when nothing was stored for this appId or when reading fails.
			return preferences.getString("Info_"
					+ String.valueOf(appId), null);
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
			return null;
		}
	}

	/**
	 * Store the package name of the PN master service. 
	 * @param context Application context.
	 * @param packageName PN service package name.
	 */
	public synchronized static void storeMasterPackageName(final Context context,
			final String packageName) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}
			HpnsLog.logDebug("HpnsPreferences", context,
					"storeMasterPackageName | name=" + packageName);
			preferences.edit()
					.putString("master", packageName)
					.commit();
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
		}
	}

	/**
	 * Restore the package name of the PN master service. 
	 * @param context Application context.
	 * @return PN service package name.
	 */
	public synchronized static String restoreMasterPackageName(
			final Context context) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}
			HpnsLog.logDebug("HpnsPreferences", context,
					"restoreMasterPackageName");
			// Returns null when no master was stored or when reading fails.
			return preferences.getString(
					"master",
					null);
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
			return null;
		}
	}
	
	/**
	 * Store the time of the first PN service registration. 
	 * @param context  Application context.
	 * @param time First time to register PN service.
	 */
	public synchronized static void storeFirstRegPNTime(final Context context,
			final String time) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}
			HpnsLog.logDebug("HpnsPreferences", context,
					"storeFirstRegPNTime | time=" + time);
				preferences.edit().putString("first_reg_pn_time",
						time).commit();
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
		}
	}

	/**
	 * Restore the time of the first PN service registration. 
	 * @param context  Application context.
	 * @return stored time string, or null.
	 */
	public synchronized static String restoreFirstRegPNTime(
			final Context context) {
		try {
			if (preferences == null) {
				preferences = context.getSharedPreferences(
						"hpnsPreferences",
						0);
			}
			HpnsLog.logDebug("HpnsPreferences", context,
					"restoreFirstRegPNTime");
			// Returns null when no time was stored or when reading fails.
			return preferences.getString(
					"first_reg_pn_time",
					null);
		} catch (Exception ex) {
			HpnsLog.logErrorException(ex);
			return null;
		}
	}

	/**
	 * Broadcast the event of PN master change.
	 * @param context Application context.
	 */
	public static void broadcastMasterChanged(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon",
					"checkMasterIntent | context is null!");
			return;
		}
		// The calling app announces itself as the new master, with this SDK's version.
		String masterPackageName = context.getPackageName();
		Intent intent = new Intent();
		intent.putExtra("master", masterPackageName);
		intent.putExtra("version", SDK.mCurrentVersion);
		intent.putExtra("type", "old");
		intent.setAction("com.hpns.android.intent.MASTERCHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Get associated value from the application meta-data in the manifest.
	 * @param context Application context.
	 * @param key meta-data key.
	 * @return value associated with the key.
	 */
	public static Object getAppMetaData(final Context context, final String key) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "getAppHpnsValue | context is null!");
			return null;
		}
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo == null) {
				HpnsLog.logWarn("HpnsCommon",
						"getAppHpnsValue | applicationInfo is null!");
				return null;
			}
			Bundle bundle = applicationInfo.metaData;
			if (bundle == null) {
				HpnsLog.logWarn("HpnsCommon",
						"getAppHpnsValue | bundle is null!");
				return null;
			}
			// The value comes back untyped, so callers must cast it to the type they expect.
			return bundle.get(key);
		} catch (PackageManager.NameNotFoundException ex) {
			HpnsLog.logWarnException(ex);
			return null;
		}
	}

	/**
	 * Get associated app identifier from <i>manifest.xml</i>.
	 * @param context Application context.
	 * @return 4 byte integer value of app identifier.
	 */
	public static int getAppId(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "getAppId | context is null!");
			return -1;
		}
		// A non-integer HPNS_APP_ID in the meta-data makes this cast throw ClassCastException.
		Integer appIdValue = (Integer) getAppMetaData(context,
				"HPNS_APP_ID");
		int appId = appIdValue == null ? -1 : appIdValue;
		// Zero, negative or missing IDs all come back as -1.
		if (appId <= 0) {
			HpnsLog.logWarn("HpnsCommon", "getAppId | result is empty!");
			return -1;
		}
		HpnsLog.logDebug("HpnsCommon", "getAppId | result=" + appId);
		return appId;
	}

	/**
	 * Get account id from <i>manifest.xml</i>.
	 * @param context Application context.
	 * @return account identifier.
	 */
	public static String getAccountId(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "getAccountId | context is null!");
			return "";
		}
		// A non-string HPNS_ACCOUNT_ID in the meta-data makes this cast throw ClassCastException.
		String accountId = (String) getAppMetaData(context,
				"HPNS_ACCOUNT_ID");
		if (TextUtils.isEmpty(accountId)) {
			HpnsLog.logWarn("HpnsCommon", "getAccountId | result is empty!");
			return "";
		}
		HpnsLog.logDebug("HpnsCommon", "getAccountId | result=" + accountId);
		return accountId;
	}

	/**
	 * Get absolute path of application specific directory on the device's 
	 * internal storage.
	 * @param context Application context.
	 * @return path name of internal storage.
	 */
	public static String getInternalStoragePath(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "getInternalStoragePath | context is null!");
			return "";
		}
		String path = context.getApplicationInfo().dataDir;
		if (!TextUtils.isEmpty(path)) {
			return path;
		}
		HpnsLog.logWarn("HpnsCommon", "getInternalStoragePath | dataDir is empty!");
		return "";
	}
	
	/**
	 * Get international mobile subscriber identity (IMSI) from TelephonyManager
	 * interface.
	 * @param context Application context.
	 * @return IMSI value.
	 */
	public static String getImsi(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "getIMSI | context is null!");
			return "";
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			HpnsLog.logWarn("HpnsCommon", "getIMSI | telephonyManager is null!");
			return "";
		}
		// This can return null even though the other failure paths return an empty string.
		return telephonyManager.getSubscriberId();
	}
	
	/**
	 * Get international mobile equipment identity (IMEI) from TelephonyManager
	 * interface.
	 * @param context Application context.
	 * @return IMEI value.
	 */
	public static String getImei(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "getIMEI | context is null!");
			return "";
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			HpnsLog.logWarn("HpnsCommon", "getIMEI | telephonyManager is null!");
			return "";
		}
		// This can return null even though the other failure paths return an empty string.
		return telephonyManager.getDeviceId();
	}

	/**
	 * Get current network information from ConnectivityManager interface.
	 * @param context Application context.
	 * @return NetworkInfo object with all possible types of network, such as
	 * WIFI, GPRS, etc.
	 */
	public static NetworkInfo getActiveNetworkInfo(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon",
					"getActiveNetworkInfo | context is null!");
			return null;
		}
		ConnectivityManager connectionManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectionManager == null) {
			HpnsLog.logWarn("HpnsCommon",
					"getActiveNetworkInfo | connectionManager is null!");
			return null;
		}
		// Returns null when there is no active network.
		return connectionManager.getActiveNetworkInfo();
	}
	
	/**
	 * Check if the current mobile network is available via ConnectivityManager
	 * interface.
	 * @param context Application context.
	 * @return true if the connected network is available, otherwise false.
	 */
	public static boolean isNetworkActive(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "isNetworkActive | context is null!");
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			HpnsLog.logWarn("HpnsCommon", "isNetworkActive | connectivityManager is null!");
			return false;
		}
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();		
		if (activeNetwork == null) {
			HpnsLog.logWarn("HpnsCommon", "isNetworkActive | no active network");
			return false;
		}	
		// A network counts as active only if it is both connected and available.
		if (!activeNetwork.isConnected()) {
			HpnsLog.logWarn("HpnsCommon", "isNetworkActive | current network is not connected");
			return false;
		}	
		if (!activeNetwork.isAvailable()) {
			HpnsLog.logWarn("HpnsCommon", "isNetworkActive | current network is not available");
			return false;
		}
		return true;
	}
	
	/**
	 * Check if the current Wi-Fi network is connected via ConnectivityManager
	 * interface.
	 * @param context Application context.
	 * @return true if the connected Wi-Fi is available, otherwise false.
	 */
	public static boolean isWifiConnected(final Context context) {
		if (context == null) {
			HpnsLog.logWarn("HpnsCommon", "isWifiConnected | context is null!");
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			HpnsLog.logWarn("HpnsCommon", "isWifiConnected | connectivityManager is null!");
			return false;
		}
		// This checks the Wi-Fi interface itself, whatever network is currently active.
		NetworkInfo wifNetworkInfo = connectivityManager.
				getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifNetworkInfo == null) {
			HpnsLog.logWarn("HpnsCommon", "isWifiConnected | no active network");
			return false;
		}
		return wifNetworkInfo.isConnected();
	}

	/**
	 * Convert string to 4 byte integer.
	 * @param str Source string.
	 * @return 4 byte integer equal to the string value.
	 */
	public static int string2Int(final String str) {
		// Empty or unparsable input returns -1, so a real value of -1 cannot be told apart from a
		// failure.
		if (TextUtils.isEmpty(str)) {
			HpnsLog.logWarn("HpnsConverter", "string2Int | str is empty!");
			return -1;
		}
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			HpnsLog.logDebugException(e);
			return -1;
		}
	}
	
	/**
	 * Convert dot decimal address to a 4-byte integer.<br>
	 * For example, 255.255.255.255 to 4294967295(0xFFFFFFFF).
	 * @param strIP Dot decimal notation string of IP address.
	 * @return 4-byte integer value of strIP.
	 */
	public static long ip2Long(final String strIP) {
		// Empty or malformed input returns 0, which callers treat as a failure.
		if (TextUtils.isEmpty(strIP)) {
			HpnsLog.logWarn("HpnsConverter", "ip2Long | strIP is empty!");
			return 0;
		}
		try {
			long net[] = new long[4];
			int first = strIP.indexOf(".");
			int second = strIP.indexOf(".", first + 1);
			int third = strIP.indexOf(".", second + 1);
			net[0] = Long.parseLong(strIP.substring(0, first));
			net[1] = Long.parseLong(strIP.substring(first + 1, second));
			net[2] = Long.parseLong(strIP.substring(second + 1, third));
			net[3] = Long.parseLong(strIP.substring(third + 1));
			return (net[0] + (net[1] << 8) + (net[2] << 16) + (net[3] << 24));
		} catch (Exception e) {
			HpnsLog.logDebugException(e);
			return 0;
		}
	}
}
