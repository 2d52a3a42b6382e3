package app.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA keys of a bank: key texts are the Base64 of the encoded keys (X.509 for public,
 * PKCS#8 for private).
 */
public class KeyUtil {

	private static final String ALGORITHM = "RSA";
	private static final String CIPHER = "RSA/ECB/PKCS1Padding";

	public static KeyPair generateKeyPair(int bits) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(ALGORITHM);
		gen.initialize(bits);
		return gen.generateKeyPair();
	}

	public static String publicKeyToString(PublicKey key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	public static String privateKeyToString(PrivateKey key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	public static PublicKey parsePublicKey(String text) throws Exception {
		byte[] der = Base64.getMimeDecoder().decode(text.trim());
		return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(der));
	}

	public static PrivateKey parsePrivateKey(String text) throws Exception {
		byte[] der = Base64.getMimeDecoder().decode(text.trim());
		return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/** True when the two keys are the halves of one RSA key pair (same modulus). */
	public static boolean keysMatch(PublicKey pub, PrivateKey priv) {
		if (!(pub instanceof RSAPublicKey) || !(priv instanceof RSAPrivateKey)) {
			return false;
		}
		return ((RSAPublicKey) pub).getModulus().equals(((RSAPrivateKey) priv).getModulus());
	}

	/**
	 * Encrypts UTF-8 text with the public key, in blocks as long as the key allows, and returns
	 * the Base64 of the concatenated cipher blocks.
	 */
	public static String encrypt(String plain, PublicKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		int block = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
		byte[] data = plain.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length || i == 0; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
