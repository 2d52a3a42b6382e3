package app.util;

import app.AppConstants;
import app.model.AnswerPart;
import app.model.Option;
import app.model.Question;
import app.model.QuestionBank;

import java.awt.Component;
import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

/**
 * Program-wide state and helpers: the running program's settings, preferences, file choosers,
 * opening documents and URLs, HTTP requests (through the stored proxy) and the text conversions
 * of the "///" code markup.
 */
public class AppGlobals {

	/** Settings of the running program. */
	public static AppConstants settings;

	/** Bank being edited (set by the question editor). */
	public static final AtomicReference<String> currentBankId = new AtomicReference<String>();
	public static final AtomicReference<QuestionBank> currentBank = new AtomicReference<QuestionBank>();

	/** Preference keys of the proxy stored by Tools > Proxy Settings; an empty host means no proxy. */
	public static final String PROXY_HOST = "proxyhost";
	public static final String PROXY_PORT = "proxyport";

	/** Marker that starts and ends a code section in plain text. */
	static final String CODE_MARK = "///";

	private static final int TIMEOUT = 15000;

	/**
	 * Installs the proxy selector through which the program's HTTP requests use the stored proxy.
	 * Safe to call more than once.
	 */
	public static synchronized void initGlobals() {
		if (!(ProxySelector.getDefault() instanceof StoredProxySelector)) {
			ProxySelector.setDefault(new StoredProxySelector(ProxySelector.getDefault()));
		}
	}

	/**
	 * Chooses the proxy stored in the preferences for every http/https request; without a stored
	 * proxy the previous selector decides.
	 */
	static class StoredProxySelector extends ProxySelector {
		final ProxySelector fallback;

		StoredProxySelector(ProxySelector fallback) {
			this.fallback = fallback;
		}

