/*
 * Tests of the collector posts and of how POSTRESPONSE answers are handled: app info posted once
 * per app, statistics reported ten seconds after start, net errors, reposts after failed answers,
 * and answers that change nothing. Answers come either from real posts or from broadcasts faked
 * with answer().
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torlazo.hpe.jni.HpnsPlatformAdapter;

import java.time.Duration;

import org.junit.Test;

import unnamed.CommonUtils;
import unnamed.StatisticsDbConnector;

public class PostTest extends ServiceHost {
	private static final String POSTRESPONSE = "com.hpns.android.intent.POSTRESPONSE";
	private static final String APP_INFO = "https://push.example/hpns/advertisement/postsdkinfo.php";
	private static final String STATISTICS = "https://collector.example/collection/index.php";
	private static final String NET_ERROR = "https://collector.example/collection/net_error.php";

	/**
	 * Fakes answers with no post behind them, all with APPID 402.
	 */
	private void answer(String url, String result, int times) {
		for (int i = 0; i < times; i++) {
			app.sendBroadcast(new Intent(POSTRESPONSE).putExtra("URL", url).putExtra("RESULT", result)
					.putExtra("APPID", 402));
		}
		idle();
	}

	private void waitForAnswers(final int answers) throws InterruptedException {
		// Counts every POSTRESPONSE seen, faked and real, until there are at least that many.
		waitFor(() -> broadcasts(POSTRESPONSE).size() >= answers);
	}

	@Test
	public void registerPostsTheAppInfoOnce() throws Exception {
		meta.putInt("HPNS_APP_ID", 401);
		startService();
		SDK.onRegister(app);
		handOn();
		waitForAnswers(1);
		// The index the collector answered with must be the one stored for app 401.
		String index = CommonUtils.restoreAppInfoIndex(app, 401);
		assertTrue(printed().contains("appId=401, pkgname=" + app.getPackageName() + "} -> success, index:" + index));

		SDK.onRegister(app);
		handOn();
		// The pause gives a second post thread time to reach the collector if one had started.
		Thread.sleep(300);
		assertEquals(1, count("collector /hpns/advertisement/postsdkinfo.php"));
	}

	@Test
	public void statisticsReportTenSecondsAfterStart() throws Exception {
		startService();
		// Two messages for "77" make the count 2, which the report carries as "_2;".
		SDK.appReceiveOneMsg(app, "77");
		SDK.appReceiveOneMsg(app, "77");
		advance(Duration.ofSeconds(10));
		waitForAnswers(1);
		assertTrue(printed().contains("msgCountInfo={\"msgCount\":\"77_"));
		assertTrue(printed().contains("_2;\"}} -> OK"));
		// Once the report succeeds, the table is emptied and getCount gives -1.
		assertEquals("table emptied", -1, StatisticsDbConnector.getCount("77"));
	}

	@Test
	public void netErrorsAreReported() throws Exception {
		startService();
		HpnsPlatformAdapter.postNetError(3);
		waitForAnswers(1);
		assertTrue(printed().contains("netErrorType={\"errorType\":3}} -> OK"));
		assertEquals(1, count("collector /collection/net_error.php"));
	}

	@Test
	public void failedAnswersArePostedAgainAtMostTwice() throws Exception {
		startService();
		answer(STATISTICS, "ERROR", 3);
		answer(NET_ERROR, "ERROR", 3);
		// The six faked ERROR answers lead to reposts, but only two per URL; the real answers to
		// those four posts make ten in total.
		waitForAnswers(6 + 4);
		assertEquals(2, count("collector /collection/index.php"));
		assertEquals(2, count("collector /collection/net_error.php"));
	}

	@Test
	public void answersThatStoreOrChangeNothing() throws Exception {
		startService();
		// An answer without an index stores nothing. Empty statistics and net-error answers start
		// no repost and leave the count of 2. An answer with no URL is ignored, so no post reaches
		// the collector.
		answer(APP_INFO, "index missing", 1);
		assertNull(CommonUtils.restoreAppInfoIndex(app, 402));
		SDK.appReceiveOneMsg(app, "77");
		answer(STATISTICS, "", 1);
		answer(NET_ERROR, "", 1);
		app.sendBroadcast(new Intent(POSTRESPONSE).putExtra("RESULT", "OK"));
		Thread.sleep(300);
		idle();
		assertEquals(2, StatisticsDbConnector.getCount("77"));
		assertEquals(0, count("collector "));
	}
}
