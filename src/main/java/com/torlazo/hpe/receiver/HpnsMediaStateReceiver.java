/*
 * Follows external storage state. On eject or unmount it closes the log, unloads the registration
 * store and closes the engine log. On mount it reopens the log, reloads the store and
 * re-initialises the engine. Engine calls are skipped while Service.engineAdapter is null.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlazo.hpe.Service;

import unnamed.HpnsLog;
import unnamed.RegistrationStore;

public class HpnsMediaStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
		    HpnsLog.close();
			RegistrationStore.unload();
			if (Service.engineAdapter != null) {
				Service.engineAdapter.nmsCloseLog();
			}
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			HpnsLog.open(context);
			RegistrationStore.load();
			if (Service.engineAdapter != null)
				Service.engineAdapter.nmSystemInit();
		}
	}
}
