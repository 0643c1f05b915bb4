/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent picks
 * the endpoint by action and builds either a query string for the FAQ fetch or a URL-encoded form
 * for the contact message. It hands this to request, and the null or text result decides the reply
 * code.
 */
package com.evnoza.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.evnoza.utilities.StreamUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the vendor's web API for the FAQ screen and the contact form. The reply goes back
 * through the "callback" ResultReceiver: code 1 with the reply's text under "response" when the
 * server answered 200, code 2 when the request failed.
 */
public class ApiIntentService extends IntentService {
	public static final String ACTION_GET_FAQS = "ACTION_GET_FAQS";
	public static final String ACTION_SEND_CONTACT_US = "com.evnoza.intent.action.SEND_CONTACT_US";

	protected static final String API_URL = "http://api.vendor.example/";

	public ApiIntentService() {
		super("ApiIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing callback is allowed: the request still runs and its result is dropped.
		ResultReceiver callback = intent.getParcelableExtra("callback");
		String response = null;

		if (ACTION_GET_FAQS.equals(intent.getAction())) {
			// The package name is percent-encoded into the query string.
			response = request(API_URL + "faqs.php?context=" + Uri.encode(intent.getStringExtra("packageName")), null);
		} else if (ACTION_SEND_CONTACT_US.equals(intent.getAction())) {
			String form = new Uri.Builder()
					.appendQueryParameter("email", intent.getStringExtra("email"))
					.appendQueryParameter("subject", intent.getStringExtra("subject"))
					.appendQueryParameter("body", intent.getStringExtra("body"))
					.build().getEncodedQuery();
			response = request(API_URL + "contact.php", form);
		}

		// An unknown action leaves response null, so the caller gets code 2.
		if (callback != null) {
			if (response != null) {
				Bundle resultData = new Bundle();
				resultData.putString("response", response);
				callback.send(1, resultData);
			} else {
				callback.send(2, null);
			}
		}
	}

	/**
	 * GETs the url, or POSTs the form when there is one; null unless the server answered 200.
	 */
	private String request(String address, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			// Connecting may take up to 15 seconds and each read up to 10 before the call throws
			// and the method returns null.
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(10 * 1000);
			if (form != null) {
				conn.setRequestMethod("POST");
				// doOutput has to be set before getOutputStream so that the form body can be
				// written.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, even another 2xx, counts as failure.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return StreamUtils.asString(conn.getInputStream());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
