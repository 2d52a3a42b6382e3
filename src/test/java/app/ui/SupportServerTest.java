/*
 * Checks the update check against a local support server that reports version 3.40:
 * AppGlobals.checkVersion answers "true;" plus that version when the given major and minor parts
 * are older, and "false;" plus it when they are equal or newer.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import app.util.AppGlobals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import supportserver.SupportServer;

/**
 * The update check (AppGlobals.checkVersion) answered by the stand-in support server.
 */
public class SupportServerTest {

	@Test
	public void answersTrueOnlyForOlderVersions() throws Exception {
		HttpServer server = new SupportServer("3.40").start(0);
		try {
			String url = EditorGuiDriver.supportUrl(server);
			assertEquals("true;3.40", AppGlobals.checkVersion(url, "etseditor", "3", "35"));
			assertEquals("true;3.40", AppGlobals.checkVersion(url, "etseditor", "2", "99"));
			assertEquals("false;3.40", AppGlobals.checkVersion(url, "etseditor", "3", "40"));
			assertEquals("false;3.40", AppGlobals.checkVersion(url, "etseditor", "4", "0"));
		} finally {
			// Stopping with no delay inside finally frees the server even when an assertion above
			// fails.
			server.stop(0);
		}
	}
}
