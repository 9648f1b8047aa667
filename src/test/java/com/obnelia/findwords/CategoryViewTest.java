/*
 * Checks the level grid screen for one category. open builds the activity with a category extra
 * and idles the looper, and levelButton takes one child of the level list. Tests fill best times
 * into preferences under time_for_<level> keys, in milliseconds. They then read each button's
 * number, its time text, and whether it has a click listener; the listener is what tells an open
 * level from a locked one. Clicks are checked through the intents the activity starts.
 */
package com.obnelia.findwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnelia.findwords.game.GameView;
import com.obnelia.findwords.top.TopView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CategoryViewTest extends AppTest {
	/**
	 * Grid index n is level 211 + n, so the grid has 25 buttons. The standard time rises by 10 s
	 * per index; for example, index 1 shows 01:00.
	 */
	private static final int KITCHEN = 20; // "Köök": levels 211 to 235, standard times 50, 60, 70 ... seconds

	public static CategoryView open(int category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryView.class).putExtra("category", category);
		// setup runs create, start and resume. idle then lets anything posted to the main looper
		// during them run before the test asserts.
		CategoryView view = Robolectric.buildActivity(CategoryView.class, intent).setup().get();
		idle();
		return view;
	}

	static ViewGroup levelButton(CategoryView view, int index) {
		// Assumes the list's direct children are the buttons in level order. Child 0 of a button
		// holds its number and child 1 its time.
		return (ViewGroup) ((ViewGroup) view.findViewById(R.id.levelList)).getChildAt(index);
	}

	private static String time(ViewGroup button) {
		return ((TextView) button.getChildAt(1)).getText().toString();
	}

	@Test
	public void theGridShowsTheCategoryAndItsLevelsByTheLockRules() {
		// 42000 ms is a best time of 42 s for level 211, shown as 00:42. It unlocks only the next
		// level.
		prefs().edit().putInt("time_for_211", 42000).apply();
		CategoryView view = open(KITCHEN);

		assertEquals("Köök", text(view, R.id.categoryName));
		assertNotNull(CategoryView.mInterstitialAd);
		assertEquals(25, ((ViewGroup) view.findViewById(R.id.levelList)).getChildCount());
		// finished: its best time; the next one: open, with its standard time
		assertEquals("00:42", time(levelButton(view, 0)));
		assertTrue(levelButton(view, 0).hasOnClickListeners());
		// Index 1 is labelled 2, so buttons are numbered from one within the category, not by
		// level id.
		assertEquals("2", ((TextView) levelButton(view, 1).getChildAt(0)).getText().toString());
		assertEquals("01:00", time(levelButton(view, 1)));
		assertTrue(levelButton(view, 1).hasOnClickListeners());
		// the rest: locked
		for (int i = 2; i < 25; i++) {
			assertEquals("--:--", time(levelButton(view, i)));
			assertFalse(levelButton(view, i).hasOnClickListeners());
		}
	}

	@Test
	public void onceALevelIsLockedEveryLaterOneIsToo() {
		// Only level 213 has a time (65 s). Level 212 before it is unplayed, so index 1 is locked,
		// and the lock carries on to index 2 despite its stored time.
		prefs().edit().putInt("time_for_213", 65000).apply();
		CategoryView view = open(KITCHEN);

		// The first level is open without any earlier time and, being unplayed, shows its standard
		// 50 s.
		assertEquals("00:50", time(levelButton(view, 0)));
		assertFalse(levelButton(view, 1).hasOnClickListeners());
		// once a level is locked, every later one is locked, played or not
		assertFalse(levelButton(view, 2).hasOnClickListeners());
		assertEquals("--:--", time(levelButton(view, 2)));
	}

	@Test
	public void aLevelButtonStartsThatLevel() {
		CategoryView view = open(KITCHEN);

		levelButton(view, 0).performClick();

		// getNextStartedActivity removes and returns the oldest started intent, so each click's
		// intent is read once and in order.
		Intent game = shadowOf(view).getNextStartedActivity();
		assertEquals(GameView.class.getName(), game.getComponent().getClassName());
		assertEquals(211, game.getIntExtra("level", 0));
	}

	@Test
	public void theBackLinkReturnsToTheMenuAndTheTopLinkOpensTheTopList() {
		CategoryView view = open(KITCHEN);

		view.findViewById(R.id.backClicker).performClick();
		assertEquals(MainView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		view.findViewById(R.id.topClicker).performClick();
		Intent top = shadowOf(view).getNextStartedActivity();
		assertEquals(TopView.class.getName(), top.getComponent().getClassName());
		assertEquals(KITCHEN, top.getIntExtra("category", 0));
	}

	@Test
	public void theLifeButtonOpensTheShopWithTheUserIdentifier() {
		// At zero lives the popup lies over the screen, but performClick calls the listener
		// directly, bypassing touch dispatch. Only the Google id is set, so the Facebook id in the
		// query stays empty.
		prefs().edit().putInt("lives", 0).putString("topgoogle", "g-1").apply();
		CategoryView view = open(KITCHEN);

		view.findViewById(R.id.lifebutton).performClick();

		Intent shop = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("https://words-shop.example/words/?buylives&id_fb=&id_gplus=g-1", shop.getDataString());
	}
}
