package app.model;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The bank's images for HTML display: {@link #getCache()} is the Dictionary (URL to
 * java.awt.Image) that Swing's HTML image view reads from the document property "imageCache".
 * <p>
 * URL form: an HTML text shows bank image number <i>id</i> with
 * {@code <img src="file:/images/img_<id>.gif">}, or with the image's name,
 * {@code <img src="file:/images/<name>">}; a relative {@code images/img_<id>.gif} (the form the
 * exporters write) resolves to the same URL in a document whose base is {@code file:/}.
 * The dictionary is live: it reads the bank's images at each look-up.
 */
public class LocalImageCache {

	/** Base of the image URLs. */
	public static final String BASE = "file:/images/";

	private final QuestionBank bank;
	private final Map<Integer, Object[]> decoded = new HashMap<Integer, Object[]>();

	private final Dictionary<URL, java.awt.Image> cache = new Dictionary<URL, java.awt.Image>() {
		public int size() {
			return bankImages().size();
		}

		public boolean isEmpty() {
			return size() == 0;
		}

		public Enumeration<URL> keys() {
			Vector<URL> v = new Vector<URL>();
			for (Image img : bankImages().values()) {
				URL u = urlOf(img);
				if (u != null) {
					v.add(u);
				}
			}
			return v.elements();
		}

		public Enumeration<java.awt.Image> elements() {
			Vector<java.awt.Image> v = new Vector<java.awt.Image>();
			for (Image img : bankImages().values()) {
				java.awt.Image i = toAwt(img);
				if (i != null) {
					v.add(i);
				}
			}
			return v.elements();
		}

		public java.awt.Image get(Object key) {
			Image img = find(key);
			return img == null ? null : toAwt(img);
		}

		public java.awt.Image put(URL key, java.awt.Image value) {
			throw new UnsupportedOperationException("the cache shows the bank's images");
		}

		public java.awt.Image remove(Object key) {
			throw new UnsupportedOperationException("the cache shows the bank's images");
		}
	};

	LocalImageCache(QuestionBank bank) {
		this.bank = bank;
	}

	public Dictionary getCache() {
		return cache;
	}

	/** The URL under which an image of the bank is shown. */
	private static URL urlOf(Image img) {
		try {
			return new URL(BASE + "img_" + img.getId() + ".gif");
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<Integer, Image> bankImages() {
		Map<Integer, Image> m = (Map<Integer, Image>) bank.getImgs().getItem();
		return m == null ? new HashMap<Integer, Image>() : m;
	}

	private Image find(Object key) {
		if (!(key instanceof URL)) {
			return null;
		}
		String s = key.toString();
		int slash = s.lastIndexOf('/');
		if (!s.startsWith(BASE) || slash < 0) {
			return null;
		}
		String file = s.substring(slash + 1);
		for (Image img : bankImages().values()) {
			if (file.equals("img_" + img.getId() + ".gif") || file.equals(img.getName())) {
				return img;
			}
		}
		return null;
	}

	/** Decodes an image once per data array. */
	private synchronized java.awt.Image toAwt(Image img) {
		if (img.getData() == null) {
			return null;
		}
		Object[] d = decoded.get(img.getId());
		if (d == null || d[0] != img.getData()) {
			d = new Object[] { img.getData(), Toolkit.getDefaultToolkit().createImage(img.getData()) };
			decoded.put(img.getId(), d);
		}
		return (java.awt.Image) d[1];
	}
}
