/*
 * Gives every screen test the same Robolectric starting point. Before each test it resets the
 * static state of GameHelper, CategoryView, Session and RowAnimator, partly by reflection, clears
 * the sign-in system properties, and sends AsyncTask work to a paused executor. A test then moves
 * the app forward with idle and idleFor for the main looper, and with runTasks for queued
 * background work. startServer and captureOutput record what cleanUp has to undo. The view helpers
 * read visibility and text by resource id, and prefs opens the settings file that tests fill
 * before a screen starts and inspect afterwards.
 */
package com.obnelia.findwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.findwordstop.RowAnimator;
import com.facebook.Session;
import com.obnelia.findwords.game.GameHelper;
import com.obnelia.findwords.helpers.GameLanguage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.GameServer;

/**
 * Base of the tests: every test starts with the app's static state cleared, background tasks held
 * until {@link #runTasks()}, and no sign-in account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Each test gets a fresh executor, created in resetApp and shut down in cleanUp. Once resetApp
	 * installs it, AsyncTask work only queues here until a test drains it.
	 */
	protected PausedExecutorService tasks;
	/**
	 * Set by startServer. cleanUp stops it only when non-null, so a test that stops the server
	 * itself must null this field first, as SyncTest does.
	 */
	protected GameServer server;
	/**
	 * Holds the real standard output, saved by captureOutput so cleanUp can put it back. It stays
	 * null when nothing was captured.
	 */
	private PrintStream systemOut;
	private ByteArrayOutputStream captured;

	@Before
	public void resetApp() throws Exception {
		// The cached category and level data are nulled and their JSON strings emptied, so no
		// parsed data carries over from an earlier test in the same JVM.
		setStatic(GameHelper.class, "catData", null);
		setStatic(GameHelper.class, "levData", null);
		GameHelper.json_cat = "";
		GameHelper.json_lev = "";
		// Leaves exactly one language, English with code eng, which matches the default that
		// MainViewTest expects in preferences.
		GameHelper.languages.clear();
		GameHelper.languages.add(new GameLanguage("English", "eng"));
		CategoryView.mInterstitialAd = null;
		// Session state is static, so each test starts with no active session and no callbacks
		// left from a previous one.
		setStatic(Session.class, "active", null);
		((Collection<?>) getStatic(Session.class, "liveCallbacks")).clear();
		((Collection<?>) getStatic(RowAnimator.class, "queue")).clear();
		// The running flag is reset together with the queue, which is emptied just above, so no
		// animation state survives between tests.
		setStatic(RowAnimator.class, "isRunning", false);
		// A test sets these properties to make a sign-in succeed with that id and name. Clearing
		// them means any sign-in fails unless the test sets them again.
		for (String key : new String[] {"facebook.id", "facebook.first_name", "google.id", "google.display_name"})
			System.clearProperty(key);
		// Overriding the AsyncTask executor makes execute() only queue work; nothing runs until
		// runTasks or runAll.
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void cleanUp() {
		// The server is stopped and the output restored before the executor is touched, so late
		// tasks cannot reach a live server.
		if (server != null)
			server.stop();
		if (systemOut != null)
			System.setOut(systemOut);
		// Puts back the default AsyncTask executor, then drops any tasks the test never ran.
		ShadowPausedAsyncTask.reset();
		tasks.shutdownNow();
	}

	/** Starts the game server stand-in on this machine, where the hosts file sends the app. */
	protected GameServer startServer(boolean free, int lives) throws IOException {
		server = GameServer.start(free, lives);
		return server;
	}

	/** Runs the background tasks started so far, and those their results start, on the main thread's turn. */
	protected void runTasks() {
		// The loop is needed because a result handled on the main looper may queue another task.
		// It ends only when a pass leaves the executor empty.
		do {
			tasks.runAll();
			idle();
		} while (tasks.hasQueuedTasks());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static SharedPreferences prefs() {
		// Uses the same file name and private mode that the activities read on setup, so values
		// written here are seen by them.
		return RuntimeEnvironment.getApplication().getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
	}

	/** The stand-in server's data file, e.g. "categories.json". */
	protected static String serverData(String name) throws IOException {
		// The path is relative to the working directory, so tests must run from the project root,
		// where stubs/server lies.
		return Files.readString(Path.of("stubs", "server", name), StandardCharsets.UTF_8);
	}

	/** Collects what the app prints from now on. */
	protected ByteArrayOutputStream captureOutput() {
		// The original stream is saved first so cleanUp can restore it. The PrintStream flushes on
		// every println, so text is in the buffer at once.
		systemOut = System.out;
		captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		return captured;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared on that exact class. setAccessible lets
		// private static fields be read and written.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		field(type, name).set(null, value);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		return field(type, name).get(null);
	}
}
