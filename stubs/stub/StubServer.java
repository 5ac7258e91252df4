/*
 * Runs one HTTPS server per JVM that answers the app's config, sign-in and storage requests from
 * folders below a data root, with one home per user id. Sign-in turns a matching form post into a
 * one-time ticket, /sso trades the ticket for a JSESSIONID session, and each storage call checks
 * that the session's user id equals the id in the path. Storage calls map paths through resolve,
 * which refuses "..", and answer with JSON entries whose etags and tokens are hashes of sizes,
 * times and paths. Uploads write to a name.part file at the requested offset, and downloads honour
 * a start offset.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the online file store and its sign-in, for running and testing the app on this
 * machine. One HTTPS server on 127.0.0.1:443 answers for the client's fixed hosts (config.example,
 * login-eu.example, login-us.example): the mobile config, a plain sign-in that accepts only the user
 * names and passwords it was started with, and the storage API under /sd/, which keeps each user's
 * folders and files for real below a data directory. The host names are pointed at 127.0.0.1 by a
 * hosts file (jdk.net.hosts.file) and the certificate is trusted through the client JVM's trust store.
 */
public class StubServer
{
	public static final String HOST = "config.example";
	public static final String STORAGE_PREFIX = "/sd/";
	private static final String DIR_MIME = "application/directory";
	private static final long QUOTA = 10L * 1024 * 1024 * 1024;
	private static final String[] DEFAULT_FOLDERS = { "Documents", "Pictures", "Videos", "Music", "Trash" };

	private static StubServer sRunning;

	private final File mRoot;
	/** login name -> password */
	private final Map<String, String> mPasswords = new LinkedHashMap<String, String>();
	/** login name -> user id */
	private final Map<String, String> mUserIds = new LinkedHashMap<String, String>();
	private final Map<String, String> mTickets = new ConcurrentHashMap<String, String>();
	/** session id -> user id */
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	/** user id -> (folder "/Docs" -> share) */
	private final Map<String, Map<String, Share>> mShares = new ConcurrentHashMap<String, Map<String, Share>>();
	private HttpsServer mServer;

	private static class Share
	{
		String name;
		final List<Object> guests = new ArrayList<Object>();
	}

	public StubServer(File root, Map<String, String> users)
	{
		mRoot = root;
		int i = 1;
		for (Map.Entry<String, String> user : users.entrySet()) {
			mPasswords.put(user.getKey(), user.getValue());
			String uid = "u" + (1000 + i++);
			mUserIds.put(user.getKey(), uid);
			for (String folder : DEFAULT_FOLDERS) {
				new File(new File(root, uid), folder).mkdirs();
			}
		}
	}

	/** Starts one server for this JVM, with its keys from the key store named by -Dstub.keystore. */
	public static synchronized StubServer start(File root, Map<String, String> users) throws Exception
	{
		if (sRunning == null) {
			StubServer server = new StubServer(root, users);
			server.listen(System.getProperty("stub.keystore"), "changeit".toCharArray());
			sRunning = server;
		}
		return sRunning;
	}

	public File getRoot()
	{
		return mRoot;
	}

	public String getUserId(String login)
	{
		return mUserIds.get(login);
	}

