// Stand-in for the app's account server (user REST API, token login, contacts lookups and the
// file store for avatars, phonebook backups and chat files), on the JDK's HttpServer. Users live
// in <dataDir>/users.json, files under <dataDir>/files/. See README "Stand-ins" for the API.
// It also stands in for the SMS gateway of the activation: a verification code is printed to its
// log instead of being sent.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer implements HttpHandler {
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Pattern WHERE = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
	private final File usersFile;
	private final File filesDir;
	private final HttpServer server;
	private ObjectNode data;
	private final Map<String, String> verifyCodes = new HashMap<String, String>();
	/** The key server's data folder, where activation issues soft certificates (set by Servers). */
	File keyDataDir;

	private AccountServer(File dataDir, int port) throws IOException {
		dataDir.mkdirs();
		usersFile = new File(dataDir, "users.json");
		filesDir = new File(dataDir, "files");
		if (!usersFile.exists()) {
			InputStream in = AccountServer.class.getResourceAsStream("users.json");
			if (in != null) Files.copy(in, usersFile.toPath());
			else Files.copy(new File("stubs/stubserver/users.json").toPath(), usersFile.toPath());
		}
		data = (ObjectNode) mapper.readTree(usersFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts the server on 127.0.0.1:port; an empty dataDir gets the example users.json. */
	public static AccountServer start(File dataDir, int port) throws IOException {
		AccountServer s = new AccountServer(dataDir, port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public HttpServer getHttpServer() {
		return server;
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "target/accounts");
		start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 18080);
		System.out.println("account server on 127.0.0.1, data in " + dir.getAbsolutePath());
	}

	private static class Reply extends Exception {
		final int code;
		final Object body;

		Reply(int code, Object body) {
			this.code = code;
			this.body = body;
		}
	}

	private static Reply error(int code, String error, String description) {
		ObjectNode e = mapper.createObjectNode();
		e.put("error", error);
		e.put("error_description", description);
		return new Reply(code, e);
	}

	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			synchronized (this) {
				reply = route(ex);
			}
		} catch (Reply r) {
			reply = r;
		} catch (Exception e) {
			reply = error(500, "server_error", String.valueOf(e));
		}
		byte[] out = reply.body instanceof File ? Files.readAllBytes(((File) reply.body).toPath())
				: mapper.writeValueAsBytes(reply.body);
		ex.getResponseHeaders().set("Content-Type", reply.body instanceof File ? "application/octet-stream"
				: "application/json; charset=utf-8");
		ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private Reply route(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		if (p.length < 3 || !p[0].equals(data.path("org").asText()) || !p[1].equals(data.path("app").asText())) {
			throw error(404, "organization_application_not_found", "Could not find application for " + ex.getRequestURI().getPath());
		}
		String rest = ex.getRequestURI().getPath().replaceAll("^/+", "").substring(p[0].length() + p[1].length() + 2);
		byte[] body = readAll(ex.getRequestBody());
		if (method.equals("POST") && rest.equals("token")) return token(body);
		if (method.equals("POST") && rest.equals("queryUsers")) return queryUsers(mapper.readTree(body));
		if (method.equals("POST") && rest.equals("verifycode")) return verifyCode(mapper.readTree(body));
		if (method.equals("POST") && rest.equals("activation")) return activation(mapper.readTree(body));
		if (p[2].equals("users")) {
			if (method.equals("GET") && p.length == 3) return listUsers(ex.getRequestURI().getRawQuery());
			if (p.length > 3) {
				ObjectNode user = user(p[3]);
				if (user == null) throw error(404, "service_resource_not_found", "no user " + p[3]);
				if (method.equals("PUT") && p.length == 4) return updateUser(user, ex, mapper.readTree(body));
				if (method.equals("PUT") && p.length == 5 && p[4].equals("resetpwd")) return resetPassword(user, mapper.readTree(body));
				if (method.equals("POST") && p.length == 5 && p[4].equals("findFriends")) return findFriends(mapper.readTree(body));
				if (method.equals("DELETE") && p.length == 7 && p[4].equals("contacts")) return deleteContact(user, ex, p[6]);
			}
			throw error(400, "bad_request", method + " " + ex.getRequestURI().getPath());
		}
		return file(method, rest, ex, body);
	}

	private ObjectNode user(String name) {
		for (JsonNode u : data.withArray("users")) {
			if (u.path("username").asText().equals(name)) return (ObjectNode) u;
		}
		return null;
	}

	/** The user as the REST client sees it: without password and contacts, with type and eid. */
	private ObjectNode entity(ObjectNode user) {
		ObjectNode e = user.deepCopy();
		e.remove("password");
		e.remove("contacts");
		e.put("type", "user");
		if (!e.hasNonNull("eid")) {
			e.put("eid", data.path("org").asText() + "#" + data.path("app").asText() + "_"
					+ user.path("username").asText() + "@" + data.path("domain").asText());
		}
		return e;
	}

	private String tokenUser(HttpExchange ex) throws Reply {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth == null ? "" : auth.replaceFirst("^Bearer\\s+", "");
		JsonNode name = data.with("tokens").get(token);
		if (name == null) throw error(401, "unauthorized", "missing or unknown access token");
		return name.asText();
	}

	private void save() throws IOException {
		File tmp = new File(usersFile.getPath() + ".tmp");
		mapper.writerWithDefaultPrettyPrinter().writeValue(tmp, data);
		Files.move(tmp.toPath(), usersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private Reply token(byte[] body) throws Exception {
		ObjectNode form;
		if (!new String(body, "UTF-8").trim().startsWith("{")) {
			form = mapper.createObjectNode();
			for (String kv : new String(body, "UTF-8").split("&")) {
				String[] pair = kv.split("=", 2);
				if (pair.length == 2) form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
			}
		} else {
			form = (ObjectNode) mapper.readTree(body);
		}
		ObjectNode user = user(form.path("username").asText());
		if (!"password".equals(form.path("grant_type").asText())) {
			throw error(400, "unsupported_grant_type", "grant_type must be password");
		}
		if (user == null || !user.path("password").asText().equals(form.path("password").asText())) {
			throw error(400, "invalid_grant", "invalid username or password");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		data.with("tokens").put(token, user.path("username").asText());
		save();
		ObjectNode r = mapper.createObjectNode();
		r.put("access_token", token);
		r.put("expires_in", 604800);
		r.set("user", entity(user));
		return new Reply(200, r);
	}

	private Reply listUsers(String rawQuery) throws Exception {
		String ql = "";
		int limit = 10, cursor = 0;
		if (rawQuery != null) {
			for (String kv : rawQuery.split("&")) {
				String[] pair = kv.split("=", 2);
				String v = pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "";
				if (pair[0].equals("ql")) ql = v;
				if (pair[0].equals("limit")) limit = Integer.parseInt(v);
				if (pair[0].equals("cursor")) cursor = Integer.parseInt(v);
			}
		}
		ArrayNode matches = mapper.createArrayNode();
		Matcher m = WHERE.matcher(ql);
		String field = m.find() ? m.group(1) : null;
		String value = field == null ? null : m.group(2).replaceAll("\\\\(.)", "$1");
		for (JsonNode u : data.withArray("users")) {
			if (field == null || u.path(field).asText().equals(value)) matches.add(entity((ObjectNode) u));
		}
		ObjectNode r = mapper.createObjectNode();
		ArrayNode page = r.putArray("entities");
		for (int i = cursor; i < matches.size() && i < cursor + limit; i++) page.add(matches.get(i));
		if (cursor + limit < matches.size()) r.put("cursor", String.valueOf(cursor + limit));
		return new Reply(200, r);
	}

	private Reply updateUser(ObjectNode user, HttpExchange ex, JsonNode changes) throws Exception {
		if (!tokenUser(ex).equals(user.path("username").asText())) {
			throw error(401, "unauthorized", "a user may only change his own profile");
		}
		for (Iterator<String> it = changes.fieldNames(); it.hasNext();) {
			String key = it.next();
			if (key.matches("username|password|contacts|type|uuid|eid")) continue;
			if (changes.get(key).isNull()) user.remove(key);
			else user.set(key, changes.get(key));
		}
		save();
		ObjectNode r = mapper.createObjectNode();
		r.putArray("entities").add(entity(user));
		return new Reply(200, r);
	}

	private Reply resetPassword(ObjectNode user, JsonNode body) throws Exception {
		if (!user.path("password").asText().equals(body.path("oldPassword").asText())) {
			throw error(400, "invalid_grant", "old password is wrong");
		}
		if (body.path("newPassword").asText().isEmpty()) throw error(400, "bad_request", "newPassword is empty");
		user.put("password", body.path("newPassword").asText());
		save();
		ObjectNode r = mapper.createObjectNode();
		r.put("result", "ok");
		return new Reply(200, r);
	}

	/** The last activation code sent to a phone, as its SMS would show it. */
	public synchronized String sentCode(String phone) {
		return verifyCodes.get(phone);
	}

	/** Sends (prints) a six-digit activation code for a known user's phone. */
	private Reply verifyCode(JsonNode body) throws Reply {
		String phone = body.path("phone").asText();
		if (user(phone) == null) throw error(404, "service_resource_not_found", "no user " + phone);
		String code = String.format("%06d", new Random().nextInt(1000000));
		verifyCodes.put(phone, code);
		System.out.println("verification code for " + phone + ": " + code);
		ObjectNode r = mapper.createObjectNode();
		r.put("result", "ok");
		return new Reply(200, r);
	}

	/**
	 * Binds a device to the account: the code sent to the phone and the account's password must
	 * match. For a soft certificate (deviceType 5) the reply carries the user's PFX (CN = pinCode,
	 * password = the file name before ".pfx").
	 */
	private Reply activation(JsonNode body) throws Exception {
		String phone = body.path("phone").asText();
		ObjectNode user = user(phone);
		if (user == null || !body.path("code").asText().equals(verifyCodes.get(phone))) {
			throw error(400, "invalid_code", "verification code is wrong");
		}
		if (!user.path("password").asText().equals(body.path("password").asText())) {
			throw error(400, "invalid_grant", "invalid username or password");
		}
		verifyCodes.remove(phone);
		ObjectNode r = mapper.createObjectNode();
		r.put("result", "ok");
		if ("5".equals(body.path("deviceType").asText())) {
			File pfx = new File(filesDir, "certs/" + phone + ".pfx");
			pfx.getParentFile().mkdirs();
			KeyServer.issue(keyDataDir, user.path("pinCode").asText(phone), phone, pfx);
			r.put("softCertName", pfx.getName());
			r.put("softCert", Base64.getEncoder().encodeToString(Files.readAllBytes(pfx.toPath())));
		}
		return new Reply(200, r);
	}

	private boolean registered(String number) {
		for (JsonNode u : data.withArray("users")) {
			if (u.path("username").asText().equals(number) || u.path("mobile").asText().equals(number)) return true;
		}
		return false;
	}

	private Reply findFriends(JsonNode body) {
		ArrayNode r = mapper.createArrayNode();
		for (String n : body.path("phoneNumber").asText().split("-")) {
			if (n.isEmpty()) continue;
			ObjectNode o = r.addObject();
			o.put("number", n);
			o.put("auth", registered(n));
		}
		return new Reply(200, r);
	}

	private Reply queryUsers(JsonNode body) {
		ArrayNode r = mapper.createArrayNode();
		for (String n : body.path("smtUsers").asText().split(",")) {
			ObjectNode u = user(n.trim());
			if (u == null) continue;
			ObjectNode o = r.addObject();
			for (String k : new String[] { "username", "nick", "sex", "mobile", "signature", "voipAccount", "picture", "pinCode" }) {
				o.put(k, u.path(k).asText(""));
			}
		}
		return new Reply(200, r);
	}

	private Reply deleteContact(ObjectNode user, HttpExchange ex, String contact) throws Exception {
		if (!tokenUser(ex).equals(user.path("username").asText())) throw error(401, "unauthorized", "not your contacts");
		ArrayNode contacts = user.withArray("contacts");
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).asText().equals(contact)) {
				contacts.remove(i);
				save();
				ObjectNode r = mapper.createObjectNode();
				r.putArray("entities").add(entity(user));
				return new Reply(200, r);
			}
		}
		throw error(404, "service_resource_not_found", contact + " is not a contact of " + user.path("username").asText());
	}

	/**
	 * The file store: POST to a path ending in "/" stores the upload under a new uuid in that
	 * folder, POST to another path stores it under that name; GET reads it back, DELETE removes it.
	 */
	private Reply file(String method, String path, HttpExchange ex, byte[] body) throws Exception {
		String user = tokenUser(ex);
		if (path.contains("..") || path.contains("\\")) throw error(400, "bad_request", "bad path");
		if (method.equals("POST")) {
			byte[] content = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
			if (content == null) throw error(400, "bad_request", "Invalid file: no file part");
			String name = path.endsWith("/") ? UUID.randomUUID().toString() : path.substring(path.lastIndexOf('/') + 1);
			File f = new File(filesDir, path.endsWith("/") ? path + name : path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), content);
			ObjectNode r = mapper.createObjectNode();
			ObjectNode e = r.putArray("entities").addObject();
			e.put("uuid", name);
			e.put("type", "file");
			e.put("path", "/" + data.path("org").asText() + "/" + data.path("app").asText() + "/" + path + (path.endsWith("/") ? name : ""));
			e.put("owner", user);
			e.put("length", content.length);
			return new Reply(200, r);
		}
		File f = new File(filesDir, path);
		if (!f.isFile()) throw error(404, "service_resource_not_found", "no file " + path);
		if (method.equals("GET")) return new Reply(200, f);
		if (method.equals("DELETE")) {
			f.delete();
			ObjectNode r = mapper.createObjectNode();
			r.put("deleted", path);
			return new Reply(200, r);
		}
		throw error(405, "bad_request", method + " not allowed");
	}

	/** The content of the part named "file" of a multipart body, or the whole body of another type. */
	private static byte[] multipartFile(String contentType, byte[] body) throws IOException {
		if (contentType == null || !contentType.startsWith("multipart/")) return body.length > 0 ? body : null;
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!m.find()) return null;
		byte[] delim = ("--" + m.group(1)).getBytes("ISO-8859-1");
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int headStart = at + delim.length + 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
			int next = indexOf(body, delim, headStart);
			if (headEnd < 0 || next < 0) return null;
			String head = new String(body, headStart, headEnd - headStart, "ISO-8859-1");
			if (head.matches("(?is).*content-disposition:[^\\r\\n]*name=\"file\".*")) {
				int end = next - 2;
				byte[] out = new byte[end - (headEnd + 4)];
				System.arraycopy(body, headEnd + 4, out, 0, out.length);
				return out;
			}
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		return out.toByteArray();
	}
}
