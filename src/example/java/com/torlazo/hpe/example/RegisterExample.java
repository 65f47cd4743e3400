package com.torlazo.hpe.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import collector.Collector;
import unnamed.CommonUtils;

/**
 * The start: an app that embeds the SDK, with Robolectric as its Android. It registers and
 * unregisters, and prints the broadcasts it gets and the app-info index the register stored; the
 * stand-in engine and collector print what reached them.
 * Run: mvn -B -q test -Dtest=RegisterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterExample {

	@Test
	public void registerAndUnregister() throws Exception {
		// the stand-in collector; the SDK's posts reach it through the JVM's HTTPS proxy settings
		Collector collector = new Collector(0);
		// HttpURLConnection honours these system properties, so every HTTPS post the SDK makes
		// goes to the collector's port on this host.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(collector.port()));

		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putInt("HPNS_APP_ID", 1001);
		meta.putString("HPNS_ACCOUNT_ID", "example-account");
		// The SDK reads these keys from the application meta-data; with OpenException false no
		// crash handler is installed.
		meta.putBoolean("OpenException", false);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = meta;
		// Mounted storage lets the SDK open its log file and registration file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// the app's receiver of the SDK's results, under its permission
		shadowOf(app).grantPermissions(app.getPackageName() + ".permission.MESSAGE");
		IntentFilter results = new IntentFilter("com.hpns.android.intent.REGISTRATION");
		results.addAction("com.hpns.android.intent.UNREGISTER");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("app got " + intent.getAction() + ": registration_id="
						+ intent.getStringExtra("registration_id") + ", code=" + intent.getIntExtra("code", -1));
			}
		}, results);

		// Android starts the Service; the SDK's intents reach it as Android would hand them on
		ServiceController<Service> service = Robolectric.buildService(Service.class).create();
		// Idling this looper runs what create() posted before any intent arrives.
		Looper serviceLooper = Service.getServiceHandler().getLooper();
		shadowOf(serviceLooper).idle();

		SDK.onRegister(app);
		// Robolectric records started services without delivering them, so the intent is handed on
		// here; each start gets its own start id.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		shadowOf(serviceLooper).idle();
		// the app's info is posted once; the collector's answer stores its index
		for (int i = 0; i < 100 && CommonUtils.restoreAppInfoIndex(app, 1001) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("app info index stored: " + CommonUtils.restoreAppInfoIndex(app, 1001));

		SDK.onUnregister(app);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		shadowOf(serviceLooper).idle();
		// Delivers the UNREGISTER broadcast to the receiver above.
		shadowOf(Looper.getMainLooper()).idle();

		service.destroy();
	}
}
