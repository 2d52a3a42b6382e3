/*
 * Checks the RSA helpers of KeyUtil. Keys survive conversion to text and back, keysMatch accepts a
 * key's own pair and rejects another pair's private key, and bad key text throws. encrypt splits
 * long text into blocks that a standard RSA/ECB/PKCS1Padding cipher decrypts one at a time.
 */
package app.util;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

public class KeyUtilTest {

	@Test
	public void keysRoundTripThroughTheirStringsAndOnlyTheirPairMatches() throws Exception {
		KeyPair kp = KeyUtil.generateKeyPair(512);
		PublicKey pub = KeyUtil.parsePublicKey(KeyUtil.publicKeyToString(kp.getPublic()));
		PrivateKey priv = KeyUtil.parsePrivateKey(KeyUtil.privateKeyToString(kp.getPrivate()));
		assertEquals(kp.getPublic(), pub);
		assertTrue(KeyUtil.keysMatch(pub, priv));
		assertFalse(KeyUtil.keysMatch(pub, KeyUtil.generateKeyPair(512).getPrivate()));
		try {
			KeyUtil.parsePrivateKey("not a key");
			fail("bad key text must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void encryptsLongTextInBlocksTheOwnerCanDecrypt() throws Exception {
		KeyPair kp = KeyUtil.generateKeyPair(512);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			sb.append("param").append(i).append('=').append(i).append('&');
		}
		// The text is 420 bytes, far more than one PKCS#1 block of a 512-bit key can carry (53
		// bytes), so the Base64 output decodes to several cipher blocks.
		byte[] data = Base64.getDecoder().decode(KeyUtil.encrypt(sb.toString(), kp.getPublic()));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		StringBuilder plain = new StringBuilder();
		// A 512-bit key makes each cipher block 64 bytes; each block decrypts on its own, and the
		// pieces are joined back in order.
		for (int i = 0; i < data.length; i += 64) {
			plain.append(new String(c.doFinal(data, i, 64), "UTF-8"));
		}
		assertEquals(sb.toString(), plain.toString());
	}
}
