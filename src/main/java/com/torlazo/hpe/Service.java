/*
 * Runs a sticky Android background service that handles registration, unregistration,
 * master-election and reconnect requests from client apps and relays the engine's results and
 * pushed messages back to them as permission-guarded broadcasts. onCreate must run first: it
 * stores the application context and builds the worker thread and static ServiceHandler, and it
 * queues engine initialisation ahead of everything else. Incoming intents (what=2) and engine
 * callbacks from sendRequestAck and sendMsgInfo (what=1) are all queued as Messages on that one
 * handler. Shared static state (appContext, serviceHandler, engineAdapter) lets static entry
 * points reach the live instance.
 */
package com.torlazo.hpe;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torlazo.hpe.jni.HpnsEngineAdapter;
import com.torlazo.hpe.receiver.HpnsMediaStateReceiver;
import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;
import com.torlazo.hpe.receiver.HpnsPostRspReceiver;
import com.torlazo.hpe.struct.SHpnsRegInfo;
import com.torlazo.hpe.util.HpnsTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import unnamed.AccountPostThread;
import unnamed.CommonUtils;
import unnamed.CrashHandler;
import unnamed.EngineInitTask;
import unnamed.HpnsLog;
import unnamed.ReconnectTask;
import unnamed.RegistrationStore;
import unnamed.ServiceHandler;
import unnamed.StatisticsPostTask;
import unnamed.StatisticsReporter;

public class Service extends android.app.Service {

	@SuppressWarnings("FieldCanBeLocal")
	private volatile Looper looper;
	/**
	 * Static so the static senders can reach it without an instance; it stays null until the first
	 * onCreate, and until then those senders log and drop their input.
	 */
	private static ServiceHandler serviceHandler;
	private String threadName;
	private static Context appContext;
	/**
	 * Public static connection settings that this class never assigns, so they keep these defaults
	 * unless other code writes them.
	 */
	public static String pushServerAddr = "";
	public static String pushServerIp = "";
	public static int pushServerPort = 0;
	public static int heartBeatCycle = 0;
	public static int pushServerTcpPort = 0;
	/**
	 * Null until other code assigns it; every use here checks for null first, and onDestroy
	 * destroys the engine and clears this reference.
	 */
	public static HpnsEngineAdapter engineAdapter = null;
	/**
	 * Counts constructions across the process so each worker thread gets a distinct name; the
	 * second instance, for example, is named "HPNService-DynamicThreadId-2".
	 */
	private static int instanceCounter = 0;
	/**
	 * Set in onDestroy and when another package takes over as master; read through isStopped and
	 * cleared through setStopped.
	 */
	private boolean stopped;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered, which is how the
	 * register and unregister helpers avoid double registration and avoid unregistering a receiver
	 * that was never registered, which would throw.
	 */
	private HpnsNetworkStateReceiver networkReceiver;
	private HpnsMediaStateReceiver mediaReceiver;
	private HpnsPostRspReceiver postRspReceiver;
	/**
	 * Exposed only through getProtocolCode; no code here changes it.
	 */
	private int protocolCode = 1910;

	/**
	 * Builds the worker thread name only; the thread itself is not created until onCreate.
	 */
	private Service(String name) {
		super();
		instanceCounter++;
		String dynamicName = "HPNService-" + name + "-" + instanceCounter;
		HpnsLog.info("HpnsService", "Intent service name: " + dynamicName);
		threadName = dynamicName;
	}

	/**
	 * Android instantiates services through a public no-argument constructor, so this one
	 * delegates with a fixed name part.
	 */
	public Service() {
		this("DynamicThreadId");
	}

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before the handler exists so that tasks queued below can already use
		// getAppContext.
		appContext = this.getApplicationContext();
		HpnsLog.info("HpnsService", appContext, "service onCreate");

