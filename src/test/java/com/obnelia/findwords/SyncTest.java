/*
 * Checks the start-up sync against the local game server. start builds MainView and drains the
 * paused executor, so downloads and the tasks their results start all finish within the call.
 * Tests check three things: categories and levels are stored once a day, keyed by the lastdownload
 * date; free play and lives come from the server's answer; and the language flag is cached in app
 * storage only when it decodes as an image.
 */
package com.obnelia.findwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Job 14 with the game server stand-in up. */
public class SyncTest extends AppTest {

	private MainView start() {
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		// runTasks is the difference from MainViewTest's start: queued downloads run, and their
		// results are handled, before start returns.
		runTasks();
		return main;
	}

	@Test
	public void categoriesAndLevelsAreDownloadedOnceADay() throws Exception {
		startServer(false, 5);
		MainView main = start();

		// The file is trimmed before the comparison, so the stored JSON matches it without
		// surrounding whitespace.
		assertEquals(serverData("categories.json").trim(), prefs().getString("catData", ""));
		assertEquals(serverData("levels.json").trim(), prefs().getString("levData", ""));
		LinearLayout menu = main.findViewById(R.id.categoryList);
		assertEquals(1, menu.getChildCount());
		assertEquals("Animals", ((TextView) menu.getChildAt(0)).getText().toString());

		// the same day: no second download
		prefs().edit().remove("catData").apply();
		// lastdownload already holds today, so the second start downloads nothing and the removed
		// catData stays absent.
		start();
		assertFalse(prefs().contains("catData"));

		// the next day: again
		prefs().edit().putInt("lastdownload", prefs().getInt("lastdownload", 0) - 1).apply();
		// Subtracting one keeps the stamp below today's value even when the result is not a real
		// date, and that is enough to download again.
		start();
		assertTrue(prefs().contains("catData"));
	}

	@Test
	public void freePlayAndLivesComeFromTheServer() throws Exception {
		// free=true with 3 lives is stored as allfree and lives 3, and the label shows infinity
		// instead of the count.
		startServer(true, 3);
		MainView main = start();

		assertTrue(prefs().getBoolean("allfree", false));
		assertEquals(3, prefs().getInt("lives", 5));
		assertEquals("∞", text(main, R.id.lifetext));
	}

	@Test
	public void theHeaderFlagIsDownloadedOnceThenTakenFromTheCache() throws Exception {
		startServer(false, 5);
		MainView main = start();
		ImageView flag = main.findViewById(R.id.headerlangbutton);
		assertEquals(32, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());
		// openFileInput throws when the file is absent, so this checks that the flag was cached
		// under the URL-safe Base64 of the language code.
		main.openFileInput(Base64.encodeToString("eng".getBytes(), Base64.URL_SAFE)).close();

		// The server is stopped and nulled so cleanUp does not stop it twice. A 32 px flag on the
		// next start can then only come from the cache.
		server.stop();
		server = null;
		flag = start().findViewById(R.id.headerlangbutton);
		assertEquals(32, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so that text is no image
	public void aFlagThatIsNoImageIsNotCachedAndComesWithTheNextStart() throws Exception {
		// This local HTTP server answers every path with status 200 and the eight bytes "no
		// image", with the length declared in the header.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("no image".getBytes());
			exchange.close();
		});
		broken.start();
		try {
			ImageView flag = start().findViewById(R.id.headerlangbutton);
			// Decoding fails, so the drawable holds no bitmap.
			assertNull(((BitmapDrawable) flag.getDrawable()).getBitmap());
		} finally {
			// stop(0) closes the server without waiting for open exchanges to finish.
			broken.stop(0);
		}

		// The failed flag was not cached, so the next start downloads it again and gets the 32 px
		// image.
		startServer(false, 5);
		ImageView flag = start().findViewById(R.id.headerlangbutton);
		assertEquals(32, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());
	}
}