	private void listen(String keystore, char[] password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", "error: " + e);
			} finally {
				exchange.close();
			}
		});
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		File root = new File(args.length > 0 ? args[0] : "target/stub-data");
		Map<String, String> users = new LinkedHashMap<String, String>();
		users.put(System.getProperty("stub.user", "test@example.de"), System.getProperty("stub.password", "secret"));
		start(root, users);
		System.out.println("stub server on https://" + HOST + "/ for " + users.keySet() + ", data in " + root);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws Exception
	{
		String raw = ex.getRequestURI().getRawPath();
		String method = ex.getRequestMethod();
		if (raw.equals("/xml/mobileappconfig") && method.equals("POST")) {
			send(ex, 200, "application/json", "{\"uas-url\":\"https://login-eu.example/login\",\"serviceId\":\"stub\"}");
		} else if (raw.equals("/login") && method.equals("POST")) {
			signIn(ex);
		} else if (raw.equals("/sso")) {
			String login = mTickets.remove(query(ex, "ticket"));
			if (login == null) {
				send(ex, 403, "text/plain", "bad ticket");
				return;
			}
			String sid = UUID.randomUUID().toString().replace("-", "");
			mSessions.put(sid, mUserIds.get(login));
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid);
			redirect(ex, "https://" + HOST + "/whoami");
		} else if (raw.equals("/whoami")) {
			String uid = mSessions.get(sessionId(ex));
			if (uid == null) {
				send(ex, 403, "text/plain", "no session");
				return;
			}
			redirect(ex, "https://" + HOST + STORAGE_PREFIX + "qxclient/?username=" + uid);
		} else if (raw.startsWith(STORAGE_PREFIX)) {
			storage(ex, raw.substring(STORAGE_PREFIX.length()));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	private void signIn(HttpExchange ex) throws IOException
	{
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(readBody(ex), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String login = form.get("username");
		String host = "https://" + ex.getRequestHeaders().getFirst("Host");
		if (login != null && form.get("password") != null && form.get("password").equals(mPasswords.get(login))) {
			String ticket = UUID.randomUUID().toString();
			mTickets.put(ticket, login);
			redirect(ex, host + "/sso?ticket=" + ticket);
		} else {
			redirect(ex, host + "/login.php?badpassword");
		}
	}

	private void storage(HttpExchange ex, String rest) throws Exception
	{
		// the move and remove patterns start with a slash of their own
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		String[] head = rest.split("/", 4);
		if (head.length < 3) {
			send(ex, 404, "text/plain", "no such call");
			return;
		}
		String uid = head[1];
		String sessionUid = mSessions.get(sessionId(ex));
		if (sessionUid == null || !sessionUid.equals(uid)) {
			// an upload answers 401 for a stale token only, so a bad session there is a 403
			send(ex, head[0].equals("data") ? 403 : 401, "text/plain", "session expired");
			return;
		}
		File home = new File(mRoot, uid);
		String call = head[2];
		String tail = head.length > 3 ? head[3] : "";
		if (head[0].equals("data")) {
			if (call.equals("upload")) {
				upload(ex, home, uid);
			} else if (call.equals("download")) {
				download(ex, resolve(home, tail));
			} else {
				send(ex, 404, "text/plain", "no such call");
			}
			return;
		}
		switch (call) {
		case "extendedList":
			list(ex, resolve(home, tail));
			break;
		case "propget":
			propget(ex, home, resolve(home, tail));
			break;
		case "mkcol":
			mkcol(ex, resolve(home, tail));
			break;
		case "rename":
			rename(ex, resolve(home, tail));
			break;
		case "delete":
			delete(ex, home);
			break;
		case "copy":
		case "move":
			copyOrMove(ex, home, resolve(home, tail), call.equals("move"));
			break;
		case "search":
			search(ex, home, resolve(home, tail));
			break;
		case "proppatch":
			proppatch(ex, resolve(home, tail));
			break;
		case "logout":
			mSessions.remove(sessionId(ex));
			send(ex, 200, "text/plain", "bye");
			break;
		case "user":
			userInfo(ex, home);
			break;
		case "export":
			export(ex, home, uid, tail);
			break;
		default:
			send(ex, 404, "text/plain", "no such call");
		}
	}

	// ---------------------------------------------------------------- storage calls

	private void list(HttpExchange ex, File folder) throws Exception
	{
		if (folder == null || !folder.isDirectory()) {
			send(ex, 404, "text/plain", "no such folder");
			return;
		}
		StringBuilder json = new StringBuilder("[");
		for (File child : children(folder)) {
			if (json.length() > 1) {
				json.append(',');
			}
			entry(json, child, child.getName());
		}
		sendJson(ex, 200, json.append(']').toString());
	}

	private void propget(HttpExchange ex, File home, File file) throws Exception
	{
		if (file == null || !file.exists()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		StringBuilder json = new StringBuilder();
		entry(json, file, file.equals(home) ? "" : file.getName());
		sendJson(ex, 200, json.toString());
	}

	private void mkcol(HttpExchange ex, File folder) throws IOException
	{
		if (folder == null) {
			send(ex, 403, "text/plain", "forbidden");
		} else if (folder.exists()) {
			send(ex, 405, "text/plain", "exists");
		} else if (!folder.getParentFile().isDirectory()) {
			send(ex, 409, "text/plain", "parent missing");
		} else {
			send(ex, folder.mkdir() ? 201 : 403, "text/plain", folder.getName());
		}
	}

	private void rename(HttpExchange ex, File file) throws IOException
	{
		String newName = (String) Json.parseObject(readBody(ex)).get("newName");
		if (file == null || !file.exists()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		if (newName == null || newName.isEmpty() || newName.contains("/") || newName.equals("..")) {
			send(ex, 403, "text/plain", "bad name");
			return;
		}
		File target = new File(file.getParentFile(), newName);
		if (target.exists()) {
			send(ex, 409, "text/plain", "exists");
			return;
		}
		send(ex, file.renameTo(target) ? 200 : 403, "text/plain", newName);
	}

	private void delete(HttpExchange ex, File home) throws IOException
	{
		for (Object name : (List<?>) Json.parseObject(readBody(ex)).get("names")) {
			File file = resolve(home, (String) name);
			if (file == null || file.equals(home)) {
				send(ex, 400, "text/plain", "cannot delete " + name);
				return;
			}
			deleteTree(file);
		}
		send(ex, 200, "text/plain", "deleted");
	}

	private void copyOrMove(HttpExchange ex, File home, File target, boolean move) throws IOException
	{
		Map<String, Object> body = Json.parseObject(readBody(ex));
		if (target == null || !target.isDirectory()) {
			send(ex, 404, "text/plain", "no target folder");
			return;
		}
		for (Object name : (List<?>) body.get("names")) {
			File source = resolve(home, (String) name);
			if (source == null || !source.exists()) {
				send(ex, 404, "text/plain", "no source " + name);
				return;
			}
			if ((target.getPath() + "/").startsWith(source.getPath() + "/")) {
				send(ex, 500, "text/plain", "cannot copy a folder into itself");
				return;
			}
			File dest = new File(target, source.getName());
			if (dest.equals(source)) {
				continue;
			}
			deleteTree(dest);
			copyTree(source, dest);
			if (move) {
				deleteTree(source);
			}
		}
		send(ex, 200, "text/plain", "done");
	}

	private void search(HttpExchange ex, File home, File folder) throws Exception
	{
		Map<String, Object> body = Json.parseObject(readBody(ex));
		if (folder == null || !folder.isDirectory()) {
			send(ex, 404, "text/plain", "no such folder");
			return;
		}
		List<File> hits = new ArrayList<File>();
		if ("checksum".equals(body.get("queryType"))) {
			String md5 = String.valueOf(body.get("contentMD5"));
			long length = ((Number) body.get("contentLength")).longValue();
			for (File file : tree(folder)) {
				if (file.isFile() && file.length() == length && md5(file).equalsIgnoreCase(md5)) {
					hits.add(file);
				}
			}
		} else {
			String text = String.valueOf(body.get("queryText")).toLowerCase(Locale.ROOT);
			for (File file : tree(folder)) {
				if (file.getName().toLowerCase(Locale.ROOT).contains(text)) {
					hits.add(file);
				}
			}
		}
		StringBuilder json = new StringBuilder("[");
		for (File hit : hits) {
			if (json.length() > 1) {
				json.append(',');
			}
			entry(json, hit, hit.getPath().substring(folder.getPath().length() + 1));
		}
		sendJson(ex, 200, json.append(']').toString());
	}

	private void proppatch(HttpExchange ex, File file) throws Exception
	{
		Map<String, Object> body = Json.parseObject(readBody(ex));
		if (file == null || !file.exists()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
		file.setLastModified(rfc1123.parse((String) body.get("Win32LastModifiedTime")).getTime());
		send(ex, 200, "text/plain", "patched");
	}

	private void userInfo(HttpExchange ex, File home) throws IOException
	{
		long used = 0;
		for (File file : tree(home)) {
			used += file.isFile() ? file.length() : 0;
		}
		sendJson(ex, 200, "{\"StorageQuota\":" + QUOTA + ",\"StorageUsed\":" + used + ",\"DOC\":\"/Documents\","
				+ "\"PICTURE\":\"/Pictures\",\"VIDEO\":\"/Videos\",\"MUSIC\":\"/Music\",\"TRASH\":\"/Trash\"}");
	}

	private void export(HttpExchange ex, File home, String uid, String tail) throws IOException
	{
		Map<String, Share> shares = mShares.computeIfAbsent(uid, k -> new ConcurrentHashMap<String, Share>());
		String[] parts = tail.split("/", 2);
		// the share name comes as "//Name" (create, remove) or "Name" (addGuests)
		String name = parts.length > 1 ? decodePath(parts[1].replaceFirst("^/+", "")) : "";
		if (parts[0].equals("getAll")) {
			StringBuilder json = new StringBuilder("[");
			for (Map.Entry<String, Share> share : shares.entrySet()) {
				if (json.length() > 1) {
					json.append(',');
				}
				json.append("{\"uri\":").append(Json.quote(share.getKey())).append(",\"name\":")
						.append(Json.quote(share.getValue().name)).append('}');
			}
			sendJson(ex, 200, json.append(']').toString());
			return;
		}
		String folderOfShare = null;
		for (Map.Entry<String, Share> share : shares.entrySet()) {
			if (share.getValue().name.equals(name)) {
				folderOfShare = share.getKey();
			}
		}
		if (parts[0].equals("create")) {
			Map<String, Object> body = Json.parseObject(readBody(ex));
			String uri = (String) body.get("uri");
			File folder = uri == null ? null : resolve(home, uri);
			if (name.isEmpty() || folder == null || !folder.isDirectory()) {
				send(ex, 404, "text/plain", "no such folder");
			} else if (folderOfShare != null || shares.containsKey(uri)) {
				send(ex, 409, "text/plain", "share exists");
			} else {
				Share share = new Share();
				share.name = name;
				share.guests.addAll((List<?>) body.get("guests"));
				shares.put(uri, share);
				send(ex, 200, "text/plain", "shared");
			}
		} else if (parts[0].equals("addGuests")) {
			Map<String, Object> body = Json.parseObject(readBody(ex));
			if (folderOfShare == null) {
				send(ex, 404, "text/plain", "no such share");
			} else {
				shares.get(folderOfShare).guests.addAll((List<?>) body.get("guests"));
				send(ex, 200, "text/plain", "invited");
			}
		} else if (parts[0].equals("remove")) {
			if (folderOfShare == null) {
				send(ex, 404, "text/plain", "no such share");
			} else {
				shares.remove(folderOfShare);
				send(ex, 200, "text/plain", "removed");
			}
		} else {
			send(ex, 404, "text/plain", "no such call");
		}
	}

	/**
	 * The resumable upload: the file part goes to "name.part" in the target folder, appended at the
	 * offset of "Range: bytes=N" when the client resumes. The client renames the .part file itself.
	 */
	private void upload(HttpExchange ex, File home, String uid) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			send(ex, 400, "text/plain", "not multipart");
			return;
		}
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String fileName = Multipart.parse(readBody(ex), type.substring(b + 9).trim(), parts);
		String target = parts.containsKey("targetFolder") ? new String(parts.get("targetFolder"), StandardCharsets.UTF_8) : "";
		if (!target.startsWith("/" + uid + "/") || fileName == null || !parts.containsKey("file-1")) {
			send(ex, 400, "text/plain", "bad upload");
			return;
		}
		if (fileName.contains("?") || fileName.contains("/") || fileName.isEmpty()) {
			send(ex, 400, "text/plain", "bad file name");
			return;
		}
		File folder = resolve(home, target.substring(uid.length() + 1));
		if (folder == null || !folder.isDirectory()) {
			send(ex, 404, "text/plain", "no such folder");
			return;
		}
		File part = new File(folder, fileName + ".part");
		String range = ex.getRequestHeaders().getFirst("Range");
		long offset = 0;
		if (range != null && range.startsWith("bytes=")) {
			offset = Long.parseLong(range.substring(6).trim());
			if (!part.isFile() || part.length() != offset) {
				send(ex, 416, "text/plain", "range does not match the stored part");
				return;
			}
		}
		try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
			out.setLength(offset);
			out.seek(offset);
			out.write(parts.get("file-1"));
		}
		ex.getResponseHeaders().add("ETag", etag(part));
		send(ex, 200, "text/plain", "stored");
	}

	private void download(HttpExchange ex, File file) throws IOException
	{
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		long size = file.length();
		long start = 0;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", 2);
			start = Long.parseLong(bounds[0].trim());
			long end = bounds.length > 1 && !bounds[1].trim().isEmpty() ? Long.parseLong(bounds[1].trim()) : size;
			if (start > size || end <= 0) {
				send(ex, 416, "text/plain", "bad range");
				return;
			}
			status = 206;
			ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
		}
		ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		long length = size - start;
		ex.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		}
	}

	// ---------------------------------------------------------------- entries and files

	private void entry(StringBuilder json, File file, String name) throws IOException
	{
		BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
		String path = file.getPath().substring(mRoot.getPath().length());
		json.append("{\"name\":").append(Json.quote(name));
		json.append(",\"mimeType\":").append(Json.quote(file.isDirectory() ? DIR_MIME : mimeType(file.getName())));
		json.append(",\"fileSize\":").append(file.isDirectory() ? 0 : file.length());
		json.append(",\"creationDate\":").append(attrs.creationTime().toMillis());
		json.append(",\"lastModified\":").append(file.lastModified());
		json.append(",\"etag\":").append(Json.quote(etag(file)));
		if (file.isDirectory()) {
			json.append(",\"uploadtoken\":").append(Json.quote(token("ut", path)));
		} else {
			String token = token("dt", path);
			json.append(",\"downloadtoken\":").append(Json.quote(token));
			if (mimeType(file.getName()).startsWith("image/")) {
				String[] segments = path.substring(1).split("/");
				StringBuilder url = new StringBuilder("https://" + HOST + STORAGE_PREFIX + "data/" + segments[0] + "/download/");
				for (int i = 1; i < segments.length; i++) {
					url.append('/').append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
				}
				url.append("?token=").append(token);
				json.append(",\"thumbNails\":{\"1\":{\"url\":").append(Json.quote(url.toString()))
						.append("},\"2\":{\"url\":").append(Json.quote(url.toString())).append("}}");
			}
		}
		json.append('}');
	}

	/** A folder's tag changes with the names, kinds, sizes and times of its children. */
	private static String etag(File file)
	{
		StringBuilder state = new StringBuilder();
		state.append(file.length()).append('-').append(file.lastModified());
		if (file.isDirectory()) {
			for (File child : children(file)) {
				state.append('|').append(child.getName()).append(child.isDirectory() ? 'd' : 'f')
						.append(child.length()).append('-').append(child.lastModified());
			}
		}
		return "\"" + Integer.toHexString(state.toString().hashCode()) + "\"";
	}

	private static String token(String kind, String path)
	{
		return kind + Integer.toHexString(path.hashCode());
	}

	private static String mimeType(String name)
	{
		String guess = java.net.URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.ROOT));
		return guess == null ? "application/octet-stream" : guess;
	}

	private static List<File> children(File folder)
	{
		File[] files = folder.listFiles();
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		list.sort((a, b) -> a.getName().compareTo(b.getName()));
		return list;
	}

	private static List<File> tree(File folder)
	{
		List<File> all = new ArrayList<File>();
		for (File child : children(folder)) {
			all.add(child);
			if (child.isDirectory()) {
				all.addAll(tree(child));
			}
		}
		return all;
	}

	private static void deleteTree(File file)
	{
		if (file.isDirectory()) {
			for (File child : children(file)) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	private static void copyTree(File source, File dest) throws IOException
	{
		if (source.isDirectory()) {
			dest.mkdirs();
			for (File child : children(source)) {
				copyTree(child, new File(dest, child.getName()));
			}
		} else {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		dest.setLastModified(source.lastModified());
	}

	private static String md5(File file) throws IOException
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A client path (URL-encoded in URLs, plain in bodies) below the user's home: empty and "."
	 * segments are dropped, ".." is refused (null). The empty path is the home itself.
	 */
	private static File resolve(File home, String path)
	{
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		File file = home;
		for (String segment : path.split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			String name = decodePath(segment);
			if (name.equals("..") || name.contains("/")) {
				return null;
			}
			file = new File(file, name);
		}
		return file;
	}

	private static String decodePath(String segment)
	{
		try {
			return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return segment;
		}
	}

	// ---------------------------------------------------------------- HTTP helpers

	private static String sessionId(HttpExchange ex)
	{
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String pair : cookie.split(";")) {
				if (pair.trim().startsWith("JSESSIONID=")) {
					return pair.trim().substring("JSESSIONID=".length());
				}
			}
		}
		String auth = ex.getRequestHeaders().getFirst("Authentication");
		return auth == null ? "" : auth.split(";")[0].trim();
	}

	private static String query(HttpExchange ex, String key) throws IOException
	{
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (pair.startsWith(key + "=")) {
					return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	private static byte[] readBody(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			body.write(buffer, 0, read);
		}
		return body.toByteArray();
	}

	private static void redirect(HttpExchange ex, String location) throws IOException
	{
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/plain", "redirect");
	}

	private static void sendJson(HttpExchange ex, int status, String json) throws IOException
	{
		send(ex, status, "application/json", json);
	}

	/** Every answer has a body: the client reads the error stream of failures. */
	private static void send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

}
