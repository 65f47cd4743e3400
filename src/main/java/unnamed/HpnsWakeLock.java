package unnamed;

import android.content.Context;
import android.os.PowerManager;

/**
 * The one partial wake lock the engine holds while it works; HpnsPlatformAdapter releases it.
 */
public final class HpnsWakeLock {
	public static HpnsWakeLock hpnsWakeLock;
	public PowerManager.WakeLock wakeLock;

	/**
	 * Acquire the shared wake lock, creating it on first use.
	 * @param context Application context.
	 * @param tag Name of the lock when it is created.
	 */
	public static synchronized void acquire(final Context context, final String tag) {
		if (context == null) {
			HpnsLog.e("HpnsWakeLock", "hpnsGetWakeupLock | context is null! for " + tag);
			return;
		}
		if (hpnsWakeLock == null) {
			hpnsWakeLock = new HpnsWakeLock();
		}
		// The lock is created once; later tags only name the log line.
		if (hpnsWakeLock.wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			hpnsWakeLock.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		}
		// There is no timeout. Android wake locks count acquires by default, so each acquire needs
		// its own release.
		hpnsWakeLock.wakeLock.acquire();
		HpnsLog.d("HpnsWakeLock", "hpnsGetWakeupLock | acquired for " + tag);
	}
}
