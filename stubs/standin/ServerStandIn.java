// Stand-in for the switch server (the real one commands the switches and cannot be had here),
// used so the app's code can run here: a small HTTP server on localhost answering the app's
// API (see src/main/res/values/strings_server.xml) from in-memory state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerStandIn {

	private static final long DEFAULT_MAX_DURATION = 3 * 60 * 60 * 1000L;

	private static class Account {
		String pid, password, accountId, appId;
		long maxDuration = DEFAULT_MAX_DURATION;
		List<Long> switchIds = new ArrayList<>();
	}

	private static class Event {
		long eventId, start, end;
		boolean isManual;
	}

	private static class Schedule {
		long eventId, time, duration;
		boolean isEveryDay, isEveryWeek, isEnabled;
		int daysFlag;
	}

	private static class Switch {
		long id;
		int position;
		List<Event> history = new ArrayList<>();
		List<Schedule> schedules = new ArrayList<>();
	}

	private static class Failure extends Exception {
		final int code;

		Failure(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	private final HttpServer mServer;
	private final Map<String, Account> mAccountsByPid = new HashMap<>();
	private final Map<String, Account> mAccountsByToken = new HashMap<>();
	private final Map<Long, Switch> mSwitches = new HashMap<>();
	private long mNextSwitchId = 1;
	private long mNextEventId = 1;

	private ServerStandIn(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange);
			}
		});
	}

	public static ServerStandIn start(int port) throws IOException {
		ServerStandIn server = new ServerStandIn(port);
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		String domain = readResource("src/main/res/values/strings_server.xml", "string", "server_domain");
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1));
		start(port);
		System.out.println("Server stand-in listening on http://localhost:" + port + "/api/");
	}

	static String readResource(String path, String tag, String name) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
				.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (name.equals(element.getAttribute("name"))) {
				return element.getTextContent().trim();
			}
		}
		throw new IllegalArgumentException("No " + tag + " named " + name + " in " + path);
	}

	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		int status = 200;
		JsonObject answer;
		try {
			answer = dispatch(path, query, body);
			if (answer == null) {
				status = 404;
				answer = error(404, "Unknown path: " + path);
			}
		} catch (Failure f) {
			answer = error(f.code, f.getMessage());
		} catch (RuntimeException e) {
			answer = error(400, "Bad request: " + e);
		}

		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static JsonObject ok() {
		JsonObject answer = new JsonObject();
		answer.addProperty("errorCode", 0);
		return answer;
	}

	private static JsonObject error(int code, String description) {
		JsonObject answer = new JsonObject();
		answer.addProperty("errorCode", code);
		answer.addProperty("errorDescription", description);
		return answer;
	}

	private synchronized JsonObject dispatch(String path, Map<String, String> q, String body) throws Failure {
		long now = System.currentTimeMillis();
		switch (path) {
			case "account/create":
				return createAccount(JsonParser.parseString(body).getAsJsonObject());
			case "login":
				return login(JsonParser.parseString(body).getAsJsonObject());
			case "switch/register":
				return registerSwitch(JsonParser.parseString(body).getAsJsonObject());
			case "switches": {
				JsonArray ids = new JsonArray();
				for (long id : account(q.get("token")).switchIds) {
					ids.add(String.valueOf(id));
				}
				JsonObject answer = ok();
				answer.add("switches", ids);
				return answer;
			}
			case "settings": {
				Account account = account(q.get("token"));
				if (!"maxDuration".equals(q.get("param"))) {
					throw new Failure(400, "Unknown setting: " + q.get("param"));
				}
				JsonObject answer = ok();
				answer.addProperty("maxDuration", account.maxDuration);
				return answer;
			}
			case "settings/maxDuration":
				account(q.get("token")).maxDuration = Long.parseLong(q.get("value"));
				return ok();
			case "switch/state":
			case "switch/spontaneousEvent":
				return state(switchOf(q.get("token"), q.get("switchId")), now);
			case "switch/spontaneousEvent/set":
				startEvent(switchOf(q.get("token"), q.get("switchId")), now, Long.parseLong(q.get("duration")),
						Boolean.parseBoolean(q.get("isManual")));
				return ok();
			case "switch/state/set": {
				Account account = account(q.get("token"));
				Switch sw = switchOf(q.get("token"), q.get("switchId"));
				if ("on".equals(q.get("state"))) {
					startEvent(sw, now, account.maxDuration, true);
				} else if ("off".equals(q.get("state"))) {
					endRunning(sw, now);
				} else {
					throw new Failure(400, "Unknown state: " + q.get("state"));
				}
				return ok();
			}
			case "switch/history":
				return history(switchOf(q.get("token"), q.get("switchId")), q.get("count"));
			case "switch/schedules":
				return schedules(switchOf(q.get("token"), q.get("switchId")));
			case "switch/schedules/update":
				return updateSchedules(JsonParser.parseString(body).getAsJsonObject());
			case "switch/remove": {
				Switch sw = switchOf(q.get("token"), q.get("switchId"));
				account(q.get("token")).switchIds.remove(Long.valueOf(sw.id));
				mSwitches.remove(sw.id);
				return ok();
			}
			case "switch/position":
				switchOf(q.get("token"), q.get("switchId")).position = Integer.parseInt(q.get("position"));
				return ok();
			default:
				return null;
		}
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return (e == null || e.isJsonNull()) ? null : e.getAsString();
	}

	private static long longOf(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return (e == null || e.isJsonNull()) ? 0 : e.getAsLong();
	}

	private static boolean boolOf(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private String newToken(Account account) {
		String token = UUID.randomUUID().toString();
		mAccountsByToken.put(token, account);
		return token;
	}

	private Account checkCredentials(String pid, String password) throws Failure {
		Account account = pid == null ? null : mAccountsByPid.get(pid);
		if (account == null || !account.password.equals(password)) {
			throw new Failure(401, "Wrong account or password");
		}
		return account;
	}

	private JsonObject createAccount(JsonObject body) throws Failure {
		String pid = str(body, "account_pid");
		String password = str(body, "password");
		if (pid == null || pid.isEmpty() || password == null || password.isEmpty()) {
			throw new Failure(400, "Account pid and password are required");
		}
		if (mAccountsByPid.containsKey(pid)) {
			throw new Failure(409, "Account exists already: " + pid);
		}
		Account account = new Account();
		account.pid = pid;
		account.password = password;
		account.accountId = UUID.randomUUID().toString();
		account.appId = UUID.randomUUID().toString();
		mAccountsByPid.put(pid, account);

		JsonObject answer = ok();
		answer.addProperty("token", newToken(account));
		answer.addProperty("accountId", account.accountId);
		answer.addProperty("appId", account.appId);
		return answer;
	}

	private JsonObject login(JsonObject body) throws Failure {
		Account account = checkCredentials(str(body, "account_pid"), str(body, "password"));
		JsonObject answer = ok();
		answer.addProperty("token", newToken(account));
		answer.addProperty("accountId", account.accountId);
		answer.addProperty("itemId", account.appId);
		return answer;
	}

	private JsonObject registerSwitch(JsonObject body) throws Failure {
		Account account = checkCredentials(str(body, "accountPid"), str(body, "password"));
		Switch sw = new Switch();
		sw.id = mNextSwitchId++;
		mSwitches.put(sw.id, sw);
		account.switchIds.add(sw.id);
		JsonObject answer = ok();
		answer.addProperty("switchId", sw.id);
		return answer;
	}

	private Account account(String token) throws Failure {
		Account account = token == null ? null : mAccountsByToken.get(token);
		if (account == null) {
			throw new Failure(403, "Unknown token");
		}
		return account;
	}

	private Switch switchOf(String token, String switchId) throws Failure {
		Account account = account(token);
		Long id;
		try {
			id = Long.valueOf(switchId);
		} catch (NumberFormatException e) {
			id = null;
		}
		if (id == null || !account.switchIds.contains(id)) {
			throw new Failure(403, "Switch " + switchId + " is not this account's");
		}
		return mSwitches.get(id);
	}

	private static Event running(Switch sw, long now) {
		if (sw.history.isEmpty()) {
			return null;
		}
		Event last = sw.history.get(sw.history.size() - 1);
		return now < last.end ? last : null;
	}

	private static void endRunning(Switch sw, long now) {
		Event event = running(sw, now);
		if (event != null) {
			event.end = now;
		}
	}

	private void startEvent(Switch sw, long now, long duration, boolean isManual) {
		endRunning(sw, now);
		if (duration > 0) {
			Event event = new Event();
			event.eventId = mNextEventId++;
			event.start = now;
			event.end = now + duration;
			event.isManual = isManual;
			sw.history.add(event);
		}
	}

	private static JsonObject state(Switch sw, long now) {
		Event event = running(sw, now);
		JsonObject spontaneous = new JsonObject();
		spontaneous.addProperty("isManual", event != null && event.isManual);
		spontaneous.addProperty("startTime", event != null ? event.start : now);
		spontaneous.addProperty("endTime", event != null ? event.end : now);
		spontaneous.addProperty("currentDuration", event != null ? now - event.start : 0);

		JsonObject answer = ok();
		answer.addProperty("systemTimeUTC", now);
		answer.addProperty("state", event != null ? "on" : "off");
		answer.add("spontaneousEvent", spontaneous);
		return answer;
	}

	private static JsonObject history(Switch sw, String count) {
		List<Event> events = sw.history;
		if (count != null) {
			int n = Math.max(0, Math.min(events.size(), Integer.parseInt(count)));
			events = events.subList(events.size() - n, events.size());
		}
		JsonArray array = new JsonArray();
		for (Event event : events) {
			JsonObject o = new JsonObject();
			o.addProperty("eventId", event.eventId);
			o.addProperty("time", event.start);
			o.addProperty("duration", event.end - event.start);
			array.add(o);
		}
		JsonObject answer = ok();
		answer.add("events", array);
		return answer;
	}

	private static JsonObject schedules(Switch sw) {
		JsonArray array = new JsonArray();
		for (Schedule s : sw.schedules) {
			JsonObject o = new JsonObject();
			o.addProperty("eventId", s.eventId);
			o.addProperty("time", s.time);
			o.addProperty("duration", s.duration);
			o.addProperty("isEveryDay", s.isEveryDay);
			o.addProperty("isEveryWeek", s.isEveryWeek);
			o.addProperty("daysFlag", s.daysFlag);
			o.addProperty("isEnabled", s.isEnabled);
			array.add(o);
		}
		JsonObject answer = ok();
		answer.add("events", array);
		return answer;
	}

	private static int indexOf(List<Schedule> list, long eventId) throws Failure {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).eventId == eventId) {
				return i;
			}
		}
		throw new Failure(404, "Unknown schedule: " + eventId);
	}

	private JsonObject updateSchedules(JsonObject body) throws Failure {
		Switch sw = switchOf(str(body, "token"), str(body, "switchId"));
		// changes go to a copy first, so a failing request changes nothing
		List<Schedule> list = new ArrayList<>(sw.schedules);
		JsonArray changes = body.has("schedules") ? body.getAsJsonArray("schedules") : new JsonArray();
		for (JsonElement element : changes) {
			JsonObject o = element.getAsJsonObject();
			String status = str(o, "status");
			if ("deleted".equals(status)) {
				list.remove(indexOf(list, longOf(o, "eventId")));
				continue;
			}
			Schedule s = new Schedule();
			s.time = longOf(o, "time");
			s.duration = longOf(o, "duration");
			s.isEveryDay = boolOf(o, "isEveryDay");
			s.isEveryWeek = boolOf(o, "isEveryWeek");
			s.daysFlag = (int) longOf(o, "daysFlag");
			s.isEnabled = boolOf(o, "isEnabled");
			if ("new".equals(status)) {
				s.eventId = mNextEventId++;
				list.add(s);
			} else if ("updated".equals(status)) {
				s.eventId = longOf(o, "eventId");
				list.set(indexOf(list, s.eventId), s);
			} else {
				throw new Failure(400, "Unknown schedule status: " + status);
			}
		}
		sw.schedules = list;
		return schedules(sw);
	}
}
