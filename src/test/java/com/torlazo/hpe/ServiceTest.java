/*
 * Drives the Service end to end under Robolectric. SDK calls start intents, handOn passes them to
 * the Service, and each test then checks what the engine printed and what the app saw: broadcasts,
 * receivers, alarms and stored preferences. Engine results are injected through
 * HpnsPlatformAdapter with SHpnsRegInfo objects filled by reflection, and idle then delivers the
 * queued work. startService has to run before results are injected or intents are handed on,
 * because the engine adapter and service handler only exist after it.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;
import com.torlazo.hpe.util.HpnsTimer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.CommonUtils;

public class ServiceTest extends ServiceHost {
	private static final String REGISTRATION = "com.hpns.android.intent.REGISTRATION";
	private static final String UNREGISTER = "com.hpns.android.intent.UNREGISTER";

	@Test
	public void registerAnswersWithTheEnginesIdUnderTheAppsPermission() {
		// The Bundle is the one set on the package info, so changing it here changes the app id
		// the SDK reads, as the printed 301 shows.
		meta.putInt("HPNS_APP_ID", 301);
		final List<String> got = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getStringExtra("registration_id"));
			}
		}, new IntentFilter(REGISTRATION));
		startService();
		SDK.onRegister(app);
		handOn();
		// Exactly one auth request reached the engine, carrying the app id and the account from
		// meta-data.
		assertEquals(1, count("nmsSendAuthReqToEngine(301, acct)"));
		Intent result = broadcasts(REGISTRATION).get(0);
		assertEquals("reg-301-acct", result.getStringExtra("registration_id"));
		assertEquals(0, result.getIntExtra("code", -1));
		// The REGISTRATION broadcast was sent but this receiver got nothing, so the answer is only
		// delivered to holders of the package's ".permission.MESSAGE" permission.
		assertTrue("without the app's permission", got.isEmpty());

		shadowOf(app).grantPermissions(app.getPackageName() + ".permission.MESSAGE");
		SDK.onRegister(app);
		handOn();
		// The count is still one: the second register is answered from the stored id without a
		// second engine request, and now the receiver gets it.
		assertEquals("answered from the engine's stored id", 1, count("nmsSendAuthReqToEngine(301"));
		assertEquals("[reg-301-acct]", got.toString());
	}

	@Test
	public void registerWithoutAnAppIdSendsNothing() {
		// With no HPNS_APP_ID in meta-data, onRegister does not even start the Service.
		meta.remove("HPNS_APP_ID");
		SDK.onRegister(app);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aHostWithoutMetaDataStillRunsAndARequestWithoutAnAppIdIsDropped() {
		// With no meta-data at all, the Service still has to come up with an engine adapter.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = null;
		startService();
		assertNotNull(Service.engineAdapter);
		Intent register = new Intent("com.hpns.android.intent.REGISTER").putExtra("packageName", "other.app")
				.putExtra("accountId", "acct");
		// The first REGISTER lacks an appId extra and must be dropped. The second, with 302, must
		// reach the engine, so the engine sees exactly one call in total.
		controller.withIntent(register).startCommand(0, 1);
		idle();
		controller.withIntent(register.putExtra("appId", 302)).startCommand(0, 2);
		idle();
		assertEquals(1, count("nmsSendAuthReqToEngine("));
		assertEquals(1, count("nmsSendAuthReqToEngine(302, acct)"));
	}

	@Test
	public void unregisterAnswersUnregister() {
		startService();
		SDK.onRegister(app);
		SDK.onUnregister(app);
		// Index 1 because onRegister started intent 0. The reply PendingIntent in the "app" extra
		// has to be immutable.
		PendingIntent reply = shadowOf(app).getAllStartedServices().get(1).getParcelableExtra("app");
		assertTrue("no other app can fill it in", shadowOf(reply).isImmutable());
		handOn();
		// The unregister request uses the host's APP_ID of 77 and the "acct" account.
		assertEquals(1, count("nmsSendUnReqToEngine(77, acct)"));
		assertEquals(1, broadcasts(UNREGISTER).size());
	}

	@Test
	public void engineResultsBecomeBroadcasts() throws Exception {
		startService();
		// Mapping each app id to this package lets a result for that id find its receiving app.
		for (int appId : new int[] { 5, 1073938516, 1074136085 }) {
			CommonUtils.storeAppPackageName(app, appId, app.getPackageName());
		}
		// msgId 1 becomes REGISTRATION, 3 becomes UNREGISTER and 4 becomes REGIDCHANGED. msgId 9
		// and the two msgId 1 results for the large app ids add no broadcast, hence the total of 3
		// below.
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(1, 5, "r1", null));
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(3, 5, "r3", null));
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(4, 5, "r4", null));
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(9, 5, "r9", null));
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(1, 1073938516, "x", null));
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(1, 1074136085, "x", null));
		// The results are only queued; idle delivers the broadcasts before they are checked.
		idle();
		assertEquals("r1", broadcasts(REGISTRATION).get(0).getStringExtra("registration_id"));
		assertEquals("r3", broadcasts(UNREGISTER).get(0).getStringExtra("registration_id"));
		assertEquals("r4", broadcasts("com.hpns.android.intent.REGIDCHANGED").get(0).getStringExtra("registration_id"));
		assertEquals(3, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void engineMessagesReachTheApp() throws Exception {
		startService();
		CommonUtils.storeAppPackageName(app, 5, app.getPackageName());
		HpnsPlatformAdapter.ProcessNotification(regInfo(0, 5, null, "hello"));
		// App id 6 has no stored package name, so this payload reaches no app and only one RECEIVE
		// is sent.
		HpnsPlatformAdapter.ProcessNotification(regInfo(0, 6, null, "lost"));
		idle();
		List<Intent> received = broadcasts("com.hpns.android.intent.RECEIVE");
		assertEquals(1, received.size());
		assertEquals("hello", received.get(0).getStringExtra("message"));
	}

	/**
	 * Builds the CHECK intent that another app's copy of the SDK sends to claim the master role.
	 */
	private Intent check(String packageName, int version) {
		return new Intent("com.hpns.android.intent.CHECK").putExtra("packageName", packageName)
				.putExtra("version", version);
	}

	@Test
	public void masterCheck() {
		// Before any Service exists, startService sends CHECK naming this package and
		// SDK.mCurrentVersion.
		SDK.startService(app);
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals("com.hpns.android.intent.CHECK", sent.getAction());
		assertEquals(Service.class.getName(), sent.getComponent().getClassName());
		assertEquals(app.getPackageName(), sent.getStringExtra("packageName"));
		assertEquals(SDK.mCurrentVersion, sent.getIntExtra("version", 0));

		Service service = startService();
		// The other app offers version 7, which is lower, so this package stays master: it answers
		// with itself and version 8 and keeps running.
		controller.withIntent(check("other.app", 7)).startCommand(0, 1);
		idle();
		Intent answer = broadcasts("com.hpns.android.intent.MASTERCHANGED").get(0);
		assertEquals(app.getPackageName(), answer.getStringExtra("master"));
		assertEquals(8, answer.getIntExtra("version", 0));
		assertFalse(shadowOf(service).isStoppedBySelf());

		// Version 9 is higher, so newer.app becomes master. The answer and the stored master name
		// change, this Service component is disabled, and the Service stops itself.
		controller.withIntent(check("newer.app", 9)).startCommand(0, 2);
		idle();
		assertEquals("newer.app", broadcasts("com.hpns.android.intent.MASTERCHANGED").get(1).getStringExtra("master"));
		assertEquals("newer.app", CommonUtils.restoreMasterPackageName(app));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, Service.class)));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void startUpAndShutDown() {
		startService();
		assertTrue(printed().contains("nmSystemInit()"));
		assertNotNull(Service.engineAdapter);
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
		Intent postResponse = new Intent("com.hpns.android.intent.POSTRESPONSE");
		// The connectivity, media-mounted and POSTRESPONSE receivers are registered at start-up
		// and removed again on destroy.
		assertTrue(listens(connectivity) && listens(mounted) && listens(postResponse));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
		// The first alarm carries a "type" extra of 12 and fires exactly one day after the current
		// elapsed time.
		assertEquals(12, shadowOf(daily.operation).getSavedIntent().getIntExtra("type", 0));
		assertEquals(Duration.ofDays(1).toMillis(), daily.triggerAtTime - android.os.SystemClock.elapsedRealtime());
		assertNotNull(CommonUtils.restoreFirstRegPNTime(app));

		// Nulling the controller keeps tearDownHost from destroying the Service a second time.
		controller.destroy();
		controller = null;
		assertTrue(printed().contains("nmsSystemDestroy()"));
		assertNull(Service.engineAdapter);
		assertNull(HpnsTimer.receiver);
		assertFalse(listens(connectivity) || listens(mounted) || listens(postResponse));
	}

	@Test
	public void shutDownAfterAFailedEngineStart() {
		startService();
		// Even with no engine adapter, destroy must still unregister the receivers and clear the
		// timer's receiver.
		Service.engineAdapter = null; // as when the engine's library does not load
		controller.destroy();
		controller = null;
		assertFalse(listens(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertNull(HpnsTimer.receiver);
	}

	@Test
	public void pushServerSettingsReachTheRunningEngineAtOnce() {
		startService();
		// With the Service running, the settings reach the engine before setServiceIp returns.
		SDK.setServiceIp(app, "push.example", "127.0.0.1", 1, 2, 3);
		assertTrue(printed().contains("nmsRestPushSeverInfo(push.example, 127.0.0.1, 1, 2, 3)"));
	}

	@Test
	public void pushServerSettingsWaitForTheService() {
		// Without a Service, setServiceIp only sends CHECK. After start the settings are still not
		// applied at 11 s of looper time, and they are applied by 12 s.
		SDK.setServiceIp(app, "push.example", "127.0.0.2", 1, 2, 3);
		assertEquals("com.hpns.android.intent.CHECK", shadowOf(app).getNextStartedService().getAction());
		startService();
		advance(Duration.ofSeconds(11));
		assertFalse(printed().contains("nmsRestPushSeverInfo"));
		advance(Duration.ofSeconds(1));
		assertTrue(printed().contains("nmsRestPushSeverInfo(push.example, 127.0.0.2, 1, 2, 3)"));
	}
}
