/*
 * Plays levels of category 20 on GameView with real touch events. It checks the word list, the
 * overlay of marked lines, the end and share popups, the stored time and the top list. place finds
 * a word on the letter grid along a straight line; touch sends one event at a cell's centre to the
 * grid view; drag chains down, move and up. find combines these, and findAll finds every word of
 * the level and then moves the clock through the end popup. Native graphics make the bitmaps real,
 * so pixel colours and widths can be read.
 */
package com.obnelia.findwords.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.obnelia.findwords.AppTest;
import com.obnelia.findwords.CategoryView;
import com.obnelia.findwords.MainView;
import com.obnelia.findwords.R;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.GameServer;

/** A level as it is played: by touch on the board, then the popups of its end. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest extends AppTest {
	/**
	 * The category whose level map the helpers look up by order.
	 */
	private static final int KITCHEN = 20;

	private static int level(int order) {
		// The map is keyed by order within the category. getKey on the entry gives the level id
		// used in intents and preference keys.
		return GameHelper.getLevels(KITCHEN).get(order).getKey();
	}

	private GameView start(int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameView.class).putExtra("level", level);
		// setup runs the activity through resume, and idle then runs what it posted, so the board
		// and the word list exist on return.
		GameView game = Robolectric.buildActivity(GameView.class, intent).setup().get();
		idle();
		return game;
	}

	/** {start row, start column, end row, end column} of the word on the board. */
	private static int[] place(String[][] f, String word) {
		// Tries each cell as the first letter, with each step (d / 3 - 1, d % 3 - 1) for d from 0
		// to 8, skipping d == 4 because its step is (0, 0). It walks while the letters read so far
		// are still a prefix of the word. For example, d = 5 gives step (0, 1), reading rightward
		// along row i. Cells are joined as strings, so a cell may hold several letters.
		for (int i = 0; i < f.length; i++)
			for (int j = 0; j < f[i].length; j++)
				for (int d = 0; d < 9; d++) {
					int di = d / 3 - 1, dj = d % 3 - 1, k = i, l = j;
					String s = "";
					while (d != 4 && k >= 0 && l >= 0 && k < f.length && l < f[k].length && word.startsWith(s + f[k][l])) {
						s += f[k][l];
						if (s.equals(word))
							return new int[] {i, j, k, l};
						k += di;
						l += dj;
					}
				}
		// The test fails if no straight line spells the word.
		throw new AssertionError(word + " is not on the board");
	}

	private static TextView cell(GameView game, int i, int j) {
		TextView cell = (TextView) ((ViewGroup) ((ViewGroup) game.findViewById(R.id.gameField)).getChildAt(i)).getChildAt(j);
		// Confirms that child j of row i really is cell (i, j), as its tag says, before the
		// helpers rely on that order.
		assertTrue(Arrays.equals(new int[] {i, j}, (int[]) cell.getTag()));
		return cell;
	}

	private static void touch(GameView game, int action, int i, int j) {
		Rect r = new Rect();
		cell(game, i, j).getGlobalVisibleRect(r);
		// Both times are zero, and the point is the cell's centre in screen coordinates; the event
		// goes to the grid view itself, not the window. recycle returns the event to the pool
		// after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0);
		game.findViewById(R.id.gameField).dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drag(GameView game, int fromI, int fromJ, int toI, int toJ) {
		// Only the two ends are touched, with no moves in between, so the selection runs straight
		// from the down cell to the up cell.
		touch(game, MotionEvent.ACTION_DOWN, fromI, fromJ);
		touch(game, MotionEvent.ACTION_MOVE, toI, toJ);
		touch(game, MotionEvent.ACTION_UP, toI, toJ);
	}

	private static int[] find(GameView game, String word) {
		int[] p = place(game.field, word);
		drag(game, p[0], p[1], p[2], p[3]);
		return p;
	}

	private static void findAll(GameView game) {
		for (String word : GameHelper.getWords(game.level))
			find(game, word);
		idleFor(500); // the end popup
		idleFor(1500); // the end
	}

	private static TextView lastInList(GameView game) {
		ViewGroup list = game.findViewById(R.id.wordList);
		// Found words move to the end of the list, so the last child is the word just found.
		return (TextView) list.getChildAt(list.getChildCount() - 1);
	}

	private static Bitmap marked(GameView game) {
		// The overlay background holds the lines drawn for found words and stays fully transparent
		// until one is found.
		return ((BitmapDrawable) game.findViewById(R.id.markedOverlay).getBackground()).getBitmap();
	}

	@Test
	public void aLevelPlayedToItsEndStoresTheTimeAndShowsTopAndAd() {
		int level = level(1);
		GameView game = start(level);
		// Starting the level used one of the default five lives and wrote the stamp.
		assertEquals(4, prefs().getInt("lives", 5));
		assertTrue(prefs().contains("lifestamp"));
		assertTrue(game.findViewById(R.id.adView) instanceof AdView);
		List<String> words = Arrays.asList(GameHelper.getWords(level));
		ViewGroup list = game.findViewById(R.id.wordList);
		assertEquals(words.size(), list.getChildCount());
		for (int k = 0; k < words.size(); k++)
			assertEquals(words.get(k), ((TextView) list.getChildAt(k)).getText().toString());
		// Three simulated seconds pass so that the end shows 00:03.
		idleFor(3000);

		for (String word : words) {
			int[] p = find(game, word);
			TextView found = lastInList(game);
			assertEquals(word, found.getText().toString());
			assertTrue((found.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
			assertEquals(game.getColor(R.color.marked_in_list), found.getCurrentTextColor());
			if (word.equals(words.get(0))) {
				// the lasting line's middle has the word's colour, half transparent
				Bitmap marked = marked(game);
				TextView c = cell(game, 0, 0);
				int margin = game.getResources().getDimensionPixelSize(R.dimen.line_margin);
				// Middle of the line: the mean of the two end cells' column indices times the cell
				// width, plus half a cell to reach a centre, plus the margin the overlay is drawn
				// with. Example: columns 1 and 5, width 40, margin 4 give 6 * 40 / 2 + 20 + 4 =
				// 144.
				int x = (p[1] + p[3]) * c.getWidth() / 2 + c.getWidth() / 2 + margin;
				int y = (p[0] + p[2]) * c.getHeight() / 2 + c.getHeight() / 2 + margin;
				int pixel = marked.getPixel(x, y), colour = Color.parseColor(GameHelper.getWordColors(level).get(word));
				// The alpha must be close to 127, about half of 255, and each colour channel
				// within 3 of the word's colour, which allows for rounding when blending.
				assertEquals(127, Color.alpha(pixel), 2);
				assertEquals(Color.red(colour), Color.red(pixel), 3);
				assertEquals(Color.green(colour), Color.green(pixel), 3);
				assertEquals(Color.blue(colour), Color.blue(pixel), 3);
				assertEquals(0, marked.getPixel(0, 0));
			}
		}
		assertTrue(game.remainingWords.isEmpty());

		// The end popup appears 500 ms after the last word, and 1500 ms later it gives way to the
		// share popup.
		idleFor(500);
		assertTrue(shown(game, R.id.endPopup));
		assertEquals("00:03", text(game, R.id.timeSpent));
		assertEquals(text(game, R.id.timeSpent), text(game, R.id.endTime));
		idleFor(1500);
		assertFalse(shown(game, R.id.endPopup));
		// timeSpent counts seconds; the time is stored in milliseconds under time_for_<level>.
		assertEquals(game.timeSpent * 1000, prefs().getInt("time_for_" + level, 0));
		assertTrue(shown(game, R.id.sharePopup));
		assertEquals("Player01", text(game, R.id.firstName));
		// The list shows three fewer entries than the category's top data.
		assertEquals(GameHelper.getTop(KITCHEN).size() - 3, ((ListView) game.findViewById(R.id.topList)).getAdapter().getCount());
		assertTrue(shown(game, R.id.adPopup));
		assertTrue(shown(game, R.id.popbuttons));
		// Closing the ad leaves the share popup that lies under it.
		game.findViewById(R.id.adClose).performClick();
		assertFalse(shown(game, R.id.adPopup));
		assertTrue(shown(game, R.id.sharePopup));
	}

	@Test
	public void theButtonsAfterALevelStartTheNextTheSameLevelOrTheCategory() {
		GameView game = start(level(1));
		// The pause button ends the level at once, which shows the popup holding the next, restart
		// and menu buttons.
		game.findViewById(R.id.pauseButton).performClick();

		game.findViewById(R.id.nextButton).performClick();
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(GameView.class.getName(), next.getComponent().getClassName());
		// next starts the level of the following order, restart starts the same level, and menu
		// opens the category screen.
		assertEquals(level(2), next.getIntExtra("level", -1));
		game.findViewById(R.id.restartButton).performClick();
		assertEquals(level(1), shadowOf(game).getNextStartedActivity().getIntExtra("level", -1));
		game.findViewById(R.id.menuButton).performClick();
		Intent menu = shadowOf(game).getNextStartedActivity();
		assertEquals(CategoryView.class.getName(), menu.getComponent().getClassName());
		assertEquals(KITCHEN, menu.getIntExtra("category", -1));
	}

	@Test
	public void quittingEndsTheLevelWithoutStoringATime() {
		int level = level(3);
		GameView game = start(level);
		// Two seconds are played so the duration in the popup can be compared with the time shown.
		idleFor(2000);

		game.findViewById(R.id.pauseButton).performClick();
		idle();

		assertTrue(game.gameOver);
		// A quit counts as game over but stores no time, and no word counts as found.
		assertFalse(prefs().contains("time_for_" + level));
		assertTrue(shown(game, R.id.sharePopup));
		assertEquals(text(game, R.id.timeSpent), text(game, R.id.popupTextDuration));
		assertEquals(GameHelper.getWords(level).length, game.remainingWords.size());
	}

	@Test
	public void backLeavesTheLevelAndItsTimerStopsWithIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameView.class).putExtra("level", level(1));
		ActivityController<GameView> controller = Robolectric.buildActivity(GameView.class, intent).setup();
		GameView game = controller.get();
		idleFor(2000);

		// Back finishes the activity. After destroy, five more seconds must leave timeSpent
		// unchanged, which proves the timer stops with the activity.
		game.onBackPressed();
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();
		int spent = game.timeSpent;
		idleFor(5000);
		assertEquals(spent, game.timeSpent);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theWordListTextHasItsOwnSizeOnADenseScreen() {
		GameView game = start(level(1));
		TextView word = (TextView) ((ViewGroup) game.findViewById(R.id.wordList)).getChildAt(0);
		// On xhdpi the words use the wordlist_text dimension in pixels, within 0.01.
		assertEquals(game.getResources().getDimension(R.dimen.wordlist_text), word.getTextSize(), 0.01f);
	}

	@Test
	public void aDragOffTheLinesIsIgnored() {
		GameView game = start(level(1));
		String word = GameHelper.getWords(level(1))[0];
		int[] p = place(game.field, word);
		// a knight's move from the first letter
		int i = p[0] + (p[0] + 2 < game.field.length ? 2 : -2);
		int j = p[1] + (p[1] + 1 < game.field[0].length ? 1 : -1);

		touch(game, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(game, MotionEvent.ACTION_MOVE, i, j);

		assertTrue(game.remainingWords.contains(word));
		Bitmap marked = marked(game);
		// A new ARGB bitmap of the same size is fully transparent, so sameAs proves nothing was
		// drawn.
		assertTrue(marked.sameAs(Bitmap.createBitmap(marked.getWidth(), marked.getHeight(), Bitmap.Config.ARGB_8888)));
		// the selection still runs from the first letter: going on to the last one finds the word
		touch(game, MotionEvent.ACTION_MOVE, p[2], p[3]);
		assertFalse(game.remainingWords.contains(word));
	}

	@Test
	public void aWordDraggedBackwardsDoesNotCount() {
		int level = level(2);
		GameView game = start(level);
		// Dragged from its last letter to its first, the word reads reversed and is not accepted.
		// wordsLeft stays at the full count, and its list entry keeps the colour for words not yet
		// found.
		String word = GameHelper.getWords(level)[1];
		int[] p = place(game.field, word);

		drag(game, p[2], p[3], p[0], p[1]);

		assertTrue(game.remainingWords.contains(word));
		assertEquals(GameHelper.getWords(level).length, game.wordsLeft);
		assertEquals(game.getColor(R.color.word_in_list), ((TextView) game.<ViewGroup>findViewById(R.id.wordList).getChildAt(1)).getCurrentTextColor());
		drag(game, p[0], p[1], p[2], p[3]);
		assertFalse(game.remainingWords.contains(word));
	}

	@Test
	public void afterACategorysLastLevelThereIsNoneAndALevelWithoutDataGoesBackToTheMenu() {
		TreeMap<Integer, ?> levels = (TreeMap<Integer, ?>) GameHelper.getLevels(KITCHEN);
		// The last order has no following level, which is signalled by 0.
		assertEquals(0, GameHelper.getNextLevel(level(levels.lastKey()), KITCHEN));

		// Level 0 has no data, so the activity finishes, opens MainView and leaves the lives at 5.
		GameView game = start(0);

		assertTrue(game.isFinishing());
		assertEquals(MainView.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, prefs().getInt("lives", 5));
	}

	@Test
	public void offlineTheEndShowsTheOfflinePopupInsteadOfTheAd() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the end shows the offline popup where the ad popup would be.
		shadowOf(cm).setActiveNetworkInfo(null);
		GameView game = start(level(1));

		game.findViewById(R.id.pauseButton).performClick();
		idle();

		assertTrue(shown(game, R.id.offlinePopup));
		assertFalse(shown(game, R.id.adPopup));
		game.findViewById(R.id.offlineClose).performClick();
		assertFalse(shown(game, R.id.offlinePopup));
		assertTrue(shown(game, R.id.sharePopup));
	}

	@Test
	public void theFinishedLevelIsPostedAndTheAnswerStored() throws Exception {
		GameServer server = startServer(false, 5);
		// The stored name and Facebook id are sent along with the finished level.
		prefs().edit().putString("topname", "Mari").putString("topsocial", "4242").apply();
		int level = level(1);
		GameView game = start(level);
		idleFor(1000);

		findAll(game);
		// The post waits on the paused executor. runTasks sends it and handles the answer, which
		// stores the server's categories.
		runTasks();

		assertEquals(1, server.posted.size());
		// The body is form-encoded. The usercookie is matched loosely as hex digits, percent signs
		// and dashes, while every other field must match exactly.
		assertTrue(server.posted.get(0).matches("ajax=finish&timetook=" + game.timeSpent + "&level=" + level
				+ "&usercookie=[0-9a-f%-]+&finished=1&socialid=4242&playername=Mari"));
		assertEquals(serverData("categories.json").trim(), prefs().getString("catData", ""));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void signedInTheOwnRowCountsToTheNewTotalAndMovesUpWhenTheAdCloses() {
		// Player09, ninth in the kitchen's top with 3582 s, the sixth row of the list
		prefs().edit().putString("topname", "Player09").putString("topsocial", "100000000000000000009").apply();
		GameView game = start(level(1));
		idleFor(1000);
		findAll(game);
		// Before the ad closes, the player's own row is still at index 5 with its old total.
		assertEquals("Player09", game.top.data.get(5).name);

		game.findViewById(R.id.adClose).performClick();
		// Fifteen seconds give the row time to move up after the ad closes.
		idleFor(15000);

		// a level at 150 s stands in for the one never played: 3582 - 150 + the time now taken
		int total = 3582000 - 150000 + game.timeSpent * 1000;
		// Worked example with 5 s taken: 3582000 - 150000 + 5000 = 3437000 ms, stored for category
		// 20 and shown as 3437 s.
		assertEquals(total, prefs().getInt("cat_time_for_" + KITCHEN, 0));
		assertEquals("Player09", game.top.data.get(0).name);
		// jrk is the rank text. The new total ranks fourth and takes the first row, above
		// Player04.
		assertEquals("4", game.top.data.get(0).get("jrk"));
		assertEquals(total / 1000, game.top.data.get(0).value, 0.001);
		assertEquals("Player04", game.top.data.get(1).name);
	}

	@Test
	public void theOwnRowMovesUpFromBelowTheRowsShown() {
		// Player28, 3780 s, the 29th in the kitchen's top: below the five rows the share popup shows
		prefs().edit().putString("topname", "Player28").putString("topsocial", "100000000000000000029").apply();
		GameView game = start(level(1));
		idleFor(1000);
		findAll(game);
		ListView list = game.findViewById(R.id.topList);
		assertEquals("Player28", game.top.data.get(25).name);
		// Index 25 lies past the last visible row, so the row starts off screen.
		assertTrue(25 > list.getLastVisiblePosition());

		game.findViewById(R.id.adClose).performClick();
		idleFor(15000);

		// 3780 - 150 + the time taken puts it right below Player22, 3627 s, the 23rd
		int total = 3780000 - 150000 + game.timeSpent * 1000;
		// The new total sorts right after Player22, at index 19, and takes rank 24. The rank is
		// the list index plus four here, as index 0 had rank 4 in the test above.
		assertEquals("Player22", game.top.data.get(19).name);
		assertEquals("Player28", game.top.data.get(20).name);
		assertEquals("24", game.top.data.get(20).get("jrk"));
		assertEquals(total / 1000, game.top.data.get(20).value, 0.001);
		// The list stays in ascending order of total after the move.
		for (int k = 1; k < game.top.data.size(); k++)
			assertTrue(game.top.data.get(k - 1).value <= game.top.data.get(k).value);
	}

	@Test
	public void facebookSignInFromTheSharePopupStoresTheUser() {
		System.setProperty("facebook.id", "4242");
		System.setProperty("facebook.first_name", "Mari");
		GameView game = start(level(1));
		game.findViewById(R.id.pauseButton).performClick();
		// After a quit, the share popup offers the Facebook button.
		assertTrue(shown(game, R.id.login_button));

		game.findViewById(R.id.login_button).performClick();
		idle();

		// After sign-in, the instruction text and both sign-in buttons are hidden and the user is
		// stored.
		assertFalse(shown(game, R.id.popupTextAddInstr));
		assertFalse(shown(game, R.id.login_button));
		assertFalse(shown(game, R.id.sign_in_button));
		assertEquals("Mari", prefs().getString("topname", ""));
		assertEquals("4242", prefs().getString("topsocial", ""));
	}

	@Test
	public void googleSignInFromTheSharePopupStoresTheUser() {
		System.setProperty("google.id", "g-77");
		System.setProperty("google.display_name", "Jaan Tamm");
		GameView game = start(level(1));
		game.findViewById(R.id.pauseButton).performClick();

		game.findViewById(R.id.sign_in_button).performClick();
		idle();

		assertFalse(shown(game, R.id.sign_in_button));
		assertFalse(shown(game, R.id.popupTextAddInstr));
		// As on the menu, only the first word of the display name is kept.
		assertEquals("Jaan", prefs().getString("topname", ""));
		assertEquals("g-77", prefs().getString("topgoogle", ""));
	}
}
