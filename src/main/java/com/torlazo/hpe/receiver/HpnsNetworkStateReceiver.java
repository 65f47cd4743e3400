/*
 * Forwards connectivity broadcasts to the engine as a packed status flag and throttles them with
 * two static pending flags. When mobile is reported active, wifiDelayPending gates the send;
 * otherwise mobileDelayPending does. Sending clears the gating flag and schedules a task on the
 * shared daemon timer 3000 ms later, handing it this receiver. No code in this receiver sets
 * either flag back to true. Changes that arrive while the gate is closed are only logged.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torlazo.hpe.Service;

import java.util.Timer;

import unnamed.CommonUtils;
import unnamed.HpnsLog;
import unnamed.ResetMobileDelayFlagTask;
import unnamed.ResetWifiDelayFlagTask;
import unnamed.StatisticsReporter;

public class HpnsNetworkStateReceiver extends BroadcastReceiver {

	// Network state flags: high word 1 = mobile connected, 2 = not; low word 1 = wifi connected, 2 = not
	private static final int BOTHON = 65537;
	/**
	 * 65538 is 0x00010002.
	 */
	private static final int GPRSON = 65538;
	private static final int WIFION = 131073;
	private static final int BOTHOFF = 131074;

	/**
	 * Both flags start true, so the first change on either branch is always forwarded.
	 */
	public static boolean wifiDelayPending = true;
	public static boolean mobileDelayPending = true;
	// one timer thread for all the resets, not a new one a change
	private static final Timer resetFlagTimer = new Timer(true);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			HpnsLog.error("HpnsNetworkStateReceiver", "onReceive | context is null!");
			return;
		}
		if (null == intent || null == intent.getAction()) {
			HpnsLog.error("HpnsNetworkStateReceiver", "onReceive | intent/action is null!");
			return;
		}
		// isNetworkActive feeds the "mobile" side of both the flag and the gating.
		boolean mobileConnected = CommonUtils.isNetworkActive(context);
		boolean wifiConnected = CommonUtils.isWifiConnected(context);
		String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// The flag is computed before gating, so it is built even when the change is then
			// dropped.
			int status = getFlag(context, wifiConnected, mobileConnected);
			boolean send = false;

			if (mobileConnected) {
				if (wifiDelayPending) {
					wifiDelayPending = false;
					// The task is scheduled only when the flag was cleared here, so a burst of
					// broadcasts queues at most one task per branch until the flag is re-armed.
					resetFlagTimer.schedule(new ResetWifiDelayFlagTask(this), 3000);
					send = true;
				}
			} else {
				if (mobileDelayPending) {
					mobileDelayPending = false;
					resetFlagTimer.schedule(new ResetMobileDelayFlagTask(this), 3000);
					send = true;
				}
			}

			if (send) {
				if (Service.engineAdapter != null) {
					Service.engineAdapter.nmsProcessNetworkStatechanged(status);
					// This counter rises only when a change is forwarded and an engine exists.
					StatisticsReporter.netChangeTime++;
				}
			} else {
				HpnsLog.debug("HpnsNetworkStateReceiver", "HpnsNetworkStateReceiver get needless CONNECTIVITY_ACTION");
			}
		} else if ("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED".equals(action)) {
			// ignored
		} else {
			// Background-data changes fall through silently, and anything else is logged here.
			HpnsLog.error("HpnsNetworkStateReceiver", "onReceive | action is UNKNOWN!");
			return;
		}
	}

	/**
	 * Maps the two booleans to one of the four packed constants. For example, mobile true and wifi
	 * false gives GPRSON, which is 65538: high word 1, low word 2. A null context returns 1, which
	 * matches none of the constants. onReceive already rejects a null context, so that path cannot
	 * happen from there. The "Set...Always" lines are debug logs only and change nothing.
	 */
	private int getFlag(Context context, boolean wifiConnected, boolean mobileConnected) {
		if (context == null) {
			HpnsLog.error("HpnsNetworkStateReceiver", "getFlag | context is null!");
			return 1;
		}
		int flag = BOTHOFF;
		if (mobileConnected) {
			if (wifiConnected) {
				HpnsLog.debug("HpnsNetworkStateReceiver", "SetGPRSAlwaysOff | ignore");
				HpnsLog.debug("HpnsNetworkStateReceiver", "SetWifiAlwaysOn | ignore");
				flag = BOTHON;
			} else {
				HpnsLog.debug("HpnsNetworkStateReceiver", "SetWifiAlwaysOff | ignore");
				HpnsLog.debug("HpnsNetworkStateReceiver", "SetGPRSAlwaysOn | ignore");
				flag = GPRSON;
			}
		} else {
			if (wifiConnected) {
				flag = WIFION;
			} else {
				flag = BOTHOFF;
			}
			HpnsLog.debug("HpnsNetworkStateReceiver", "SetWifiAlwaysOff | ignore");
			HpnsLog.debug("HpnsNetworkStateReceiver", "SetGPRSAlwaysOff | ignore");
		}
		HpnsLog.debug("HpnsNetworkStateReceiver", "getFlag | flag=" + flag);
		return flag;
	}
}