		// The thread must be started before getLooper, which waits until the thread's looper is
		// ready.
		HandlerThread hpnsThread = new HandlerThread("IntentService[" + threadName + "]");
		hpnsThread.start();
		looper = hpnsThread.getLooper();
		serviceHandler = new ServiceHandler(this, looper);
		EngineInitTask initTask = new EngineInitTask(this);
		// Posted as the first item on the queue, so engine setup runs before any intent message
		// that onStartCommand adds later on the same looper.
		serviceHandler.post(initTask);
	}

	/**
	 * Callable from any thread: it wraps the engine's registration result in a Bundle and queues
	 * it with what=1 and arg1=2, so case 2 of onHandleInternalMsg handles it on the worker thread.
	 * The "mailId" key must match the key read there.
	 */
	public static void sendRequestAck(SHpnsRegInfo regInfo) {
		if (regInfo == null) {
			HpnsLog.error("HpnsService", appContext, "sendRequestAckMsg | regInfo is null!");
			return;
		}

		if (serviceHandler == null) {
			HpnsLog.error("HpnsService", appContext, "mServiceHandler is null!");
			return;
		}

		try {
			Message handlerMsg = serviceHandler.obtainMessage();
			handlerMsg.what = 1;
			handlerMsg.arg1 = 2;

			Bundle bundle = new Bundle();
			bundle.putSerializable("mailId", regInfo);
			handlerMsg.setData(bundle);
			serviceHandler.sendMessage(handlerMsg);
		} catch (Exception ex) {
			HpnsLog.error(ex);
		}
	}

	/**
	 * Same path as sendRequestAck, but arg1=4 routes the payload to the message-delivery case of
	 * onHandleInternalMsg.
	 */
	public static void sendMsgInfo(SHpnsRegInfo regInfo) {
		if (regInfo == null) {
			HpnsLog.error("HpnsService", appContext, "sendMsgInfoMsg | regInfo is null!");
			return;
		}

		if (serviceHandler == null) {
			HpnsLog.error("HpnsService", appContext, "sendMsgInfoMsg is null!");
			return;
		}

		try {
			Message handlerMsg = serviceHandler.obtainMessage();
			handlerMsg.what = 1;
			handlerMsg.arg1 = 4;
			Bundle bundle = new Bundle();
			bundle.putSerializable("mailId", regInfo);
			handlerMsg.setData(bundle);
			serviceHandler.sendMessage(handlerMsg);
		} catch (Exception ex) {
			HpnsLog.error(ex);
		}
	}

	/**
	 * Precondition: onCreate has already set serviceHandler. The intent travels in obj and the
	 * startId in arg1, and what=2 marks this as an intent message rather than an engine callback.
	 */
	public void onStart(Intent intent, int startId) {
		Message msg = serviceHandler.obtainMessage();
		msg.what = 2;
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY makes the system recreate the service after it is killed, possibly with a
		// null intent, which handleIntent rejects early.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Quitting first stops the worker from running further queued work while the engine and
		// receivers are torn down below.
		looper.quit();
		HpnsLog.info("HpnsService", appContext, "onDestroy");
		stopped = true;
		if (engineAdapter != null) {
			engineAdapter.nmsSystemDestroy();
		}
		// Cleared after destroy so later static calls see null and log instead of using a
		// destroyed engine.
		engineAdapter = null;

		unRegNetworkStateReceiver(this);
		unRegMediaStateReceiver(this);
		unRegPostRspReceiver(this);

		// A failure here is only logged, so it cannot interrupt the rest of teardown.
		try {
			if (HpnsTimer.receiver != null) {
				unregisterReceiver(HpnsTimer.receiver);
				HpnsTimer.receiver = null;
			}
		} catch (Exception ex) {
			HpnsLog.info(ex);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Dispatches on the action string; a null intent (for example after a sticky restart) or an
	 * empty action is logged and ignored. Any unrecognised action stops the service.
	 */
	public final void handleIntent(Intent intent) {
		if (intent == null) {
			HpnsLog.error("HpnsService", Service.appContext, "onHandleIntent | Intent is null!");
			return;
		}

		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			HpnsLog.error("HpnsService", Service.appContext, "onHandleIntent | Action is empty!");
			return;
		}

		HpnsLog.info("HpnsService", Service.appContext, "onHandleIntent | Service receive action=" + action);
		if ("com.hpns.android.intent.CHECK".equals(action)) {
			checkMasterService(this, intent.getExtras());
		} else if ("com.hpns.android.intent.REGISTER".equals(action)) {
			Bundle extras = intent.getExtras();
			// Only the exact extra value "yes" turns a REGISTER intent into a master-changed
			// broadcast; a missing or different value goes on to a normal registration.
			String checkmaster = extras == null ? null : (String) extras.get("checkmaster");
			Log.i("HpnsService", "");
			if (checkmaster != null && checkmaster.equals("yes")) {
				CommonUtils.broadcastMasterChanged(Service.appContext);
			} else {
				doRegister(this, intent.getExtras());
			}
		} else if ("com.hpns.android.intent.UNREGISTER".equals(action)) {
			doUnRegister(this, intent.getExtras());
		} else if ("com.hpns.android.intent.RECONNECT".equals(action)) {
			postDelayedReconnect(this, intent.getExtras());
		} else {
			HpnsLog.error("HpnsService", Service.appContext, "onHandleIntent | Action is UNKNOWN, stopSelf");
			stopSelf();
		}
	}

	/**
	 * Maps appId back to the package stored by doRegister and broadcasts the result so only
	 * receivers holding that package's MESSAGE permission get it; for package com.example.app that
	 * is com.example.app.permission.MESSAGE. An appId with no stored package sends nothing.
	 */
	private static void regResult2App(int appId, String regId, int code, String action) {
		if (appId <= 0) {
			HpnsLog.error("HpnsService", "regResult2App | appId <= 0!");
			return;
		}
		if (TextUtils.isEmpty(action)) {
			HpnsLog.error("HpnsService", "regResult2App | action is empty!");
			return;
		}

		String packageName = CommonUtils.restoreAppPackageName(getAppContext(), appId);
		if (TextUtils.isEmpty(packageName)) {
			HpnsLog.error("HpnsService", "regResult2App | packageName is empty!");
			return;
		}

		String permission = packageName + ".permission.MESSAGE";
		Intent broadcastIntent = new Intent().setAction(action).putExtra("registration_id", regId).putExtra("code", code);
		appContext.sendBroadcast(broadcastIntent, permission);
		HpnsLog.info("HpnsService", "Register hpns successfully, regId:" + regId);
		HpnsLog.info("HpnsService", "regResult2App | sendBroadcast, regId:" + regId + ", action"
				+ ":" + broadcastIntent.getAction() + ", permission:" + permission);
	}

	// true when the requesting package carries a version newer than this one
	private static boolean isNewVersion(Bundle bundle) {
		// A bundle without a "version" key yields 0 from getInt, which passes the negative check
		// and is compared as version 0.
		if (bundle == null) {
			HpnsLog.error("HpnsService", Service.appContext, "isNewVersion | bundle is null!");
			return false;
		}
		int targetVersion = bundle.getInt("version");
		if (targetVersion < 0) {
			HpnsLog.error("HpnsService", Service.appContext, "isNewVersion | targetVersion(" + targetVersion
					+ ") is error!");
			return false;
		}
		HpnsLog.info("HpnsService", Service.appContext, "isNewVersion | targetVersion=" + targetVersion
				+ ", current version=8");
		return targetVersion > SDK.mCurrentVersion;
	}

	/**
	 * Master election between packages that embed this service. A request from this same package
	 * is ignored. Otherwise, if the requester's version is higher (say 9 against a current 8),
	 * this package disables its own component, records the requester as master, announces it and
	 * stops. If not, it announces itself as master with its own version.
	 */
	private static void checkMasterService(Service service, Bundle bundle) {
		if (bundle == null) {
			HpnsLog.error("HpnsService", Service.appContext, "checkMasterService | bundle is null!");
			return;
		}

		String targetPackage = bundle.getString("packageName");
		if (TextUtils.isEmpty(targetPackage)) {
			HpnsLog.error("HpnsService", Service.appContext, "checkMasterService | targetPackageName is null!");
			return;
		}
		String currentPackage = appContext.getPackageName();
		if (TextUtils.isEmpty(currentPackage)) {
			HpnsLog.error("HpnsService", Service.appContext, "checkMasterService | currentPackageName is null!");
			return;
		}

		if (!targetPackage.equals(currentPackage)) {
			Intent broadcastIntent = new Intent("com.hpns.android.intent.MASTERCHANGED");
			if (isNewVersion(bundle)) {
				HpnsLog.info("HpnsService", Service.appContext, "checkMasterService | targetPackage(" + targetPackage
						+ ") has a new version(" + bundle.getInt("version") + "), so disable current service("
						+ currentPackage + "), and stop self.");
				disableService(appContext);
				CommonUtils.storeMasterPackageName(appContext, targetPackage);
				broadcastIntent.putExtra("master", targetPackage);
				broadcastIntent.putExtra("version", bundle.getInt("version"));
				// Set before stopSelf so that anything polling isStopped sees the handover
				// immediately.
				service.stopped = true;
				service.stopSelf();
			} else {
				broadcastIntent.putExtra("master", currentPackage);
				broadcastIntent.putExtra("version", SDK.mCurrentVersion);
			}
			appContext.sendBroadcast(broadcastIntent);
			HpnsLog.info("HpnsService", Service.appContext, "checkMasterService | sendBroadcast, action="
					+ "com.hpns.android.intent.MASTERCHANGED");
		} else {
			HpnsLog.error("HpnsService", Service.appContext, "checkMasterService | ignore req from currentPackage");
		}
	}

	/**
	 * The package comes from the "packageName" extra or, failing that, from the creator of the
	 * "app" PendingIntent; appId must be positive and accountId non-empty. After these checks, the
	 * engine step and the one-time info upload run independently of each other.
	 */
	private void doRegister(Service service, Bundle bundle) {
		if (bundle == null) {
			HpnsLog.error("HpnsService", Service.appContext, "doRegister | bundle is null!");
			return;
		}

		String packageName = (String) bundle.get("packageName");
		if (TextUtils.isEmpty(packageName)) {
			PendingIntent app = (PendingIntent) bundle.get("app");
			if (app == null) {
				HpnsLog.error("HpnsService", Service.appContext, "doRegister | targetPackageName is empty!");
				return;
			}
			// getTargetPackage returns the package of the app that created the PendingIntent.
			packageName = app.getTargetPackage();
			if (TextUtils.isEmpty(packageName)) {
				HpnsLog.error("HpnsService", Service.appContext, "doRegister | targetPackageName is empty!");
				return;
			}
		}

		int appId = bundle.getInt("appId");
		if (appId <= 0) {
			HpnsLog.error("HpnsService", Service.appContext, "doRegister | appId(" + appId + "), is error!");
			return;
		}

		String accountId = (String) bundle.get("accountId");
		if (TextUtils.isEmpty(accountId)) {
			HpnsLog.error("HpnsService", Service.appContext, "doRegister | accountId is empty!");
			return;
		}

		// Stored before any engine call so that regResult2App and later engine results for this
		// appId can resolve the package.
		CommonUtils.storeAppPackageName(Service.appContext, appId, packageName);
		// Engine problems in this chain are only logged, not returned, so the upload step below
		// still runs.
		if (appId <= 0) {
			HpnsLog.error("HpnsService", "sendAuthReqToEngine | appId <= 0!");
		} else if (TextUtils.isEmpty(accountId)) {
			HpnsLog.error("HpnsService", "sendAuthReqToEngine | accountId is empty!");
		} else if (engineAdapter == null) {
			HpnsLog.error("HpnsService", "sendAuthReqToEngine | mEngineAdapter is null!");
		} else {
			String queryRegId = engineAdapter.nmsQueryRegIdViaAppId(appId);
			// No known regId means a full auth request whose result arrives later through
			// sendRequestAck; a cached regId is answered at once with code 0 and the engine is not
			// contacted.
			if (TextUtils.isEmpty(queryRegId)) {
				engineAdapter.nmsSendAuthReqToEngine(appId, accountId);
			} else {
				// these two app ids never get the registration result broadcast
				boolean needSendReq = appId != 1073938516 && appId != 1074136085;
				if (needSendReq) {
					HpnsLog.info("HpnsService", "sendAuthReqToEngine | query regId is not empty, so does not req engine.");
					regResult2App(appId, queryRegId, 0, "com.hpns.android.intent.REGISTRATION");
				}
			}
		}
		if (appId <= 0) {
			HpnsLog.error("HpnsService", "reqPostAppInfo | appId <= 0!");
		} else if (TextUtils.isEmpty(packageName)) {
			HpnsLog.error("HpnsService", "reqPostAppInfo | packageName is empty!");
		} else {
			// A stored info index for this appId marks the upload as already done, so each appId
			// is uploaded at most once unless that index is cleared.
			String appInfoIndex = CommonUtils.restoreAppInfoIndex(appContext, appId);
			if (!TextUtils.isEmpty(appInfoIndex)) {
				HpnsLog.info("HpnsService", appContext, "It has been successfully uploaded.");
			} else if (appId <= 0) {
				HpnsLog.error("HpnsService", "prepareAccountUrlData | appId <= 0!");
			} else if (TextUtils.isEmpty(packageName)) {
				HpnsLog.error("HpnsService", "prepareAccountUrlData | packageName is empty!");
			} else {
				// Builds nine form fields: OS release, device model, device identifiers, three
				// fields sent as empty strings, the appId and the package; start() runs the post
				// on its own thread, off the handler thread.
				ArrayList<BasicNameValuePair> paraValuePairs = new ArrayList<BasicNameValuePair>(2);
				paraValuePairs.add(new BasicNameValuePair("OS", "android " + Build.VERSION.RELEASE));
				paraValuePairs.add(new BasicNameValuePair("model", Build.MODEL));
				paraValuePairs.add(new BasicNameValuePair("imei", CommonUtils.getImei(appContext)));
				paraValuePairs.add(new BasicNameValuePair("imsi", CommonUtils.getImsi(appContext)));
				paraValuePairs.add(new BasicNameValuePair("imsi1", ""));
				paraValuePairs.add(new BasicNameValuePair("imsi2", ""));
				paraValuePairs.add(new BasicNameValuePair("imsi3", ""));
				paraValuePairs.add(new BasicNameValuePair("appId", "" + appId));
				paraValuePairs.add(new BasicNameValuePair("pkgname", packageName));
				new AccountPostThread(appContext, appId, "https://push.example/hpns/advertisement/postsdkinfo.php",
						paraValuePairs).start();
			}
		}
	}

	/**
	 * Uses the same package, appId and accountId checks as doRegister, then forwards only to the
	 * engine. The stored appId-to-package mapping is kept, so the engine's later unregister result
	 * can still be routed to the app.
	 */
	private void doUnRegister(Service service, Bundle bundle) {
		if (bundle == null) {
			HpnsLog.error("HpnsService", Service.appContext, "failed to process unreg beacause bundle is null!");
			return;
		}
		String packageName = (String) bundle.get("packageName");
		if (TextUtils.isEmpty(packageName)) {
			PendingIntent app = (PendingIntent) bundle.get("app");
			if (app == null) {
				HpnsLog.error("HpnsService", Service.appContext,
						"failed to process unreg beacause targetPackageName is empty!");
				return;
			}
			packageName = app.getTargetPackage();
			if (TextUtils.isEmpty(packageName)) {
				HpnsLog.error("HpnsService", Service.appContext, "doRegister | targetPackageName is empty!");
				return;
			}
		}
		int appId = bundle.getInt("appId");
		if (appId <= 0) {
			HpnsLog.error("HpnsService", Service.appContext,
					"failed to process unreg beacause appId(" + appId + "), is error!");
			return;
		}
		String accountId = (String) bundle.get("accountId");
		if (TextUtils.isEmpty(accountId)) {
			HpnsLog.error("HpnsService", Service.appContext, "doRegister | accountId is empty!");
			return;
		}
		if (engineAdapter != null) {
			engineAdapter.nmsSendUnReqToEngine(appId, accountId);
		} else {
			HpnsLog.error("HpnsService", "failed to process unreg beacause mEngineAdapter is null!");
		}
	}

	/**
	 * Honoured only when the request names this app's own package. delayTime is in seconds, and a
	 * missing key gives 0, meaning immediate. For example, 30 becomes 30000 ms on the worker
	 * handler, so onDestroy's looper quit cancels a pending reconnect.
	 */
	private void postDelayedReconnect(Service service, Bundle bundle) {
		if (bundle == null) {
			HpnsLog.error("HpnsService", "postDelayedReconnect | bundle is null!");
			return;
		}

		String targetPackage = bundle.getString("packageName");
		if (TextUtils.isEmpty(targetPackage)) {
			HpnsLog.error("HpnsService", Service.appContext, "postDelayedReconnect | targetPackageName is null!");
			return;
		}
		String currentPackage = appContext.getPackageName();
		if (TextUtils.isEmpty(currentPackage)) {
			HpnsLog.error("HpnsService", Service.appContext, "postDelayedReconnect | currentPackageName is null!");
			return;
		}

		if (!targetPackage.equals(currentPackage)) {
			HpnsLog.info("HpnsService", Service.appContext, "postDelayedReconnect | targetPackage does not match "
					+ "currentPackage, so ignore req from current package");
		} else {
			final long delayTime = bundle.getInt("delayTime");
			if (delayTime < 0) {
				HpnsLog.error("HpnsService", Service.appContext, "postDelayedReconnect | delayTime < 0");
				return;
			}
			serviceHandler.postDelayed(new ReconnectTask(service), delayTime * 1000L);
			HpnsLog.info("HpnsService", Service.appContext, "postDelayedReconnect | after " + delayTime
					+ "s notifiyReConnect");
		}
	}

	/**
	 * Returns -1 for a null context, 0 when no running instance of this service class is found,
	 * and 1 or 2 for the first match, depending on whether its process name equals this package
	 * name. The scan is capped at 500 entries, and any exception during it is logged and returns
	 * whatever value was set so far.
	 */
	public static int hasRunningService(Context context) {
		int hasService = 0;
		if (context == null) {
			HpnsLog.error("HpnsService", "hasRunningService | context is null!");
			return -1;
		}
		String myPackageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> lists = activityManager.getRunningServices(500);

		try {
			for (int i = 0; i < lists.size(); i++) {
				RunningServiceInfo info = lists.get(i);
				String className = info.service.getClassName();
				String processName = info.process;

				if (className.equals("com.torlazo.hpe.Service")) {
					if (processName.equals(myPackageName)) {
						HpnsLog.info("HpnsService", context, "hasRunningService | currentPackage "
								+ processName + " has component " + className);
						hasService = 1;
						break;
					} else {
						HpnsLog.info("HpnsService", context, "hasRunningService | anotherPackage "
								+ processName + " has component " + className + ", current version:8");
						hasService = 2;
						break;
					}
				}
			}
		} catch (Exception ex) {
			HpnsLog.info(ex);
		}
		return hasService;
	}

	/**
	 * The disabled state persists until enableService is called; DONT_KILL_APP keeps the current
	 * process alive while the component becomes unstartable.
	 */
	public static void disableService(Context context) {
		if (context == null) {
			HpnsLog.error("HpnsService", "disableService | context is null!");
			return;
		}

		ComponentName componentName = new ComponentName(context, Service.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static void enableService(Context context) {
		if (context == null) {
			HpnsLog.error("HpnsService", "enableService | context is null!");
			return;
		}

		ComponentName componentName = new ComponentName(context, Service.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static boolean isStopped(Service service) {
		return service.stopped;
	}

	/**
	 * Handles engine callbacks queued by sendRequestAck (arg1=2) and sendMsgInfo (arg1=4); any
	 * other arg1 is logged and ignored.
	 */
	public static void onHandleInternalMsg(Service service, Message msg) {
		SHpnsRegInfo regInfo;
		String regId;
		int msgId;
		int appId;
		int code;
		String packageName;
		Intent intent;
		String permission;
		if (msg == null) {
			HpnsLog.error("HpnsService", appContext, "onHandleInternalMsg | msg is null!");
			return;
		}

		HpnsLog.info("HpnsService", "onHandleInternalMsg | msgType:" + msg.arg1);
		switch (msg.arg1) {
		case 2: {
			regInfo = (SHpnsRegInfo) msg.getData().getSerializable("mailId");
			if (regInfo == null) {
				HpnsLog.error("HpnsService", "doRegistrationFromEngine | regInfo is null!");
			} else {
				regId = regInfo.getRegId();
				msgId = regInfo.getMsgId();
				appId = regInfo.getAppId();
				code = regInfo.getCode();
				packageName = CommonUtils.restoreAppPackageName(appContext, appId);

				HpnsLog.info("HpnsService", "doRegistrationFromEngine | appId=" + appId + ", code=" + code
						+ ", packageName=" + packageName);
				if (engineAdapter != null) {
					engineAdapter.nmsGetchannelId();
					engineAdapter.nmsGetVersion();
				}
				// The registration is saved before any broadcast, so the two excluded appIds and
				// unknown msgIds are still recorded even though no app is told.
				RegistrationStore.saveRegistration(appContext.getPackageName(), appId, regId, code);
				// these two app ids never get the result broadcast
				boolean pass = appId == 1073938516 || appId == 1074136085;
				if (!pass) {
					// msgId selects the broadcast action: 1 gives REGISTRATION, 3 gives UNREGISTER
					// and 4 gives REGIDCHANGED.
					if (msgId == 1) {
						regResult2App(appId, regId, code, "com.hpns.android.intent.REGISTRATION");
					} else if (msgId == 3) {
						regResult2App(appId, regId, code, "com.hpns.android.intent.UNREGISTER");
					} else if (msgId == 4) {
						regResult2App(appId, regId, code, "com.hpns.android.intent.REGIDCHANGED");
					} else {
						HpnsLog.error("HpnsService", "doRegistrationFromEngine | msgId(" + msgId + ") is UNKNOWN!");
						return;
					}
				}
			}
			break;
		}
		case 4: {
			regInfo = (SHpnsRegInfo) msg.getData().getSerializable("mailId");
			if (regInfo == null) {
				HpnsLog.error("HpnsService", "doMessageFromEngine | regInfo is null!");
				return;
			}
			appId = regInfo.getAppId();
			String newMessage = regInfo.getPayLoad();
			// Messages for these two app ids are dropped without a broadcast, matching the
			// exclusions in doRegister and case 2.
			if (appId == 1073938516 || appId == 1074136085) {
				return;
			}
			packageName = CommonUtils.restoreAppPackageName(appContext, appId);

			// Without a stored package for the appId there is no permission to guard the
			// broadcast, so the message is dropped.
			if (TextUtils.isEmpty(packageName)) {
				HpnsLog.error("HpnsService", "doMessageFromEngine | packageName is empty!");
				return;
			}
			permission = packageName + ".permission.MESSAGE";
			HpnsLog.info("HpnsService", "doMessageFromEngine | appId=" + appId + ", packageName=" + packageName);
			intent = new Intent().setAction("com.hpns.android.intent.RECEIVE").putExtra("message", newMessage);
			appContext.sendBroadcast(intent, permission);
			HpnsLog.info("HpnsService", "new message:" + newMessage + ", broadcast with permission:" + permission);
			break;
		}
		default: {
			HpnsLog.error("HpnsService", "onHandleInternalMsg | msg is UNKNOWN!");
			break;
		}
		}
	}

	/**
	 * Installs CrashHandler as the process-wide default handler only when the manifest meta-data
	 * "OpenException" is true. A manifest with no meta-data bundle gives false, and the default of
	 * true survives only when the package lookup itself fails.
	 */
	public static void setupExceptionHandler(Service service, Context context) {
		boolean openException = true;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(service.getPackageName(),
					PackageManager.GET_META_DATA);
			openException = info.metaData != null && info.metaData.getBoolean("OpenException");
			HpnsLog.info("HpnsService", "hpns Set Getting Exception:" + openException);
		} catch (NameNotFoundException e) {
			HpnsLog.error("HpnsService", "hpns Get OpenExcetion form manifest fail");
			e.printStackTrace();
		}
		if (openException) {
			HpnsLog.info("HpnsService", "hpns Exception entry");
			Thread.UncaughtExceptionHandler handler = new CrashHandler(service);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/**
	 * Idempotent: a second call while registered does nothing. The receiver is registered on the
	 * service's context and removed again in onDestroy.
	 */
	public static void registerNetworkReceiver(Service service) {
		if (service.networkReceiver != null) {
			HpnsLog.error("HpnsService", "regNetworkStateReceiver | network receiver is running, so ignore this req.");
			return;
		}
		service.networkReceiver = new HpnsNetworkStateReceiver();
		IntentFilter filterNet = new IntentFilter();
		filterNet.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filterNet.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
		service.registerReceiver(service.networkReceiver, filterNet);
	}

	private static void unRegNetworkStateReceiver(Service service) {
		if (service.networkReceiver == null) {
			HpnsLog.error("HpnsService", "unRegNetworkStateReceiver | network receiver is null, so ignore this req.");
			return;
		}
		service.unregisterReceiver(service.networkReceiver);
		service.networkReceiver = null;
	}

	public static void registerMediaReceiver(Service service) {
		if (service.mediaReceiver != null) {
			HpnsLog.error("HpnsService", "mediaStaticReceiver is running, so ignore this req.");
			return;
		}
		service.mediaReceiver = new HpnsMediaStateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI, and a filter without a matching data scheme would
		// not match them.
		intentFilter.addDataScheme("file");
		service.registerReceiver(service.mediaReceiver, intentFilter);
	}

	private static void unRegMediaStateReceiver(Service service) {
		if (service.mediaReceiver == null) {
			HpnsLog.error("HpnsService", "mMediaStateReceiver  receiver is null, so ignore this req.");
			return;
		}
		service.unregisterReceiver(service.mediaReceiver);
		service.mediaReceiver = null;
	}

	/**
	 * Listens only for the custom POSTRESPONSE action; like the other receivers, it is removed in
	 * onDestroy.
	 */
	public static void registerPostRspReceiver(Service service) {
		if (service.postRspReceiver != null) {
			HpnsLog.error("HpnsService", "mPostRspReceiver is running, so ignore this req.");
			return;
		}
		service.postRspReceiver = new HpnsPostRspReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.hpns.android.intent.POSTRESPONSE");
		service.registerReceiver(service.postRspReceiver, intentFilter);
	}

	private static void unRegPostRspReceiver(Service service) {
		if (service.postRspReceiver == null) {
			HpnsLog.error("HpnsService", "mPostRspReceiver  receiver is null, so ignore this req.");
			return;
		}
		service.unregisterReceiver(service.postRspReceiver);
		service.postRspReceiver = null;
	}

	public static ServiceHandler getServiceHandler() {
		return serviceHandler;
	}

	/**
	 * Records the first registration time, arms the statistics timer and queues the upload task
	 * 10000 ms (10 s) later on the given handler, so it runs only if that handler's looper is
	 * still alive.
	 */
	public static void reportStatistics(Context context, ServiceHandler handler) {
		HpnsLog.info("HpnsService", "HpnsStatistics | service start and statistics info");
		StatisticsReporter.storeFirstRegPnTime(context);
		StatisticsReporter.setPostStatisticsTimer();
		handler.postDelayed(new StatisticsPostTask(), 10000);
	}

	// always clears the flag, whatever is passed
	public static boolean setStopped(Service service, boolean stopped) {
		service.stopped = false;
		return false;
	}

	public static int getProtocolCode(Service service) {
		return service.protocolCode;
	}

	/**
	 * Sends the RECONNECT action as a global broadcast with no permission or target package,
	 * unlike the permission-guarded result broadcasts.
	 */
	public static void notifyReConnect(Service service) {
		Intent broadcast = new Intent("com.hpns.android.intent.RECONNECT");
		appContext.sendBroadcast(broadcast);
		HpnsLog.info("HpnsService", appContext,
				"notifiyReConnect | sendBroadcast, action=com.hpns.android.intent.RECONNECT");
	}
}
