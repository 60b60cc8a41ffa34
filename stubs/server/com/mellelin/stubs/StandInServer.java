/*
 * Stand-in for the app's remote services: the tile map services, the token (sign-in) service,
 * the place-name search service and the feature update service. It runs in-process on loopback
 * for the tests and the start command; the JVM's HTTP proxy is pointed at it, so the app's plain
 * http:// URLs reach it unchanged. Place names come from /gazetteer.csv on the class path.
 */
package com.mellelin.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final String MAP_HOST = "maps.example", SEARCH_HOST = "www.mapservice.example", UPDATE_HOST = "maps.example:83";
	public static final String TOKEN_URL = "http://maps.example/iMap/iMapServer/DefaultRest/services/gettoken";
	public static final List<String> TILE_SERVICES = List.of("scmobile_dlg", "scmobile_dom", "sctilemap_dom_dlg");
	public static final double XMIN = 96.8064823, YMIN = 25.68096106, XMAX = 109.1252279, YMAX = 34.75215408;
	public static final double ORIGIN_X = 96.0, ORIGIN_Y = 35.0;
	public static final int TILE_SIZE = 256, DPI = 96, MIN_LEVEL = 3, MAX_LEVEL = 12, FIRST_FEATURE_ID = 1001;
	public static final double LEVEL3_RESOLUTION = 0.09427412460144073, METERS_PER_DEGREE = 111319.49079327357;
	/** Resolution and scale by level (index = level; 0..2 unused). */
	public static final double[] RESOLUTIONS = new double[MAX_LEVEL + 1], SCALES = new double[MAX_LEVEL + 1];
	/** gettileinfo's FromDate: 2026-01-01T00:00:00Z. */
	public static final long FROM_DATE_MILLIS = 1767225600000L;
	public static final double EARTH_RADIUS = 6371000;

	private static final String MAP_PREFIX = "/imap/imapserver/defaultrest/services/";
	private static final String SEARCH_PREFIX = "/imap/imapserver/defaultrest/services/newscnamesearch/";
	private static final String UPDATE_PATH = "/defaultrest/updateservices/dynamicmap_diming/updatedata";
	private static final String JSON = "application/json; charset=utf-8";
	/** 3x5 glyphs for 0-9 and '/', row by row. */
	private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
			"001001010100100"};
	private static final SecureRandom RANDOM = new SecureRandom();
	private static StandInServer running;
	private static List<String[]> gazetteer;

	static {
		System.setProperty("java.awt.headless", "true");
		for (int l = MIN_LEVEL; l <= MAX_LEVEL; l++) {
			RESOLUTIONS[l] = LEVEL3_RESOLUTION / (1 << (l - MIN_LEVEL));
			SCALES[l] = RESOLUTIONS[l] * METERS_PER_DEGREE * DPI / 0.0254;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, AtomicInteger> tileCounts = new ConcurrentHashMap<>();
	private final List<String> tileLog = new CopyOnWriteArrayList<>();
	private final Map<String, JSONObject> features = new LinkedHashMap<>(); // guarded by itself, as is nextId
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private int nextId = FIRST_FEATURE_ID;

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in (once) and points the JVM's HTTP proxy at it. */
	public static synchronized StandInServer start() {
		if (running != null) return running;
		try {
			running = new StandInServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return running;
	}

	/** Stops it; the proxy properties stay, so requests then fail as if no service were reachable. */
	public synchronized void stop() {
		synchronized (StandInServer.class) {
			if (running == this) running = null;
		}
		server.stop(0);
		executor.shutdownNow();
	}

	public int tileRequests(String service) {
		AtomicInteger n = tileCounts.get(service);
		return n == null ? 0 : n.get();
	}

	/** Answered tiles as "service/level/row/col", in order. */
	public List<String> tileRequestLog() {
		return new ArrayList<>(tileLog);
	}

	public Map<String, JSONObject> features() {
		synchronized (features) {
			return new LinkedHashMap<>(features);
		}
	}

	public Map<String, byte[]> images() {
		return new HashMap<>(images);
	}

	/** Rows of /gazetteer.csv without the header: id,x,y,name,type,region,county,phone,address. */
	public static synchronized List<String[]> gazetteer() {
		if (gazetteer == null) {
			List<String[]> rows = new ArrayList<>();
			try (InputStream in = StandInServer.class.getResourceAsStream("/gazetteer.csv")) {
				if (in == null) throw new IllegalStateException("/gazetteer.csv is not on the class path");
				BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF_8));
				r.readLine();
				for (String line; (line = r.readLine()) != null; ) {
					if (line.isBlank()) continue;
					String[] f = line.split(",", -1);
					if (f.length < 9) throw new IllegalStateException("bad gazetteer row: " + line);
					rows.add(f);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			gazetteer = Collections.unmodifiableList(rows);
		}
		return gazetteer;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = ex.getRequestURI().getHost() + (ex.getRequestURI().getPort() < 0 ? "" : ":" + ex.getRequestURI().getPort());
			host = host.toLowerCase(Locale.ROOT);
			if (host.endsWith(":80")) host = host.substring(0, host.length() - 3);
			String path = ex.getRequestURI().getRawPath(), lp = path == null ? "" : path.toLowerCase(Locale.ROOT);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (host.equals(MAP_HOST) && lp.startsWith(MAP_PREFIX)) mapService(ex, path.substring(MAP_PREFIX.length()), q);
			else if (host.equals(SEARCH_HOST) && lp.startsWith(SEARCH_PREFIX)) search(ex, lp.substring(SEARCH_PREFIX.length()), q);
			else if (host.equals(UPDATE_HOST) && lp.equals(UPDATE_PATH) && ex.getRequestMethod().equals("POST")) update(ex, q);
			else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
		} catch (Exception e) {
			if (ex.getResponseCode() < 0) send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private void mapService(HttpExchange ex, String rest, Map<String, String> q) throws Exception {
		String[] p = rest.split("/");
		if (p.length == 1 && p[0].equalsIgnoreCase("gettoken")) {
			byte[] b = new byte[16];
			RANDOM.nextBytes(b);
			// Any request gets a fresh random token, and no query parameter is read, so no
			// credentials are checked. The real sign-in service checks the user's credentials
			// before it issues a token.
			ok(ex, new JSONObject().put("token", HexFormat.of().formatHex(b)));
		} else if (p.length == 2 && TILE_SERVICES.contains(p[0]) && p[1].equalsIgnoreCase("mapserver")) {
			JSONArray lods = new JSONArray();
			for (int l = MIN_LEVEL; l <= MAX_LEVEL; l++)
				lods.put(new JSONObject().put("level", l).put("scale", SCALES[l]).put("resolution", RESOLUTIONS[l]));
			JSONObject cache = new JSONObject().put("tileOrigin", new JSONObject().put("x", ORIGIN_X).put("y", ORIGIN_Y))
					.put("tileRows", TILE_SIZE).put("tileCols", TILE_SIZE).put("dpi", DPI).put("LODInfos", lods);
			ok(ex, new JSONObject().put("MapName", p[0]).put("fullExtent", extent()).put("initialExtent", extent())
					.put("tileMapCacheInfo", cache));
		} else if (p.length == 2 && TILE_SERVICES.contains(p[0]) && p[1].equalsIgnoreCase("gettileinfo")) {
			int level = intOr(q.get("level"), -1);
			if (level < MIN_LEVEL || level > MAX_LEVEL) send(ex, 404, JSON, json(new JSONObject().put("success", false).put("message", "no such level")));
			else ok(ex, new JSONObject().put("FromDate", "/Date(" + FROM_DATE_MILLIS + ")/"));
		} else if (p.length == 5 && TILE_SERVICES.contains(p[0]) && p[1].equalsIgnoreCase("tile")) {
			int l = intOr(p[2], -1), r = intOr(p[3], -1), c = intOr(p[4], -1);
			if (l < MIN_LEVEL || l > MAX_LEVEL || r < 0 || c < 0) {
				send(ex, 404, "text/plain; charset=utf-8", "no such tile".getBytes(UTF_8));
				return;
			}
			byte[] png = tile(p[0], l + "/" + r + "/" + c);
			tileCounts.computeIfAbsent(p[0], k -> new AtomicInteger()).incrementAndGet();
			tileLog.add(p[0] + "/" + l + "/" + r + "/" + c);
			send(ex, 200, "image/png", png);
		} else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
	}

	private static JSONObject extent() throws JSONException {
		return new JSONObject().put("xmin", XMIN).put("ymin", YMIN).put("xmax", XMAX).put("ymax", YMAX);
	}

	/** A plain tile in the service's colour with its "level/row/col" drawn in 3x5 glyphs scaled 4x (no AWT fonts). */
	static byte[] tile(String service, String text) throws IOException {
		// Each tile here is a flat colour chosen by service, with its level/row/col drawn on it,
		// in place of the map imagery that the real tile services return.
		int bg = 0xFFF5F0DC, fg = 0xFF303030, s = 4;
		if (service.equals("scmobile_dom")) { bg = 0xFF6B8E5A; fg = 0xFFFFFFFF; }
		if (service.equals("sctilemap_dom_dlg")) { bg = 0x40FF0000; fg = 0xFF800000; }
		BufferedImage img = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
		fill(img, 0, 0, TILE_SIZE, TILE_SIZE, bg);
		if (service.equals("sctilemap_dom_dlg")) {
			fill(img, 0, 0, TILE_SIZE, 2, fg);
			fill(img, 0, TILE_SIZE - 2, TILE_SIZE, 2, fg);
			fill(img, 0, 0, 2, TILE_SIZE, fg);
			fill(img, TILE_SIZE - 2, 0, 2, TILE_SIZE, fg);
		}
		int x = (TILE_SIZE - (text.length() * 4 - 1) * s) / 2, y = (TILE_SIZE - 5 * s) / 2;
		for (char ch : text.toCharArray()) {
			String g = GLYPHS[ch == '/' ? 10 : ch - '0'];
			for (int i = 0; i < 15; i++) if (g.charAt(i) == '1') fill(img, x + i % 3 * s, y + i / 3 * s, s, s, fg);
			x += 4 * s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
		for (int j = Math.max(0, y); j < Math.min(img.getHeight(), y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(img.getWidth(), x + w); i++) img.setRGB(i, j, argb);
	}

	private void search(HttpExchange ex, String method, Map<String, String> q) throws Exception {
		boolean buffer = method.startsWith("buffer"), count = method.endsWith("count");
		if (!List.of("search", "searchcount", "buffersearch", "buffersearchcount").contains(method)) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
			return;
		}
		String key = q.getOrDefault("keyname", ""), type = q.getOrDefault("typecode", "");
		String region = q.getOrDefault("diqukey", ""), county = q.getOrDefault("quxiankey", "");
		List<String[]> hits = new ArrayList<>();
		int start, stop;
		try {
			double cx = buffer ? num(q, "centerx") : 0, cy = buffer ? num(q, "centery") : 0, radius = buffer ? num(q, "radius") : 0;
			for (String[] r : gazetteer()) {
				if (!r[3].contains(key) || !type.isEmpty() && !type.equals(r[4])) continue;
				if (buffer ? distance(cx, cy, r) <= radius : (region.isEmpty() || region.equals(r[5])) && (county.isEmpty() || county.equals(r[6])))
					hits.add(r);
			}
			if (buffer) hits.sort(Comparator.comparingDouble(r -> distance(cx, cy, r)));
			start = count ? 0 : (int) num(q, "startindex");
			stop = count ? 0 : (int) num(q, "stopindex");
		} catch (IllegalArgumentException e) {
			fail(ex, e.getMessage());
			return;
		}
		if (count) {
			ok(ex, new JSONObject().put("maxCount", hits.size()));
			return;
		}
		start = Math.max(0, Math.min(start, hits.size()));
		stop = Math.max(start, Math.min(stop, hits.size()));
		JSONArray list = new JSONArray();
		for (String[] r : hits.subList(start, stop)) {
			JSONArray a = new JSONArray().put(Integer.parseInt(r[0])).put(Double.parseDouble(r[1])).put(Double.parseDouble(r[2]));
			for (int i = 3; i < 9; i++) a.put(r[i]);
			list.put(new JSONObject().put("attributes", a));
		}
		ok(ex, new JSONObject().put("features", list));
	}

	/** Great-circle distance in metres from (lon, lat) to a gazetteer row. */
	private static double distance(double lon, double lat, String[] r) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(r[2]));
		double dla = la2 - la1, dlo = Math.toRadians(Double.parseDouble(r[1]) - lon);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private void update(HttpExchange ex, Map<String, String> q) throws Exception {
		String type = q.getOrDefault("type", "");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type.equalsIgnoreCase("featuredata")) {
			List<JSONObject> parsed = new ArrayList<>();
			try {
				JSONObject in = new JSONObject(new String(body, UTF_8));
				JSONArray cols = in.getJSONArray("columns"), feats = in.getJSONArray("features");
				for (int i = 0; i < feats.length(); i++) {
					JSONObject f = feats.getJSONObject(i), g = f.getJSONObject("geometry"), o = new JSONObject();
					JSONArray a = f.getJSONArray("attributes");
					for (int k = 0; k < a.length() && k < cols.length(); k++)
						if (!a.isNull(k)) o.put(cols.getJSONObject(k).getString("columnName"), a.get(k));
					parsed.add(o.put("x", g.getDouble("x")).put("y", g.getDouble("y")));
				}
			} catch (JSONException e) {
				fail(ex, "bad feature data: " + e.getMessage());
				return;
			}
			JSONArray infos = new JSONArray();
			synchronized (features) {
				for (JSONObject o : parsed) {
					String id = String.valueOf(nextId++);
					features.put(id, o);
					infos.put(new JSONObject().put("id", id));
				}
			}
			ok(ex, new JSONObject().put("resultinfos", infos));
		} else if (type.equalsIgnoreCase("featureimage")) {
			String id = q.getOrDefault("featureid", "");
			boolean known;
			synchronized (features) {
				known = features.containsKey(id);
			}
			if (!known) fail(ex, "unknown featureid: '" + id + "'");
			else if (body.length == 0) fail(ex, "empty image");
			else {
				images.put(id, body);
				ok(ex, "ok");
			}
		} else fail(ex, "unknown type: '" + type + "'");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String part : raw.split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			q.put(URLDecoder.decode(k, "UTF-8").toLowerCase(Locale.ROOT), URLDecoder.decode(v, "UTF-8"));
		}
		return q;
	}

	private static double num(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null || v.isBlank()) throw new IllegalArgumentException("missing parameter " + name);
		try {
			double d = Double.parseDouble(v.trim());
			if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
			return d;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad number for " + name + ": '" + v + "'");
		}
	}

	private static int intOr(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static void ok(HttpExchange ex, Object message) throws Exception {
		send(ex, 200, JSON, json(new JSONObject().put("success", true).put("message", message)));
	}

	private static void fail(HttpExchange ex, String message) throws Exception {
		send(ex, 200, JSON, json(new JSONObject().put("success", false).put("message", message)));
	}

	private static byte[] json(JSONObject o) {
		return o.toString().getBytes(UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
