package com.torlazo.hpe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;

import unnamed.CommonUtils;
import unnamed.HpnsLog;
import unnamed.ResetPushServerTask;
import unnamed.StatisticsReporter;

/**
 * Static entry points an app calls to drive the push service; every method returns quietly after
 * logging when its context is null.
 */
public class SDK {
	public final static String TAG = "HpnsSDK";
	/**
	 * Result codes reported by the push service; 100 to 105 and 151 to 152 are separate ranges, so
	 * new codes must not reuse these values.
	 */
	public final static int HPNS_CODE_SERVICE_NOT_AVAILABLE = 100;
	public final static int HPNS_CODE_TOO_MANY_REGISTRATIONS = 101;
	public final static int HPNS_CODE_INVALID_DATA_CONNECTION = 102;
	public final static int HPNS_CODE_LAST_MSG_ON_PROCESSING = 103;
	public final static int HPNS_CODE_SYSTEM_ERROR = 104;
	public final static int HPNS_CODE_PUSH_NOTIFICATION_SUSPEND = 105;
	public final static int HPNS_CODE_INVALID_APPID = 151;
	public final static int HPNS_CODE_INVALID_SENDER = 152;
	/*NOTE: current version of SDK*/
	public static final int mCurrentVersion = 8;

	/**
	 * @Title : onRegister
	 * @Description: send a intent with action "com.hpns.android.intent.REGISTER" to the push service
	 * @param @param context
	 * @return void
	 */
	public static void onRegister(Context context) {
		if (null == context) {
			HpnsLog.e(TAG, "onRegister | context is null!");
			return;
		}	
		String pkgName = context.getPackageName();
		if( TextUtils.isEmpty(pkgName) ){
			HpnsLog.e(TAG, "onRegister | pkgName is empty!");
			return;
		}
		// Registration stops unless the app id is positive and the account id is non-empty; zero
		// and negative ids are refused, not sent.
		int appId = CommonUtils.getAppId(context);
		if (appId <= 0) {
			HpnsLog.e(TAG, "onRegister | appId <= 0!");
			return;
		}
		String accountId = CommonUtils.getAccountId(context);
		if( TextUtils.isEmpty(accountId) ){
			HpnsLog.e(TAG, "onRegister | accountId is empty!");
			return;
		}
		Intent intent = new Intent("com.hpns.android.intent.REGISTER");
		// The service answers through this PendingIntent, which targets this package's own Service
		// class.
		intent.putExtra("app",
				PendingIntent.getService(context, 0, new Intent(context, Service.class), 0));
		intent.putExtra("packageName", pkgName);
		intent.putExtra("appId", appId);
		intent.putExtra("accountId", accountId);
		context.startService(explicit(context, intent));
		HpnsLog.d(TAG, "onRegister | " + context.getPackageName() + " package startService, action=com.hpns.android.intent.REGISTER");
	}

