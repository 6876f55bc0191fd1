// Stand-in for the Google Drive v2 server, serving a local folder, for runs and tests on this machine only.
// start() binds 127.0.0.1 on a free port and returns the root URL for Drive.Builder.setRootUrl.
// Sidecar ROOT/.drive-standin.properties (read at start, written on each change), keys "<id>.<field>":
// <id>.path=relative/path (with /); <id>.trashed, <id>.starred, <id>.shared (=true); <id>.mime=a Google
// document type; <id>.role=reader|writer (default owner); <id>.writersCanShare=false. A test may choose
// ids by writing <id>.path lines before start; the root folder's id is ROOT_ID.
package standin.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class DriveStandInServer implements HttpHandler {

	public static final String ROOT_ID = "0AStandInRoot";
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String GOOGLE = "application/vnd.google-apps.";
	private static final String SIDECAR = ".drive-standin.properties";
	private static final Pattern TOKEN = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|!=|=|[^\\s'\"=!]+");

	private final File root;
	private final Properties props = new Properties();
	private final Map<String, String> pathToId = new HashMap<String, String>();
	private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();
	private final Random random = new Random();
	private final SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private boolean dirty;
	private HttpServer server;
	private ExecutorService executor;
	private String base;

	public DriveStandInServer(File root) {
		this.root = root.getAbsoluteFile();
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public String start() {
		try {
			root.mkdirs();
			File sidecar = new File(root, SIDECAR);
			if (sidecar.exists()) {
				InputStream in = new FileInputStream(sidecar);
				props.load(in);
				in.close();
			}
			reindex();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			executor = Executors.newFixedThreadPool(4);
			server.setExecutor(executor);
			server.createContext("/", this);
			server.start();
			return base;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		try {
			route(x);
		} catch (FileNotFoundException e) {
			error(x, 404, "File not found: " + e.getMessage());
		} catch (Exception e) {
			error(x, 500, String.valueOf(e));
		} finally {
			x.close();
		}
	}

	/**
	 * No Authorization header is read, so every request is served, where Drive refuses one without
	 * a valid token.
	 */
	private void route(HttpExchange x) throws IOException {
		String m = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (m == null)
			m = x.getRequestMethod();
		String p = x.getRequestURI().getPath().substring(1);
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		String[] s = p.split("/");
		if (s.length == 2 && s[0].equals("download")) {
			String rel = need(s[1]);
			send(x, 200, mime(rel), Files.readAllBytes(file(rel).toPath()));
		} else if (s.length == 2 && s[0].equals("thumbnail")) {
			String rel = need(s[1]);
			boolean jpeg = mime(rel).equals("image/jpeg");
			BufferedImage img = ImageIO.read(file(rel));
			if (img == null)
				throw new FileNotFoundException(s[1]);
			double k = Math.min(1, 220.0 / Math.max(img.getWidth(), img.getHeight()));
			BufferedImage t = new BufferedImage((int) Math.max(1, Math.round(img.getWidth() * k)),
					(int) Math.max(1, Math.round(img.getHeight() * k)), jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = t.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, t.getWidth(), t.getHeight(), null);
			g.dispose();
			send(x, 200, jpeg ? "image/jpeg" : "image/png", image(t, jpeg ? "jpg" : "png"));
		} else if (s.length == 2 && s[0].equals("icon")) {
			BufferedImage t = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.setColor(file(need(s[1])).isDirectory() ? Color.ORANGE : Color.GRAY);
			g.fillRect(0, 0, 16, 16);
			g.dispose();
			send(x, 200, "image/png", image(t, "png"));
		} else if (p.equals("drive/v2/about")) {
			// The about resource here holds only kind and rootFolderId, where Drive also returns
			// fields such as the user and quota.
			json(x, 200, obj("kind", "drive#about", "rootFolderId", ROOT_ID));
		} else if (p.equals("drive/v2/files")) {
			// Only q, maxResults and pageToken are read; other list parameters such as fields or
			// orderBy are ignored, so items come in name order, depth first.
			json(x, 200, m.equals("GET") ? list(q.get("q"), q.get("maxResults"), q.get("pageToken")) : insert(map(body(x)), null));
		} else if (p.equals("upload/drive/v2/files")) {
			upload(x, m, q);
		} else if (p.equals("drive/v2/files/trash")) {
			// Any method empties the trash here, where Drive's emptyTrash is a DELETE.
			for (String key : props.stringPropertyNames()) {
				String rel = key.endsWith(".trashed") ? pathOf(key.substring(0, key.length() - 8)) : null;
				if (rel != null && "true".equals(props.getProperty(key)))
					delete(rel);
			}
			send(x, 204, null, null);
		} else if (s.length >= 4 && p.startsWith("drive/v2/files/")) {
			String rel = need(s[3]), op = s.length > 4 ? s[4] : m;
			if (op.equals("GET")) {
				json(x, 200, res(rel));
			} else if (op.equals("DELETE")) {
				delete(rel);
				send(x, 204, null, null);
			} else if (op.equals("trash") || op.equals("untrash")) {
				setFlag(idOf(rel), "trashed", op.equals("trash"));
				json(x, 200, res(rel));
			} else if (op.equals("copy")) {
				json(x, 200, copy(rel, map(body(x))));
			} else {
				json(x, 200, patch(rel, map(body(x))));
			}
		} else {
			error(x, 404, "Not found: " + p);
		}
	}

	/** The resumable upload the Drive client sends: a POST with the metadata, then PUTs of the content. */
	private void upload(HttpExchange x, String m, Map<String, String> q) throws IOException {
		byte[] body = body(x);
		// Every POST starts a resumable session, whatever uploadType says, where Drive also takes
		// media and multipart uploads in a single request.
		if (m.equals("POST")) {
			String sid = newId();
			uploads.put(sid, new Object[] {map(body), new ByteArrayOutputStream()});
			x.getResponseHeaders().set("Location", base + "upload/drive/v2/files?uploadType=resumable&upload_id=" + sid);
			send(x, 200, null, null);
		} else {
			Object[] u = uploads.get(q.get("upload_id"));
			if (u == null)
				throw new FileNotFoundException(q.get("upload_id"));
			ByteArrayOutputStream buf = (ByteArrayOutputStream) u[1];
			buf.write(body);
			String range = x.getRequestHeaders().getFirst("Content-Range");
			if (range == null || range.endsWith("/" + buf.size())) {
				uploads.remove(q.get("upload_id"));
				@SuppressWarnings("unchecked")
				Map<String, Object> meta = (Map<String, Object>) u[0];
				json(x, 200, insert(meta, buf.toByteArray()));
			} else {
				if (buf.size() > 0)
					x.getResponseHeaders().set("Range", "bytes=0-" + (buf.size() - 1));
				send(x, 308, null, null);
			}
		}
	}

	/** Pages as Drive does: maxResults items (100 unless asked for), the next page's offset as its token. */
	private Map<String, Object> list(String q, String max, String token) throws IOException {
		List<String[]> conds = new ArrayList<String[]>();
		String parent = null;
		if (q != null) {
			List<String> tok = new ArrayList<String>();
			for (Matcher t = TOKEN.matcher(q); t.find(); )
				tok.add(t.group());
			for (int i = 0; i < tok.size(); i++) {
				String a = tok.get(i), op = i + 2 < tok.size() ? tok.get(i + 1) : "";
				if (op.equals("in")) {
					parent = unquote(a);
					i += 2;
				} else if (op.equals("=") || op.equals("!=") || op.equals("contains")) {
					conds.add(new String[] {a, op, unquote(tok.get(i + 2))});
					i += 2;
				} else if (!a.equals("and")) {
					conds.add(new String[] {a, "=", "true"});
				}
			}
		}
		List<Object> items = new ArrayList<Object>();
		String rel = parent == null ? null : pathOf(parent);
		if (parent == null)
			walk("", conds, items);
		else if (rel != null)
			for (String c : children(rel))
				if (match(c, conds))
					items.add(res(c));
		int from = token == null ? 0 : Integer.parseInt(token), to = Math.min(items.size(), from + (max == null ? 100 : Integer.parseInt(max)));
		Map<String, Object> r = obj("kind", "drive#fileList", "items", items.subList(from, to));
		if (to < items.size())
			r.put("nextPageToken", String.valueOf(to));
		return r;
	}

	/** Every item under rel, not going into trashed folders. */
	private void walk(String rel, List<String[]> conds, List<Object> items) throws IOException {
		for (String c : children(rel)) {
			if (match(c, conds))
				items.add(res(c));
			if (file(c).isDirectory() && !trashed(c))
				walk(c, conds, items);
		}
	}

	private boolean match(String rel, List<String[]> conds) {
		String id = idOf(rel);
		for (String[] c : conds) {
			// Only title, mimeType, trashed, starred and sharedWithMe are tested; a condition on
			// any other field, or one using an operator such as < or >, passes every item, where
			// Drive applies it.
			String v = c[0].equals("title") ? name(rel) : c[0].equals("mimeType") ? mime(rel)
					: c[0].equals("trashed") ? String.valueOf(trashed(rel))
					: c[0].equals("starred") ? String.valueOf(flag(id, "starred"))
					: c[0].equals("sharedWithMe") ? String.valueOf(flag(id, "shared")) : null;
			if (v != null && (c[1].equals("contains") ? !v.toLowerCase(Locale.ROOT).contains(c[2].toLowerCase(Locale.ROOT))
					: c[1].equals("=") != v.equalsIgnoreCase(c[2])))
				return false;
		}
		return true;
	}

	private Map<String, Object> insert(Map<String, Object> meta, byte[] content) throws IOException {
		String title = (String) meta.get("title"), mime = (String) meta.get("mimeType");
		// Titles stay unique per folder here: a clash gets " (1)" before the extension
		// ("report.pdf" twice gives "report (1).pdf") and any / becomes _, where Drive keeps
		// duplicate titles and slashes as given.
		File f = unique(file(parentIn(meta, "")), title != null ? title : "Untitled");
		if (FOLDER.equals(mime))
			Files.createDirectory(f.toPath());
		else
			Files.write(f.toPath(), content != null ? content : new byte[0]);
		// A Google document type is only recorded, and the stored file holds the uploaded bytes or
		// none, where Drive creates an editable document of that type.
		if (mime != null && mime.startsWith(GOOGLE) && !mime.equals(FOLDER))
			setProperty(idOf(rel(f)) + ".mime", mime);
		return res(rel(f));
	}

	private Map<String, Object> patch(String rel, Map<String, Object> meta) throws IOException {
		// Only title and the first parent are applied; labels, description, other fields, and
		// addParents or removeParents are ignored, where Drive's patch applies them.
		String title = (String) meta.get("title");
		String dir = parentIn(meta, parentOf(rel));
		String name = title != null ? title : name(rel);
		if (!dir.equals(parentOf(rel)) || !name.equals(name(rel))) {
			File t = unique(file(dir), name);
			Files.move(file(rel).toPath(), t.toPath());
			for (String key : props.stringPropertyNames()) {
				String v = props.getProperty(key);
				if (key.endsWith(".path") && within(v, rel))
					props.setProperty(key, rel(t) + v.substring(rel.length()));
			}
			reindex();
			dirty = true;
			rel = rel(t);
		}
		return res(rel);
	}

	private Map<String, Object> copy(String rel, Map<String, Object> meta) throws IOException {
		String title = (String) meta.get("title");
		File t = unique(file(parentIn(meta, parentOf(rel))), title != null ? title : name(rel));
		Path src = file(rel).toPath();
		for (Path p : tree(src)) {
			Path d = t.toPath().resolve(src.relativize(p).toString());
			if (Files.isDirectory(p))
				Files.createDirectories(d);
			else
				Files.copy(p, d);
		}
		String mime = props.getProperty(idOf(rel) + ".mime");
		if (mime != null)
			setProperty(idOf(rel(t)) + ".mime", mime);
		return res(rel(t));
	}

	private void delete(String rel) throws IOException {
		List<Path> all = tree(file(rel).toPath());
		Collections.reverse(all);
		for (Path p : all)
			Files.delete(p);
		List<String> gone = new ArrayList<String>();
		for (String key : props.stringPropertyNames())
			if (key.endsWith(".path") && within(props.getProperty(key), rel))
				gone.add(key.substring(0, key.length() - 4));
		for (String key : props.stringPropertyNames())
			for (String prefix : gone)
				if (key.startsWith(prefix))
					props.remove(key);
		reindex();
		dirty = true;
	}

	private Map<String, Object> res(String rel) throws IOException {
		File f = file(rel);
		String id = idOf(rel), mime = mime(rel), link = base + "download/" + id;
		// The role only changes what this resource reports; writes by a reader still succeed here,
		// where Drive answers 403.
		String role = props.getProperty(id + ".role", "owner");
		Map<String, Object> r = obj("kind", "drive#file", "id", id, "title", rel.isEmpty() ? "My Drive" : f.getName(), "mimeType", mime);
		if (!f.isDirectory())
			r.put("fileSize", String.valueOf(f.length()));
		r.put("modifiedDate", rfc3339.format(new Date(f.lastModified())));
		if (!rel.isEmpty()) {
			String pid = idOf(parentOf(rel));
			r.put("parents", Collections.singletonList(obj("kind", "drive#parentReference", "id", pid, "isRoot", pid.equals(ROOT_ID))));
		}
		r.put("labels", obj("starred", flag(id, "starred"), "trashed", trashed(rel), "restricted", false));
		r.put("editable", !role.equals("reader"));
		r.put("copyable", true);
		r.put("shared", flag(id, "shared"));
		r.put("writersCanShare", !"false".equals(props.getProperty(id + ".writersCanShare")));
		r.put("userPermission", obj("kind", "drive#permission", "id", "me", "role", role, "type", "user"));
		if (!f.isDirectory() && !mime.startsWith(GOOGLE))
			r.put("downloadUrl", link);
		if (mime.startsWith("image/"))
			r.put("thumbnailLink", base + "thumbnail/" + id);
		r.put("iconLink", base + "icon/" + id);
		r.put("alternateLink", base + "open?id=" + id);
		r.put("webContentLink", link + "?export=download");
		// exportLinks offers only PDF and points at the stored bytes without converting them,
		// where Drive lists several formats and converts.
		if (mime.startsWith(GOOGLE) && !mime.equals(FOLDER))
			r.put("exportLinks", obj("application/pdf", link));
		return r;
	}

	// ---- ids, flags and paths (relative, with '/'; "" is the root)

	private String idOf(String rel) {
		if (rel.isEmpty())
			return ROOT_ID;
		String id = pathToId.get(rel);
		if (id == null) {
			id = newId();
			setProperty(id + ".path", rel);
			pathToId.put(rel, id);
		}
		return id;
	}

	private String pathOf(String id) {
		if (id.equals(ROOT_ID))
			return "";
		String rel = props.getProperty(id + ".path");
		return rel != null && file(rel).exists() ? rel : null;
	}

	private String need(String id) throws FileNotFoundException {
		String rel = pathOf(id);
		if (rel == null)
			throw new FileNotFoundException(id);
		return rel;
	}

	private String newId() {
		return "0B" + Long.toString(random.nextLong() >>> 1, 36);
	}

	private void reindex() {
		pathToId.clear();
		for (String key : props.stringPropertyNames())
			if (key.endsWith(".path"))
				pathToId.put(props.getProperty(key), key.substring(0, key.length() - 5));
	}

	private boolean flag(String id, String name) {
		return "true".equals(props.getProperty(id + "." + name));
	}

	private void setFlag(String id, String name, boolean on) {
		if (on)
			setProperty(id + "." + name, "true");
		else
			props.remove(id + "." + name);
		dirty = true;
	}

	private void setProperty(String key, String value) {
		props.setProperty(key, value);
		dirty = true;
	}

	/** Trashed itself or inside a trashed folder. */
	private boolean trashed(String rel) {
		for (String r = rel; !r.isEmpty(); r = parentOf(r)) {
			String id = pathToId.get(r);
			if (id != null && flag(id, "trashed"))
				return true;
		}
		return false;
	}

	private String mime(String rel) {
		File f = file(rel);
		if (f.isDirectory())
			return FOLDER;
		String m = props.getProperty(idOf(rel) + ".mime");
		if (m == null)
			m = URLConnection.guessContentTypeFromName(f.getName());
		return m != null ? m : "application/octet-stream";
	}

	private String parentIn(Map<String, Object> meta, String otherwise) throws FileNotFoundException {
		Object ps = meta.get("parents");
		return ps instanceof List && !((List<?>) ps).isEmpty() ? need((String) ((Map<?, ?>) ((List<?>) ps).get(0)).get("id")) : otherwise;
	}

	private List<String> children(String rel) {
		List<String> out = new ArrayList<String>();
		String[] names = file(rel).list();
		if (names != null) {
			Arrays.sort(names);
			for (String n : names)
				if (!(rel.isEmpty() && n.equals(SIDECAR)))
					out.add(rel.isEmpty() ? n : rel + "/" + n);
		}
		return out;
	}

	private File file(String rel) {
		return rel.isEmpty() ? root : new File(root, rel);
	}

	private String rel(File f) {
		return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	private static String parentOf(String rel) {
		return rel.substring(0, Math.max(0, rel.lastIndexOf('/')));
	}

	private static String name(String rel) {
		return rel.substring(rel.lastIndexOf('/') + 1);
	}

	private static boolean within(String rel, String folder) {
		return rel.equals(folder) || rel.startsWith(folder + "/");
	}

	/** A free name for the title in dir, as a folder can't hold two items of one name. */
	private static File unique(File dir, String title) {
		String name = title.replace('/', '_');
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		File f = new File(dir, name);
		for (int n = 1; f.exists(); n++)
			f = new File(dir, stem + " (" + n + ")" + ext);
		return f;
	}

	private static List<Path> tree(Path p) throws IOException {
		try (Stream<Path> s = Files.walk(p)) {
			return s.collect(Collectors.toList());
		}
	}

	// ---- HTTP and JSON

	private void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (dirty) {
			OutputStream out = new FileOutputStream(new File(root, SIDECAR));
			props.store(out, "Drive stand-in: <id>.path and flags");
			out.close();
			dirty = false;
		}
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null)
			x.getResponseBody().write(body);
	}

	private void json(HttpExchange x, int code, Object o) throws IOException {
		StringBuilder b = new StringBuilder();
		write(b, o);
		send(x, code, "application/json; charset=UTF-8", b.toString().getBytes("UTF-8"));
	}

	private void error(HttpExchange x, int code, String message) throws IOException {
		Map<String, Object> e = obj("domain", "global", "reason", code == 404 ? "notFound" : "backendError", "message", message);
		json(x, code, obj("error", obj("errors", Collections.singletonList(e), "code", code, "message", message)));
	}

	private static byte[] image(BufferedImage img, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static byte[] body(HttpExchange x) throws IOException {
		byte[] raw = readAll(x.getRequestBody());
		return raw.length > 0 && "gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))
				? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0)
					q.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			}
		return q;
	}

	private static String unquote(String s) {
		return s.length() > 1 && (s.charAt(0) == '\'' || s.charAt(0) == '"') ? s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1") : s;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (b.charAt(b.length() - 1) != '{')
					b.append(',');
				write(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (Object e : (List<?>) o) {
				if (b.charAt(b.length() - 1) != '[')
					b.append(',');
				write(b, e);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray())
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			b.append('"');
		} else {
			b.append(o);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(byte[] json) throws IOException {
		String s = new String(json, "UTF-8").trim();
		return s.isEmpty() ? new HashMap<String, Object>() : (Map<String, Object>) read(s, new int[1]);
	}

	/** Reads the JSON value at pos[0]: Map, List, String, Boolean, null, or a number as its text. */
	private static Object read(String s, int[] pos) {
		while (Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
		char c = s.charAt(pos[0]++);
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			List<Object> l = new ArrayList<Object>();
			char end = c == '{' ? '}' : ']';
			while (true) {
				while (Character.isWhitespace(s.charAt(pos[0])))
					pos[0]++;
				c = s.charAt(pos[0]);
				if (c == end || c == ',') {
					pos[0]++;
					if (c == end)
						return end == '}' ? m : l;
					continue;
				}
				if (end == ']') {
					l.add(read(s, pos));
				} else {
					String key = (String) read(s, pos);
					while (s.charAt(pos[0]) != ':')
						pos[0]++;
					pos[0]++;
					m.put(key, read(s, pos));
				}
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			while ((c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(pos[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
						pos[0] += 4;
					} else {
						int k = "bfnrt".indexOf(c);
						c = k >= 0 ? "\b\f\n\r\t".charAt(k) : c;
					}
				}
				b.append(c);
			}
			return b.toString();
		}
		int start = pos[0] - 1;
		while (pos[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(pos[0])) < 0)
			pos[0]++;
		String t = s.substring(start, pos[0]);
		return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : t;
	}
}
