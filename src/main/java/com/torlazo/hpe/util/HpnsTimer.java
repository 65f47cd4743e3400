package com.torlazo.hpe.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.torlazo.hpe.Service;

import unnamed.HpnsLog;
import unnamed.StatisticsReporter;

/**
 * Timers of the engine and of the daily statistics report, kept as AlarmManager alarms that come
 * back to {@link #receiver}.
 */
public final class HpnsTimer {
	private static final String ACTION = "com.hpns.android.intent.TIMER";
	/** Timer type of the daily statistics report; every other type belongs to the engine. */
	public static final int STATISTICS_TIMER = 12;

	public static BroadcastReceiver receiver;

	/**
	 * Arm the alarm of a timer type, replacing one that is armed.
	 * @param type Timer type.
	 * @param seconds Delay in seconds.
	 * @return 0 when armed, -1 when the service has no context.
	 */
	public static synchronized int setTimer(final int type, final int seconds) {
		// Without the service's context no alarm can be armed, so the answer is -1.
		Context context = Service.getAppContext();
		if (context == null) {
			HpnsLog.e("HpnsTimer", "setTimer | context is null! type=" + type);
			return -1;
		}
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context ctx, final Intent intent) {
					// A missing extra gives -1, which goes to the engine like any other
					// non-statistics type.
					onTimer(intent.getIntExtra("type", -1));
				}
			};
			context.registerReceiver(receiver, new IntentFilter(ACTION));
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The 1000L makes the product a long: 3,000,000 s is 3,000,000,000 ms, past int range. The
		// elapsed clock wakes the device and ignores wall-clock changes.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L,
				alarm(context, type));
		HpnsLog.d("HpnsTimer", "setTimer | type=" + type + ", seconds=" + seconds);
		return 0;
	}

	/**
	 * Cancel the alarm of a timer type.
	 * @param type Timer type.
	 */
	public static synchronized void killTimer(final int type) {
		Context context = Service.getAppContext();
		if (context == null) {
			HpnsLog.e("HpnsTimer", "killTimer | context is null! type=" + type);
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarm(context, type));
		HpnsLog.d("HpnsTimer", "killTimer | type=" + type);
	}

	private static PendingIntent alarm(final Context context, final int type) {
		// setPackage keeps the broadcast inside this app.
		Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtra("type", type);
		// The request code is the type, so each type owns one PendingIntent. Arming a type again
		// replaces its alarm, and killTimer cancels only that type; extras do not tell
		// PendingIntents apart.
		return PendingIntent.getBroadcast(context, type, intent, 0);
	}

	private static void onTimer(final int type) {
		HpnsLog.d("HpnsTimer", "onTimer | type=" + type);
		// The statistics timer never reaches the engine; it re-arms itself after each post.
		if (type == STATISTICS_TIMER) {
			StatisticsReporter.postStatisticInfo();
			StatisticsReporter.setPostStatisticsTimer();
		} else if (Service.engineAdapter != null) {
			Service.engineAdapter.nmsSendTimerMsgToEngine(type);
		} else {
			HpnsLog.e("HpnsTimer", "onTimer | engine is not running, type=" + type);
		}
	}
}
