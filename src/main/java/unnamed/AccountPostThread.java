/*
 * Runs one form post on its own thread. run() URL-encodes the fields, posts them and reads the
 * body of a 200 answer. Any exception or other status leaves the result empty. The POSTRESPONSE
 * broadcast follows whether the post worked or not, so each run that reaches its end sends one
 * answer, and an empty RESULT marks a failure.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Thread that posts form fields to a collector URL and broadcasts the answer
 * (com.hpns.android.intent.POSTRESPONSE with URL, RESULT and APPID) to HpnsPostRspReceiver.
 */
public final class AccountPostThread extends Thread {
	private Context mContext;
	private int mAppId;
	private String mUrl;
	private List<? extends NameValuePair> mParams;

	public AccountPostThread(final Context context, final String url, final List<NameValuePair> params) {
		// Answers from posts made through this constructor carry APPID 0.
		this(context, 0, url, params);
	}

	public AccountPostThread(final Context context, final int appId, final String url,
			final List<? extends NameValuePair> params) {
		mContext = context;
		mAppId = appId;
		mUrl = url;
		mParams = params;
	}

	@Override
	public final void run() {
		// An empty result tells the receiver that the post failed.
		String result = "";
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : mParams) {
				// The '&' goes only between pairs; for example, pairs a=1 and b=null give
				// "a=1&b=".
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			// A connect or read timeout after 20 seconds throws into the catch, so the broadcast
			// carries an empty result.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// Output must be enabled before getOutputStream, or no body can be written.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Only status 200 counts; any other status, other 2xx codes included, keeps the result
			// empty.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// The bytes are decoded only after the whole body is read, so a UTF-8 character
				// split across two 1024-byte reads stays whole.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
				result = body.toString("UTF-8");
			} else {
				HpnsLog.w("HpnsPostThread", "post to " + mUrl + " | http status " + connection.getResponseCode());
			}
			connection.disconnect();
		} catch (Exception e) {
			HpnsLog.w("HpnsPostThread", "post to " + mUrl + " failed: " + e);
		}
		HpnsLog.d("HpnsPostThread", "post to " + mUrl + " | result: " + result);
		// The URL extra lets the receiver tell which post this answer belongs to.
		Intent intent = new Intent("com.hpns.android.intent.POSTRESPONSE");
		intent.putExtra("URL", mUrl);
		intent.putExtra("RESULT", result);
		intent.putExtra("APPID", mAppId);
		mContext.sendBroadcast(intent);
	}
}
