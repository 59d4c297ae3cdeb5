// Stands in for the app's backend (HttpRestClient.BASE_URL, paths "app/...") and its update server
// (SystemConfig.UPDATEDATE_FILE_URL: update.txt and the html files it lists), which can't be had.
// Data is kept in memory; SMS and mail codes are printed on the console instead of being sent.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {

	interface H { Object run(Req r) throws Exception; }

	static class Fail extends RuntimeException {
		final int code;
		Fail(int code, String reason) { super(reason); this.code = code; }
	}

	static class Req {
		String method, path, tail, key, fileName;
		Map<String, String> q = new HashMap<>();
		JsonObject b = new JsonObject();
		byte[] file;
		JsonObject me;

		String s(String k) {
			if (q.containsKey(k)) return q.get(k);
			JsonElement e = b.get(k);
			return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}
		String s(String... ks) { for (String k : ks) if (s(k) != null && !s(k).isEmpty()) return s(k); return null; }
		int i(String k) { return num(s(k)); }
		String v(String k) { return s(k) == null ? "" : s(k); }
	}

	final HttpServer http;
	final Map<String, H> routes = new HashMap<>();
	final Map<String, Map<Integer, JsonObject>> db = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Map<String, Integer> keys = new HashMap<>();
	/** Test hook: a route ("POST app/...") mapped to the status it then fails with; a negative one drops the call unanswered. */
	public final Map<String, Integer> failing = new java.util.concurrent.ConcurrentHashMap<>();
	final Random rnd = new Random();
	int nextId = 1;

	public static StubServer start(int port) throws IOException { return new StubServer(port); }

	public int port() { return http.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

	public String updateUrl() { return baseUrl() + "update/update.txt"; }

	public void stop() { http.stop(0); }

	/** Last SMS/mail code issued for a mobile number (without area) or an email address. */
	public synchronized String lastCode(String target) { return codes.get(target.trim().toLowerCase()); }

	/** Publishes an app package of this version (update.txt then names it as versionCode, apkUrl); null withdraws it. */
	public synchronized void publishApp(String version, byte[] apk) {
		files.keySet().removeIf(f -> f.matches("app-.*\\.apk"));
		if (version != null) files.put("app-" + version + ".apk", apk);
	}

	/** Stored rows of a table (user, article, chapter, image, comment, praise, attention, follow, team, member, ...). */
	public synchronized Map<Integer, JsonObject> table(String name) { return db.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server on " + s.baseUrl());
		System.out.println("update file: " + s.updateUrl());
		if (Arrays.asList(args).contains("--sample")) s.sample();
		Thread.currentThread().join();
	}

	/** For the start: a traveller (13800000000, password sample1) with one note, stored through the server's own paths. */
	void sample() throws IOException {
		String account = "{\"userName\":\"13800000000\",\"area\":\"86\",\"password\":\"sample1\"";
		call("app/sendSMS/regist", null, account + "}");
		call("app/account/regist", null, account + ",\"nickName\":\"行者\",\"captcha\":\"" + lastCode("13800000000") + "\"}");
		String key = call("app/account/login", null, account + "}").getAsJsonObject("data").get("persistenceKey").getAsString();
		call("app/article", key, "{\"title\":\"洱海骑行\",\"content\":\"三天环湖\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");
		System.out.println("sample traveller 13800000000 / sample1 with one note");
	}

	JsonObject call(String path, String key, String json) throws IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(baseUrl() + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		if (key != null) c.setRequestProperty("persistenceKey", key);
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newFixedThreadPool(8, t -> { Thread d = new Thread(t); d.setDaemon(true); return d; }));
		http.createContext("/", this::handle);
		seed();
		account(); person(); article(); team();
		http.start();
	}

	void on(String route, H h) { for (String r : route.split("\\|")) routes.put(r.trim(), h); }

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
		try {
			if (path.startsWith("files/")) { serveFile(ex, path.substring(6)); return; }
			if (path.startsWith("update/")) { serveUpdate(ex, path.substring(7)); return; }
			Integer down = failing.get(ex.getRequestMethod() + " " + path);
			if (down != null && down < 0) { ex.close(); return; }
			if (down != null) throw new Fail(down, "服务暂时不可用");
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.path = path;
			String rq = ex.getRequestURI().getRawQuery();
			if (rq != null) form(rq, "[&?]", r.q::put);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.contains("multipart/form-data")) multipart(r, body, ct);
			else {
				String s = new String(body, StandardCharsets.UTF_8).trim();
				if (s.startsWith("{")) r.b = JsonParser.parseString(s).getAsJsonObject();
				else if (s.contains("=")) form(s, "&", r.b::addProperty);
			}
			r.key = ex.getRequestHeaders().getFirst("persistenceKey");
			H h = routes.get(r.method + " " + path);
			if (h == null && path.contains("/")) {
				h = routes.get(r.method + " " + path.substring(0, path.lastIndexOf('/')) + "/*");
				r.tail = path.substring(path.lastIndexOf('/') + 1);
			}
			if (h == null) throw new Fail(404, "no such path: " + r.method + " " + path);
			Object data;
			synchronized (this) {
				Integer uid = r.key == null ? null : keys.get(r.key);
				r.me = uid == null ? null : table("user").get(uid);
				data = h.run(r);
			}
			send(ex, 200, "application/json; charset=utf-8", o("result", 200, "data", data).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			int code = e instanceof Fail ? ((Fail) e).code : 500;
			if (code == 500) e.printStackTrace();
			send(ex, code, "application/json; charset=utf-8", o("result", code, "errorReason", code == 500 ? e.toString() : e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(b); }
	}

	static void form(String s, String sep, java.util.function.BiConsumer<String, String> put) {
		for (String p : s.split(sep)) if (!p.isEmpty()) put.accept(dec(p.replaceAll("=.*", "")), p.contains("=") ? dec(p.substring(p.indexOf('=') + 1)) : "");
	}

	static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }

	static void multipart(Req r, byte[] body, String ct) {
		String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (int at = s.indexOf(boundary); at >= 0; ) {
			int hEnd = s.indexOf("\r\n\r\n", at);
			int next = s.indexOf("\r\n" + boundary, hEnd);
			if (hEnd < 0 || next < 0) break;
			String head = s.substring(at, hEnd);
			String name = field(head, "name"), fn = field(head, "filename");
			if (fn != null || "file".equals(name)) {
				r.file = Arrays.copyOfRange(body, hEnd + 4, next);
				r.fileName = fn;
			} else if (name != null) r.b.addProperty(name, new String(body, hEnd + 4, next - hEnd - 4, StandardCharsets.UTF_8));
			at = next + 2;
		}
	}

	static String field(String head, String f) {
		int i = head.indexOf(" " + f + "=\"");
		if (i < 0) i = head.indexOf(";" + f + "=\"");
		if (i < 0) return null;
		i = head.indexOf('"', i) + 1;
		return head.substring(i, head.indexOf('"', i));
	}

	void serveFile(HttpExchange ex, String name) throws IOException {
		name = dec(name);
		if (name.contains("@")) name = name.substring(0, name.indexOf('@'));
		byte[] b;
		synchronized (this) { b = files.get(name); }
		if (b == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
		send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", b);
	}

	/** update.txt lists every file under the assets' html folder at request time; the files are served from there. */
	void serveUpdate(HttpExchange ex, String name) throws IOException {
		Path root = Paths.get(System.getProperty("zalmevik.assetsDir", "src/main/assets"), "html").toAbsolutePath().normalize();
		if (name.equals("update.txt")) {
			JsonArray list = new JsonArray();
			if (Files.isDirectory(root)) try (java.util.stream.Stream<Path> w = Files.walk(root)) {
				for (Path p : w.filter(Files::isRegularFile).sorted().toList())
					list.add(o("filename", root.relativize(p).toString().replace('\\', '/')));
			}
			JsonObject u = o("NeedUpdate", true, "UpdateFiles",
					arr(o("serverpath", baseUrl() + "update/html/", "localpath", "html/", "files", list)));
			String apk;
			synchronized (this) { apk = files.keySet().stream().filter(f -> f.matches("app-.*\\.apk")).findFirst().orElse(null); }
			if (apk != null) { u.addProperty("versionCode", apk.substring(4, apk.length() - 4)); u.addProperty("apkUrl", baseUrl() + "files/" + apk); }
			send(ex, 200, "text/plain; charset=utf-8", u.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path p = root.resolve(dec(name).replaceFirst("^html/", "")).normalize();
		if (!p.startsWith(root) || !Files.isRegularFile(p)) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
		send(ex, 200, p.toString().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", Files.readAllBytes(p));
	}

	static JsonElement j(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) { JsonArray a = new JsonArray(); for (Object x : (Collection<?>) v) a.add(j(x)); return a; }
		return new JsonPrimitive(v.toString());
	}

	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
		return o;
	}

	static JsonArray arr(Object... xs) { return (JsonArray) j(Arrays.asList(xs)); }

	static int num(String s) {
		try { return s == null || s.isEmpty() ? 0 : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	static int I(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? 0 : num(e.getAsString()); }

	static String S(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	static String time(String v) {
		if (v == null || v.isEmpty() || v.equals("null")) return now();
		v = v.replace('T', ' ');
		return !v.contains(" ") ? v + " 00:00:00" : v.length() == 16 ? v + ":00" : v;
	}

	JsonObject add(String t, JsonObject row) {
		row.addProperty("id", nextId++);
		if (!row.has("crtTime")) row.addProperty("crtTime", now());
		row.addProperty("lastUpdateTime", now());
		table(t).put(I(row, "id"), row);
		return row;
	}

	List<JsonObject> all(String t, Predicate<JsonObject> p) {
		List<JsonObject> l = new ArrayList<>(table(t).values().stream().filter(p).toList());
		Collections.reverse(l);
		return l;
	}

	static List<JsonObject> map(List<JsonObject> l, java.util.function.Function<JsonObject, JsonObject> f) { return l.stream().map(f).toList(); }

	JsonObject first(String t, Predicate<JsonObject> p) { return table(t).values().stream().filter(p).findFirst().orElse(null); }

	int count(String t, Predicate<JsonObject> p) { return (int) table(t).values().stream().filter(p).count(); }

	JsonObject get(String t, int id, String what) {
		JsonObject row = table(t).get(id);
		if (row == null) throw new Fail(404, what + "不存在");
		return row;
	}

	/** A page of 10 rows after the lastId cursor, highest id first. */
	static JsonArray page(List<JsonObject> rows, Req r) {
		int last = r.i("lastId");
		return (JsonArray) j(rows.stream().sorted(Comparator.comparingInt(x -> -I(x, "id"))).filter(x -> last <= 0 || I(x, "id") < last).limit(10).toList());
	}

	static JsonObject me(Req r) {
		if (r.me == null) throw new Fail(401, "请先登录");
		return r.me;
	}

	static int id(JsonObject o) { return I(o, "id"); }

	/** Keeps the uploaded file, served back at baseUrl/files/NAME; puts its URL and pixel size (as text) into the row. */
	JsonObject upload(JsonObject row, Req r, String url, String w, String h) {
		if (r.file == null) throw new Fail(400, "没有上传文件");
		String name = "img" + (nextId++) + (r.fileName != null && r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.')).toLowerCase() : ".jpg");
		files.put(name, r.file);
		row.addProperty(url, baseUrl() + "files/" + name);
		BufferedImage i = null;
		try { i = ImageIO.read(new ByteArrayInputStream(r.file)); } catch (IOException e) { }
		row.addProperty(w, "" + (i == null ? 0 : i.getWidth()));
		row.addProperty(h, "" + (i == null ? 0 : i.getHeight()));
		return row;
	}

	/** Copies the body's plain fields into a row, leaving out the ones the server owns. */
	static JsonObject merge(JsonObject row, JsonObject body, String... skip) {
		Set<String> no = new HashSet<>(Arrays.asList("id", "personId", "crtTime", "persistenceKey", "password"));
		no.addAll(Arrays.asList(skip));
		for (Map.Entry<String, JsonElement> e : body.entrySet()) if (!no.contains(e.getKey())) row.add(e.getKey(), e.getValue().deepCopy());
		row.addProperty("lastUpdateTime", now());
		return row;
	}

	JsonObject user(int id) { return table("user").get(id); }

	JsonObject pv(int id) {
		JsonObject u = user(id);
		if (u == null) return o("id", id, "nickName", "", "userPic", "");
		return o("id", id, "nickName", S(u, "nickName"), "name", S(u, "name"), "userPic", S(u, "userPic"), "sex", I(u, "sex"), "signature", S(u, "signature"));
	}

	JsonObject memberOf(int personId) { return first("member", m -> I(m, "personId") == personId); }

	int follow(int from, int to) {
		JsonObject f = first("follow", x -> I(x, "personId") == from && I(x, "toPersonId") == to);
		return f == null ? 0 : id(f);
	}

	JsonObject userOut(JsonObject u, JsonObject viewer) {
		int id = id(u);
		JsonObject c = u.deepCopy();
		for (String k : new String[]{"password", "deviceId"}) c.remove(k);
		if (viewer == null || id(viewer) != id) for (String k : new String[]{"mobile", "areaMobile", "area", "email", "account", "urgentMobile", "areaUrgentMobile"}) c.remove(k);
		JsonObject m = memberOf(id);
		c.add("teamId", m == null ? JsonNull.INSTANCE : m.get("teamId"));
		if (m != null) c.add("memberState", m.get("memberState")); else c.remove("memberState");
		c.addProperty("fansCount", count("follow", f -> I(f, "toPersonId") == id));
		c.addProperty("attentionPersonCount", count("follow", f -> I(f, "personId") == id));
		c.addProperty("articleCount", count("article", a -> I(a, "personId") == id));
		c.addProperty("messageCount", count("message", x -> I(x, "toPersonId") == id) + count("push", x -> I(x, "toPersonId") == id && S(x, "state").equals("WAIT")));
		c.addProperty("isAttention", viewer == null ? 0 : follow(id(viewer), id));
		all("article", a -> I(a, "personId") == id).stream().findFirst().ifPresent(a -> c.add("articleView", o("id", id(a), "title", S(a, "title"), "picPath", S(a, "picPath"))));
		return c;
	}

	/** The user object the login calls answer, with a new key or the one given (login/key). */
	JsonObject login(JsonObject u, String key) {
		if (key == null) {
			keys.put(key = UUID.randomUUID().toString().replace("-", ""), id(u));
			u.addProperty("lastLoginData", now());
		}
		JsonObject out = userOut(u, u);
		out.addProperty("persistenceKey", key);
		return out;
	}

	JsonObject byAccount(String userName, String area) {
		if (userName == null) return null;
		String n = userName.trim().toLowerCase();
		if (n.isEmpty()) return null;
		return first("user", u -> n.equals(S(u, "email").toLowerCase()) || n.equals(S(u, "mobile")) && (area == null || area(area).equals(S(u, "area"))));
	}

	static String area(String a) { return a == null ? "86" : a.replace("+", "").trim(); }

	/** A comment-type message (app/message), pointing at what was commented. */
	void message(int to, int from, int target, String content) {
		if (to > 0 && to != from) add("message", replyTo(o("toPersonId", to, "personId", from, "content", content, "personView", pv(from)), target));
	}

	/** Puts type ARTICLE/img with the article or image id of the target into the row, as Person_MessageList.toReply opens them. */
	JsonObject replyTo(JsonObject row, int target) {
		boolean img = table("image").containsKey(target);
		row.addProperty("type", img ? "img" : "ARTICLE");
		row.addProperty("itemId", img ? target : id(articleOf(target)));
		return row;
	}

	/** A reminder (app/push): state WAIT for invitations and applications answered by PUT app/push, INFO for notices. */
	JsonObject push(int from, int to, String type, int itemId, String content, String state) {
		return add("push", o("fromPersonId", from, "personId", from, "toPersonId", to, "type", type, "itemId", itemId, "content", content, "state", state, "personView", pv(from)));
	}

	String issue(Req r, boolean mail) {
		String target = target(r, mail);
		if (target == null) throw new Fail(400, mail ? "请输入邮箱" : "请输入手机号");
		String code = String.format("%06d", rnd.nextInt(1000000));
		codes.put(target.toLowerCase(), code);
		if (mail) System.out.println("Mail code for " + target + ": " + code);
		else System.out.println("SMS code for +" + area(r.s("area")) + " " + target + ": " + code);
		return target;
	}

	static String target(Req r, boolean mail) { return mail ? r.s("email", "userName") : r.s("mobile", "userName", "phone"); }

	void check(Req r, boolean mail, boolean use) {
		String t = target(r, mail), c = r.s("captcha", "code", "verifyCode");
		if (t == null || c == null || !c.equals(codes.get(t.toLowerCase()))) throw new Fail(400, "验证码错误");
		if (use) codes.remove(t.toLowerCase());
	}

	static boolean isMail(Req r) { String u = r.s("email", "userName"); return u != null && u.contains("@"); }

	void setMobile(JsonObject u, Req r) {
		String m = target(r, false), a = area(r.s("area"));
		JsonObject o = byAccount(m, a);
		if (o != null && id(o) != id(u)) throw new Fail(400, "该手机号已被绑定");
		u.addProperty("mobile", m); u.addProperty("area", a); u.addProperty("areaMobile", a);
	}

	void setEmail(JsonObject u, String email) {
		JsonObject o = byAccount(email, null);
		if (o != null && id(o) != id(u)) throw new Fail(400, "该邮箱已被绑定");
		u.addProperty("email", email);
	}

	void account() {
		on("POST app/sendSMS/regist", r -> {
			if (byAccount(target(r, false), r.s("area")) != null) throw new Fail(400, "该账号已注册");
			return o("userName", issue(r, false));
		});
		on("POST app/sendSMS/forget|POST app/sendEmail/forget", r -> {
			boolean mail = r.path.contains("Email");
			if (byAccount(target(r, mail), mail ? null : r.s("area")) == null) throw new Fail(400, "该账号未注册");
			return o("userName", issue(r, mail));
		});
		on("POST app/sendSMS/bind|POST app/sendSMS/change|POST app/sendSMS/bindNew", r -> {
			JsonObject o = byAccount(target(r, false), r.s("area"));
			if (o != null && (r.me == null || id(o) != id(r.me))) throw new Fail(400, "该手机号已被绑定");
			return o("userName", issue(r, false));
		});
		// a mail carries a code and a link; opening the link (mail/confirm) registers or binds the address
		on("POST app/sendEmail/regist|POST app/sendEmail/bind|POST app/sendEmail/change|POST app/sendEmail/bindNew", r -> {
			boolean reg = r.path.endsWith("regist");
			int pid = reg ? 0 : id(me(r));
			if (byAccount(target(r, true), null) != null) throw new Fail(400, reg ? "该账号已注册" : "该邮箱已被绑定");
			if (reg && (r.s("password") == null || r.s("password").isEmpty())) throw new Fail(400, "请输入密码");
			String email = issue(r, true);
			table("mail").values().removeIf(m -> S(m, "email").equalsIgnoreCase(email));
			add("mail", o("email", email, "password", r.s("password"), "personId", pid));
			System.out.println("Mail link for " + email + ": " + baseUrl() + "app/mail/confirm?email=" + email + "&captcha=" + codes.get(email.toLowerCase()));
			return o("email", email);
		});
		on("GET app/mail/confirm", r -> {
			JsonObject m = first("mail", x -> S(x, "email").equalsIgnoreCase(r.s("email")));
			if (m == null) throw new Fail(400, "链接已失效");
			check(r, true, true);
			table("mail").remove(id(m));
			JsonObject u = user(I(m, "personId"));
			if (u == null) u = add("user", newUser(S(m, "email"), true, S(m, "password"), S(m, "email").replaceAll("@.*", "")));
			setEmail(u, S(m, "email"));
			if (S(u, "password").isEmpty() && !S(m, "password").isEmpty()) u.addProperty("password", S(m, "password"));
			return userOut(u, u);
		});
		on("POST app/account/regist", r -> {
			boolean mail = isMail(r);
			String name = target(r, mail), pwd = r.s("password");
			if (pwd == null || pwd.isEmpty()) throw new Fail(400, "请输入密码");
			if (byAccount(name, mail ? null : r.s("area")) != null) throw new Fail(400, "该账号已注册");
			check(r, mail, true);
			JsonObject u = newUser(name, mail, pwd, r.s("nickName") != null ? r.s("nickName") : name.replaceAll("@.*", ""));
			if (!mail) u.getAsJsonObject("account").addProperty("area", area(r.s("area")));
			if (mail) u.addProperty("email", name); else setMobile(u, r);
			add("user", u);
			return userOut(u, u);
		});
		on("POST app/account/login", r -> {
			JsonObject u = byAccount(r.s("userName"), r.s("area"));
			if (u == null || !S(u, "password").equals(r.s("password"))) throw new Fail(400, "用户名或密码错误");
			return login(u, null);
		});
		on("POST app/account/login/key", r -> {
			Integer uid = keys.get(r.s("persistenceKey"));
			if (uid == null || user(uid) == null) throw new Fail(401, "登录已失效，请重新登录");
			return login(user(uid), r.s("persistenceKey"));
		});
		on("POST app/account/login/thirdParty", r -> {
			String k = r.s("thirdPartyKey"), type = r.s("type");
			if (k == null || k.isEmpty()) throw new Fail(400, "第三方登录失败");
			JsonObject b = first("binding", x -> k.equals(S(x, "thirdPartyKey")) && S(x, "type").equals(type));
			JsonObject u = b == null ? null : user(I(b, "personId"));
			if (u == null) {
				u = add("user", newUser(r.v("nickName"), false, "", r.v("nickName")));
				u.addProperty("userPic", r.v("userPic"));
				u.getAsJsonObject("account").addProperty("type", type);
				add("binding", o("personId", id(u), "type", type, "thirdPartyKey", k, "nickName", r.v("nickName")));
			}
			return login(u, null);
		});
		on("POST app/captcha/checkForgetCaptcha", r -> { check(r, isMail(r), false); return o("userName", r.s("userName")); });
		on("PUT app/account/forget", r -> {
			boolean mail = isMail(r);
			JsonObject u = byAccount(target(r, mail), mail ? null : r.s("area"));
			if (u == null) throw new Fail(400, "该账号未注册");
			check(r, mail, true);
			u.addProperty("password", r.s("password", "newPassword", "newPwd"));
			return o("id", id(u));
		});
		on("PUT app/account/updatePwd", r -> {
			JsonObject u = me(r);
			String old = r.s("oldPassword", "oldPwd");
			if (old != null && !old.equals(S(u, "password"))) throw new Fail(400, "原密码错误");
			if (r.s("newPassword", "newPwd", "password") == null) throw new Fail(400, "请输入新密码");
			u.addProperty("password", r.s("newPassword", "newPwd", "password"));
			return o("id", id(u));
		});
		on("POST app/account/bind/mobile|POST app/account/change/mobile|POST app/mobile/activateBindNew", r -> {
			JsonObject u = me(r);
			check(r, false, true);
			setMobile(u, r);
			if (r.s("password") != null && S(u, "password").isEmpty()) u.addProperty("password", r.s("password"));
			return userOut(u, u);
		});
		on("POST app/account/binding/exist", r -> {
			JsonObject third = me(r), u = byAccount(r.s("userName", "email", "mobile"), isMail(r) ? null : r.s("area"));
			if (u == null || !S(u, "password").equals(r.s("password"))) throw new Fail(400, "用户名或密码错误");
			if (id(third) != id(u)) {
				for (JsonObject b : all("binding", x -> I(x, "personId") == id(third))) b.addProperty("personId", id(u));
				table("user").remove(id(third));
			}
			keys.put(r.key, id(u));
			return login(u, null);
		});
		on("POST app/account/binding/third", r -> {
			JsonObject b = first("binding", x -> S(x, "thirdPartyKey").equals(r.s("thirdPartyKey")) && S(x, "type").equals(r.s("type")));
			if (b != null && I(b, "personId") != id(me(r))) throw new Fail(400, "该账号已关联其他用户");
			return b != null ? b : add("binding", o("personId", id(me(r)), "type", r.s("type"), "thirdPartyKey", r.s("thirdPartyKey"), "nickName", r.v("nickName")));
		});
		on("GET app/account/bindList", r -> all("binding", b -> I(b, "personId") == id(me(r))));
		on("POST app/account/binding/delete|DELETE app/account/binding/delete", r -> table("binding").remove(id(mine("binding", r, "关联"))));
		on("POST app/account/loginOut", r -> { keys.remove(r.key); return o(); });
		on("POST app/pushDevice", r -> { me(r).addProperty("deviceId", r.s("deviceId")); return o("deviceId", r.s("deviceId")); });
	}

	static JsonObject newUser(String name, boolean mail, String pwd, String nick) {
		return o("nickName", nick, "name", "", "userPic", "", "sex", 0, "signature", "", "password", pwd, "language", "zh", "isPush", true,
				"isWifi", true, "openRadar", false, "isSharePosition", false, "email", "", "mobile", "", "area", "", "areaMobile", "",
				"account", o("type", mail ? "ACCOUNT_T_002" : "ACCOUNT_T_001", "userName", name, "area", ""));
	}

	JsonObject personRow(int pid, JsonObject viewer) {
		JsonObject u = user(pid);
		JsonObject p = u == null ? pv(pid) : userOut(u, viewer);
		p.addProperty("personId", pid);
		return p;
	}

	void person() {
		on("GET app/person/info|GET app/person/detail", r -> userOut(me(r), r.me));
		on("PUT app/person|POST app/person/setting", r -> userOut(merge(me(r), r.b, "account", "mobile", "email", "area", "areaMobile", "teamId", "memberState"), r.me));
		on("POST app/person/language", r -> { me(r).addProperty("language", r.s("language")); return o("language", r.s("language")); });
		on("POST app/personPic/upload", r -> {
			JsonObject u = me(r);
			upload(u, r, "userPic", "width", "height");
			return userOut(u, u);
		});
		on("GET app/person/otherInfo", r -> userOut(get("user", r.i("id"), "用户"), r.me));
		on("GET app/person/find", r -> {
			JsonObject u = byAccount(r.s("mobile"), r.v("area").isEmpty() ? null : r.s("area")); // the phone book's numbers come with a blank area
			if (u == null) return o("id", 0, "mobile", r.s("mobile"), "area", area(r.s("area")), "areaMobile", area(r.s("area")));
			JsonObject p = personRow(id(u), r.me);
			p.addProperty("mobile", S(u, "mobile")); p.addProperty("areaMobile", S(u, "areaMobile"));
			return p;
		});
		on("GET app/person/search", r -> {
			String k = r.s("name", "keyword", "nickName", "label");
			return page(map(all("user", u -> k != null && S(u, "nickName").contains(k)), u -> personRow(id(u), r.me)), r);
		});
		on("GET app/person/recommend", r -> map(all("user", u -> r.me == null || id(u) != id(r.me) && follow(id(r.me), id(u)) == 0).stream()
				.sorted(Comparator.comparingInt(u -> -count("follow", f -> I(f, "toPersonId") == id(u)))).limit(10).toList(), u -> personRow(id(u), r.me)));
		on("POST app/attentionPerson", r -> {
			int me = id(me(r)), to = r.i("toPersonId");
			get("user", to, "用户");
			if (to == me) throw new Fail(400, "不能关注自己");
			int f = follow(me, to);
			if (f == 0) { f = id(add("follow", o("personId", me, "toPersonId", to))); push(me, to, "ATTENTION", me, S(r.me, "nickName") + " 关注了你", "INFO"); }
			return o("id", f);
		});
		on("POST app/attentionPerson/delete", r -> { table("follow").remove(follow(id(me(r)), r.i("personId"))); return o("personId", r.i("personId")); });
		on("GET app/attentionPerson/my|GET app/attentionPerson/other", r -> {
			int pid = r.path.endsWith("my") ? id(me(r)) : r.i("personId");
			return page(map(all("follow", f -> I(f, "personId") == pid), f -> personRow(I(f, "toPersonId"), r.me)), r);
		});
		on("GET app/attentionPerson/fans|GET app/attentionPerson/otherFans", r -> {
			int pid = r.path.endsWith("fans") ? id(me(r)) : r.i("personId");
			return page(map(all("follow", f -> I(f, "toPersonId") == pid), f -> personRow(I(f, "personId"), r.me)), r);
		});
		on("GET app/message", r -> page(all("message", m -> I(m, "toPersonId") == id(me(r))), r));
		on("GET app/push", r -> page(all("push", p -> I(p, "toPersonId") == id(me(r))), r));
		on("PUT app/push|POST app/push", r -> {
			JsonObject p = get("push", r.i("id"), "消息");
			if (I(p, "toPersonId") != id(me(r))) throw new Fail(403, "无权操作");
			if (S(p, "state").matches("AGREE|REFUSE")) throw new Fail(400, "该消息已处理");
			boolean agree = "true".equals(r.s("agree"));
			String type = S(p, "type");
			JsonObject tm = type.startsWith("TEAM_MESSAGE") ? table("teamMessage").get(I(p, "itemId")) : null;
			if (agree && tm != null && !tm.getAsJsonArray("sures").contains(new JsonPrimitive(id(r.me)))) tm.getAsJsonArray("sures").add(id(r.me));
			if (agree && type.equals("TEAM_INVITE")) join(id(r.me), I(p, "itemId"));
			if (agree && type.equals("TEAM_APPLY")) join(I(p, "fromPersonId"), I(p, "itemId"));
			p.addProperty("state", S(p, "state").equals("WAIT") ? agree ? "AGREE" : "REFUSE" : "READ");
			if (type.equals("TEAM_APPLY") || type.equals("TEAM_INVITE"))
				push(id(r.me), I(p, "fromPersonId"), type + (agree ? "_AGREE" : "_REFUSE"), I(p, "itemId"), S(r.me, "nickName") + (agree ? " 同意了" : " 拒绝了") + "你的" + (type.equals("TEAM_APPLY") ? "入队申请" : "邀请"), "INFO");
			return o("id", id(p), "itemId", I(p, "itemId"), "state", S(p, "state"));
		});
		on("GET app/resultPraise", r -> page(all("praise", p -> owner(I(p, "targetId")) == id(me(r)) && I(p, "personId") != id(r.me)).stream().map(p -> {
			JsonObject c = replyTo(praiseOut(p), I(p, "targetId"));
			c.addProperty("interactiveId", I(p, "targetId"));
			c.addProperty("content", S(articleOf(I(p, "targetId")), "title"));
			return c;
		}).toList(), r));
		on("GET app/question", r -> all("question", q -> true).stream().map(q -> o("id", id(q), "title", S(q, "title"))).toList());
		on("GET app/question/get", r -> get("question", r.i("id"), "问题"));
		on("GET app/consulate", r -> {
			String n = r.s("name");
			JsonObject c = first("country", x -> S(x, "name_ch").equals(n) || S(x, "name_en").equalsIgnoreCase(String.valueOf(n)));
			if (c == null) throw new Fail(404, "没有该国家的领事馆信息");
			JsonObject out = c.deepCopy();
			out.add("consulates", j(all("consulate", x -> I(x, "countryId") == id(c))));
			return out;
		});
		on("GET app/country", r -> all("country", c -> true));
		on("GET app/position", r -> all("position", p -> I(p, "personId") == id(me(r))));
		on("POST app/position", r -> {
			JsonObject p = place(r.b, merge(o("personId", id(me(r))), r.b));
			if (!p.has("address") && p.has("city")) p.addProperty("address", S(p, "city"));
			return add("position", p);
		});
		on("GET app/sharePosition", r -> all("share", s -> I(s, "personId") == id(me(r))));
		on("POST app/sharePosition", r -> {
			JsonObject u = me(r);
			String m = r.s("mobile"), a = area(r.s("area"));
			if (m == null || m.isEmpty()) throw new Fail(400, "请输入手机号");
			JsonObject to = byAccount(m, a);
			JsonObject s = add("share", o("personId", id(u), "mobile", m, "area", a, "areaMobile", a,
					"toPersonId", to == null ? 0 : id(to), "personView", to == null ? o("id", 0) : pv(id(to))));
			String link = baseUrl() + "app/personLocation/sharePerson/get?personId=" + id(u) + "&shareId=" + id(s);
			if (to != null) push(id(u), id(to), "SHARE_POSITION", id(u), S(u, "nickName") + " 向你共享了位置", "INFO");
			else System.out.println("SMS to +" + a + " " + m + ": " + S(u, "nickName") + " 向你共享了位置 " + link);
			return s;
		});
		on("GET app/personLocation/sharePerson/get", r -> {
			int pid = r.i("personId");
			JsonObject u = get("user", pid, "用户");
			boolean shared = r.me != null && id(r.me) == pid || first("share", s -> I(s, "personId") == pid
					&& (r.i("shareId") == id(s) || r.me != null && (I(s, "toPersonId") == id(r.me) || S(s, "mobile").equals(S(r.me, "mobile"))))) != null;
			if (!shared) throw new Fail(403, "对方没有向你共享位置");
			return locOut(pid, u);
		});
		on("GET app/hotLabel", r -> {
			Map<String, Integer> n = new LinkedHashMap<>();
			for (JsonObject l : table("label").values()) n.put(S(l, "name"), 0);
			for (JsonObject a : table("article").values()) for (String l : labels(a)) n.merge(l, 1, Integer::sum);
			return n.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(10).map(e -> o("name", e.getKey(), "count", e.getValue())).toList();
		});
	}

	static List<String> labels(JsonObject a) {
		String s = S(a, "label") + "," + S(a, "labels");
		return Arrays.stream(s.replaceAll("[\\[\\]\"]", "").split("[,，\\s]+")).filter(x -> !x.isEmpty()).toList();
	}

	JsonObject locOut(int pid, JsonObject u) {
		JsonObject l = table("location").get(pid);
		if (l == null) throw new Fail(404, "暂无位置信息");
		return o("id", id(l), "personId", pid, "psersonId", pid, "gpsX", S(l, "gpsX"), "gpsY", S(l, "gpsY"), "address", S(l, "address"),
				"name", S(u, "nickName"), "userPic", S(u, "userPic"), "crtTime", S(l, "lastUpdateTime"), "personView", pv(pid));
	}

	int owner(int target) {
		for (String t : new String[]{"article", "chapter", "image", "comment"}) { JsonObject x = table(t).get(target); if (x != null) return I(x, t.equals("comment") ? "author" : "personId"); }
		return 0;
	}

	JsonObject articleOf(int target) {
		JsonObject x = table("chapter").containsKey(target) ? table("chapter").get(target) : table("image").get(target);
		return table("article").getOrDefault(x == null ? target : I(x, "articleId"), new JsonObject());
	}

	int praiseOf(int target, int person) {
		JsonObject p = first("praise", x -> I(x, "targetId") == target && I(x, "personId") == person);
		return p == null ? 0 : id(p);
	}

	JsonObject praiseOut(JsonObject p) {
		int pid = I(p, "personId");
		return o("id", id(p), "personid", pid, "personId", pid, "nickName", S(pv(pid), "nickName"), "autherPic", S(pv(pid), "userPic"), "crtTime", S(p, "crtTime"));
	}

	JsonObject commentOut(JsonObject c) {
		int a = I(c, "author"), re = I(c, "replyAuthorId");
		JsonObject out = c.deepCopy();
		out.addProperty("autherPic", S(pv(a), "userPic"));
		out.addProperty("userName", S(pv(a), "nickName"));
		out.addProperty("replyPersonName", re == 0 ? "" : S(pv(re), "nickName"));
		out.add("person", pv(a));
		out.add("personView", pv(a));
		return out;
	}

	List<JsonObject> comments(int target) { return all("comment", c -> I(c, "interactiveId") == target).stream().map(this::commentOut).toList(); }

	/** Adds the counters every praisable/commentable row carries. */
	JsonObject counted(JsonObject row, JsonObject viewer) {
		int id = id(row);
		JsonObject c = row.deepCopy();
		c.addProperty("commentCount", count("comment", x -> I(x, "interactiveId") == id));
		c.addProperty("praiseCount", count("praise", x -> I(x, "targetId") == id));
		c.addProperty("isPraise", viewer == null ? 0 : praiseOf(id, id(viewer)));
		c.addProperty("interactiveId", id);
		c.add("personView", pv(I(row, "personId")));
		if (!c.has("seeCount")) c.addProperty("seeCount", 0);
		return c;
	}

	List<JsonObject> images(Predicate<JsonObject> p, JsonObject viewer) {
		List<JsonObject> l = all("image", p);
		Collections.reverse(l);
		l.sort(Comparator.comparingInt(x -> I(x, "sn")));
		return l.stream().map(x -> counted(x, viewer)).toList();
	}

	JsonObject chapterOut(JsonObject ch, JsonObject viewer) {
		JsonObject c = counted(ch, viewer);
		List<JsonObject> imgs = images(x -> I(x, "resourceId") == id(ch), viewer);
		c.add("images", j(imgs));
		c.addProperty("imageCount", imgs.size());
		return c;
	}

	List<JsonObject> chapters(int articleId, JsonObject viewer) {
		return table("chapter").values().stream().filter(c -> I(c, "articleId") == articleId).sorted(Comparator.comparing(c -> S(c, "endTime")))
				.map(c -> chapterOut(c, viewer)).toList();
	}

	JsonObject articleOut(JsonObject a, JsonObject viewer, boolean full) {
		int id = id(a);
		JsonObject c = counted(a, viewer);
		List<JsonObject> imgs = images(x -> I(x, "articleId") == id, viewer);
		if (full) c.add("articleChapterViews", j(chapters(id, viewer)));
		c.add("comments", j(comments(id)));
		c.add("images", j(imgs));
		c.addProperty("imageCount", imgs.size());
		c.addProperty("articleId", id);
		c.addProperty("articleTitle", S(a, "title"));
		c.addProperty("resourceId", id);
		JsonObject att = viewer == null ? null : first("attention", x -> I(x, "articleId") == id && I(x, "personId") == id(viewer));
		c.addProperty("isAttention", att == null ? 0 : id(att));
		if (S(a, "picPath").isEmpty() && !imgs.isEmpty()) {
			c.addProperty("picPath", S(imgs.get(0), "path"));
			c.addProperty("picWidth", S(imgs.get(0), "width"));
			c.addProperty("picHeight", S(imgs.get(0), "height"));
		}
		return c;
	}

	/** Footprint row: a chapter with at least one image, carrying its article's title. */
	JsonObject footOut(JsonObject ch, JsonObject viewer) {
		JsonObject c = chapterOut(ch, viewer);
		c.addProperty("articleTitle", S(articleOf(I(ch, "articleId")), "title"));
		c.add("comments", j(comments(id(ch)).stream().limit(3).toList()));
		return c;
	}

	List<JsonObject> foot(Predicate<JsonObject> p, Req r) {
		return all("chapter", ch -> p.test(ch) && count("image", x -> I(x, "resourceId") == id(ch)) > 0).stream().map(ch -> footOut(ch, r.me)).toList();
	}

	JsonObject mine(String t, Req r, String what) {
		JsonObject x = get(t, r.i("id"), what);
		if (I(x, "personId") != id(me(r))) throw new Fail(403, "无权操作");
		return x;
	}

	void chapterFields(JsonObject ch, JsonObject b) {
		merge(ch, b, "pictureList", "delArr", "location", "articleId", "imageCount", "images");
		if (b.has("description")) ch.addProperty("content", S(b, "description"));
		String t = b.has("createTime") ? S(b, "createTime") : b.has("endTime") ? S(b, "endTime") : S(ch, "endTime");
		ch.addProperty("endTime", time(t));
		place(b, ch);
		for (String k : new String[]{"gpsX", "gpsY", "address", "content"}) if (!ch.has(k)) ch.addProperty(k, "");
	}

	/** gpsX/gpsY/address of a place sent flat or as "location" under the names the pages and the native pickers use. */
	static JsonObject place(JsonObject b, JsonObject to) {
		JsonObject in = b.get("location") instanceof JsonObject ? b.getAsJsonObject("location") : b;
		for (String[] k : new String[][]{{"gpsX", "latitude", "lat"}, {"gpsY", "longitude", "lng", "lonng"}, {"address", "locationName", "name"}})
			for (String n : k) if (in.has(n) && !in.get(n).isJsonNull()) { to.addProperty(k[0], S(in, n)); break; }
		return to;
	}

	void deleteTarget(int id) {
		table("comment").values().removeIf(c -> I(c, "interactiveId") == id);
		table("praise").values().removeIf(p -> I(p, "targetId") == id);
	}

	void deleteChapter(JsonObject ch) {
		for (JsonObject i : all("image", x -> I(x, "resourceId") == id(ch))) { deleteTarget(id(i)); table("image").remove(id(i)); }
		deleteTarget(id(ch));
		table("chapter").remove(id(ch));
	}

	void article() {
		on("GET app/data/article", r -> page(map(all("article", a -> true), a -> articleOut(a, r.me, false)), r));
		on("GET app/data/activity", r -> table("article").values().stream().map(a -> articleOut(a, r.me, false)).filter(a -> !S(a, "picPath").isEmpty())
				.sorted(Comparator.comparingInt(a -> -I(a, "praiseCount") - I(a, "seeCount"))).limit(5)
				.map(a -> o("id", id(a), "picPath", S(a, "picPath"), "title", S(a, "title"), "personId", I(a, "personId"))).toList());
		on("GET app/articleChapter/foot", r -> page(foot(ch -> true, r), r));
		on("GET app/attention", r -> {
			int me = id(me(r));
			return page(foot(ch -> first("attention", x -> I(x, "personId") == me && I(x, "articleId") == I(ch, "articleId")) != null, r), r);
		});
		on("POST app/attention", r -> {
			int me = id(me(r)), aid = r.i("articleId");
			get("article", aid, "游记");
			JsonObject x = first("attention", a -> I(a, "articleId") == aid && I(a, "personId") == me);
			return x != null ? x : add("attention", o("articleId", aid, "personId", me));
		});
		on("POST app/attention/article", r -> { mine("attention", r, "收藏"); return table("attention").remove(r.i("id")); });
		on("GET app/attention/person|GET app/attention/other", r -> {
			int pid = r.path.endsWith("person") ? id(me(r)) : r.i("personId");
			return page(map(all("attention", x -> I(x, "personId") == pid && table("article").containsKey(I(x, "articleId"))), x -> articleOut(table("article").get(I(x, "articleId")), r.me, false)), r);
		});
		on("GET app/articleChapter/article|GET app/data/article/detail|GET app/article/itinerary", r -> {
			JsonObject a = get("article", r.i("id"), "游记");
			a.addProperty("seeCount", I(a, "seeCount") + 1);
			return articleOut(a, r.me, true);
		});
		on("GET app/comment/article", r -> {
			int id = r.i("id");
			return o("comments", page(comments(id), r), "isPraise", r.me == null ? 0 : praiseOf(id, id(r.me)), "commentCount", count("comment", c -> I(c, "interactiveId") == id));
		});
		H comment = r -> {
			int target = r.tail != null ? num(r.tail) : r.i("imageId");
			if (owner(target) == 0 && !table("article").containsKey(target) && !table("image").containsKey(target)) throw new Fail(404, "内容不存在");
			String text = r.s("content");
			if (text == null || text.trim().isEmpty()) throw new Fail(400, "评论内容不能为空");
			JsonObject c = add("comment", o("interactiveId", target, "author", id(me(r)), "personId", id(r.me), "content", text, "replyAuthorId", r.i("replyAuthorId")));
			message(owner(target), id(r.me), target, text);
			if (r.i("replyAuthorId") != owner(target)) message(r.i("replyAuthorId"), id(r.me), target, text);
			return commentOut(c);
		};
		on("POST app/comment/article/*|POST app/imageComment", comment);
		on("POST app/comment/delete|POST app/imageComment/delete", r -> {
			JsonObject c = get("comment", r.i("id"), "评论");
			if (I(c, "author") != id(me(r)) && owner(I(c, "interactiveId")) != id(r.me)) throw new Fail(403, "无权操作");
			return table("comment").remove(id(c));
		});
		on("GET app/praise/article", r -> all("praise", p -> I(p, "targetId") == r.i("id")).stream().map(this::praiseOut).toList());
		H praise = r -> {
			int target = r.tail != null ? num(r.tail) : r.i("imageId"), me = id(me(r));
			if (owner(target) == 0 && !table("article").containsKey(target)) throw new Fail(404, "内容不存在");
			int p = praiseOf(target, me);
			if (p == 0) {
				p = id(add("praise", o("targetId", target, "personId", me)));
			}
			return o("id", p, "praiseCount", count("praise", x -> I(x, "targetId") == target));
		};
		on("POST app/praise/article/*|POST app/imagePraise", praise);
		on("POST app/praise/article|DELETE app/imagePraise", r -> { mine("praise", r, "点赞"); return table("praise").remove(r.i("id")); });
		on("GET app/articleChapter/image", r -> {
			JsonObject i = get("image", r.i("id"), "图片");
			JsonObject viewer = r.me != null ? r.me : user(r.i("personId"));
			JsonObject c = counted(i, viewer);
			c.add("comments", j(comments(id(i))));
			return c;
		});
		on("GET app/image/article", r -> images(x -> I(x, "articleId") == r.i("id"), r.me));
		on("GET app/article/my|GET app/article/table|GET app/article/other|GET app/article/otherTable", r -> {
			int pid = r.path.endsWith("my") || r.path.endsWith("table") ? id(me(r)) : r.i("personId");
			return page(map(all("article", a -> I(a, "personId") == pid), a -> articleOut(a, r.me, r.path.contains("able"))), r);
		});
		on("GET app/article/choose", r -> all("article", a -> I(a, "personId") == id(me(r))).stream()
				.map(a -> o("id", id(a), "title", S(a, "title"), "picPath", S(articleOut(a, r.me, false), "picPath"), "startTime", S(a, "startTime"), "endTime", S(a, "endTime"))).toList());
		on("GET app/article/label|GET app/article/search", r -> {
			String k = r.s("name", "label", "keyword", "key");
			boolean label = r.path.endsWith("label");
			return page(all("article", a -> k != null && (label ? labels(a).contains(k) : (S(a, "title") + S(a, "content") + S(a, "address")).contains(k)))
					.stream().map(a -> articleOut(a, r.me, false)).toList(), r);
		});
		on("POST app/article", r -> {
			JsonObject a = o("personId", id(me(r)), "title", "", "content", "", "picPath", "", "address", "", "state", "ARTICLE_S_001", "seeCount", 0);
			articleFields(a, r.b);
			return articleOut(add("article", a), r.me, true);
		});
		on("PUT app/article", r -> articleOut(articleFields(mine("article", r, "游记"), r.b), r.me, true));
		on("POST app/article/upload", r -> upload(mine("article", r, "游记"), r, "picPath", "picWidth", "picHeight"));
		on("POST app/article/delete", r -> {
			JsonObject a = mine("article", r, "游记");
			for (JsonObject ch : all("chapter", c -> I(c, "articleId") == id(a))) deleteChapter(ch);
			deleteTarget(id(a));
			table("attention").values().removeIf(x -> I(x, "articleId") == id(a));
			return table("article").remove(id(a));
		});
		on("POST app/articleChapter", r -> {
			JsonObject a = get("article", num(r.s("articleId")), "游记");
			if (I(a, "personId") != id(me(r))) throw new Fail(403, "无权操作");
			JsonObject ch = o("articleId", id(a), "personId", id(r.me));
			chapterFields(ch, r.b);
			return chapterOut(add("chapter", ch), r.me);
		});
		on("PUT app/articleChapter", r -> {
			JsonObject ch = mine("chapter", r, "记录");
			chapterFields(ch, r.b);
			for (String d : S(r.b, "delArr").replaceAll("[\\[\\]\"]", "").split(",")) {
				JsonObject i = table("image").get(num(d));
				if (i != null && I(i, "resourceId") == id(ch)) { deleteTarget(id(i)); table("image").remove(id(i)); }
			}
			return chapterOut(ch, r.me);
		});
		on("POST app/articleChapter/upload", r -> {
			JsonObject ch = mine("chapter", r, "记录");
			JsonObject i = upload(o("resourceId", id(ch), "articleId", I(ch, "articleId"), "personId", id(r.me),
					"sn", r.q.containsKey("sn") ? r.i("sn") : count("image", x -> I(x, "resourceId") == id(ch))), r, "path", "width", "height");
			i.addProperty("name", S(i, "path").replaceAll(".*/", ""));
			add("image", i);
			return counted(i, r.me);
		});
		on("POST app/articleChapter/delete", r -> { JsonObject ch = mine("chapter", r, "记录"); deleteChapter(ch); return o("id", id(ch)); });
		on("GET app/articleChapter/near", r -> {
			double x = num1(r.s("gpsX")), y = num1(r.s("gpsY")), d = r.s("distance") == null ? 5000 : num1(r.s("distance"));
			return all("chapter", ch -> !S(ch, "gpsX").isEmpty() && dist(x, y, num1(S(ch, "gpsX")), num1(S(ch, "gpsY"))) <= d).stream().map(ch -> footOut(ch, r.me)).toList();
		});
	}

	JsonObject articleFields(JsonObject a, JsonObject b) {
		merge(a, b, "picPath", "seeCount", "articleChapterViews", "comments", "images");
		if (S(b, "url").startsWith("http")) a.addProperty("picPath", S(b, "url"));
		a.addProperty("startTime", time(S(a, "startTime")));
		a.addProperty("endTime", time(S(a, "endTime")));
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			long ms = f.parse(S(a, "endTime")).getTime() - f.parse(S(a, "startTime")).getTime();
			if (!b.has("days")) a.addProperty("days", Math.max(1, ms / 86400000L + 1));
		} catch (Exception e) { a.addProperty("days", 1); }
		return a;
	}

	static double num1(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }

	/** Metres between two (lat, lon) pairs. */
	static double dist(double la1, double lo1, double la2, double lo2) {
		double p = Math.PI / 180, a = Math.sin((la2 - la1) * p / 2), b = Math.sin((lo2 - lo1) * p / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(la1 * p) * Math.cos(la2 * p) * b * b));
	}

	JsonObject myTeam(Req r, boolean leader) {
		JsonObject m = memberOf(id(me(r)));
		int tid = r.i("teamId") > 0 ? r.i("teamId") : r.i("id") > 0 ? r.i("id") : m == null ? 0 : I(m, "teamId"); // AddMember_phone sends -1 for "my team"
		JsonObject t = get("team", tid, "该团"); // the app's team screens react to these two texts
		if (m == null || I(m, "teamId") != tid) throw new Fail(403, "您已经不在该团中");
		if (leader && !S(m, "memberState").equals("MEMBER_S_001")) throw new Fail(403, "只有领队可以操作");
		return t;
	}

	/** A row of a team's table (gathering point, team message) that the caller's team owns. */
	JsonObject teamRow(Req r, String t, String what, boolean leader) {
		JsonObject g = get(t, r.i("id"), what);
		r.q.put("teamId", S(g, "teamId"));
		myTeam(r, leader);
		return g;
	}

	void join(int pid, int tid) {
		get("team", tid, "队伍");
		JsonObject m = memberOf(pid);
		if (m != null && I(m, "teamId") == tid) return;
		if (m != null) throw new Fail(400, "已经加入了其他队伍");
		add("member", o("teamId", tid, "personId", pid, "memberState", "MEMBER_S_002"));
	}

	List<JsonObject> members(int tid) {
		List<JsonObject> l = all("member", m -> I(m, "teamId") == tid);
		Collections.reverse(l);
		l.sort(Comparator.comparing(m -> S(m, "memberState")));
		return l.stream().map(m -> {
			int pid = I(m, "personId");
			JsonObject u = user(pid), c = m.deepCopy(), p = pv(pid);
			for (String k : new String[]{"nickName", "userPic", "name", "sex"}) c.add(k, p.get(k));
			for (String k : new String[]{"mobile", "areaMobile", "urgentMobile", "areaUrgentMobile"}) c.addProperty(k, u == null ? "" : S(u, k));
			c.add("personView", p);
			JsonObject l2 = table("location").get(pid);
			c.add("location", l2 == null ? JsonNull.INSTANCE : o("gpsX", S(l2, "gpsX"), "gpsY", S(l2, "gpsY"), "address", S(l2, "address"), "crtTime", S(l2, "lastUpdateTime")));
			return c;
		}).toList();
	}

	JsonObject teamOut(JsonObject t, boolean full) {
		JsonObject c = t.deepCopy();
		int leader = I(t, "leaderId");
		c.addProperty("leader", S(pv(leader), "nickName"));
		c.addProperty("teamName", S(t, "name"));
		c.addProperty("userPic", S(pv(leader), "userPic"));
		if (full) {
			c.add("members", j(members(id(t))));
			c.add("gatherPoints", j(all("gatherPoint", g -> I(g, "teamId") == id(t))));
		}
		return c;
	}

	JsonObject pointFields(JsonObject g, JsonObject b) {
		merge(g, b, "teamId", "location");
		g.add("location", place(b, g.get("location") instanceof JsonObject ? g.getAsJsonObject("location") : new JsonObject()));
		g.addProperty("gatherTime", time(S(g, "gatherTime")));
		return g;
	}

	JsonObject teamMsgOut(JsonObject m, JsonObject viewer) {
		JsonObject c = m.deepCopy();
		JsonArray read = m.getAsJsonArray("reads"), sure = m.getAsJsonArray("sures");
		c.addProperty("readCount", read.size());
		c.addProperty("sureCount", sure.size());
		c.addProperty("isRead", viewer != null && read.contains(new JsonPrimitive(id(viewer))));
		c.addProperty("isSure", viewer != null && sure.contains(new JsonPrimitive(id(viewer))));
		c.add("personView", pv(I(m, "personId")));
		JsonArray ms = new JsonArray(); // the team's members but the author, each with whether he read and confirmed it
		for (JsonObject p : members(I(m, "teamId"))) if (I(p, "personId") != I(m, "personId")) {
			p.addProperty("isRead", read.contains(p.get("personId")));
			p.addProperty("isSure", sure.contains(p.get("personId")));
			ms.add(p);
		}
		c.add("members", ms);
		return c;
	}

	void team() {
		on("POST app/team", r -> {
			JsonObject u = me(r);
			if (memberOf(id(u)) != null) throw new Fail(400, "已经加入了其他队伍");
			String name = r.s("name");
			if (name == null || name.trim().isEmpty()) throw new Fail(400, "请输入队伍名称");
			JsonObject t = merge(o("leaderId", id(u), "picPath", "", "width", "0", "height", "0"), r.b, "leaderId", "members");
			t.addProperty("startTime", time(S(t, "startTime")));
			if (!t.has("days")) t.addProperty("days", 1);
			add("team", t);
			add("member", o("teamId", id(t), "personId", id(u), "memberState", "MEMBER_S_001"));
			return teamOut(t, true);
		});
		on("PUT app/team", r -> {
			JsonObject t = merge(myTeam(r, true), r.b, "leaderId", "members", "picPath");
			t.addProperty("startTime", time(S(t, "startTime")));
			return teamOut(t, true);
		});
		on("POST app/team/upload", r -> teamOut(upload(myTeam(r, true), r, "picPath", "width", "height"), false));
		on("GET app/team/info", r -> teamOut(myTeam(r, false), true));
		on("GET app/team/detail", r -> teamOut(get("team", r.i("id"), "队伍"), true));
		on("GET app/team/search", r -> {
			String n = r.v("name");
			return map(all("team", t -> S(t, "name").contains(n)), t -> teamOut(t, false));
		});
		on("POST app/team/apply", r -> {
			JsonObject t = get("team", r.i("id"), "队伍"), u = me(r);
			if (memberOf(id(u)) != null) throw new Fail(400, "已经加入了队伍");
			if ("SEARCH_APPLY".equals(r.s("type"))) {
				if (first("push", p -> S(p, "type").equals("TEAM_APPLY") && I(p, "fromPersonId") == id(u) && I(p, "itemId") == id(t) && S(p, "state").equals("WAIT")) == null)
					push(id(u), I(t, "leaderId"), "TEAM_APPLY", id(t), S(u, "nickName") + " 申请加入队伍 " + S(t, "name"), "WAIT");
				return o("id", id(t), "state", "WAIT");
			}
			join(id(u), id(t));
			return teamOut(t, false);
		});
		on("POST app/team/dismiss", r -> {
			JsonObject t = myTeam(r, true);
			for (JsonObject m : all("member", m -> I(m, "teamId") == id(t))) {
				if (I(m, "personId") != I(t, "leaderId")) push(id(r.me), I(m, "personId"), "TEAM_DISMISS", id(t), "队伍 " + S(t, "name") + " 已解散", "INFO");
				table("member").remove(id(m));
			}
			for (String x : new String[]{"gatherPoint", "teamMessage"}) table(x).values().removeIf(g -> I(g, "teamId") == id(t));
			return table("team").remove(id(t));
		});
		on("POST app/team/signOut", r -> {
			JsonObject t = myTeam(r, false), m = memberOf(id(r.me));
			if (S(m, "memberState").equals("MEMBER_S_001")) throw new Fail(400, "领队不能退出队伍，请解散队伍");
			table("member").remove(id(m));
			push(id(r.me), I(t, "leaderId"), "TEAM_SIGNOUT", id(t), S(r.me, "nickName") + " 退出了队伍", "INFO");
			return o("id", id(t));
		});
		on("POST app/team/invite", r -> {
			JsonObject t = myTeam(r, false);
			List<Integer> sent = new ArrayList<>();
			List<JsonObject> people = new ArrayList<>();
			for (String p : String.valueOf(r.s("personIds")).split(",")) if (user(num(p)) != null) people.add(user(num(p)));
			String[] ms = r.s("mobiles") == null ? new String[0] : r.s("mobiles").split(","), as = String.valueOf(r.s("areas")).split(",");
			for (int i = 0; i < ms.length; i++) {
				String a = area(i < as.length ? as[i] : "86"), m = ms[i].trim();
				JsonObject u = byAccount(m, a);
				if (u != null) people.add(u);
				else if (!m.isEmpty()) System.out.println("SMS to +" + a + " " + m + ": " + S(r.me, "nickName") + " 邀请你加入队伍 " + S(t, "name") + " " + baseUrl());
			}
			for (JsonObject u : people) {
				JsonObject m = memberOf(id(u));
				if (m != null && I(m, "teamId") == id(t) || sent.contains(id(u))) continue;
				push(id(r.me), id(u), "TEAM_INVITE", id(t), S(r.me, "nickName") + " 邀请你加入队伍 " + S(t, "name"), "WAIT");
				sent.add(id(u));
			}
			return o("id", id(t), "personIds", j(sent));
		});
		on("POST app/member/delete", r -> {
			JsonObject me = memberOf(id(me(r)));
			JsonObject m = table("member").get(r.i("id"));
			if (m == null && me != null) m = first("member", x -> I(x, "personId") == r.i("id") && I(x, "teamId") == I(me, "teamId"));
			if (m == null) throw new Fail(404, "队员不存在");
			if (me == null || I(me, "teamId") != I(m, "teamId") || !S(me, "memberState").equals("MEMBER_S_001")) throw new Fail(403, "只有领队可以操作");
			if (id(m) == id(me)) throw new Fail(400, "不能删除领队");
			table("member").remove(id(m));
			push(id(r.me), I(m, "personId"), "TEAM_REMOVED", I(m, "teamId"), "你已被移出队伍", "INFO");
			return o("id", id(m));
		});
		on("GET app/gatherPoint", r -> teamRow(r, "gatherPoint", "集合点", false));
		on("POST app/gatherPoint", r -> {
			JsonObject t = myTeam(r, true);
			JsonObject g = add("gatherPoint", pointFields(o("teamId", id(t), "personId", id(r.me)), r.b));
			for (JsonObject m : all("member", m -> I(m, "teamId") == id(t) && I(m, "personId") != id(r.me)))
				push(id(r.me), I(m, "personId"), "GATHER_POINT", id(g), "新的集合点: " + S(g.getAsJsonObject("location"), "address") + " " + S(g, "gatherTime"), "INFO");
			return g;
		});
		on("PUT app/gatherPoint", r -> pointFields(teamRow(r, "gatherPoint", "集合点", true), r.b));
		on("POST app/gatherPoint/delete", r -> table("gatherPoint").remove(id(teamRow(r, "gatherPoint", "集合点", true))));
		on("GET app/teamMessage", r -> { JsonObject t = myTeam(r, false); return page(all("teamMessage", m -> I(m, "teamId") == id(t)).stream().map(m -> teamMsgOut(m, r.me)).toList(), r); });
		on("POST app/teamMessage", r -> {
			JsonObject t = myTeam(r, false);
			JsonObject m = add("teamMessage", merge(o("teamId", id(t), "personId", id(r.me), "reads", new JsonArray(), "sures", new JsonArray()), r.b, "teamId", "reads", "sures"));
			for (JsonObject x : all("member", x -> I(x, "teamId") == id(t) && I(x, "personId") != id(r.me)))
				push(id(r.me), I(x, "personId"), "TEAM_MESSAGE", id(m), S(m, "content"), "INFO");
			return teamMsgOut(m, r.me);
		});
		H mark = r -> {
			JsonObject m = teamRow(r, "teamMessage", "消息", false);
			JsonArray l = m.getAsJsonArray(r.path.endsWith("read") ? "reads" : "sures");
			if (!l.contains(new JsonPrimitive(id(r.me)))) l.add(id(r.me));
			return teamMsgOut(m, r.me);
		};
		on("POST app/teamMessage/read|POST app/teamMessage/sure", mark);
		on("POST app/teamMessage/remind|POST app/teamMessage/remindAll", r -> {
			JsonObject m = teamRow(r, "teamMessage", "消息", true);
			JsonArray sure = m.getAsJsonArray("sures");
			List<Integer> to = new ArrayList<>();
			for (JsonObject x : all("member", x -> I(x, "teamId") == I(m, "teamId") && I(x, "personId") != id(r.me)))
				if ((r.path.endsWith("All") || I(x, "personId") == r.i("toPersonId")) && !sure.contains(new JsonPrimitive(I(x, "personId")))) to.add(I(x, "personId"));
			for (int p : to) push(id(r.me), p, "TEAM_MESSAGE_REMIND", id(m), "请确认队伍消息: " + S(m, "content"), "INFO");
			return o("id", id(m), "personIds", j(to));
		});
		on("GET app/personLocation", r -> {
			JsonObject t = myTeam(r, false);
			List<JsonObject> locs = new ArrayList<>();
			for (JsonObject m : all("member", m -> I(m, "teamId") == id(t)))
				if (table("location").containsKey(I(m, "personId"))) locs.add(locOut(I(m, "personId"), user(I(m, "personId"))));
			return o("personLocations", j(locs), "gatherPoints", j(all("gatherPoint", g -> I(g, "teamId") == id(t))), "leaderId", I(t, "leaderId"));
		});
		on("POST app/personLocation", r -> {
			int me = id(me(r));
			JsonObject l = table("location").computeIfAbsent(me, k -> o("id", k, "personId", k));
			l.addProperty("gpsX", r.s("gpsX")); l.addProperty("gpsY", r.s("gpsY"));
			l.addProperty("address", r.v("address"));
			l.addProperty("lastUpdateTime", now());
			return o("personId", me);
		});
		on("GET app/personLocation/person/get", r -> {
			int pid = r.i("personId");
			JsonObject mm = memberOf(id(me(r))), pm = memberOf(pid);
			if (pid != id(r.me) && (mm == null || pm == null || I(mm, "teamId") != I(pm, "teamId"))) throw new Fail(403, "对方不是你的队友");
			return locOut(pid, get("user", pid, "用户"));
		});
		on("GET app/personLocation/near", r -> {
			JsonObject u = me(r);
			u.addProperty("openRadar", true);
			JsonObject mine = table("location").get(id(u));
			List<JsonObject> near = new ArrayList<>();
			if (mine != null) for (JsonObject l : table("location").values()) {
				int pid = I(l, "personId");
				JsonObject o = user(pid);
				if (pid == id(u) || o == null || !o.has("openRadar") || !o.get("openRadar").getAsBoolean()) continue;
				double d = dist(num1(S(mine, "gpsX")), num1(S(mine, "gpsY")), num1(S(l, "gpsX")), num1(S(l, "gpsY")));
				if (d > 5000) continue;
				JsonObject x = locOut(pid, o);
				x.addProperty("distance", (int) d);
				JsonObject m = memberOf(pid);
				x.add("teamId", m == null ? JsonNull.INSTANCE : m.get("teamId"));
				near.add(x);
			}
			near.sort(Comparator.comparingInt(x -> I(x, "distance")));
			List<JsonObject> invites = map(all("push", p -> I(p, "toPersonId") == id(u) && S(p, "type").equals("TEAM_INVITE") && S(p, "state").equals("WAIT")), p -> {
				JsonObject c = p.deepCopy();
				c.addProperty("teamName", S(table("team").getOrDefault(I(p, "itemId"), new JsonObject()), "name"));
				return c;
			});
			return o("personLocations", j(near), "pushes", j(invites));
		});
		on("POST app/personLocation/closeRadar", r -> { me(r).addProperty("openRadar", false); return o("openRadar", false); });
	}

	void seed() {
		String[][] cs = {{"日本", "Japan", "81", "110", "119"}, {"泰国", "Thailand", "66", "191", "1669"}, {"法国", "France", "33", "17", "15"}, {"中国", "China", "86", "110", "120"}};
		for (String[] x : cs) {
			JsonObject c = add("country", o("name_ch", x[0], "name_en", x[1], "zoneCode", x[2], "alarm", x[3], "sos", x[4]));
			if (!x[2].equals("86")) add("consulate", o("countryId", id(c), "name", "中国驻" + x[0] + "大使馆（示例）", "mobile", "+" + x[2] + "-0-0000-0000"));
		}
		add("question", o("title", "如何创建游记？", "content", "在“记录”页点击“创建游记”，填写标题、时间并选择封面即可。"));
		add("question", o("title", "如何加入队伍？", "content", "在“队伍”页搜索队伍名称申请加入，或扫描领队的二维码。"));
		for (String l : new String[]{"美食", "自驾", "海岛"}) add("label", o("name", l));
	}
}
