/*
 * Writes every line to android.util.Log and, while a file is open, appends it to hpns/hpns.log on
 * external storage with a timestamp and level letter. open, close and write synchronize on the
 * class, so a line is never written to a writer that is being closed. The public forms differ only
 * in level and in what they add. A context adds its package name; a Throwable logs its stack trace
 * under the HpnsLog tag.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SDK's log. Every line goes to android.util.Log at its level and, while the log file on
 * external storage is open, to that file as well. The forms that take a context put its package
 * name before the message.
 */
public final class HpnsLog {
	private static final String TAG = "HpnsLog";
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Null while no file is open; write then logs to android.util.Log only.
	 */
	private static PrintWriter logFile;

	/**
	 * Opens the log file when the service starts.
	 * @param context Application context.
	 */
	public static void init(final Context context) {
		// Because init is just open, calling it again closes and reopens the file.
		open(context);
	}

	/**
	 * Opens (or reopens) hpns/hpns.log on external storage; lines are appended to it.
	 * @param context Application context.
	 */
	public static synchronized void open(final Context context) {
		// Closing first lets a remount reopen the file cleanly; if storage is not mounted, the
		// file stays closed.
		close();
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.w(TAG, "open | external storage is not mounted, log file not opened");
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "hpns");
		// If the directory cannot be made, the FileWriter below throws, and the file stays closed.
		dir.mkdirs();
		try {
			// Append mode keeps earlier lines, and autoflush pushes each println to disk at once.
			logFile = new PrintWriter(new FileWriter(new File(dir, "hpns.log"), true), true);
		} catch (IOException e) {
			Log.w(TAG, "open | log file error: " + e.getMessage());
		}
	}

	/**
	 * Closes the log file; lines still go to android.util.Log.
	 */
	public static synchronized void close() {
		if (logFile != null) {
			logFile.close();
			logFile = null;
		}
	}

	private static synchronized void write(final int priority, final String tag, final String msg) {
		Log.println(priority, tag, msg);
		if (logFile != null) {
			// The Log priority constants run from VERBOSE 2 to ASSERT 7 and index this string, so
			// Log.ERROR (6) gives 'E' and a line ends like "E/MediaTest: mounted again".
			logFile.println(dateFormat.format(new Date()) + " " + "??VDIWEA".charAt(priority) + "/" + tag
					+ ": " + msg);
		}
	}

	private static String withPackage(final Context context, final String msg) {
		// A null context leaves the message unchanged.
		return context == null ? msg : context.getPackageName() + " | " + msg;
	}

	public static void e(final String tag, final String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void w(final String tag, final String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void d(final String tag, final String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void d(final String tag, final Context context, final String msg) {
		write(Log.DEBUG, tag, withPackage(context, msg));
	}

	/**
	 * The Throwable forms log the full stack trace from Log.getStackTraceString under this class's
	 * own tag.
	 */
	public static void d(final Throwable tr) {
		write(Log.DEBUG, TAG, Log.getStackTraceString(tr));
	}

	public static void info(final String tag, final String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void info(final String tag, final Context context, final String msg) {
		write(Log.INFO, tag, withPackage(context, msg));
	}

	public static void info(final Throwable tr) {
		write(Log.INFO, TAG, Log.getStackTraceString(tr));
	}

	public static void error(final String tag, final String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void error(final String tag, final Context context, final String msg) {
		write(Log.ERROR, tag, withPackage(context, msg));
	}

	public static void error(final Throwable tr) {
		write(Log.ERROR, TAG, Log.getStackTraceString(tr));
	}

	public static void debug(final String tag, final String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void debug(final String tag, final Context context, final String msg) {
		write(Log.DEBUG, tag, withPackage(context, msg));
	}

	public static void logDebug(final String tag, final String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void logDebug(final String tag, final Context context, final String msg) {
		write(Log.DEBUG, tag, withPackage(context, msg));
	}

	public static void logWarn(final String tag, final String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void logErrorException(final Throwable tr) {
		write(Log.ERROR, TAG, Log.getStackTraceString(tr));
	}

	public static void logWarnException(final Throwable tr) {
		write(Log.WARN, TAG, Log.getStackTraceString(tr));
	}

	public static void logDebugException(final Throwable tr) {
		write(Log.DEBUG, TAG, Log.getStackTraceString(tr));
	}
}
