/*
 * Handles POSTRESPONSE broadcasts whose extras carry the posted URL, the response body and an app
 * id. Each is dispatched by exact URL match to the app-info, statistics or network-error handler,
 * and any unmatched URL is dropped silently. The statistics and network-error handlers count a
 * body containing "OK" as success. Otherwise each re-posts through StatisticsReporter, tracked by
 * its own static retry counter. App-info responses instead have an index parsed out and stored per
 * app id.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import unnamed.CommonUtils;
import unnamed.HpnsLog;
import unnamed.StatisticsReporter;

public class HpnsPostRspReceiver extends BroadcastReceiver {

	/**
	 * Each counter goes 2 then 1 then 0, so at most two re-posts happen after a failure. When a
	 * failure arrives at 0, the handler falls through and resets the counter to 2. Success also
	 * resets it.
	 */
	private static int statisticsRetries = 2;
	private static int netErrorRetries = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			HpnsLog.error("HpnsPostRspReceiver", "onReceive | context is null!");
			return;
		}
		if (null == intent || null == intent.getAction()) {
			HpnsLog.error("HpnsPostRspReceiver", "onReceive | intent/action is null!");
			return;
		}
		final String action = intent.getAction();
		HpnsLog.debug("HpnsPostRspReceiver", context, "onReceive | action: " + action);
		if ("com.hpns.android.intent.POSTRESPONSE".equals(action)) {
			doRspData(context, intent);
		} else {
			HpnsLog.error("HpnsPostRspReceiver", "onReceive | action is UNKNOWN!");
			return;
		}
	}

	private static void doRspData(Context context, Intent intent) {
		final Bundle bundle = intent.getExtras();
		if (context == null) {
			HpnsLog.error("HpnsPostRspReceiver", "doRspData | context is null!");
			return;
		}
		if (bundle == null) {
			HpnsLog.error("HpnsPostRspReceiver", "doRspData | bundle is null!");
			return;
		}
		String url = bundle.getString("URL");
		String rsp = bundle.getString("RESULT");
		// A missing APPID defaults to 0, which doAppInfoUrl rejects.
		int appId = bundle.getInt("APPID", 0);

		if ("https://push.example/hpns/advertisement/postsdkinfo.php".equals(url)) {
			doAppInfoUrl(context, appId, rsp);
		} else if ("https://collector.example/collection/index.php".equals(url)) {
			doStatisticsUrl(context, rsp);
		} else if ("https://collector.example/collection/net_error.php".equals(url)) {
			doNetErrorUrl(rsp);
		}
	}

	private static void doNetErrorUrl(String rsp) {
		// An empty body returns early, leaving both the counter and the error type untouched.
		if (TextUtils.isEmpty(rsp)) {
			HpnsLog.error("HpnsPostRspReceiver", "doNetErrorUrl | rsp is empty!");
			return;
		}
		String index = "OK";
		// The check is contains, so "OK" anywhere in the body counts as success.
		if (rsp.contains(index)) {
			HpnsLog.debug("HpnsPostRspReceiver", "doNetErrorUrl | post succeful");
		} else {
			HpnsLog.error("HpnsPostRspReceiver", "doNetErrorUrl | rsp index error, not start with: " + index + ";response is:" + rsp);
			if (netErrorRetries == 1 || netErrorRetries == 2) {
				StatisticsReporter.postNetErrorInfo();
				netErrorRetries--;
				return;
			}
		}
		// This point is reached on success or once both retries are spent. Either way it clears
		// the error type and re-arms the counter.
		StatisticsReporter.resetNetErrorType();
		netErrorRetries = 2;
	}

	private static void doStatisticsUrl(Context context, String rsp) {
		if (TextUtils.isEmpty(rsp)) {
			HpnsLog.error("HpnsPostRspReceiver", "doStatisticsUrl | rsp is empty!");
			return;
		}
		String index = "OK";
		if (rsp.contains(index)) {
			HpnsLog.debug("HpnsPostRspReceiver", "doStatisticsUrl | post succeful");
			// Locally stored statistics are deleted only after the server reports success.
			StatisticsReporter.deleteStatisticsInfo(context);
		} else {
			HpnsLog.error("HpnsPostRspReceiver", "doStatisticsUrl | rsp index error, not start with: " + index + ";response is:" + rsp);
			// Trace of three failures in a row: the first and second both re-run the statistics
			// thread, leaving the counter at 0. The third falls through to the reset below and
			// does not re-post.
			if (statisticsRetries == 1 || statisticsRetries == 2) {
				StatisticsReporter.startStatisticsThread();
				statisticsRetries--;
				return;
			}
		}
		statisticsRetries = 2;
	}

	private static void doAppInfoUrl(Context context, int appId, String rsp) {
		if (appId <= 0) {
			HpnsLog.error("HpnsPostRspReceiver", "doAppInfoUrl | appId <= 0!");
			return;
		}
		if (TextUtils.isEmpty(rsp)) {
			HpnsLog.error("HpnsPostRspReceiver", "doAppInfoUrl | rsp is empty!");
			return;
		}
		String index = "success, index:";
		if (!rsp.contains(index)) {
			HpnsLog.error("HpnsPostRspReceiver", "doAppInfoUrl | rsp index error, not start with: " + index);
			return;
		}
		// This takes the text after the marker, up to the first newline or the end of the body.
		// For example, "success, index:42\nmore" yields "42".
		String appInfoIndex = rsp.substring(rsp.indexOf(index) + index.length());
		int len = appInfoIndex.indexOf('\n');

		if (len < 0) {
			len = appInfoIndex.length();
		}
		appInfoIndex = appInfoIndex.substring(0, len);
		if (appInfoIndex != null) {
			CommonUtils.storeAppInfoIndex(context, appId, appInfoIndex);
		} else {
			HpnsLog.error("HpnsPostRspReceiver", "doAppInfoUrl | rsp index error, can't find prefix.");
		}
	}
}
