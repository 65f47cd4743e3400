/*
 * Coordinates which installed package acts as the push "master". A MASTERCHANGED broadcast, unless
 * marked "old", either reconnects this app's own service when it is named master, ignores a master
 * with an older version, or stores the new master name and disables and stops the local service.
 * When the stored master package is removed, this app re-enables and starts its own service and
 * then sends a reconnect. Other actions are logged as unknown.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;

import unnamed.CommonUtils;
import unnamed.HpnsLog;

public class HpnsPackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			HpnsLog.error("HpnsPackageReceiver", "onReceive | context is null!");
			return;
		}
		if (null == intent || null == intent.getAction()) {
			HpnsLog.error("HpnsPackageReceiver", "onReceive | intent/action is null!");
			return;
		}
		String action = intent.getAction();
		HpnsLog.debug("HpnsPackageReceiver", context, "onReceive | action: " + action);
		if ("com.hpns.android.intent.MASTERCHANGED".equals(action)) {
			String type = intent.getStringExtra("type");
			// Broadcasts tagged type "old" are dropped before any master handling.
			if (type != null && "old".equals(type)) {
				return;
			}
			doChangedMasterService(context, intent);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			doCheckRemovedPackageMsg(context, intent);
		} else {
			HpnsLog.error("HpnsPackageReceiver", "onReceive | action is UNKNOWN!");
			return;
		}
	}

	private static void sendReconnectIntent(Context context) {
		if (context == null) {
			HpnsLog.error("HpnsPackageReceiver", "reConnectIntent | context is null!");
			return;
		}
		// The intent is restricted to this app's own package, so only the local service receives
		// the RECONNECT action. The delayTime extra is the fixed value 10.
		final Intent intent = new Intent("com.hpns.android.intent.RECONNECT").setPackage(context.getPackageName());

		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("delayTime", 10);
		context.startService(intent);
		HpnsLog.debug("HpnsPackageReceiver", context, "reConnectIntent | startService, action=com.hpns.android.intent.RECONNECT");
	}

	/**
	 * Validation runs in order: bundle, master name, own name, then version. Any failure logs and
	 * returns without changing state.
	 */
	private static void doChangedMasterService(Context context, Intent intent) {
		if (null == context || null == intent) {
			HpnsLog.error("HpnsPackageReceiver", context, "doChangedMasterService | param is error!");
			return;
		}
		final String TAG = "doChangedMasterService";
		final Bundle bundle = intent.getExtras();
		if (bundle == null) {
			HpnsLog.error("HpnsPackageReceiver", context, TAG + " | bundle is null!");
			return;
		}
		final String masterPackageName = bundle.getString("master");

		if (TextUtils.isEmpty(masterPackageName)) {
			HpnsLog.error("HpnsPackageReceiver", context, TAG + " | masterPackageName is empty");
			return;
		}

		String currentPackageName = context.getPackageName();

		if (TextUtils.isEmpty(currentPackageName)) {
			HpnsLog.error("HpnsPackageReceiver", context, TAG + " | currentPackageName is empty");
			return;
		}

		// Bundle.getInt returns 0 for a missing key, so an absent version is rejected by the check
		// below.
		int masterPackageVersion = bundle.getInt("version");
		if (masterPackageVersion <= 0) {
			HpnsLog.error("HpnsPackageReceiver", context, TAG + " | masterPackageVersion <= 0");
			return;
		}

		// When this package is the master, it reconnects without any version comparison.
		if (currentPackageName.equals(masterPackageName)) {
			HpnsLog.error("HpnsPackageReceiver", context, TAG + " | reConnectIntent");
			sendReconnectIntent(context);
			return;
		}

		// Only a strictly older master is ignored. With mCurrentVersion 6, a master at version 5
		// is ignored, while 6 or 7 takes over.
		if (masterPackageVersion < SDK.mCurrentVersion) {
			HpnsLog.debug("HpnsPackageReceiver", context, "master package  " + masterPackageName + ":" + masterPackageVersion + " is older than current:"
					+ SDK.mCurrentVersion + ", ignore master-changed command");
			return;
		}

		HpnsLog.debug("HpnsPackageReceiver", context, "master package changed to " + masterPackageName + ":" + masterPackageVersion);

		// The master name is stored before the service is shut down, so a later removal broadcast
		// can compare against it.
		CommonUtils.storeMasterPackageName(context, masterPackageName);
		// Disabling comes before stopService, so the local service is not left enabled after it
		// stops.
		Service.disableService(context);
		context.stopService(new Intent(context, Service.class));
	}

	private static void doCheckRemovedPackageMsg(Context context, Intent intent) {
		// For a package-removed broadcast, the data URI's scheme-specific part carries the removed
		// package name.
		if (null == intent.getData() || null == intent.getData().getSchemeSpecificPart()) {
			return;
		}

		String currentPackagename = context.getPackageName();
		String masterPackageName = CommonUtils.restoreMasterPackageName(context);
		final String otherPackagename = intent.getData().getSchemeSpecificPart();

		// Removal of this app itself needs no takeover.
		if (otherPackagename.equals(currentPackagename)) {
			HpnsLog.debug("HpnsPackageReceiver", context, "currentPackageName is removed.");
			return;
		}
		// Only removal of the stored master triggers takeover. If the stored name differs, equals
		// returns false and the broadcast is ignored.
		if (!otherPackagename.equals(masterPackageName)) {
			HpnsLog.debug("HpnsPackageReceiver", context, "otherPackageName is removed.");
			return;
		}

		HpnsLog.debug("HpnsPackageReceiver", context, "masterPackageName is removed.");
		// The service is enabled before SDK.startService so that the start can take effect, and
		// then a reconnect follows.
		Service.enableService(context);
		SDK.startService(context);

		sendReconnectIntent(context);
	}
}
