/*
 * Starts the push service when the device finishes booting or the user unlocks it. On unlock, a
 * null Service.engineAdapter leads to a full SDK start, while a non-null one only asks for a
 * manual refresh. Any other action is only logged, and a null context, intent or action stops
 * processing before anything runs.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;

import unnamed.HpnsLog;

public class HpnsAutoStartReeceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(null==context){
			HpnsLog.error("HpnsAutoStartReceiver", "failed to auto start service beacause context is null!");
			return;
		}
		if (null == intent || null == intent.getAction()) {
			HpnsLog.error("HpnsAutoStartReceiver", "failed to auto start service beacause intent is null!");
			return;
		}
		// The null-action check above ensures the equals calls below cannot be made on a null
		// action.
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_USER_PRESENT)) {
			HpnsLog.debug("HpnsAutoStartReceiver", "autostart receiver receives action:" + intent.getAction());
			if (Service.engineAdapter == null) {
				SDK.startService(context);
			} else {
				SDK.manualRefresh(context);
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			HpnsLog.debug("HpnsAutoStartReceiver", "autostart receiver receives action:" + intent.getAction());
			SDK.startService(context);
		} else {
			HpnsLog.debug("HpnsAutoStartReceiver", "autostart receiver receives other action:" + intent.getAction());
		}

	}
}