	/**
	 * @Title : onUnregister
	 * @Description: send a intent with action "com.hpns.android.intent.UNREGISTER " to the push service
	 * @param @param context
	 * @return void
	 */
	public static void onUnregister(Context context) {
		if (null == context) {
			HpnsLog.e(TAG, "onUnregister | context is null!");
			return;
		}
		String pkgName = context.getPackageName();
		if( TextUtils.isEmpty(pkgName) ){
			HpnsLog.e(TAG, "onUnregister | pkgName is empty!");
			return;
		}	
		int appId = CommonUtils.getAppId(context);
		if (0 >= appId) {
			HpnsLog.e(TAG, "onUnregister | appId <= 0!");
			return;
		}
		String accountId = CommonUtils.getAccountId(context);
		if( TextUtils.isEmpty(accountId) ){
			HpnsLog.e(TAG, "onUnregister | accountId is empty!");
			return;
		}
		Intent intent = new Intent("com.hpns.android.intent.UNREGISTER");
		// Unregister passes an immutable broadcast PendingIntent on an empty action rather than the
		// Service target used by onRegister.
		intent.putExtra("app",
				PendingIntent.getBroadcast(context, 0, new Intent(""), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("packageName", pkgName);
		intent.putExtra("appId", appId);
		intent.putExtra("accountId", accountId);
		context.startService(explicit(context, intent));
		HpnsLog.d(TAG, "onUnregister | " + context.getPackageName() + " package startService, action=com.hpns.android.intent.UNREGISTER");
	}

	/**
	 * @Title : startService
	 * @Description: start push service in package
	 * @param @param context
	 * @return void
	 */
	public static void startService(Context context) {
		if (null == context) {
			HpnsLog.e(TAG, "startService | context is null!");
			return;
		}
		// The running-service check returns 0, 1 or 2; any other value is only logged, and no
		// service is started.
		int state = Service.hasRunningService(context);
		HpnsLog.d(TAG, "startService | HpnsService info: " + state);
		switch (state) {
		// States 0 and 2 both send the CHECK intent; state 1 sends nothing.
		case 0:
			sendCheckIntent(context);
			break;
		case 1:
			break;
		case 2:
			sendCheckIntent(context);
			// State 2 also announces a master change after the CHECK intent has been sent.
			CommonUtils.broadcastMasterChanged(context);
			break;
		default:
			HpnsLog.e(TAG, "startService | HpnsService check failure!");
			break;
		}
	}

	/**
	 * @Title : manualRefresh
	 * @Description: notify push service of a network status change
	 * @param @param context
	 * @return void
	 */
	public static void manualRefresh(Context context) {
		if (context == null) {
			HpnsLog.e(TAG, "manuleRefresh | context is null!");
			return;
		}
		int netStatus;
		boolean netReady = CommonUtils.isNetworkActive(context);
		// The result of this Wi-Fi check is discarded; only netReady decides the flag.
		CommonUtils.isWifiConnected(context);
		// Each flag is sent to the engine as a fixed code, one for an active network and one for
		// none; the values must stay as the engine expects them.
		if (netReady) {
			netStatus = 65556;
		} else {
			netStatus = 131092;
		}
		HpnsLog.d(TAG, "manuleRefresh | flag==" + netStatus);
		// With no engine running, the network change is only logged and then lost, not queued.
		if(Service.engineAdapter != null) {
			Service.engineAdapter.nmsProcessNetworkStatechanged(netStatus);
			HpnsLog.d(TAG, "manuleRefresh | suceesful");
		} else {
			HpnsLog.e(TAG, "manuleRefresh | Service.mEngineAdapter == null ");
		}
	}
	/**
	 * @Title : appReceiveOneMsg
	 * @Description: app receive one msg
	 * @param context
	 * @param msgID
	 * @return void
	 */
	public static void appReceiveOneMsg(Context context, String msgID) {
		StatisticsReporter.onAppReceiveMsg(context, msgID);
	}
	
	/**
	 * @Title : sendCheckIntent
	 * @Description: send a intent with action "com.hpns.android.intent.CHECK" to the push service
	 * @param @param context
	 * @return void
	 */
	private static void sendCheckIntent(Context context) {
		if (null == context) {
			HpnsLog.e(TAG, "checkMasterIntent | context is null!");
			return;
		}
		Intent intent = new Intent("com.hpns.android.intent.CHECK");
		intent.putExtra("packageName", context.getPackageName());
		// The SDK version travels with CHECK so the service can compare it against its own.
		intent.putExtra("version", mCurrentVersion);
		context.startService(explicit(context, intent));
		HpnsLog.d(TAG, context,
				"checkMasterIntent | startService, action=com.hpns.android.intent.CHECK");
	}
	
	/**
	 * Android 5.0 refuses implicit service intents, so the intent names the service that Android
	 * picks for its action, or this package when no service is enabled for it.
	 */
	private static Intent explicit(Context context, Intent intent) {
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		if (service == null) {
			return intent.setPackage(context.getPackageName());
		}
		return intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
	}

	/**
	 * @Description: Passes new push server info to the running engine, or stores it,
	 * starts the service and applies it later.
	 * @param pushServerAddr : push server domain address
	 * @param newIp : new server ip
	 * @param port : server port
	 * @param heartBeatCycle : server count
	 * @param tcpPort : tcp port
	 * @return
	 */
	public static void setServiceIp(Context context, String pushServerAddr,
			String newIp, int port, int heartBeatCycle, int tcpPort) {
		if ( context == null ) {
			HpnsLog.e(TAG, "setServiceIp | context is null!");
			return;
		}
		HpnsLog.d(TAG, "setServiceIp, dns=" + pushServerAddr + ",newIp=" + newIp + "port=" + port
				+ "num=" + heartBeatCycle + "tcpport=" + tcpPort);
		if(Service.engineAdapter != null){
			HpnsLog.d(TAG, "Service is running .......");
			Service.engineAdapter.nmsRestPushSeverInfo(pushServerAddr,
					newIp, port, heartBeatCycle, tcpPort);
		} else {
			HpnsLog.d(TAG, "Service is not running .......");
			// With no engine, the values are parked in Service static fields; the delayed task
			// reads them once the service is up.
			Service.pushServerAddr = pushServerAddr;
			Service.pushServerIp = newIp;
			Service.pushServerTcpPort = tcpPort;
			Service.pushServerPort = port;
			Service.heartBeatCycle = heartBeatCycle;
			startService(context);
			// The Handler binds to the calling thread's Looper, so this path needs a thread that
			// has one, such as the main thread.
			Handler handler = new Handler();
			// The stored server info is applied 12 seconds after the service start is requested.
			handler.postDelayed( new ResetPushServerTask(), 12 * 1000 );
		}
	}	
}
