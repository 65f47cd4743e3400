/*
 * Loads the hpe native library when constructed and declares the native methods through which the
 * engine is driven: init and destroy, registration by app id and account, network-state and timer
 * events, DNS results, server reset and status queries. An instance must be created first, because
 * calling a native method whose library is not loaded throws UnsatisfiedLinkError.
 */
package com.torlazo.hpe.jni;

import android.content.Context;

import unnamed.HpnsLog;

public class HpnsEngineAdapter {
	
   public static final String TAG = "HpnsEngineAdapter";
   /**
    * Read by the constructor; field initializers run before the constructor body, so the load
    * always sees this value.
    */
   public String libname = "hpe"; 
   /**
	 * Native methods implemented by the hpe native library.
	 */
	public native void nmSystemInit();
	public native void nmsSendAuthReqToEngine(int appId, String accountId);
	public native void nmsSendUnReqToEngine(int appId, String accountId);
	public native void nmsSendMsgToEngine(int errorCode, String errorInfo);
	public native int nmsGetchannelId();
	public native String nmsGetVersion();
	public native void nmsProcessNetworkStatechanged(int flag);
	public native void nmsSendTimerMsgToEngine(int timerType);
	public native int nmsGetServerIP(); 
	public native int nmsGetServerPort(); 
	public native int nmsGetSessionId();
	public native int nmsGetLocalSessionId();
	public native int nmsGetStatus();
	public native String nmsGetHID();
	public native int nmsCheckUpgrade();
	public native int nmsGetMajorVersion();
	public native int nmsGetMinorVersion();
	public native String nmsQueryRegIdViaAppId( int appId );
	public native String nmsGetDNSHost();
	public native void nmsProcessDnsResult(int ip);
	public native void nmsCloseLog();
	public native void nmsInitLog();
	public native void nmsRestPushSeverInfo(String dns,String addr,int port,int time,int tcport);
	public native void nmsSystemDestroy();
	
	public HpnsEngineAdapter(Context context) {
		try {
			String packageName = context.getPackageName();
			HpnsLog.d(TAG, context, "load lib" + libname + ", so from current package");
			// First tries an absolute path built from the package name under the app's data
			// directory.
			System.load("/data/data/" + packageName + "/lib/lib"+libname+".so");
		} catch (UnsatisfiedLinkError e) {
			HpnsLog.d(TAG, context, "load library at default data dir:"
					+ e.getMessage());
			// Falls back to the standard library search by name; if this load also fails, the
			// error is not caught and leaves the constructor.
			System.loadLibrary( libname );
		}
	}
}
