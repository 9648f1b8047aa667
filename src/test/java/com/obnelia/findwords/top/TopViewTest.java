/*
 * Robolectric tests of the top-list screen for category 20, reached through the category screen's
 * top link or started directly. They check the first three places, the list rows that follow,
 * ties, and where the own row goes depending on the stored sign-in preferences. They also check
 * that the sign-in and close links finish the screen. Each screen is built with setup() and then
 * idle() is called before any view is read.
 */
package com.obnelia.findwords.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelia.findwords.AppTest;
import com.obnelia.findwords.CategoryView;
import com.obnelia.findwords.CategoryViewTest;
import com.obnelia.findwords.MainView;
import com.obnelia.findwords.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TopViewTest extends AppTest {

	/**
	 * Starts TopView with the same category 20 that the first test reaches through CategoryView,
	 * so both paths show the same data.
	 */
	private static TopView open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopView.class).putExtra("category", 20);
		TopView top = Robolectric.buildActivity(TopView.class, intent).setup().get();
		idle();
		return top;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a new view with a null convertView rather than reading on-screen
	 * children, so rows off screen, such as position 8, can still be checked.
	 */
	private static View row(TopView top, int position) {
		ListView list = top.findViewById(R.id.topList);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void theTopLinkShowsEveryPlayerAndTheOwnRowWithSignInButtons() {
		CategoryView category = CategoryViewTest.open(20);
		category.findViewById(R.id.topClicker).performClick();
		// Reuses the intent that CategoryView actually started, so the extras it sends are what
		// TopView gets.
		TopView top = Robolectric.buildActivity(TopView.class, shadowOf(category).getNextStartedActivity()).setup().get();
		idle();
		View screen = top.getWindow().getDecorView();

		assertEquals("Player01", text(screen, R.id.firstName));
		assertEquals("50:11", text(screen, R.id.firstTime));
		assertEquals("Player02", text(screen, R.id.secondName));
		assertEquals("Player03", text(screen, R.id.thirdName));
		// List position 0 holds place 4, because places 1 to 3 are shown in the first, second and
		// third fields above.
		assertEquals("4", text(row(top, 0), R.id.topRowNumber));
		assertEquals("Player04", text(row(top, 0), R.id.topRowName));
		assertEquals("58:48", text(row(top, 0), R.id.topRowTime));
		assertEquals("5", text(row(top, 1), R.id.topRowNumber));
		// players with equal times are all kept: Player10 to Player12 at 59:44
		assertEquals(28, ((ListView) top.findViewById(R.id.topList)).getAdapter().getCount());
		// Position 8 is place 12 (8 + 4), the last of the three players tied at 59:44.
		assertEquals("Player12", text(row(top, 8), R.id.topRowName));
		// not signed in: the own row, with the standard times, offers sign-in
		View own = top.findViewById(R.id.ownTopRowWithButtons);
		assertSame(top.findViewById(R.id.topTable), own.getParent());
		// Child index 2 of the own row is taken to be its time view, so reordering that layout
		// breaks this test.
		TextView ownTime = (TextView) ((ViewGroup) own).getChildAt(2);
		assertEquals("60:10", ownTime.getText().toString());
		// the whole time shows inside the row's padding
		assertTrue(ownTime.getRight() <= own.getWidth() - own.getPaddingRight());

		top.findViewById(R.id.sign_in_button_top).performClick();

		Intent login = shadowOf(top).getNextStartedActivity();
		assertEquals(MainView.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("showlogin", false));
		// The screen closes itself when it hands over to the login screen.
		assertTrue(top.isFinishing());
		MainView main = Robolectric.buildActivity(MainView.class, login).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.loginpop).getVisibility());
	}

	@Test
	public void signedInTheOwnRowIsHighlightedInTheList() {
		// A stored name and social id mark the player as signed in. Player09 is place 9, so list
		// position 5 (9 − 4).
		prefs().edit().putString("topname", "Player09").putString("topsocial", "100000000000000000009").apply();
		TopView top = open();

		// Signed in, the own row with buttons sits in tempTable instead of topTable, the reverse
		// of the first test.
		assertSame(top.findViewById(R.id.tempTable), top.findViewById(R.id.ownTopRowWithButtons).getParent());
		assertEquals("Player09", text(row(top, 5), R.id.topRowName));
		// Only the own row gets the top_ownrow drawable. The row above it keeps a plain colour
		// background.
		assertEquals(R.drawable.top_ownrow, shadowOf(row(top, 5).getBackground()).getCreatedFromResId());
		assertTrue(row(top, 4).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void theCloseLinkClosesTheTopList() {
		TopView top = open();

		top.findViewById(R.id.closeLink).performClick();

		assertTrue(top.isFinishing());
		assertEquals(View.VISIBLE, top.findViewById(R.id.closeLink).getVisibility());
	}
}
