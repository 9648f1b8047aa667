/*
 * Checks the life counter: a life comes back every five minutes, counted from the lifestamp
 * preference. This holds both for time that passed while the app was closed and for time passing
 * on the paused main looper. Tests fill in lives and lifestamp, build MainView or CategoryView,
 * then move the clock with idleFor and read the shown count, the timer text and the stored
 * preferences. tap sends real touch events through the window so that an overlay can intercept
 * them, which performClick cannot show.
 */
package com.obnelia.findwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LivesTest extends AppTest {
	/**
	 * Milliseconds in a minute. The stamps and idleFor both count in milliseconds.
	 */
	private static final long MINUTE = 60 * 1000;

	private static void tap(android.app.Activity activity, View view) {
		Rect where = new Rect();
		// Gets the view's screen rectangle. The events go to the decor view, so hit testing
		// decides which view receives them; that is how the life popup can swallow a tap on a
		// level beneath it.
		view.getGlobalVisibleRect(where);
		long now = SystemClock.uptimeMillis();
		View screen = activity.getWindow().getDecorView();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, where.centerX(), where.centerY(), 0));
		// An up event at the same point 50 ms later completes the tap, which a clickable view
		// turns into a click.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, where.centerX(), where.centerY(), 0));
		idle();
	}

	@Test
	public void livesEarnedWhileAwayAreCaughtUpAndTheRestCountsDown() {
		// Worked case: 2 lives and a stamp 12 minutes old. Two whole five-minute periods give 4
		// lives and move the stamp on by 10 minutes, leaving 2 minutes used and 3 to go. One idle
		// second later the timer reads 2:58.
		long twelveMinutesAgo = System.currentTimeMillis() - 12 * MINUTE;
		prefs().edit().putInt("lives", 2).putLong("lifestamp", twelveMinutesAgo).apply();
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		idle();

		// two lives back, the stamp ten minutes on, the next life three minutes away
		assertEquals("4", text(main, R.id.lifetext));
		assertEquals(4, prefs().getInt("lives", 0));
		assertEquals(twelveMinutesAgo + 10 * MINUTE, prefs().getLong("lifestamp", 0));
		idleFor(1000);
		assertEquals("2:58", text(main, R.id.lifetimer));

		// Three more minutes complete the period, giving 5 lives, and the timer then reads 0:00.
		idleFor(3 * MINUTE);
		assertEquals("5", text(main, R.id.lifetext));
		assertEquals(5, prefs().getInt("lives", 0));
		assertEquals("0:00", text(main, R.id.lifetimer));
	}

	@Test
	public void atNoLivesThePopupLiesOverTheLevelsUntilALifeComesBack() {
		// Stamped now at zero lives, so one second later the category popup reads 4:58.
		prefs().edit().putInt("lives", 0).putLong("lifestamp", System.currentTimeMillis()).apply();
		CategoryView view = CategoryViewTest.open(20);

		assertEquals(View.VISIBLE, view.findViewById(R.id.lifepopup).getVisibility());
		assertEquals("0", text(view, R.id.lifecount));
		idleFor(1000);
		assertEquals("More lives in 4:58", text(view, R.id.lifetimercat));
		// the first level is open, but the popup takes the tap
		tap(view, CategoryViewTest.levelButton(view, 0));
		// Null means no activity was started, so the tap reached the popup and not the open level
		// button under it.
		assertNull(shadowOf(view).getNextStartedActivity());

		// Five minutes bring the first life back; both the shown count and the stored value become
		// 1.
		idleFor(5 * MINUTE);
		assertEquals("1", text(view, R.id.lifecount));
		assertEquals(1, prefs().getInt("lives", 0));
	}

	@Test
	public void screensResumedAgainStillGiveOneLifeInFiveMinutes() {
		prefs().edit().putInt("lives", 2).putLong("lifestamp", System.currentTimeMillis()).apply();
		ActivityController<MainView> main = Robolectric.buildActivity(MainView.class).setup();
		// Pausing and resuming twice must not add extra countdowns: five minutes later exactly one
		// life has been added, taking 2 to 3.
		main.pause().resume().pause().resume();
		idleFor(5 * MINUTE);
		assertEquals(3, prefs().getInt("lives", 0));

		// the menu gone, a category at no lives, left and resumed twice
		main.pause().stop().destroy();
		// Lives drop to zero while the stamp stays where the menu left it. The category screen,
		// resumed twice, must also add exactly one life in five minutes.
		prefs().edit().putInt("lives", 0).apply();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryView.class).putExtra("category", 20);
		ActivityController<CategoryView> category = Robolectric.buildActivity(CategoryView.class, intent).setup();
		category.pause().resume().pause().resume();
		idleFor(5 * MINUTE);
		assertEquals(1, prefs().getInt("lives", 0));
	}

	@Test
	public void freePlayShowsInfinityAndNeverTheLifePopup() {
		// allfree overrides the count: even at zero lives both labels show the infinity sign, and
		// the category popup is GONE rather than just invisible.
		prefs().edit().putBoolean("allfree", true).putInt("lives", 0).apply();
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		idle();
		assertEquals("∞", text(main, R.id.lifetext));
		assertEquals("∞", text(main, R.id.lifetextpopup));

		CategoryView view = CategoryViewTest.open(20);
		assertEquals(View.GONE, view.findViewById(R.id.lifepopup).getVisibility());
	}
}
