/*
 * Stand-in for the FurAffinity web site, which can't be reached here: a small HTTPS server on port
 * 443 of this machine serving the login with its captcha, the note folders and the notes in the
 * markup that siteImporters.FurAffinity reads. It is not the site and not part of the program.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Start: <code>java -cp target/furrynotemanager.jar standin.FurAffinityStandIn DATAFILE KEYSTORE</code>.
 * The keystore (PKCS12, password "changeit") holds a self-signed certificate for
 * www.furaffinity.net and is made with keytool when it does not exist yet; the program uses the
 * same file as its trust store.
 * <p>
 * The data file, read again on every request, holds one entry a line:
 * <pre>
 * account NAME PASSWORD
 * note OWNER FOLDER ID FROM TO yyyy-MM-dd HH:mm PRIORITY read|unread TITLE | HTML TEXT
 * </pre>
 * FOLDER is inbox, outbox, archive or trash, PRIORITY 0 (none) to 3 (high); '#' starts a comment.
 */
public class FurAffinityStandIn {

	public static final String KEYSTORE_PASSWORD = "changeit";
	private static final int NOTES_PER_PAGE = 3;
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final String[] PRIORITY_CLASSES = {"", " low_prio", " medium_prio", " high_prio"};

	private final Path dataFile;
	private final HttpsServer server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private static class Session {
		String captcha = null;
		String account = null;
		String folder = "inbox";
	}