		public List<Proxy> select(URI uri) {
			Proxy p = storedProxy();
			if (p != null && uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("http")) {
				return Collections.singletonList(p);
			}
			return fallback != null ? fallback.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
		}

		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			if (fallback != null) fallback.connectFailed(uri, sa, ioe);
		}
	}

	/** The stored proxy, or null when none is stored. */
	static Proxy storedProxy() {
		if (settings == null || settings.prefs == null) return null;
		String host = settings.prefs.get(PROXY_HOST, "").trim();
		int port = settings.prefs.getInt(PROXY_PORT, 0);
		if (host.length() == 0 || port <= 0) return null;
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}

	// ---------------------------------------------------------------- preferences

	/** The program's preference node; a panel started on its own, with no settings, gets this package's. */
	private static Preferences prefs() {
		return settings != null ? settings.prefs : Preferences.userNodeForPackage(AppGlobals.class);
	}

	public static String getPreference(String key, String def) {
		return prefs().get(key, def);
	}

	public static void savePreference(String key, String value) {
		prefs().put(key, value);
	}

	// ---------------------------------------------------------------- file choosers

	private static JFileChooser chooser(String kind, int mode) {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(mode);
		String last = settings.prefs.get(kind + "." + "lastdir", "");
		if (!last.equals("")) {
			fc.setSelectedFile(new File(last));
		}
		return fc;
	}

	private static void remember(String kind, File f) {
		try {
			settings.prefs.put(kind + "." + "lastdir", f.getCanonicalPath());
		} catch (IOException e) {
			// the last path is only a convenience
		}
	}

	/**
	 * Lets the user pick a file of the given kind; the file may not exist yet. Null on cancel or
	 * when a directory is chosen.
	 */
	public static File chooseFile(Component parent, String kind) {
		JFileChooser fc = chooser(kind, JFileChooser.FILES_ONLY);
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		File f = fc.getSelectedFile();
		if (f == null || f.isDirectory()) return null;
		remember(kind, f);
		return f;
	}

	/**
	 * Path of an existing file of the given kind chosen by the user; null on cancel or when the
	 * file does not exist.
	 */
	public static String chooseFilePath(Component parent, String kind) {
		JFileChooser fc = chooser(kind, JFileChooser.FILES_ONLY);
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		File f = fc.getSelectedFile();
		if (f == null || !f.isFile()) return null;
		remember(kind, f);
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	/** A directory chosen by the user; null on cancel. */
	public static File chooseDirectory(Component parent, String kind) {
		JFileChooser fc = chooser(kind, JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		File f = fc.getSelectedFile();
		if (f == null) return null;
		remember(kind, f);
		return f;
	}

	// ---------------------------------------------------------------- documents and browser

	/**
	 * Writes length bytes of the stream to a temporary file called fileName and opens it with
	 * the desktop's program for that type.
	 */
	public static void openDocument(InputStream in, String fileName, int length) throws Exception {
		File dir = Files.createTempDirectory("qasdoc").toFile();
		dir.deleteOnExit();
		File f = new File(dir, new File(fileName).getName());
		// Registered after its directory, so it is deleted before it.
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			int left = length;
			while (left > 0) {
				int n = in.read(buf, 0, Math.min(buf.length, left));
				if (n < 0) break;
				out.write(buf, 0, n);
				left -= n;
			}
		} finally {
			out.close();
		}
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			throw new Exception("Opening documents is not supported on this system. The document was saved to " + f.getCanonicalPath());
		}
		Desktop.getDesktop().open(f);
	}

	/** Opens the URL in the browser; failures are printed. */
	public static void openUrl(String url) {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				System.out.println("No browser available to open " + url);
				return;
			}
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			System.out.println("Unable to open " + url + " : " + e);
		}
	}

	/** Opens the server's discussion page of a question. */
	public static void openOnServer(String serverUrl, String bankId, String qid) {
		openUrl(serverUrl + (serverUrl.indexOf('?') > -1 ? "&" : "?") + "bankid=" + encode(bankId) + "&qid=" + encode(qid));
	}

	// ---------------------------------------------------------------- HTTP

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/**
	 * Asks the support server whether a version newer than major.minor of the product exists. The
	 * reply is "true;&lt;newest version&gt;" when there is one, else "false;...".
	 */
	public static String checkVersion(String supportUrl, String productId, String major, String minor) throws Exception {
		return fetch(supportUrl, "cmd=checkversion&productid=" + encode(productId) + "&majorversion=" + encode(major) + "&minorversion=" + encode(minor), null);
	}

	/**
	 * Posts plainParams (an url-encoded query) and, when given, the encrypted data as parameter
	 * "data" to the URL, and returns the reply text. Fails on an HTTP error status.
	 */
	public static String fetch(String url, String plainParams, String secureData) throws Exception {
		String body = plainParams == null ? "" : plainParams;
		if (secureData != null) {
			body = body + (body.length() > 0 ? "&" : "") + "data=" + encode(secureData);
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			return readReply(con);
		} finally {
			con.disconnect();
		}
	}

	/** Reads static content (e.g. an .html or .txt file) from the URL. */
	public static String fetchContent(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			return readReply(con);
		} finally {
			con.disconnect();
		}
	}

	private static String readReply(HttpURLConnection con) throws Exception {
		int code = con.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Server returned HTTP " + code + " for " + con.getURL());
		}
		InputStream in = con.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------- text conversions

	/** Escapes &amp;, &lt;, &gt; and &quot;; null gives "". */
	public static String escapeHtml(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Final HTML of a plain text: escaped, with its line breaks as &lt;br&gt;. */
	public static String finishText(String text) {
		if (text == null) return "";
		return escapeHtml(text).replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>");
	}

	/**
	 * Converts a plain text of a bank to what is shown: a text holding "///" code markers becomes
	 * HTML (text outside the markers as by finishText, each marked section in a &lt;pre&gt;) and
	 * the result is {TRUE, html}; any other text (and null) is returned as {FALSE, text}. No
	 * bank defines its own conversion, so bankId does not change the result.
	 */
	public static Object[] convertForBank(String bankId, String text) {
		if (text == null || text.indexOf(CODE_MARK) == -1) {
			return new Object[] { Boolean.FALSE, text };
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = text.split(Pattern.quote(CODE_MARK), -1);
		for (int i = 0; i < parts.length; i++) {
			if (i % 2 == 0) {
				sb.append(finishText(parts[i]));
			} else {
				sb.append("<pre>").append(escapeHtml(parts[i])).append("</pre>");
			}
		}
		return new Object[] { Boolean.TRUE, sb.toString() };
	}

	/** HTML of a plain text: the converted text when there is one, else finishText. */
	public static String toHtml(String bankId, String text) {
		Object[] r = convertForBank(bankId, text);
		if (Boolean.TRUE.equals(r[0])) return (String) r[1];
		return finishText(text);
	}

	private static final Pattern PRE_BLOCK = Pattern.compile("<pre\\b[^>]*>.*?</pre\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CODE_BLOCK = Pattern.compile(Pattern.quote(CODE_MARK) + ".*?" + Pattern.quote(CODE_MARK), Pattern.DOTALL);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern LINE_TAG = Pattern.compile("<(br|/p|/div|/li|/tr)\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Removes the code from a text: &lt;pre&gt; blocks and "///"-marked sections. {TRUE, text
	 * without code} when something was removed, else {FALSE, text}.
	 */
	public static Object[] convertCode(String text) {
		if (text == null) return new Object[] { Boolean.FALSE, null };
		String out = CODE_BLOCK.matcher(PRE_BLOCK.matcher(text).replaceAll("")).replaceAll("");
		return new Object[] { Boolean.valueOf(!out.equals(text)), out };
	}

	/**
	 * Turns HTML markup into plain text: line-ending tags become line breaks, other tags are
	 * dropped and the basic entities are decoded. {TRUE, plain text} when the text had markup,
	 * else {FALSE, text}.
	 */
	public static Object[] convertMarkup(String text) {
		if (text == null) return new Object[] { Boolean.FALSE, null };
		String out = LINE_TAG.matcher(text).replaceAll("\r\n");
		out = TAG.matcher(out).replaceAll("");
		out = out.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return new Object[] { Boolean.valueOf(!out.equals(text)), out };
	}

	private static final Pattern PRE_CONTENT = Pattern.compile("<pre\\b[^>]*>(.*?)</pre\\s*>", Pattern.DOTALL);
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#x[0-9a-f]+|[a-z][a-z0-9]*);");

	/** True when no &lt;pre&gt; block of the (lower-cased) text holds a raw &lt;, &gt; or &amp;. */
	public static boolean isPreContentEscaped(String lowerText) {
		if (lowerText == null) return true;
		Matcher m = PRE_CONTENT.matcher(lowerText);
		while (m.find()) {
			String content = ENTITY.matcher(m.group(1)).replaceAll("");
			if (content.indexOf('<') > -1 || content.indexOf('>') > -1 || content.indexOf('&') > -1) {
				return false;
			}
		}
		return true;
	}

	private static final Pattern PRE_TAG = Pattern.compile("<(/?)pre\\b", Pattern.DOTALL);

	/** True when every &lt;pre&gt; of the (lower-cased) text is closed, without nesting. */
	public static boolean hasMatchedPre(String lowerText) {
		if (lowerText == null) return true;
		Matcher m = PRE_TAG.matcher(lowerText);
		int depth = 0;
		while (m.find()) {
			depth += m.group(1).length() == 0 ? 1 : -1;
			if (depth < 0 || depth > 1) return false;
		}
		return depth == 0;
	}

	/** True when the "///" code markers of the text come in pairs. */
	public static boolean hasMatchedSlashes(String lowerText) {
		if (lowerText == null) return true;
		int count = 0;
		int i = lowerText.indexOf(CODE_MARK);
		while (i > -1) {
			count++;
			i = lowerText.indexOf(CODE_MARK, i + CODE_MARK.length());
		}
		return count % 2 == 0;
	}

	/**
	 * All the text of a question (problem statement, exhibit, options with their comments,
	 * explanation, author notes) in one string; never null.
	 */
	public static String questionText(Question q) {
		StringBuilder sb = new StringBuilder();
		if (q == null) return "";
		append(sb, q.getProblemstatement());
		append(sb, q.getExhibit());
		if (q.getSpecificPart() instanceof AnswerPart) {
			List<Option> options = ((AnswerPart) q.getSpecificPart()).getOptions();
			if (options != null) {
				for (Option o : options) {
					append(sb, o.getStatement());
					append(sb, o.getShortcomment());
				}
			}
		}
		append(sb, q.getExplanation());
		append(sb, q.getAuthorNotes());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String s) {
		if (s != null) sb.append(s);
	}
}
