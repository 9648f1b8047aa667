/*
 * Checks the main menu. This covers the category list built from bundled or stored category data,
 * the life label, the login popup, the language picker that restarts the activity, the shop link,
 * and sign-in and sign-out through the Facebook and Google buttons. Sign-in is driven by the
 * system properties that AppTest clears. The account lands in preferences as topname, with
 * topsocial for Facebook or topgoogle for Google. start only idles the looper, so background tasks
 * stay queued unless a test calls runTasks.
 */
package com.obnelia.findwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainViewTest extends AppTest {

	/**
	 * Only the main looper is idled, so the start-up download stays queued on the paused executor
	 * and the bundled categories are shown.
	 */
	private MainView start() {
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		idle();
		return main;
	}

	/**
	 * Reads each link as a TextView holding a category name, then sorts the names, because the
	 * order of the links is not under test.
	 */
	private static List<String> categoryNames(MainView main) {
		LinearLayout list = main.findViewById(R.id.categoryList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i)).getText().toString());
		// A null comparator sorts by natural String order.
		names.sort(null);
		return names;
	}

	@Test
	public void startListsTheBundledCategoriesWithLivesAndStartsTheSync() {
		// With no stored data, the eight bundled categories are listed and the default 5 lives are
		// shown.
		MainView main = start();

		assertEquals(Arrays.asList("Köök", "Linnud", "Loomad", "Mood", "Pealinnad", "Sport", "Taimed", "Tehnika"),
				categoryNames(main));
		assertEquals("5", text(main, R.id.lifetext));
		// The first start stores the default interface language en and game language eng.
		assertEquals("en", prefs().getString("uilang", ""));
		assertEquals("eng", prefs().getString("language", ""));
		assertTrue(shown(main, R.id.loginbutton));
		assertFalse(shown(main, R.id.headerlogout));
		// the sync started today
		assertEquals(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())), prefs().getInt("lastdownload", 0));
	}

	@Test
	public void aStoredSignInShowsOnStart() {
		// A stored Google id alone shows the signed-in header, with the Google icon and not the
		// Facebook one.
		prefs().edit().putString("topgoogle", "g-77").apply();
		MainView main = start();

		assertFalse(shown(main, R.id.loginbutton));
		assertTrue(shown(main, R.id.headerlogout));
		assertTrue(shown(main, R.id.logoutlayout));
		assertTrue(shown(main, R.id.socialgplusicon));
		assertFalse(shown(main, R.id.socialfbicon));
	}

	@Test
	public void aCategoryLinkOpensThatCategory() {
		MainView main = start();
		LinearLayout list = main.findViewById(R.id.categoryList);
		View link = list.getChildAt(0);

		link.performClick();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CategoryView.class.getName(), next.getComponent().getClassName());
		// Each link carries its category id as an Integer tag, and the intent's category extra
		// must equal it.
		assertEquals(((Integer) link.getTag()).intValue(), next.getIntExtra("category", -1));
	}

	@Test
	public void buyLivesOpensTheShopWithTheUserIdentifier() {
		// topsocial holds the Facebook id, so it fills id_fb while id_gplus stays empty.
		prefs().edit().putString("topsocial", "123").apply();
		MainView main = start();

		main.findViewById(R.id.lifebuy).performClick();

		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("https://game.example/words/?buylives&id_fb=123&id_gplus=", shop.getDataString());
	}

	@Test
	public void theLoginPopupOpensFromLoginAndBuyAndClosesByLinkAndBack() {
		// Output is captured before start so the statistics log lines printed by the clicks can be
		// searched in the buffer.
		ByteArrayOutputStream out = captureOutput();
		MainView main = start();

		main.findViewById(R.id.loginbutton).performClick();
		assertTrue(shown(main, R.id.loginpop));
		assertTrue(out.toString().contains("Log of Google Statistics Event | Categories | Account | Login"));
		main.findViewById(R.id.closeLink).performClick();
		assertFalse(shown(main, R.id.loginpop));
		assertTrue(out.toString().contains("Log of Google Statistics Event | Account | Modal | Close"));

		main.findViewById(R.id.buybutton).performClick();
		assertTrue(shown(main, R.id.loginpop));
		// The first back closes the open login popup without finishing; only the second back
		// finishes the activity.
		main.onBackPressed();
		assertFalse(shown(main, R.id.loginpop));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aLanguagePickedFromTheFlagIsStoredAndRestartsTheMenuInIt() throws Exception {
		// Stored server data replaces the bundled categories, giving only Animals in English.
		prefs().edit().putString("catData", serverData("categories.json")).apply();
		MainView main = start();
		assertEquals(Arrays.asList("Animals"), categoryNames(main));

		main.findViewById(R.id.headerlangbutton).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		assertEquals("Eesti", picker.getListView().getAdapter().getItem(1).toString());
		// Item 1 is Eesti; choosing it stores language est and interface language et.
		shadowOf(picker).clickOnItem(1);
		idle();

		assertEquals("est", prefs().getString("language", ""));
		assertEquals("et", prefs().getString("uilang", ""));
		assertTrue(main.isFinishing());
		// The change finishes the menu and starts it again. Building that restart intent shows the
		// same stored data now giving Estonian names under the et locale.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainView.class.getName(), restart.getComponent().getClassName());
		MainView again = Robolectric.buildActivity(MainView.class, restart).setup().get();
		assertEquals(Arrays.asList("Loomad"), categoryNames(again));
		assertEquals("et", again.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void facebookSignInStoresTheUserAsksLivesAgainAndLoadsThePicture() throws Exception {
		System.setProperty("facebook.id", "4242");
		System.setProperty("facebook.first_name", "Mari");
		MainView main = start();
		// Drains the start-up tasks while no server is listening, so the answer of 2 lives can
		// only come from the request the sign-in triggers.
		runTasks();
		startServer(false, 2);
		// The profile picture is cached under the URL-safe Base64 of the Facebook id. Writing a 32
		// px image there first lets the test tell the cache apart from the 16 px placeholder.
		String cached = Base64.encodeToString("4242".getBytes(), Base64.URL_SAFE);
		try (OutputStream picture = main.openFileOutput(cached, 0)) {
			picture.write(Files.readAllBytes(Path.of("stubs", "server", "flags", "est.png")));
		}

		main.findViewById(R.id.login_button).performClick();
		assertFalse(shown(main, R.id.loginbutton));
		assertTrue(shown(main, R.id.headerlogout));
		assertTrue(shown(main, R.id.socialfbicon));
		assertTrue(shown(main, R.id.logoutlayout));
		// Lets the sign-in callback posted to the main looper store the name and id.
		idle();
		assertEquals("Mari", prefs().getString("topname", ""));
		assertEquals("4242", prefs().getString("topsocial", ""));
		runTasks();

		// The getter's default is 5, so a value of 2 can only be the server's answer.
		assertEquals(2, prefs().getInt("lives", 5));
		assertEquals("2", text(main, R.id.lifetext));
		// the cached picture (32 px wide), not the 16 px placeholder
		assertEquals(32, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.popuppic)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void googleSignInStoresTheUserAndSwitchesTheScreen() {
		System.setProperty("google.id", "g-77");
		System.setProperty("google.display_name", "Jaan Tamm");
		MainView main = start();

		main.findViewById(R.id.sign_in_button).performClick();
		idle();

		// Only the first word of the display name is stored as topname.
		assertEquals("Jaan", prefs().getString("topname", ""));
		assertEquals("g-77", prefs().getString("topgoogle", ""));
		assertFalse(shown(main, R.id.loginbutton));
		assertTrue(shown(main, R.id.socialgplusicon));
	}

	@Test
	public void aFailedGoogleSignInLeavesTheUserSignedOut() {
		MainView main = start();

		// With no Google properties set, sign-in fails and the login choices stay shown.
		main.findViewById(R.id.sign_in_button).performClick();
		idle();

		assertEquals("", prefs().getString("topgoogle", ""));
		assertTrue(shown(main, R.id.loginbutton));
		assertTrue(shown(main, R.id.loginlayout));
	}

	@Test
	public void logOutClearsTheIdsAndClosesTheFacebookSession() {
		System.setProperty("facebook.id", "4242");
		MainView main = start();
		main.findViewById(R.id.login_button).performClick();
		idle();
		// A Google id is added by hand so the test can check that logout removes both ids, not
		// only the one that signed in.
		prefs().edit().putString("topgoogle", "g-77").apply();
		assertTrue(Session.getActiveSession().isOpened());

		main.findViewById(R.id.logoutbutton).performClick();

		assertFalse(prefs().contains("topname"));
		assertFalse(prefs().contains("topsocial"));
		assertFalse(prefs().contains("topgoogle"));
		assertTrue(shown(main, R.id.loginbutton));
		assertTrue(shown(main, R.id.loginlayout));
		assertFalse(shown(main, R.id.logoutlayout));
		assertFalse(shown(main, R.id.socialfbicon));
		// Logging out closes the active Facebook session and clears it.
		assertNull(Session.getActiveSession());
	}
}