	private static class Note {
		String owner, folder, from, to, title, text;
		int id, priority;
		boolean unread;
		Calendar date = Calendar.getInstance();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: FurAffinityStandIn DATAFILE KEYSTORE");
			System.exit(1);
		}
		new FurAffinityStandIn(Paths.get(args[0]), Paths.get(args[1]));
		System.out.println("Serving https://www.furaffinity.net/ on 127.0.0.1:443 from " + args[0]);
	}

	public FurAffinityStandIn(Path dataFile, Path keyStore) throws Exception {
		this.dataFile = dataFile;
		if (!Files.exists(keyStore)) {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "www.furaffinity.net", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.furaffinity.net", "-ext", "SAN=dns:www.furaffinity.net", "-storetype", "PKCS12",
					"-keystore", keyStore.toString(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStore);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The captcha code last drawn for the visitor with this session cookie value, or null.
	 */
	public String getCaptcha(String sessionId) {
		// The real site offers no way to read a captcha code back, but here the code drawn for a
		// session sits in the map as plain text, so a caller holding the sid cookie value can
		// answer the login form without reading the image.
		Session session = sessions.get(sessionId);
		return session == null ? null : session.captcha;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Session session = getSession(ex);
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();

			if (path.equals("/login/") && ex.getRequestMethod().equals("POST")) {
				login(ex, session);
			} else if (path.equals("/login/") && query.contains("mode=imagecaptcha")) {
				session.captcha = newCaptcha();
				sendHtml(ex, 200, "<form method=\"post\" action=\"/login/\"><img id=\"captcha_img\" src=\"/captcha.png\">"
						+ "<input name=\"name\"><input name=\"pass\" type=\"password\"><input name=\"captcha\"></form>");
			} else if (path.equals("/captcha.png")) {
				sendPng(ex, session.captcha == null ? "" : session.captcha);
			} else if (path.equals("/logout/")) {
				session.account = null;
				sendHtml(ex, 200, "<p>You are logged out.</p>");
			} else if (!path.equals("/") && session.account == null) {
				sendHtml(ex, 200, "<p>You must be logged in to view this page.</p><a href=\"/login/\">Click here to continue</a>");
			} else if (path.matches("/controls/switchbox/(inbox|outbox|archive|trash)/")) {
				session.folder = path.split("/")[3];
				sendHtml(ex, 200, "<p>Folder " + session.folder + " selected.</p>");
			} else if (path.matches("/msg/pms/\\d+")) {
				sendHtml(ex, 200, noteList(session, Integer.parseInt(path.substring("/msg/pms/".length()))));
			} else if (path.matches("/viewmessage/\\d+/?")) {
				String page = viewNote(session, Integer.parseInt(path.replaceAll("\\D", "")));
				sendHtml(ex, page == null ? 404 : 200, page == null ? "<p>No such note.</p>" : page);
			} else if (path.equals("/")) {
				sendHtml(ex, 200, "<p>Welcome" + (session.account == null ? "" : ", " + escape(session.account)) + "</p>");
			} else {
				sendHtml(ex, 404, "<p>Not found.</p>");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendHtml(ex, 500, "<p>" + escape(e.toString()) + "</p>");
		} finally {
			ex.close();
		}
	}

	private Session getSession(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("sid") && sessions.containsKey(pair[1])) {
						return sessions.get(pair[1]);
					}
				}
			}
		}
		String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		Session session = new Session();
		sessions.put(id, session);
		ex.getResponseHeaders().add("Set-Cookie", "sid=" + id + "; Path=/");
		return session;
	}

	private String newCaptcha() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			code.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
		}
		return code.toString();
	}

	/**
	 * Checks the captcha first, then name and password; either way the captcha is used up.
	 */
	private void login(HttpExchange ex, Session session) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String captcha = session.captcha;
		session.captcha = null;
		String location;
		if (captcha == null || !captcha.equalsIgnoreCase(form.getOrDefault("captcha", "").trim())) {
			location = "/login/?msg=2";
		} else if (!form.getOrDefault("pass", "").equals(readAccounts().get(form.getOrDefault("name", "")))) {
			location = "/login/?msg=1";
		} else {
			session.account = form.get("name");
			location = "/";
		}
		ex.getResponseHeaders().add("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private String noteList(Session session, int page) {
		List<Note> notes = new ArrayList<>();
		for (Note note : readNotes()) {
			if (note.owner.equals(session.account) && note.folder.equals(session.folder)) {
				notes.add(note);
			}
		}
		notes.sort(Comparator.comparing((Note n) -> n.date).thenComparingInt(n -> n.id).reversed());

		SimpleDateFormat format = new SimpleDateFormat("MMMM d'%s', yyyy, hh:mm a", Locale.ENGLISH);
		StringBuilder html = new StringBuilder("<form id=\"pms-form\"><div id=\"notes-list\">");
		for (int i = page * NOTES_PER_PAGE; i < notes.size() && i < (page + 1) * NOTES_PER_PAGE; i++) {
			Note note = notes.get(i);
			int day = note.date.get(Calendar.DAY_OF_MONTH);
			String suffix = (day / 10 == 1) ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
			String date = String.format(format.format(note.date.getTime()), suffix);
			html.append("<div class=\"note\"><input type=\"checkbox\" name=\"items[]\" value=\"").append(note.id).append("\">")
					.append("<a class=\"notelink").append(note.unread ? " note-unread" : "").append(PRIORITY_CLASSES[note.priority])
					.append("\" href=\"/viewmessage/").append(note.id).append("/\">").append(escape(note.title)).append("</a>")
					.append("<div class=\"col-from\"><a href=\"/user/").append(escape(note.from)).append("/\">").append(escape(note.from)).append("</a></div>")
					.append("<div class=\"col-to\"><a href=\"/user/").append(escape(note.to)).append("/\">").append(escape(note.to)).append("</a></div>")
					.append("<span class=\"popup_date\" title=\"").append(date).append("\">").append(date).append("</span></div>");
		}
		boolean hasNext = (page + 1) * NOTES_PER_PAGE < notes.size();
		html.append("</div><div class=\"pagination\">")
				.append("<a href=\"").append(page > 0 ? "/msg/pms/" + (page - 1) : "#").append("\">Prev</a> ")
				.append("<a href=\"").append(hasNext ? "/msg/pms/" + (page + 1) : "#").append("\">Next</a></div></form>");
		return html.toString();
	}

	private String viewNote(Session session, int id) {
		for (Note note : readNotes()) {
			if (note.owner.equals(session.account) && note.id == id) {
				return "<form id=\"pms-form\"><table class=\"maintable\"><tr><td class=\"alt1\">"
						+ "<font><b>" + escape(note.title) + "</b></font><br>"
						+ "<font>From <a href=\"/user/" + escape(note.from) + "/\">" + escape(note.from) + "</a></font><br><br>"
						+ note.text + "</td></tr></table></form>";
			}
		}
		return null;
	}

	private List<String> readLines() {
		try {
			List<String> lines = new ArrayList<>();
			for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					lines.add(line.trim());
				}
			}
			return lines;
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + dataFile, e);
		}
	}

	private Map<String, String> readAccounts() {
		Map<String, String> accounts = new HashMap<>();
		for (String line : readLines()) {
			String[] parts = line.split("\\s+");
			if (parts[0].equals("account")) {
				accounts.put(parts[1], parts[2]);
			}
		}
		return accounts;
	}

	private List<Note> readNotes() {
		List<Note> notes = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String line : readLines()) {
			if (!line.startsWith("note ")) {
				continue;
			}
			String[] textSplit = line.split(" \\| ", 2);
			String[] parts = textSplit[0].split("\\s+", 11);
			Note note = new Note();
			note.owner = parts[1];
			note.folder = parts[2];
			note.id = Integer.parseInt(parts[3]);
			note.from = parts[4];
			note.to = parts[5];
			try {
				note.date.setTime(format.parse(parts[6] + " " + parts[7]));
			} catch (java.text.ParseException e) {
				throw new IllegalArgumentException("Bad date in: " + line, e);
			}
			note.priority = Integer.parseInt(parts[8]);
			note.unread = parts[9].equals("unread");
			note.title = parts[10];
			note.text = textSplit.length > 1 ? textSplit[1] : "";
			notes.add(note);
		}
		return notes;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendHtml(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = ("<!DOCTYPE html><html><head><title>FurAffinity stand-in</title></head><body>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void sendPng(HttpExchange ex, String code) throws IOException {
		BufferedImage image = new BufferedImage(140, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 140, 50);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
		g.drawString(code, 15, 34);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().add("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream out = ex.getResponseBody()) {
			png.writeTo(out);
		}
	}
}
