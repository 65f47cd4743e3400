/*
 * Static adapter that forwards registration info to Service, timer and wake-lock requests to
 * HpnsTimer and HpnsWakeLock, and starts background threads for DNS lookups and exception logging.
 * It also answers device queries: storage paths, network type, access point name, locale code,
 * screen size, MAC address, model and OS version. The class keeps no state of its own, and most
 * methods read the shared context from Service.getAppContext(). With no context, most queries log
 * and return an empty string or a fallback number rather than a real value.
 */
package com.torlazo.hpe.jni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.struct.SHpnsRegInfo;
import com.torlazo.hpe.util.HpnsTimer;

import java.io.File;
import java.util.Locale;

import unnamed.CommonUtils;
import unnamed.DnsResolveTask;
import unnamed.ExceptionLogTask;
import unnamed.HpnsLog;
import unnamed.HpnsWakeLock;
import unnamed.StatisticsReporter;

public final class HpnsPlatformAdapter {
	public final static String TAG = "HpnsPlatformAdapter";
	
	public static void SendNotificationToNS(Object obj) {
		// The cast throws ClassCastException for any object that is not an SHpnsRegInfo; a null
		// passes through to Service unchanged.
		SHpnsRegInfo info = (SHpnsRegInfo) obj;
		Service.sendRequestAck(info);
	}

	public static void ProcessNotification(Object obj) {
		// Same cast rule as above; the info is handed to Service as an incoming message rather
		// than as an acknowledgement.
		SHpnsRegInfo info = (SHpnsRegInfo) obj;
		Service.sendMsgInfo(info);
	}
	
	/**
	 * Picks a root directory in order: the external storage directory when mounted, then the app's
	 * internal storage path, then "".
	 */
	public static String getSDCardPath() {
		String resultPath = "";
		String state = Environment.getExternalStorageState();
		if (TextUtils.isEmpty(state)) {
			HpnsLog.e("HpnsCommon","getMountedExternalStoragePath | ExternalStorageState is empty!");
			resultPath = "";
		} else if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdDir = Environment.getExternalStorageDirectory();
			resultPath = sdDir.toString();
		} else {
			HpnsLog.w("HpnsCommon","getMountedExternalStoragePath | ExternalStorageState is not mounted.");
			resultPath = "";
		}

		// Both the empty-state and not-mounted branches reach this fallback, so an unmounted card
		// still yields the internal path when a context exists.
		if (TextUtils.isEmpty(resultPath)) {
			if (null != Service.getAppContext()) {
				resultPath = CommonUtils.getInternalStoragePath(Service.getAppContext());
				HpnsLog.d(TAG, "hpns log get rootDirectory:" + resultPath);
			} else {
				HpnsLog.e(TAG, "hpns log get rootDirectory:NULL");
				resultPath ="";
			}
		}

