package unnamed;

import android.os.Build;

import com.torlazo.hpe.Service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * CrashHandler class for capturing uncaught exception.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	public CrashHandler(final Service service) {
		super();
	}
	
	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {				
		// The crash report holds the SDK level, brand and model, channel id, HPNS version and
		// stack trace, in that order.
		String sysInfo = "";
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		sysInfo += "Version code is " + Build.VERSION.SDK_INT + "\n";
		sysInfo += String.format("Model is %s-%s\n", Build.BRAND, Build.MODEL);
		// The engine's lines are left out when the crash comes before EngineInitTask has created it.
		if (Service.engineAdapter != null) {
			sysInfo += "ChannelId is " + Service.engineAdapter.nmsGetchannelId() + "\n";
			sysInfo += "HPNS Version is " + Service.engineAdapter.nmsGetMajorVersion() +
					"." + Service.engineAdapter.nmsGetMinorVersion();
		}
		sysInfo += writer.toString();
		sysInfo += "\n";
		HpnsLog.logWarn("HpnsService",
				"Catch Exception: " + sysInfo);
		//skip exception handler
		android.os.Process.killProcess(android.os.Process.myPid());		
	}
}
