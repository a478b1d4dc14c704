package com.zalratra.lanbetec.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands out the HTTP clients the sync uses; each one is closed after its request.
 */
public class VersionedHttpClient {

	private VersionedHttpClient() {
	}

	public static HttpClient newInstance() {
		return new DefaultHttpClient();
	}

	public static void close(HttpClient client) {
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}
}
