/*
 * Robolectric tests of HpnsPlatformAdapter's bridges to Android: engine timers and the daily
 * statistics timer, the wake lock, DNS lookups, device facts, the engine exception log and the
 * crash handler. Each test starts the service with ServiceHost's startService. It then checks what
 * printed() collected, what was logged, or the Android state that Robolectric's shadows expose.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import unnamed.CrashHandler;
import unnamed.HpnsWakeLock;

public class PlatformTest extends ServiceHost {

	/**
	 * Finds a scheduled alarm by the "type" extra that HpnsTimer puts in its PendingIntent. It
	 * returns null when no alarm of that type is scheduled, which is how a cancelled timer shows.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm(int type) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", -1) == type) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void timersComeBackToTheEngine() throws Exception {
		startService();
		// killTimer cancels by the same type-keyed PendingIntent, so only timer 6 disappears and
		// timer 5 stays.
		HpnsPlatformAdapter.nmsSetTimer(5, 30);
		HpnsPlatformAdapter.nmsSetTimer(6, 30);
		HpnsPlatformAdapter.nmsKillTimer(6);
		assertEquals(null, alarm(6));
		// Sending the alarm's PendingIntent stands for the alarm firing; HpnsTimer's receiver then
		// hands type 5 to the engine.
		alarm(5).operation.send();
		idle();
		assertTrue(printed().contains("nmsSendTimerMsgToEngine(5)"));

		// Timer 12 is HpnsTimer.STATISTICS_TIMER, which startService has already armed.
		ShadowAlarmManager.ScheduledAlarm daily = alarm(12);
		// One second must pass so that the re-armed alarm's trigger time is later than the old
		// one.
		advance(Duration.ofSeconds(1));
		daily.operation.send();
		idle();
		// The statistics timer posts the report and re-arms itself rather than going to the
		// engine.
		waitFor(() -> printed().contains("collector /collection/index.php"));
		assertFalse(printed().contains("nmsSendTimerMsgToEngine(12)"));
		assertTrue("armed again", alarm(12).triggerAtTime > daily.triggerAtTime);
	}

	@Test
	public void wakeLock() {
		startService();
		// The adapter acquires the shared HpnsWakeLock and then releases it; isHeld shows each
		// step.
		HpnsPlatformAdapter.nmsGetWeakupLock(3);
		assertTrue(HpnsWakeLock.hpnsWakeLock.wakeLock.isHeld());
		HpnsPlatformAdapter.nmsReleaseWeakupLock(3);
		assertFalse(HpnsWakeLock.hpnsWakeLock.wakeLock.isHeld());
	}

	@Test
	public void dnsLookupsReachTheEngine() throws Exception {
		startService();
		// The empty host name gives no engine call, so exactly one nmsProcessDnsResult with this
		// value comes from the localhost lookup.
		HpnsPlatformAdapter.getIpViaDNS("");
		HpnsPlatformAdapter.getIpViaDNS("localhost");
		waitFor(() -> printed().contains("nmsProcessDnsResult"));
		assertEquals(1, count("nmsProcessDnsResult(" + (int) (127L + (1L << 24)) + ")"));
	}

	@Test
	public void deviceFacts() {
		// Before the service runs, the adapter has no context and answers with an empty string.
		assertEquals("no service context yet", "", HpnsPlatformAdapter.adpterGetMacAdress());
		startService();
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINA);
			// A locale with no known mapping gives 0.
			assertEquals(3, HpnsPlatformAdapter.adpterGetMobileLanguage());
			Locale.setDefault(Locale.KOREA);
			assertEquals(79, HpnsPlatformAdapter.adpterGetMobileLanguage());
			Locale.setDefault(new Locale("xx", "YY"));
			assertEquals(0, HpnsPlatformAdapter.adpterGetMobileLanguage());
		} finally {
			Locale.setDefault(locale);
		}

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Both the APN type and the name follow the active network. On Wi-Fi the name includes the
		// SSID; on a mobile network with type UMTS, the name is "gprs".
		assertEquals(1, HpnsPlatformAdapter.getAPNType());
		assertTrue(HpnsPlatformAdapter.getAPName().contains("home"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(8, HpnsPlatformAdapter.getAPNType());
		assertEquals("gprs", HpnsPlatformAdapter.getAPName());

		shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(480);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(800);
		assertEquals(480, HpnsPlatformAdapter.adpterGetWidth());
		assertEquals(800, HpnsPlatformAdapter.adpterGetHeight());
	}

	@Test
	public void engineExceptionsAreLogged() throws Exception {
		startService();
		HpnsPlatformAdapter.NmsExceptionLog();
		waitFor(() -> logged("Engine Exception"));
		// The channel id line is there only because the engine adapter is running.
		assertTrue(logged("ChannelId is 1001"));
	}

	@Test
	public void crashHandlerOnlyWithOpenException() {
		// The default handler is restored in finally, so other tests keep the original one.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			startService();
			// With the metadata as ServiceHost sets it, the service leaves the default handler
			// alone.
			assertEquals(before, Thread.getDefaultUncaughtExceptionHandler());
			// Destroying first makes the next start create the service anew, so it reads the
			// changed OpenException flag.
			controller.destroy();

			meta.putBoolean("OpenException", true);
			startService();
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof CrashHandler);
			// Calling the handler directly checks its report: SDK version, channel id, engine
			// version and the exception itself.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			assertTrue(logged("Catch Exception: Version code is 35"));
			assertTrue(logged("ChannelId is 1001\nHPNS Version is 0.1"));
			assertTrue(logged("IllegalStateException: boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
