package supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the vendor server's dynamic-test answer (the bank's serverurl, asked by
 * TestCriteriaPanel.fetchQuestionIdsFromServer), which cannot be reached.
 *
 * Request (form body or query): bankid, majorversion, minorversion in plain text and "data": the
 * Base64 of the RSA/PKCS#1 blocks (KeyUtil.encrypt) of
 * "actualcmd=...GetDynamicTestCommand&useremail=E&orderid=null&testname=T&localip=I&localhost=H&p1=v1&...&".
 * It is decrypted with the bank's private key given at start.
 *
 * Reply: "status=true;message=M;data=Q1,Q2,..." with the question ids given at start for the
 * test name (or for "*"), the first "count" of them when the request has a numeric count
 * parameter; "status=false;message=M;data=" when the request is refused.
 *
 * Data at start: the private key text (Base64 PKCS#8, as BankMetaData.bankprivatekey), the bank id
 * it belongs to (null = any) and, per test name, the ids in order: lines "testname=Q1,Q2,...".
 */
public class DynamicTestHandler implements HttpHandler {

	final PrivateKey key;
	final String bankid;
	final Map<String, List<String>> idsByTest;

	public DynamicTestHandler(PrivateKey key, String bankid, Map<String, List<String>> idsByTest) {
		this.key = key;
		this.bankid = bankid;
		this.idsByTest = idsByTest;
	}

	/** keyFile holds the private key text, idsFile the lines "testname=Q1,Q2,..." ("*" = any test). */
	public static DynamicTestHandler fromFiles(Path keyFile, String bankid, Path idsFile) throws Exception {
		PrivateKey key = parsePrivateKey(new String(Files.readAllBytes(keyFile), StandardCharsets.UTF_8));
		Map<String, List<String>> ids = new LinkedHashMap<String, List<String>>();
		for (String line : Files.readAllLines(idsFile, StandardCharsets.UTF_8)) {
			int i = line.indexOf('=');
			if (i > 0) {
				ids.put(line.substring(0, i).trim(), splitIds(line.substring(i + 1)));
			}
		}
		return new DynamicTestHandler(key, bankid, ids);
	}

	static PrivateKey parsePrivateKey(String text) throws Exception {
		byte[] der = java.util.Base64.getMimeDecoder().decode(text.trim());
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	static List<String> splitIds(String csv) {
		List<String> l = new ArrayList<String>();
		for (String s : csv.split(",")) {
			if (s.trim().length() > 0) l.add(s.trim());
		}
		return l;
	}

	/** Undoes KeyUtil.encrypt: Base64, then one RSA block per modulus length. */
	String decrypt(String data) throws Exception {
		byte[] all = java.util.Base64.getMimeDecoder().decode(data);
		int block = (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < all.length; i += block) {
			out.write(cipher.doFinal(all, i, Math.min(block, all.length - i)));
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The reply to one request's (url-decoded) form parameters. */
	String answer(Map<String, String> form) {
		if (bankid != null && !bankid.equals(form.get("bankid"))) {
			return refuse("Unknown bank " + form.get("bankid") + ".");
		}
		String data = form.get("data");
		if (data == null || data.length() == 0) {
			return refuse("The request carries no data.");
		}
		Map<String, String> req = new HashMap<String, String>();
		try {
			// The decrypted text is "k=v&k=v&...&" without url-encoding.
			for (String pair : decrypt(data).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) req.put(pair.substring(0, i), pair.substring(i + 1));
			}
		} catch (Exception e) {
			return refuse("The request could not be decrypted with this bank's key.");
		}
		String cmd = req.get("actualcmd");
		if (cmd == null || !cmd.endsWith("GetDynamicTestCommand")) {
			return refuse("Unknown command " + cmd + ".");
		}
		String test = req.get("testname");
		List<String> ids = idsByTest.get(test);
		if (ids == null) ids = idsByTest.get("*");
		if (ids == null) {
			return refuse("No dynamic test named " + test + ".");
		}
		int n = ids.size();
		if (req.containsKey("count")) {
			try {
				n = Math.max(0, Math.min(n, Integer.parseInt(req.get("count").trim())));
			} catch (NumberFormatException e) {
				return refuse("count must be a number.");
			}
		}
		List<String> out = ids.subList(0, n);
		return "status=true;message=" + clean(n + " question(s) of " + test + " for " + req.get("useremail"))
				+ ";data=" + String.join(",", out);
	}

	static String refuse(String msg) {
		return "status=false;message=" + clean(msg) + ";data=";
	}

	/** The message must not contain the reply's separators. */
	static String clean(String s) {
		return s.replace(";", ",");
	}

	public void handle(HttpExchange ex) {
		try {
			Map<String, String> form = new HashMap<String, String>();
			SupportServer.parse(ex.getRequestURI().getRawQuery(), form);
			SupportServer.parse(new String(SupportServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
			String reply = answer(form);
			System.out.println("DynamicTestHandler: bankid=" + form.get("bankid") + " -> " + reply);
			SupportServer.send(ex, 200, reply);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
}
