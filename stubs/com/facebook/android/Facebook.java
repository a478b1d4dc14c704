/*
 * Stand-in for the old Facebook Android SDK's session class; Facebook's sign-in and Graph service
 * are not rebuilt here. authorize signs the user in at once. Graph requests are answered from a
 * local graph: a JSON file, named by the system property "facebook.graph", whose keys are graph
 * paths ("me", "me/friends", "me/events", "<id>", "<event>/attending", ...) and whose values are
 * the nodes or connections there. A POST of "<event>/<attending|maybe|declined>" records the
 * user's answer on that event in "me/events" and answers "true".
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private final String mAppId;
	private final JSONObject mGraph;
	private volatile String mAccessToken;
	private volatile long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
		mGraph = loadGraph();
	}

	private static JSONObject loadGraph() {
		String path = System.getProperty("facebook.graph");
		try {
			return path == null ? new JSONObject()
					: new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			return new JSONObject();
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Signs the user in at once with a new token and reports it to the listener. */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		mAccessToken = mAppId + "-" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	/** The sign-in finished inside authorize, so no activity result is left to handle. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, "GET");
	}

	/** Answers a Graph request from the local graph, as the service's JSON text. */
	String request(String graphPath, String httpMethod) {
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			if (mAccessToken == null) {
				return error("OAuthException", "An active access token must be used");
			}
			synchronized (mGraph) {
				if (httpMethod.equals("POST")) {
					return recordAnswer(path);
				}
				Object node = mGraph.opt(path);
				return node == null ? error("GraphMethodException", "Unsupported get request: " + path)
						: node.toString();
			}
		} catch (JSONException e) {
			return "{\"error\":{\"message\":\"" + e.getMessage() + "\"}}";
		}
	}

	/** "<event>/<answer>": stores the answer as the event's rsvp_status under me/events. */
	private String recordAnswer(String path) throws JSONException {
		String[] parts = path.split("/");
		String status = parts.length != 2 ? null : parts[1].equals("attending") ? "attending"
				: parts[1].equals("maybe") ? "unsure" : parts[1].equals("declined") ? "declined" : null;
		JSONObject events = mGraph.optJSONObject("me/events");
		JSONArray data = events == null ? null : events.optJSONArray("data");
		for (int i = 0; status != null && data != null && i < data.length(); i++) {
			if (data.getJSONObject(i).optString("id").equals(parts[0])) {
				data.getJSONObject(i).put("rsvp_status", status);
				return "true";
			}
		}
		return error("GraphMethodException", "Unsupported post request: " + path);
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
