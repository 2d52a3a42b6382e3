/*
 * Checks the text conversions of AppGlobals. convertForBank turns plain text with "///" marks into
 * HTML and says whether it did. convertCode and convertMarkup strip code or markup and report
 * whether they found any. The pre and slash checks test that tags and marks come in pairs and that
 * the contents of pre blocks are escaped.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The "///" code markup and the &lt;pre&gt; checks of AppGlobals.
 */
public class AppGlobalsTextTest {

	@Test
	public void plainTextWithCodeMarkersBecomesHtmlOtherTextStaysPlain() {
		// The newline becomes <br> and the marked code becomes a pre block with < escaped; TRUE
		// reports the conversion.
		assertArrayEquals(new Object[] { Boolean.TRUE, "Run:<br><pre>a &lt; b</pre> now" },
				AppGlobals.convertForBank("b1", "Run:\n///a < b/// now"));
		// Text without marks comes back unchanged with FALSE, and null stays null.
		assertArrayEquals(new Object[] { Boolean.FALSE, "a < b" }, AppGlobals.convertForBank("b1", "a < b"));
		assertArrayEquals(new Object[] { Boolean.FALSE, null }, AppGlobals.convertForBank("b1", null));
		// A CRLF pair counts as one line break.
		assertEquals("a &lt; b<br>c", AppGlobals.toHtml("b1", "a < b\r\nc"));
	}

	@Test
	public void excludingCodeDropsCodeSectionsThenMarkup() {
		// The pre block and the marked code are both removed, and the spaces around them are kept.
		assertArrayEquals(new Object[] { Boolean.TRUE, "Try  and " }, AppGlobals.convertCode("Try <PRE>x=1;</PRE> and ///y///"));
		assertArrayEquals(new Object[] { Boolean.FALSE, "no code" }, AppGlobals.convertCode("no code"));
		// <br> and </p> each become CRLF, <p> disappears, and &amp; is decoded.
		assertArrayEquals(new Object[] { Boolean.TRUE, "a\r\nb & c\r\n" }, AppGlobals.convertMarkup("<p>a<br>b &amp; c</p>"));
	}

	@Test
	public void preAndSlashChecks() {
		assertTrue(AppGlobals.hasMatchedPre("<pre>a</pre> <pre class=x>b</pre>"));
		assertFalse(AppGlobals.hasMatchedPre("<pre>a"));
		// Nested pre tags fail the check even though the opening and closing counts match.
		assertFalse(AppGlobals.hasMatchedPre("<pre><pre>a</pre></pre>"));
		assertTrue(AppGlobals.isPreContentEscaped("<pre>a &lt; b &amp;&amp; c</pre> <b>x</b>"));
		assertFalse(AppGlobals.isPreContentEscaped("<pre>a < b</pre>"));
		// A bare && inside a pre block counts as unescaped, just like a bare <.
		assertFalse(AppGlobals.isPreContentEscaped("<pre>a && b</pre>"));
		assertTrue(AppGlobals.hasMatchedSlashes("///a/// and ///b///"));
		assertFalse(AppGlobals.hasMatchedSlashes("///a"));
	}
}
