// Stand-in for the check-in server's HTTP API, a host these machines lack. It serves
// token/device.php, token/checkin.php, token/checkout.php and token/signature.php on loopback:
// JSON in (token, checkpoint, code, device, nocheckin, companion, signature), the app's ApiResponse
// JSON out. Guests come from a JSON data file (guests.json beside this file); check-ins,
// signatures and registered devices are kept in memory while it runs.
package checkinserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CheckinServer {

	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	private final HttpServer server;
	private final String token;
	private final Map<String, JsonObject> guests = new HashMap<>();
	private final Set<String> checkedIn = new HashSet<>();
	private final Map<String, byte[]> signatures = new HashMap<>();
	private final Set<String> devices = new HashSet<>();

	/** Starts the server on 127.0.0.1 (port 0 picks a free port). */
	public CheckinServer(int port, String token, Path guestsFile) throws IOException {
		this.token = token;
		for (JsonElement guest : JsonParser.parseString(Files.readString(guestsFile)).getAsJsonArray()) {
			guests.put(guest.getAsJsonObject().get("code").getAsString(), guest.getAsJsonObject());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/token/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The PNG stored for a guest's code, or null. */
	public synchronized byte[] getSignature(String code) {
		return signatures.get(code);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JsonObject reply;
		int status = 200;
		try {
			JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			String endpoint = exchange.getRequestURI().getPath().substring("/token/".length());
			String code = request.has("code") ? request.get("code").getAsString() : "";
			JsonObject guest = guests.get(code);
			if (!request.has("token") || !token.equals(request.get("token").getAsString())) {
				status = 403;
				reply = reply(false, "invalid_token", null);
			} else if (endpoint.equals("device.php")) {
				reply = register(code);
				status = reply.get("success").getAsBoolean() ? 200 : 400;
			} else if (!Set.of("checkin.php", "checkout.php", "signature.php").contains(endpoint)) {
				status = 404;
				reply = reply(false, "not_found", null);
			} else if (guest == null) {
				status = 404;
				reply = reply(false, "guest_not_found", null);
			} else if (endpoint.equals("checkin.php")) {
				reply = checkin(code, guest, request.has("nocheckin") && request.get("nocheckin").getAsBoolean());
			} else if (endpoint.equals("checkout.php")) {
				reply = checkout(code, guest);
			} else {
				byte[] png = request.has("signature") ? Base64.getMimeDecoder().decode(request.get("signature").getAsString()) : new byte[0];
				status = storeSignature(code, png) ? 200 : 400;
				reply = reply(status == 200, status == 200 ? "signature_saved" : "invalid_signature", guest);
			}
		} catch (RuntimeException e) {
			status = 400;
			reply = reply(false, "bad_request", null);
		}
		byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JsonObject register(String code) {
		if (!code.startsWith("APP:")) {
			return reply(false, "invalid_device", null);
		}
		boolean added = devices.add(code.substring(4));
		return reply(true, "Device " + code.substring(4) + (added ? " registered" : " was already registered"), null);
	}

	private synchronized JsonObject checkin(String code, JsonObject guest, boolean nocheckin) {
		if (nocheckin) {
			return reply(true, "guest_found", guest);
		}
		if (guest.has("signature") && guest.get("signature").getAsBoolean() && !signatures.containsKey(code)) {
			return reply(false, "guest_signature_missing", guest);
		}
		if (!checkedIn.add(code)) {
			return reply(false, "guest_already_checked_in", guest);
		}
		return reply(true, "guest_checked_in", guest);
	}

	private synchronized JsonObject checkout(String code, JsonObject guest) {
		if (!checkedIn.remove(code)) {
			return reply(false, "guest_not_checked_in", guest);
		}
		return reply(true, "guest_checked_out", guest);
	}

	private synchronized boolean storeSignature(String code, byte[] png) {
		if (png.length <= PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(png, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
			return false;
		}
		signatures.put(code, png);
		return true;
	}

	/** An ApiResponse: success, message and, for a guest, barcode, names, program, furtherGuests. */
	private static JsonObject reply(boolean success, String message, JsonObject guest) {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", success);
		reply.addProperty("message", message);
		if (guest != null) {
			reply.add("barcode", guest.get("code"));
			for (String field : new String[]{"firstname", "lastname", "program"}) {
				reply.add(field, guest.get(field));
			}
			reply.add("furtherGuests", guest.has("furtherGuests") ? guest.get("furtherGuests") : new JsonArray());
		}
		return reply;
	}

	/** Arguments: port, token, and the guests file (default stubs/server/guests.json). */
	public static void main(String[] args) throws IOException {
		CheckinServer server = new CheckinServer(Integer.parseInt(args[0]), args[1], Paths.get(args.length > 2 ? args[2] : "stubs/server/guests.json"));
		System.out.println("Check-in server stand-in at " + server.getUrl());
	}
}
