package com.torlazo.hpe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.torlazo.hpe.struct.SHpnsRegInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import collector.Collector;
import unnamed.AccountPostThread;
import unnamed.CommonUtils;
import unnamed.HpnsLog;
import unnamed.StatisticsDbConnector;
import unnamed.StatisticsThread;

/**
 * The app that embeds the SDK, as Robolectric hosts it: its meta-data, mounted external storage,
 * the Service built by Robolectric, the stand-in collector behind the HTTPS proxy, and what the
 * engine and the collector print. Resets the statics a test leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHost {
	protected static final int APP_ID = 77;
	private static Collector collector;
	protected final Application app = RuntimeEnvironment.getApplication();
	protected ServiceController<Service> controller;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream systemOut;
	protected Bundle meta;

	@Before
	public void setUpHost() throws Exception {
		// Made once per JVM; its port never changes, so the proxy properties set here stay right
		// for every later test.
		if (collector == null) {
			collector = new Collector(0);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(collector.port()));
		}
		meta = new Bundle();
		meta.putInt("HPNS_APP_ID", APP_ID);
		meta.putString("HPNS_ACCOUNT_ID", "acct");
		meta.putBoolean("OpenException", false);
		// Tests edit meta after setup and expect the SDK to see it, so the package info must hold
		// this very Bundle.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = meta;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		systemOut = System.out;
		// Autoflush keeps printed() current with prints from other threads.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDownHost() throws Exception {
		// Null when the test destroyed the Service itself.
		if (controller != null) {
			controller.destroy();
		}
		// a post and its answer are this test's, not the next one's
		for (boolean posting = true; posting;) {
			// Rescan after any join: the thread list is a snapshot and misses threads started
			// meanwhile.
			posting = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof StatisticsThread || thread instanceof AccountPostThread) {
					thread.join();
					posting = true;
				}
			}
		}
		System.setOut(systemOut);
		HpnsLog.close();
		// These statics outlive each test's Application.
		setStatic(Service.class, "serviceHandler", null);
		setStatic(Service.class, "appContext", null);
		setStatic(CommonUtils.class, "preferences", null);
		setStatic(StatisticsDbConnector.class, "db", null);
		setStatic(StatisticsDbConnector.class, "connectors", new Vector<StatisticsDbConnector>());
	}

	/**
	 * Finds only fields declared on owner itself; a renamed field throws and fails the teardown.
	 */
	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** builds the Service and lets EngineInitTask run */
	protected Service startService() {
		controller = Robolectric.buildService(Service.class).create();
		idle();
		return controller.get();
	}

	/** hands each intent the app started to the Service, as Android would */
	protected void handOn() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			controller.withIntent(intent).startCommand(0, 1);
		}
		idle();
	}

	protected void idle() {
		// The service handler is null after teardown; its looper runs first so what it posts to
		// the main looper runs in this call too.
		if (Service.getServiceHandler() != null) {
			shadowOf(Service.getServiceHandler().getLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the given time pass on the clock of the main and the service looper */
	protected void advance(Duration time) {
		ShadowLooper.idleMainLooper(time.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		idle();
	}

	/** what the stand-in engine and collector printed */
	protected String printed() {
		return printed.toString();
	}

	protected int count(String text) {
		// Quoting keeps parentheses literal and limit -1 keeps a trailing empty piece: "f(1)xf(1)"
		// splits into three pieces, giving 2.
		return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/** whether a registered receiver takes the intent */
	protected boolean listens(Intent intent) {
		return !shadowOf(app).getReceiversForIntent(intent).isEmpty();
	}

	/** whether android.util.Log took a line holding the text */
	protected static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	protected List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/** waits up to 10 s for a post's answer or a thread, delivering broadcasts meanwhile */
	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 × 20 ms is the 10 s bound; on timeout it returns quietly, so callers assert
		// afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
	}

	/** an engine result as libhpe fills it */
	protected static SHpnsRegInfo regInfo(int msgId, int appId, String regId, String payLoad) throws Exception {
		SHpnsRegInfo info = new SHpnsRegInfo();
		Object[] values = { msgId, appId, regId, payLoad };
		String[] names = { "msgId", "appId", "regId", "payLoad" };
		for (int i = 0; i < names.length; i++) {
			Field field = SHpnsRegInfo.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.set(info, values[i]);
		}
		return info;
	}
}
