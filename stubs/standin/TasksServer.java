/*
 * Stand-in for the Outlook tasks backend at https://tasks-backend.example/resources/ (see
 * StandInServers), written from TaskSyncService's calls: POST userAccounts/ signs in (an account
 * is made on first use, a wrong password for a known user gets "0"), GET userAccounts/<id>/ lists
 * the account's tasks, POST tasks/ stores a new task and answers its number, PUT
 * tasks/<user>/<n>/ replaces that task. Each task carries the id "task(<n>)".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TasksServer {

	private static final Map<String, Long> sAccountIds = new HashMap<String, Long>();
	private static final Map<Long, String> sPasswords = new HashMap<Long, String>();
	private static final Map<Long, Map<Integer, JSONObject>> sTasks = new HashMap<Long, Map<Integer, JSONObject>>();
	private static int sNextTask;
	private static int sRequests;

	private TasksServer() {
	}

	static synchronized void clear() {
		sAccountIds.clear();
		sPasswords.clear();
		sTasks.clear();
		sNextTask = 1;
		sRequests = 0;
	}

	/** The account's id, made with this password when the user is new; 0 for a wrong password. */
	public static synchronized long signIn(String userName, String password) {
		Long id = sAccountIds.get(userName);
		if (id == null) {
			id = (long) sAccountIds.size() + 1;
			sAccountIds.put(userName, id);
			sPasswords.put(id, password);
			sTasks.put(id, new TreeMap<Integer, JSONObject>());
		}
		return sPasswords.get(id).equals(password) ? id : 0;
	}

	/** Stores a task for the account and returns its number. */
	public static synchronized int addTask(long accountId, JSONObject task) throws JSONException {
		int number = sNextTask++;
		task.put("id", "task(" + number + ")");
		sTasks.get(accountId).put(number, task);
		return number;
	}

	/** The account's tasks by number. */
	public static synchronized Map<Integer, JSONObject> tasks(long accountId) {
		return new TreeMap<Integer, JSONObject>(sTasks.get(accountId));
	}

	/** How many requests have reached the server since it was last cleared. */
	public static synchronized int requestCount() {
		return sRequests;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/resources/".length()).split("/");
		String method = exchange.getRequestMethod();
		try {
			synchronized (TasksServer.class) {
				sRequests++;
				if (path[0].equals("userAccounts") && path.length == 1 && method.equals("POST")) {
					JSONObject user = new JSONObject(StandInServers.body(exchange));
					long id = signIn(user.getString("userName"), user.getString("password"));
					StandInServers.answer(exchange, id > 0 ? 200 : 403, Long.toString(id));
				} else if (path[0].equals("userAccounts") && path.length == 2 && method.equals("GET")) {
					Map<Integer, JSONObject> tasks = sTasks.get(Long.parseLong(path[1]));
					JSONObject answer = new JSONObject();
					if (tasks == null || tasks.isEmpty()) {
						answer.put("tasks", JSONObject.NULL);
					} else {
						answer.put("tasks", new JSONObject().put("task", new JSONArray(new ArrayList<JSONObject>(tasks.values()))));
					}
					StandInServers.answer(exchange, 200, answer.toString());
				} else if (path[0].equals("tasks") && path.length == 1 && method.equals("POST")) {
					JSONObject task = new JSONObject(StandInServers.body(exchange));
					long accountId = Long.parseLong(task.getString("userAccountId"));
					StandInServers.answer(exchange, 200, Integer.toString(addTask(accountId, task)));
				} else if (path[0].equals("tasks") && path.length == 3 && method.equals("PUT")) {
					JSONObject task = new JSONObject(StandInServers.body(exchange));
					int number = Integer.parseInt(path[2]);
					task.put("id", "task(" + number + ")");
					sTasks.get(Long.parseLong(path[1])).put(number, task);
					StandInServers.answer(exchange, 200, "");
				} else {
					StandInServers.answer(exchange, 404, "Not found");
				}
			}
		} catch (JSONException | RuntimeException e) {
			StandInServers.answer(exchange, 400, "Bad request: " + e.getMessage());
		}
	}
}
