package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The registrations the engine reported, one per app id, kept in memory and in
 * hpns/registrations on external storage.
 */
public final class RegistrationStore {
	private static final String TAG = "HpnsRegistrationStore";
	private static final Properties registrations = new Properties();

	/**
	 * Read the stored registrations when the service starts.
	 */
	public static void initialize() {
		load();
	}

	/**
	 * Replace the registrations in memory with those in the file, when external storage is mounted.
	 */
	public static synchronized void load() {
		registrations.clear();
		File file = getFile();
		if (file == null || !file.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				registrations.load(in);
			} finally {
				in.close();
			}
			HpnsLog.d(TAG, "load | " + registrations.size() + " registrations");
		} catch (IOException e) {
			HpnsLog.logWarnException(e);
		}
	}

	/**
	 * Drop the registrations in memory, when external storage goes away.
	 */
	public static synchronized void unload() {
		registrations.clear();
	}

	/**
	 * Record the registration of an app and rewrite the file.
	 * @param packageName Package name of the service.
	 * @param appId Application identifier.
	 * @param regId Registration identifier.
	 * @param code Result code of the engine.
	 */
	public static synchronized void saveRegistration(final String packageName, final int appId,
			final String regId, final int code) {
		registrations.setProperty(String.valueOf(appId), packageName + "," + regId + "," + code);
		File file = getFile();
		if (file == null) {
			HpnsLog.w(TAG, "saveRegistration | external storage is not mounted, appId=" + appId);
			return;
		}
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				registrations.store(out, "appId=packageName,regId,code");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			HpnsLog.logWarnException(e);
		}
	}

	private static File getFile() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), "hpns/registrations");
	}
}
