/*
 * Collects device and usage statistics and sends them as form parameters to a remote collector on
 * background threads. A one-day timer is armed for postStatisticInfo, which combines a snapshot of
 * netChangeTime, the stored first registration time, device identifiers, engine versions and a
 * per-app message count string read from StatisticsDbConnector. onAppReceiveMsg increments those
 * per-app counts, and deleteStatisticsInfo clears them together with the counter; all database
 * work runs only while external storage is mounted. Network errors go out separately:
 * setNetErrorType stores the type in shared static state and posts it at once through
 * postNetErrorInfo.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.Service;
import com.torlazo.hpe.util.HpnsTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatisticsReporter {

  /**
   * Used only by storeFirstRegPnTime; the pattern yields a 19-character local time string on a
   * 24-hour clock.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Read by postNetErrorInfo, so a new type must be stored before posting; 0 after
   * resetNetErrorType.
   */
  private static int netErrorType = 0;
  /**
   * Public and unsynchronized; set back to 0 by deleteStatisticsInfo.
   */
  public static int netChangeTime = 0;
  public static int statusFlag = 1;

  /**
   * Returns at once; the work runs on the new StatisticsThread.
   */
  public static void startStatisticsThread() {
    StatisticsThread statisticsThread = new StatisticsThread();
    statisticsThread.start();
  }

  public static void setPostStatisticsTimer() {
    // 86400 seconds is one day; a status of 0 is treated as success, and any other status is only
    // logged, with no retry.
    int status = HpnsTimer.setTimer(HpnsTimer.STATISTICS_TIMER, 86400);
    if (status == 0) {
      HpnsLog.info("HpnsStatisticsInfo",
          "setPostStatisticsTimer | set timer succeful setPostStatisticsTimer = 86400s");
    } else {
      HpnsLog.error("HpnsStatisticsInfo",
          "setPostStatisticsTimer | setTimer status: " + status);
    }
  }

  public static void postStatisticInfo() {

    Context context = Service.getAppContext();
    // Without an application context neither identifiers nor the database can be read, so the
    // whole report is skipped.
    if (null == context) {
      HpnsLog.info("HpnsStatisticsInfo", "service context is null");
      return;
    }

    // Copied once so the logged and posted values agree even if the shared counter changes
    // meanwhile.
    int tmpNetChangeTime = netChangeTime;
    String firstRegPNTime = CommonUtils.restoreFirstRegPNTime(context);
    String masterPackageName = Service.getAppContext().getPackageName();
    String imsi = CommonUtils.getImsi(context);
    String imei = CommonUtils.getImei(context);
    String os = "android" + Build.VERSION.RELEASE;
    // Empty string when storage is not mounted or the query fails.
    String msgCount = queryMsgCountQueue(context);
    final int sdkVer = SDK.mCurrentVersion;
    // Without an engine adapter, this fixed HID and versions of 0 are sent instead.
    String hid = "00000000";
    int majorVersion = 0;
    int minorVersion = 0;

    if (null != Service.engineAdapter) {
      hid = Service.engineAdapter.nmsGetHID();
      majorVersion = Service.engineAdapter.nmsGetMajorVersion();
      minorVersion = Service.engineAdapter.nmsGetMinorVersion();
    }

    HpnsLog.info("HpnsStatisticsInfo", "PN statistics | get netwokChangeTimer:"
        + tmpNetChangeTime + " FirstRegPnTime:" + firstRegPNTime + " MasterPackageName:"
        + masterPackageName + " OS:" + os + " sdkVer:" + sdkVer
        + " MajorVersion:" + majorVersion + " MinorVersion:" + minorVersion);

    JSONObject dailyInfo = new JSONObject();
    JSONObject publicInfo = new JSONObject();
    JSONObject msgCountInfo = new JSONObject();
    String url = "https://collector.example/collection/index.php";
    try {
      dailyInfo.put("NetChangeTime", tmpNetChangeTime);
      dailyInfo.put("FirstRegTime", firstRegPNTime);
      dailyInfo.put("MasterPkgName", masterPackageName);

      publicInfo.put("imsi", imsi);
      publicInfo.put("IMEI", imei);
      publicInfo.put("OS", os);
      publicInfo.put("SDKVersion", sdkVer);
      publicInfo.put("HID", hid);
      publicInfo.put("MajorVersion", majorVersion);
      publicInfo.put("MinorVersion", minorVersion);

      msgCountInfo.put("msgCount", msgCount);

      // Three form fields, each a JSON object serialized to a string; AccountPostThread does the
      // posting, so this method returns without waiting for the network.
      List<NameValuePair> params = new ArrayList<NameValuePair>(2);
      params.add(
          new BasicNameValuePair("dailyInfo", dailyInfo.toString()));
      params.add(
          new BasicNameValuePair("publicInfo", publicInfo.toString()));
      params.add(new BasicNameValuePair("msgCountInfo",
          msgCountInfo.toString()));

      HpnsLog
          .info("HpnsStatisticsInfo", "post statisticInfo to url:"
              + url);

      AccountPostThread accountPostThread = new AccountPostThread(context, url, params);
      accountPostThread.start();
    } catch (JSONException e) {
      HpnsLog.error("HpnsStatisticsInfo",
          "build statistic json error when post info:" + e.getMessage());
    }
  }

  public static void deleteStatisticsInfo(Context context) {
    // The counter is reset even when storage is unmounted; only the table reset depends on the
    // mount check.
    netChangeTime = 0;

    if (!isExternalStorageMounted()) {
      return;
    }

    try {
      StatisticsDbConnector dbConnector = StatisticsDbConnector.getInstance(context);
      // Database errors are swallowed and logged, so callers cannot tell whether the reset
      // happened.
      dbConnector.resetTable();
    } catch (Exception e) {
      HpnsLog
          .error("HpnsStatisticsInfo", "hpnsStaticsInfoDelete | catch db error");
    }
  }

  public static void onAppReceiveMsg(Context context, String appId) {
    if (!isExternalStorageMounted()) {
      return;
    }
    try {
      StatisticsDbConnector dbConnector = StatisticsDbConnector.getInstance(context);
      // A count of 0 or less means the app has no row yet; the first message inserts 1 and later
      // ones increment, so three messages for one appId leave a count of 3.
      int count = StatisticsDbConnector.getCount(appId);
      Log.i("test", "PN statistics |  HpnsAppReciveMsg get count : " + count);

      if (count <= 0) {
        dbConnector.insertRecord(appId, 1);
      } else {
        dbConnector.updateCount(appId);
      }
    } catch (Exception e) {
      HpnsLog
          .error("HpnsStatisticsInfo", "hpnsAppReciveMsg | catch db error");
    }
  }

  // Builds "appId_registerId_count;" entries for every row of the message count table
  private static String queryMsgCountQueue(Context context) {
    // Example: rows (12, 3) and (40, 1) with registration ids "a" and "b" give "12_a_3;40_b_1;".
    String countQueue = "";

    if (!isExternalStorageMounted()) {
      return countQueue;
    }
    Cursor cursor = null;
    try {
      StatisticsDbConnector dbConnector = StatisticsDbConnector.getInstance(context);
      cursor = dbConnector.queryAllCounts();
      if (cursor != null) {
        String appId;
        String registerId = "";
        int count;
        String temp;

        // The first row is handled here because moveToNext after moveToFirst starts at the second
        // row; together the two blocks visit each row once.
        if (cursor.moveToFirst()) {
          appId = cursor.getString(cursor.getColumnIndex("_appId"));
          count = cursor.getInt(cursor.getColumnIndex("msgCount"));
          HpnsLog.info("HpnsStatisticsInfo",
              "hpnsMsgCountQueueall appId: " + appId + " count:" + count);

          if (null != Service.engineAdapter) {
            // appId must parse as an integer; a NumberFormatException is caught below, and the
            // method then returns the entries built so far.
            registerId = Service.engineAdapter.nmsQueryRegIdViaAppId(Integer.parseInt(appId));
          }

          temp = appId + "_" + registerId
              + "_" + String.valueOf(count)
              + ";";

          countQueue = countQueue + temp;
        }

        while (cursor.moveToNext()) {
          appId = cursor.getString(cursor.getColumnIndex("_appId"));
          count = cursor.getInt(cursor.getColumnIndex("msgCount"));
          HpnsLog.info("HpnsStatisticsInfo",
              "hpnsMsgCountQueueall while appId: " + appId + " count:" + count);

          if (null != Service.engineAdapter) {
            registerId = Service.engineAdapter.nmsQueryRegIdViaAppId(Integer.parseInt(appId));
          }

          temp = appId + "_" + registerId
              + "_" + String.valueOf(count)
              + ";";

          countQueue = countQueue + temp;
        }
        cursor.close();
      }
    } catch (Exception e) {
      HpnsLog.error("HpnsStatisticsInfo",
          "hpnsMsgCountQueueall | catch queue db error");
    }
    return countQueue;
  }

  public static void storeFirstRegPnTime(Context context) {
    String firstRegPNTime = CommonUtils.restoreFirstRegPNTime(context);
    // null means no time has been stored yet, so the time is written once and later calls keep the
    // first value.
    if (null == firstRegPNTime) {
      firstRegPNTime = dateFormat.format(new Date());
      CommonUtils.storeFirstRegPNTime(context, firstRegPNTime);

      HpnsLog.info("HpnsStatisticsInfo",
          "storeFirstRegPnTime | It is first reg pn, time is: " + firstRegPNTime);
    } else {
      HpnsLog.info("HpnsStatisticsInfo",
          "storeFirstRegPnTime |  first reg pn time have existd.");
    }
  }

  public static void setNetErrorType(int errorType) {
    netErrorType = errorType;
    HpnsLog.info("HpnsStatisticsInfo",
        "HpnsSetNetErrorType | NetErrorType:" + errorType);
    // Posts on every call, even when the type has not changed.
    postNetErrorInfo();
  }

  public static void postNetErrorInfo() {
    Context context = Service.getAppContext();
    String imsi = CommonUtils.getImsi(context);
    String imei = CommonUtils.getImei(context);
    String os = "android" + Build.VERSION.RELEASE;
    String hid = "00000000";
    int majorVersion = 0;
    int minorVersion = 0;

    if (null != Service.engineAdapter) {
      hid = Service.engineAdapter.nmsGetHID();
      majorVersion = Service.engineAdapter.nmsGetMajorVersion();
      minorVersion = Service.engineAdapter.nmsGetMinorVersion();
    }

    final int sdkVersion = SDK.mCurrentVersion;
    JSONObject publicInfo = new JSONObject();
    JSONObject netErrorInfo = new JSONObject();
    String url = "https://collector.example/collection/net_error.php";
    try {
      // Sends the value setNetErrorType last stored, or 0 after resetNetErrorType.
      netErrorInfo.put("errorType", netErrorType);

      publicInfo.put("imsi", imsi);
      publicInfo.put("IMEI", imei);
      publicInfo.put("OS", os);
      publicInfo.put("SDKVersion", sdkVersion);
      publicInfo.put("HID", hid);
      publicInfo.put("MajorVersion", majorVersion);
      publicInfo.put("MinorVersion", minorVersion);

      List<NameValuePair> params = new ArrayList<NameValuePair>(2);
      params.add(
          new BasicNameValuePair("publicInfo", publicInfo.toString()));
      // Two form fields: the same device block as the daily report, and the error type.
      params.add(new BasicNameValuePair("netErrorType",
          netErrorInfo.toString()));

      HpnsLog
          .info("HpnsStatisticsInfo", "post NetErrorType:" + netErrorType + " to url:"
              + url);

      AccountPostThread accountPostThread = new AccountPostThread(context, url, params);
      accountPostThread.start();
    } catch (JSONException e) {
      HpnsLog.error("HpnsStatisticsInfo",
          "Statistics netError info json error when post info:" + e.getMessage());
    }
  }

  public static void resetNetErrorType() {
    // Only clears the stored value; nothing is posted.
    netErrorType = 0;
  }

  private static boolean isExternalStorageMounted() {
    String externalStorageState = Environment.getExternalStorageState();
    // Only the exact mounted state counts, so a read-only mount returns false and skips every
    // database step.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      return true;
    } else {
      return false;
    }
  }
}
