package unnamed;

import android.os.Build;

import com.torlazo.hpe.Service;

/**
 * Runnable class that records an exception the engine reports about itself, with the device facts
 * of a crash report; the process goes on.
 */
public final class ExceptionLogTask implements Runnable {

	@Override
	public final void run() {
		String sysInfo = "Version code is " + Build.VERSION.SDK_INT + "\n";
		sysInfo += String.format("Model is %s-%s\n", Build.BRAND, Build.MODEL);
		// Without an engine adapter the record holds only the SDK level and the model.
		if (Service.engineAdapter != null) {
			sysInfo += "ChannelId is " + Service.engineAdapter.nmsGetchannelId() + "\n";
			sysInfo += "HPNS Version is " + Service.engineAdapter.nmsGetMajorVersion() + "."
					+ Service.engineAdapter.nmsGetMinorVersion();
		}
		HpnsLog.logWarn("HpnsService", "Engine Exception: " + sysInfo);
	}
}
