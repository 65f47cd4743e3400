/*
 * Handles the service's messages on the looper passed in, dropping each one while Service reports
 * this instance stopped and routing the rest by what.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torlazo.hpe.Service;

/**
 * Handler class running in main thread context for PN service.
 */
public final class ServiceHandler extends Handler {
	private Service mService;
	
	/**
	 * Constructor.
	 * @param service Service object.
	 * @param looper Looper object.
	 */
	public ServiceHandler(final Service service, final Looper looper) {
		super(looper);
		mService = service;
	}

	@Override
	public final void handleMessage(final Message msg) {
		if (msg == null) {
			HpnsLog.logWarn("HpnsService",
					"ServiceHandler | handleMessage: msg is null!");
			return;
		}
		
		// Checked before the switch, so requests still queued when the service stops are discarded
		// instead of run.
		if (Service.isStopped(mService)) {
			HpnsLog.logDebug("HpnsService",
					Service.getAppContext(),
					"ServiceHandler | the Service is destroyed, ignore this req("
							+ msg.what + ")");
			return;
		}
		
		HpnsLog.logDebug("HpnsService",
				"ServiceHandler | handleMessage: " + msg.what);
		
		switch (msg.what) {
		case 1:
			Service.onHandleInternalMsg(mService, msg);
			break;
		// obj must hold an Intent here; any other non-null object makes the cast throw
		// ClassCastException.
		case 2:
			mService.handleIntent((Intent) msg.obj);
			break;
		// Unknown codes are ignored after the debug log above.
		default:
			break;
		}
	}

}
