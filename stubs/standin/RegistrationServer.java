/*
 * Stand-in for the app's registration server (see StandInServers): takes the form-encoded POST
 * on /AppsReg/, keeps each registration it accepts and answers "Success" when the names and the
 * email are present, and an error text when one is missing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RegistrationServer {

	private static final List<Map<String, String>> sRegistrations = new ArrayList<Map<String, String>>();

	private RegistrationServer() {
	}

	/** The registrations accepted so far, each with its form fields and the "Host" it came to. */
	public static synchronized List<Map<String, String>> registrations() {
		return new ArrayList<Map<String, String>>(sRegistrations);
	}

	static synchronized void clear() {
		sRegistrations.clear();
	}

	static void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StandInServers.answer(exchange, 405, "Error: POST only");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : StandInServers.body(exchange).split("&")) {
			String[] keyValue = pair.split("=", 2);
			form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		for (String field : new String[] { "FirstName", "LastName", "EmailAddr" }) {
			if (form.get(field) == null || form.get(field).trim().length() == 0) {
				StandInServers.answer(exchange, 400, "Error: " + field + " is missing");
				return;
			}
		}
		form.put("Host", exchange.getRequestHeaders().getFirst("Host"));
		synchronized (RegistrationServer.class) {
			sRegistrations.add(form);
		}
		StandInServers.answer(exchange, 200, "Success");
	}
}