		return resultPath;
	}
	
	/**
	 * Unlike getSDCardPath, this never looks at external storage, and it maps an empty or null
	 * path to "".
	 */
	public static String getLocalDataPath() {
		String path = CommonUtils.getInternalStoragePath(Service.getAppContext());
		if (!TextUtils.isEmpty(path))
			return path;
		return "";
	}

	public static void nmsSetTimer(int timerType, int timerLen) {
		// Timers are identified only by timerType, so setting a type that is already running is
		// left to HpnsTimer, and nmsKillTimer cancels it by the same type.
		HpnsTimer.setTimer(timerType, timerLen);
	}

	public static void nmsKillTimer(int timerType) {
		HpnsTimer.killTimer(timerType);
	}
	
	public static void nmsGetWeakupLock(int tag) {
		// The tag becomes part of the wake-lock name, for example 3 gives "HPNS.3".
		HpnsWakeLock.acquire(Service.getAppContext(),"HPNS." + tag);
	}

	/**
	 * The tag is used only in log text; the release acts on the single lock held in
	 * HpnsWakeLock.hpnsWakeLock, whichever tag acquired it.
	 */
	public static void nmsReleaseWeakupLock(int tag) {
		String wakeTag = "HPNS." + tag;
		if (HpnsWakeLock.hpnsWakeLock == null) {
			HpnsLog.e("HpnsWakeLock", "hpnsReleaseWakeupLock | mHpnsWakeLock is null! for " + wakeTag);
			return;
		}

		if (HpnsWakeLock.hpnsWakeLock.wakeLock == null) {
			HpnsLog.e("HpnsWakeLock", "hpnsReleaseWakeupLock | mHpnsWakeLock.mWakeLock is null! for " + wakeTag);
			return;
		}
		// Both null checks above guard this call, so a release before any acquire only logs.
		HpnsWakeLock.hpnsWakeLock.wakeLock.release();
	}
	
	public static void NmsExceptionLog() {
		// Runs on a new thread so the caller returns at once.
		new Thread(new ExceptionLogTask()).start();
	}

	public static String getIMSI() {
		String imsi = "";
		// An IMSI that is unavailable, empty or null comes back as "".
		imsi = CommonUtils.getImsi(Service.getAppContext());
		if (TextUtils.isEmpty(imsi)) {
			HpnsLog.w(TAG, "getIMSI | imsi is empty!");
			return "";
		}
		HpnsLog.d(TAG, "getIMSI | imsi=" + imsi);
		return imsi;
	}

	public static String getIMEI() {
		String imei = "";
		// Same rule as getIMSI: an unavailable IMEI becomes "".
		imei = CommonUtils.getImei(Service.getAppContext());
		if (TextUtils.isEmpty(imei)) {
			HpnsLog.w(TAG, "getIMEI | imei is empty!");
			return "";
		}
		HpnsLog.d(TAG, "getIMEI | imei=" + imei);
		return imei;
	}

	/**
	 * Resolution runs on its own thread and nothing is returned here, so any result must come back
	 * through DnsResolveTask.
	 */
	public static void getIpViaDNS(String domain) {
		if (TextUtils.isEmpty(domain)) {
			HpnsLog.e(TAG, "getIpViaDNS | domain is empty!");
			return;
		}
		// A failure to start the thread is logged and swallowed, so the caller gets no error.
		try {
			new Thread(new DnsResolveTask(domain)).start();
		} catch (Exception e) {
			HpnsLog.d(e);
		}
	}

	/**
	 * Returns 0 with no active network, 1 for wifi, a code from 2 to 9 for some mobile subtypes, 0
	 * for other mobile subtypes and other network types, and -1 when the context or telephony
	 * manager is missing.
	 */
	public static int getAPNType() {
		int type = 0;
		NetworkInfo networkInfo = CommonUtils
				.getActiveNetworkInfo(Service.getAppContext());
		if (networkInfo == null) {
			HpnsLog.w(TAG, "getAPNType | networkInfo is null!");
			return type;
		}
		HpnsLog.d(TAG, "APN type (0 is mobile, 1 is wifi) is: "
				+ networkInfo.getType());

		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			Context context = Service.getAppContext();
			if (null == context) {
				HpnsLog.e("HpnsCommon","failed to get network type because context is null!");
				return -1;
			}
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (null == telephonyManager) {
				HpnsLog.e("HpnsCommon","failed to get network type because telephonyManager is null!");
				return -1;
			}			

			// For example, an active mobile network on UMTS takes this chain to type 8; the three
			// EVDO revisions share 7.
			if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) {
				type = 2;
			} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
				type = 5;
			} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
				type = 6;
			} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_B) {
				type = 7;
			} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
				type = 8;
			} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA) {
				type = 9;
			} else {
				type = 0;
			}
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			type = 1;
		}
		return type;
	}

	/**
	 * Wifi gives the connection's SSID, mobile gives the fixed name "gprs", and any other or
	 * missing network gives "".
	 */
	public static String getAPName() {
		String name = "";
		NetworkInfo networkInfo = null;
		Context context = Service.getAppContext();
		if (null == context) {
			HpnsLog.e("HpnsCommon","getActiveNetworkInfo | context is null!");
		} else {
			networkInfo = CommonUtils.getActiveNetworkInfo(Service.getAppContext());
			if (networkInfo == null) {
				HpnsLog.e("HpnsCommon", "getApnName | networkInfo is null!");
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// Unlike the other queries, this branch does not check the manager or connection
				// info for null.
				WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				name = wifiInfo.getSSID();
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				name = "gprs";
			}
		}
		if (TextUtils.isEmpty(name)) {
			HpnsLog.w(TAG, "getAPName | result is empty, return null");
			return "";
		}
		HpnsLog.d(TAG, "getAPName | name=" + name);
		return name;
	}

	/**
	 * Maps the default locale to a number through a fixed table; for example, a locale whose
	 * string is "zh_CN" sets "3", which is parsed to 3.
	 */
	public static int adpterGetMobileLanguage() {
		// Matching is exact on language_region, so a locale with a variant or an unlisted region
		// yields 0; Korean alone matches on the language.
		String strlag = Locale.getDefault().toString();
		String tempStrLag = "";

		// Locale.toString() gives language_region, such as "en_US", which is compared here with
		// exact string equality.
		if ("en_US".compareTo(strlag) == 0) {
			tempStrLag = "1";
		} else if ("zh_TW".compareTo(strlag) == 0) {
			tempStrLag = "2";
		} else if ("zh_CN".compareTo(strlag) == 0) {
			tempStrLag = "3";
		} else if ("th_TH".compareTo(strlag) == 0) {
			tempStrLag = "4";
		} else if ("es_ES".compareTo(strlag) == 0) {
			tempStrLag = "5";
		} else if ("fr_FR".compareTo(strlag) == 0) {
			tempStrLag = "6";
		} else if ("de_DE".compareTo(strlag) == 0) {
			tempStrLag = "7";
		} else if ("ru_RU".compareTo(strlag) == 0) {
			tempStrLag = "8";
		} else if ("it_IT".compareTo(strlag) == 0) {
			tempStrLag = "9";
		} else if ("ar_SA".compareTo(strlag) == 0) {
			tempStrLag = "10";
		} else if ("pt_PT".compareTo(strlag) == 0) {
			tempStrLag = "11";
		} else if ("tr_TR".compareTo(strlag) == 0) {
			tempStrLag = "12";
		} else if ("vi_VN".compareTo(strlag) == 0) {
			tempStrLag = "13";
		} else if ("id_ID".compareTo(strlag) == 0) {
			tempStrLag = "14";
		} else if ("ms_MY".compareTo(strlag) == 0) {
			tempStrLag = "15";
		} else if ("hi_IN".compareTo(strlag) == 0) {
			tempStrLag = "16";
		} else if ("da_DK".compareTo(strlag) == 0) {
			tempStrLag = "17";
		} else if ("cs_CZ".compareTo(strlag) == 0) {
			tempStrLag = "18";
		} else if ("pl_PL".compareTo(strlag) == 0) {
			tempStrLag = "19";
		} else if ("hu_HU".compareTo(strlag) == 0) {
			tempStrLag = "20";
		} else if ("fi_FI".compareTo(strlag) == 0) {
			tempStrLag = "21";
		} else if ("nb_NO".compareTo(strlag) == 0) {
			tempStrLag = "22";
		} else if ("sk_SK".compareTo(strlag) == 0) {
			tempStrLag = "23";
		} else if ("nl_NL".compareTo(strlag) == 0) {
			tempStrLag = "24";
		} else if ("sv_SE".compareTo(strlag) == 0) {
			tempStrLag = "25";
		} else if ("hr_HR".compareTo(strlag) == 0) {
			tempStrLag = "26";
		} else if ("ro_RO".compareTo(strlag) == 0) {
			tempStrLag = "27";
		} else if ("sl_SI".compareTo(strlag) == 0) {
			tempStrLag = "28";
		} else if ("el_GR".compareTo(strlag) == 0) {
			tempStrLag = "29";
		} else if ("he_IL".compareTo(strlag) == 0) {
			tempStrLag = "30";
		} else if ("bg_BG".compareTo(strlag) == 0) {
			tempStrLag = "31";
		} else if ("mr_IN".compareTo(strlag) == 0) {
			tempStrLag = "32";
		} else if ("ps_IR".compareTo(strlag) == 0) {
			tempStrLag = "33";
		} else if ("ur_PK".compareTo(strlag) == 0) {
			tempStrLag = "34";
		} else if ("ta_IN".compareTo(strlag) == 0) {
			tempStrLag = "35";
		} else if ("be_IN".compareTo(strlag) == 0) {
			tempStrLag = "36";
		} else if ("pa_IN".compareTo(strlag) == 0) {
			tempStrLag = "37";
		} else if ("te_IN".compareTo(strlag) == 0) {
			tempStrLag = "38";
		} else if ("uk_UA".compareTo(strlag) == 0) {
			tempStrLag = "39";
		} else if ("gu_IN".compareTo(strlag) == 0) {
			tempStrLag = "40";
		} else if ("kn_IN".compareTo(strlag) == 0) {
			tempStrLag = "41";
		} else if ("zu_SZ".compareTo(strlag) == 0) {
			tempStrLag = "42";
		} else if ("xh_ZA".compareTo(strlag) == 0) {
			tempStrLag = "43";
		} else if ("sw_TZ".compareTo(strlag) == 0) {
			tempStrLag = "44";
		} else if ("af_NA".compareTo(strlag) == 0) {
			tempStrLag = "45";
		} else if ("lt_LT".compareTo(strlag) == 0) {
			tempStrLag = "46";
		} else if ("lv_LV".compareTo(strlag) == 0) {
			tempStrLag = "47";
		} else if ("et_EE".compareTo(strlag) == 0) {
			tempStrLag = "48";
		} else if ("hy_AM".compareTo(strlag) == 0) {
			tempStrLag = "49";
		} else if ("ka_GE".compareTo(strlag) == 0) {
			tempStrLag = "50";
		} else if ("mo_MD".compareTo(strlag) == 0) {
			tempStrLag = "51";
		} else if ("ml_IN".compareTo(strlag) == 0) {
			tempStrLag = "52";
		} else if ("or_IN".compareTo(strlag) == 0) {
			tempStrLag = "53";
		} else if ("sq_SQ".compareTo(strlag) == 0) {
			tempStrLag = "54";
		} else if ("as_IN".compareTo(strlag) == 0) {
			tempStrLag = "55";
		} else if ("az_AZ".compareTo(strlag) == 0) {
			tempStrLag = "56";
		} else if ("zh_HK".compareTo(strlag) == 0) {
			tempStrLag = "57";
		} else if ("ca_CA".compareTo(strlag) == 0) {
			tempStrLag = "58";
		} else if ("fr_CA".compareTo(strlag) == 0) {
			tempStrLag = "59";
		} else if ("is_IS".compareTo(strlag) == 0) {
			tempStrLag = "60";
		} else if ("es_SA".compareTo(strlag) == 0) {
			tempStrLag = "61";
		} else if ("mk_MK".compareTo(strlag) == 0) {
			tempStrLag = "62";
		} else if ("pt_BZ".compareTo(strlag) == 0) {
			tempStrLag = "63";
		} else if ("sr_SR".compareTo(strlag) == 0) {
			tempStrLag = "64";
		} else if ("st_ST".compareTo(strlag) == 0) {
			tempStrLag = "65";
		} else if ("tl_TL".compareTo(strlag) == 0) {
			tempStrLag = "66";
		} else if ("en_UK".compareTo(strlag) == 0) {
			tempStrLag = "67";
		} else if ("ha_HA".compareTo(strlag) == 0) {
			tempStrLag = "68";
		} else if ("yo_YO".compareTo(strlag) == 0) {
			tempStrLag = "69";
		} else if ("eu_ES".compareTo(strlag) == 0) {
			tempStrLag = "71";
		}else if ("fil_PH".compareTo(strlag) == 0) {
			tempStrLag = "72";
		}else if ("gl_ES".compareTo(strlag) == 0) {
			tempStrLag = "73";
		}else if ("ig_NG".compareTo(strlag) == 0) {
			tempStrLag = "74";
		}else if ("ga_IE".compareTo(strlag) == 0) {
			tempStrLag = "75";
		}else if ("my_IN".compareTo(strlag) == 0) {
			tempStrLag = "76";
		}else if ("lo_IN".compareTo(strlag) == 0) {
			tempStrLag = "77";
		}else if ("km_IN".compareTo(strlag) == 0) {
			tempStrLag = "78";
		}else if ("ko".compareTo(Locale.getDefault().getLanguage()) == 0) {
			tempStrLag = "79";
		} else {

			// Any locale not in the table, including one with a script or variant suffix, reports
			// 0.
			tempStrLag = "0";
		}
		// Every branch stores a plain decimal string, so the parse cannot fail.
		return Integer.parseInt(tempStrLag);
	}

	/**
	 * Returns the default display width, or 111 when no context or WindowManager is available.
	 */
	public static int adpterGetWidth() {
		Context context = Service.getAppContext();
		int width = -1;
		if (null == context) {
			HpnsLog.e("HpnsCommon", "failed to get display metrics because context is null!");
			width = -1;
		} else {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (null == wm) {
				HpnsLog.e("HpnsCommon", "failed to get display metrics because WindowManager is null!");
				width = -1;
			} else {
				width = wm.getDefaultDisplay().getWidth();
			}
		}
		// -1 is only an internal marker for the failed cases and is never returned.
		if (width == -1)
		return 111;
		else
			return width;
	}
	
	/**
	 * Mirrors adpterGetWidth, with 222 as the fallback instead of 111.
	 */
	public static int adpterGetHeight() {
		Context context = Service.getAppContext();
		int height = -1;
		if (null == context) {
			HpnsLog.e("HpnsCommon", "failed to get display metrics because context is null!");
			height = -1;
		} else {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (null == wm) {
				HpnsLog.e("HpnsCommon", "failed to get display metrics because WindowManager is null!");
				height = -1;
			} else {
				height = wm.getDefaultDisplay().getHeight();
			}
		}
		if (height == -1) {
			return 222;
		} else {
			return height;
		}
	}

	/**
	 * Goes from the context to the wifi manager to the connection info; a gap at any step, or an
	 * empty address, gives "".
	 */
	public static String adpterGetMacAdress() {
		Context context = Service.getAppContext();
		String macAddr = "";
		// With no context yet there is no wifi manager, and the engine gets "".
		WifiManager wifiMgr = null == context ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (null == wifiMgr) {
			HpnsLog.e("HpnsCommon", "failed to get mac address because wifi manager is null!");
			macAddr = "";
		} else {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (null == wifiInfo) {
				HpnsLog.e("HpnsCommon","failed to get mac address because wifi info is null!");
				macAddr = "";
			} else {
				macAddr = wifiInfo.getMacAddress();
			}
		}
		if (TextUtils.isEmpty(macAddr)) {
			HpnsLog.w(TAG,"the mac address is null");
			macAddr = "";
		}
		return macAddr;
	}
	
	/**
	 * An empty or null Build.MODEL is returned as "".
	 */
	public static String adpterGetModel() {
		String model = Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			HpnsLog.w(TAG,"the model is null");
			model = "";
		}
		return model;
	}
	
	/**
	 * An empty or null release string is returned as "".
	 */
	public static String adpterGetOsVersion() {
		String version = "";
		version = Build.VERSION.RELEASE;
		if (TextUtils.isEmpty(version)) {
			HpnsLog.w(TAG,"the os version is null");
			version = "";
		}
		return version;
	}
	
	public static void postNetError(int errorType) {
		// Stores the error type for later statistics reporting; nothing else is done here.
		StatisticsReporter.setNetErrorType(errorType);
	}
}
