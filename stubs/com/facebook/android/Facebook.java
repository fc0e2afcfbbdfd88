/*
 * Stand-in for the Facebook Android client, whose sign-in and Graph API can't be had here. It
 * keeps the session (token and expiry), sends Graph requests over HTTP to the base URL in the
 * system property "facebook.graph.url" (Facebook's Graph address by default) and signs in by
 * asking that server for a token for the app id, with no dialog. The stand-in Graph server in
 * stubs/ answers it for runs and tests.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private final String appId;
	private String accessToken;
	private long accessExpires;
	/** Raised by cancelAuth, so a sign-in still running does not call back. */
	private volatile int authGeneration;

	public Facebook(String appId) {
		this.appId = appId;
	}

	private static String graphUrl() {
		return System.getProperty("facebook.graph.url", "https://graph.facebook.com/");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** A token that is there and has not expired (an expiry of 0 never does). */
	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath, Bundle params) throws IOException {
		return request(graphPath, params, "GET");
	}

	/**
	 * Sends params to the Graph path, in the query for GET and as a form otherwise, with the
	 * session's token when there is one; returns the body.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (isSessionValid())
			params.putString("access_token", getAccessToken());
		String query = encode(params);
		String url = graphUrl() + graphPath;
		if ("GET".equals(httpMethod) && query.length() > 0)
			url += "?" + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(httpMethod);
		if (!"GET".equals(httpMethod)) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) != -1;)
			body.write(buffer, 0, n);
		if (in != null)
			in.close();
		return body.toString("UTF-8");
	}

	private static String encode(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Asks the Graph server for a token for this app id off the main thread, keeps token and expiry
	 * and calls the listener back on the main thread.
	 */
	public void authorize(Activity activity, final String[] permissions, int activityCode,
			final DialogListener listener) {
		final int generation = ++authGeneration;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable callback;
				try {
					Bundle params = new Bundle();
					params.putString("client_id", appId);
					params.putString("scope", join(permissions));
					JSONObject answer = new JSONObject(request("oauth/access_token", params));
					if (answer.has("error")) {
						final FacebookError error = new FacebookError(answer.optString("error"));
						callback = new Runnable() {
							public void run() {
								listener.onFacebookError(error);
							}
						};
					} else {
						final String token = answer.getString("access_token");
						long expiresIn = answer.optLong("expires_in", 0);
						final long expires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
						callback = new Runnable() {
							public void run() {
								setAccessToken(token);
								setAccessExpires(expires);
								listener.onComplete(new Bundle());
							}
						};
					}
				} catch (final IOException e) {
					callback = new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.toString()));
						}
					};
				} catch (final JSONException e) {
					callback = new Runnable() {
						public void run() {
							listener.onFacebookError(new FacebookError(e.toString()));
						}
					};
				}
				final Runnable toCall = callback;
				main.post(new Runnable() {
					public void run() {
						if (generation == authGeneration)
							toCall.run();
					}
				});
			}
		}).start();
	}

	private static String join(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(value);
		}
		return sb.toString();
	}

	/** Stops a pending sign-in from calling back. */
	public void cancelAuth() {
		authGeneration++;
	}

	/** The sign-in here uses no activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
