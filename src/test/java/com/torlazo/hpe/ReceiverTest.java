/*
 * Tests of the broadcast receivers: autostart on boot and unlock, dropping of repeated network
 * changes, handover to another master package, removal of the master, and media unmount and mount.
 * Broadcasts go through the application and the main looper is idled. The checks then read the
 * started and stopped services, the stored master, the component state, printed() and the files on
 * external storage.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;
import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;
import com.torlazo.hpe.receiver.HpnsPackageReceiver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.CommonUtils;
import unnamed.HpnsLog;
import unnamed.StatisticsReporter;

public class ReceiverTest extends ServiceHost {
	private static final String MASTERCHANGED = "com.hpns.android.intent.MASTERCHANGED";

	/**
	 * Idling after each broadcast makes the receivers run before the next assertion.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	/**
	 * Takes the next started service from the queue, so each call returns a later one; null means
	 * none was started.
	 */
	private String nextStarted() {
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getAction();
	}

	@Test
	public void autostart() {
		// While the service is not running, boot and unlock each start it with CHECK. Once it
		// runs, an unlock starts nothing and reports the network state to the engine.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("com.hpns.android.intent.CHECK", nextStarted());
		send(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals("com.hpns.android.intent.CHECK", nextStarted());
		startService();
		send(new Intent(Intent.ACTION_USER_PRESENT));
		assertNull(nextStarted());
		assertTrue(printed().contains("nmsProcessNetworkStatechanged(65556)"));
	}

	@Test
	public void networkChangesWithinThreeSecondsAreDropped() throws Exception {
		// Both flags start true, so the first change is reported. The same change again within
		// three seconds is dropped, and a change to another state is reported.
		HpnsNetworkStateReceiver.wifiDelayPending = true;
		HpnsNetworkStateReceiver.mobileDelayPending = true;
		int changes = StatisticsReporter.netChangeTime;
		startService();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		send(change);
		send(change);
		assertEquals("mobile on, wifi off", 1, count("nmsProcessNetworkStatechanged(65538)"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(change);
		assertEquals("both off", 1, count("nmsProcessNetworkStatechanged(131074)"));
		send(change);
		// After 3.5 seconds the same state is reported again, so three reports in all add 3 to
		// netChangeTime.
		Thread.sleep(3500);
		send(change);
		assertEquals(2, count("nmsProcessNetworkStatechanged(131074)"));
		assertEquals(changes + 3, StatisticsReporter.netChangeTime);
	}

	private Intent masterChanged(String master, int version) {
		return new Intent(MASTERCHANGED).putExtra("master", master).putExtra("version", version);
	}

	private int serviceState() {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Service.class));
	}

	@Test
	public void aNewerOrEqualMasterTakesOver() {
		// Version 7 and any intent with type "old" are ignored: no master is stored and nothing is
		// stopped.
		send(masterChanged("older.app", 7));
		send(masterChanged("old.type.app", 9).putExtra("type", "old"));
		assertNull(CommonUtils.restoreMasterPackageName(app));
		assertNull(shadowOf(app).getNextStoppedService());

		// Version 8 is accepted: the master is stored, and this package's Service is disabled and
		// stopped.
		send(masterChanged("other.app", 8));
		assertEquals("other.app", CommonUtils.restoreMasterPackageName(app));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, serviceState());
		assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void masterChangedToThisPackageReconnectsAfterTheDelay() {
		startService();
		// Naming this package as master queues a RECONNECT start. The RECONNECT broadcast comes
		// ten seconds later: none after 9 seconds, one after 10.
		send(masterChanged(app.getPackageName(), 8));
		assertEquals("com.hpns.android.intent.RECONNECT", shadowOf(app).peekNextStartedService().getAction());
		handOn();
		advance(Duration.ofSeconds(9));
		assertTrue(broadcasts("com.hpns.android.intent.RECONNECT").isEmpty());
		advance(Duration.ofSeconds(1));
		assertEquals(1, broadcasts("com.hpns.android.intent.RECONNECT").size());
	}

	/**
	 * Robolectric registers manifest receivers without their data schemes, so a PACKAGE_REMOVED
	 * broadcast would miss; the manifest declares the receiver for it, and it gets the intent.
	 */
	private void removed(String packageName) {
		// The manifest must resolve the intent to HpnsPackageReceiver; onReceive is then called
		// directly.
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName));
		assertEquals(HpnsPackageReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		new HpnsPackageReceiver().onReceive(app, intent);
		idle();
	}

	@Test
	public void removingTheMasterBringsThisServiceBack() {
		// Removing an unrelated package starts nothing. Removing the stored master enables the
		// Service again and starts CHECK, then RECONNECT, in that order.
		CommonUtils.storeMasterPackageName(app, "other.app");
		Service.disableService(app);
		removed("another.app");
		assertNull(nextStarted());
		removed("other.app");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, serviceState());
		assertEquals("com.hpns.android.intent.CHECK", nextStarted());
		assertEquals("com.hpns.android.intent.RECONNECT", nextStarted());
	}

	@Test
	public void mediaChanges() throws Exception {
		startService();
		File log = new File(Environment.getExternalStorageDirectory(), "hpns/hpns.log");
		File registrations = new File(Environment.getExternalStorageDirectory(), "hpns/registrations");
		// This registration is saved while storage is mounted, so the file holds r5 before the
		// unmount.
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(1, 5, "r5", null));
		idle();

		// The state must change before the broadcast because the receivers read Environment.
		// Unmounting closes the engine log and HpnsLog's file, so a new line leaves the file's
		// length unchanged.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		assertTrue(printed().contains("nmsCloseLog()"));
		long length = log.length();
		HpnsLog.e("MediaTest", "while unmounted");
		assertEquals(length, log.length());

		// Remounting runs the engine's init again and reopens the log file in append mode, so the
		// new line lands in it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		assertEquals(2, count("nmSystemInit()"));
		HpnsLog.e("MediaTest", "mounted again");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("E/MediaTest: mounted again"));
		HpnsPlatformAdapter.SendNotificationToNS(regInfo(1, 6, "r6", null));
		idle();
		// RegistrationStore reloads on mount, so rewriting the file for r6 keeps r5 as well.
		String stored = new String(Files.readAllBytes(registrations.toPath()));
		assertTrue("reloaded before r6 was saved", stored.contains(",r5,0") && stored.contains(",r6,0"));
		assertFalse(stored.contains("while unmounted"));
	}
}
