package com.obnelia.findwords.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.findwordstop.TopAdapter;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.obnelia.findwords.CategoryView;
import com.obnelia.findwords.MainView;
import com.obnelia.findwords.R;
import com.obnelia.findwords.helpers.DownloadImageTask;
import com.obnelia.findwords.helpers.EventHelper;
import com.obnelia.findwords.top.TopElement;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class GameView extends Activity implements View.OnTouchListener, View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private boolean hasQuit = false;
	// Start position
	private int startI = -1;
	private int startJ = -1;
	private UiLifecycleHelper uiHelper;
	// List of remaining words
	List<String> remainingWords = new ArrayList<String>();
	Map<String, String> wordColors = new HashMap<String, String>();

	int level;
	int category;
	int wordsLeft;
	boolean gameOver = false;
	boolean inAdCountDown = false;
	
	/*** GOOGLE PLUS INTEGRATION ***/
	/* Request code used to invoke sign in user interactions. */
	private static final int RC_SIGN_IN = 0;
	/* Client used to interact with Google APIs. */
	private GoogleApiClient mGoogleApiClient;
	/*
	 * A flag indicating that a PendingIntent is in progress and prevents us
	 * from starting further intents.
	 */
	private boolean mIntentInProgress;
	/*
	 * Store the connection result from onConnectionFailed callbacks so that we
	 * can resolve them when the user clicks sign-in.
	 */
	private ConnectionResult mConnectionResult;
	/* A flag indicating that a user clicked the sign-in button. */
	private boolean mSignInClicked;
	/*** GOOGLE PLUS INTEGRATION ***/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UiLifecycleHelper needs every lifecycle call forwarded, as the methods below do.
		// callback is a field, so it is already set when onCreate runs.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		/*** GOOGLE STUFF ***/
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		/*** GOOGLE STUFF ***/

		setContentView(R.layout.game);
		level = 0;

		// Get extras ...
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			level = extras.getInt("level", level);
		}

		category = GameHelper.getCategoryId(level);
		List<String> letters = new ArrayList<String>();
		// Seeds the filler letters so the list is never empty even with no words. Every letter of
		// every word is added once per occurrence, so letters common in the words turn up more
		// often as filler.
		letters.add("E");
		
		Typeface fontFace = Typeface.createFromAsset(getAssets(), "LiberationSans.ttf");

		findViewById(R.id.menuButton).setOnClickListener(this);
		findViewById(R.id.restartButton).setOnClickListener(this);
		findViewById(R.id.nextButton).setOnClickListener(this);
		findViewById(R.id.adClose).setOnClickListener(this);
		findViewById(R.id.offlineClose).setOnClickListener(this);
		
		((TextView) findViewById(R.id.popupTextDuration)).setTypeface(fontFace);
		((TextView) findViewById(R.id.popupTextGameOver)).setTypeface(fontFace);
		((TextView) findViewById(R.id.popupTextAddInstr)).setTypeface(fontFace);
		((TextView) findViewById(R.id.offlinePopupTextGameOver)).setTypeface(fontFace);

		// Replacement button for the Google+ sign-in
		findViewById(R.id.sign_in_button).setOnClickListener(this);

		// Set words to find ...
		String[] words = GameHelper.getWords(level);
		for (int i = 0; i < words.length; i++) {
			remainingWords.add(words[i]);
			wordsLeft ++;
			// Fill up the array of characters for possible empty fields
			for (char x : words[i].toCharArray()) {
				letters.add(new String(new char[] { x }));
			}

			// Create text views for each word
			FlowLayout wordList = (FlowLayout) findViewById(R.id.wordList);
			TextView tv = new TextView(getApplicationContext());
			tv.setTag(i);
	        tv.setTypeface(fontFace);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wordlist_text));
			tv.setTextColor(getResources().getColor(R.color.word_in_list));
			tv.setText(words[i]);
			wordList.addView(tv);
		}

		// And set colors for connecting lines ...
		this.wordColors = GameHelper.getWordColors(level);

		// Get a random field array
		Random randoms = new Random();
		String[][][] fields = GameHelper.getFields(level);
		// With no layouts for the level, the activity goes back to the menu and skips all further
		// setup.
		if (fields.length <= 0) {
			// No fields found, take back to menu ...
			Intent intent = new Intent(this, MainView.class);
			startActivity(intent);
			finish();
		} else {
			field = fields[randoms.nextInt(fields.length)];

			// Now fill the fields and place them
			TableLayout gameField = (TableLayout) findViewById(R.id.gameField);
			TableRow row;
			TextView textView;
			for (int i = 0; i < field.length; i++) {
				row = new TableRow(getApplicationContext());
				row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				row.setGravity(Gravity.CENTER);

				// Width comes from the column count and height from the row count, both out of the
				// short screen side. Example: (720 - (40 + 40)) / 10 = 64 px.
				cellWidth = getFieldSize(field[i].length);
				cellHeight = getFieldSize(field.length);

				for (int j = 0; j < field[i].length; j++) {
					// Empty cells get a random letter written back into field, so checkForWord
					// reads the same filler that is shown.
					if (field[i][j].length() < 1) {
						field[i][j] = letters.get(randoms.nextInt(letters.size()));
					}
					textView = new TextView(getApplicationContext());
					// The {row, column} tag is how touch handling maps a TextView back to its grid
					// position.
					textView.setTag(new int[] { i, j });
					TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(layoutParams);
					textView.setWidth(cellWidth);
					textView.setHeight(cellHeight);
					textView.setGravity(Gravity.CENTER);
					// Letter size is two fifths of the cell height in pixels, for example 25 px
					// for a 64 px cell.
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							cellHeight * 2 / 5);
					textView.setTypeface(fontFace);
					textView.setText(field[i][j]);
					row.addView(textView);
				}
				gameField.addView(row);
			}
			gameField.setOnTouchListener(this);

			RelativeLayout woodenBoard = (RelativeLayout) findViewById(R.id.woodenBoard);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) woodenBoard.getLayoutParams();
			// Board height is the short screen side plus 40 dp, matching cells sized from that
			// same side.
			params.height = getScreenWidth() + getPixels(40);
			woodenBoard.setLayoutParams(params);
			
			LoginButton fButton = (LoginButton) findViewById(R.id.login_button);
			LinearLayout.LayoutParams fbParams = (LinearLayout.LayoutParams) fButton.getLayoutParams();
			// Both sign-in buttons take 40% by 8% of the short side, for example 288 by 57 px on a
			// 720 px side.
			fbParams.width = getScreenWidth() * 40 / 100;
			fbParams.height = getScreenWidth() * 8 / 100;
			fButton.setLayoutParams(fbParams);
			fButton.setBackgroundResource(R.drawable.login_facebook);
			fButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			View gpButton = findViewById(R.id.sign_in_button);
			LinearLayout.LayoutParams gpParams = (LinearLayout.LayoutParams) gpButton.getLayoutParams();
			gpParams.width = getScreenWidth() * 40 / 100;
			gpParams.height = getScreenWidth() * 8 / 100;
			gpButton.setLayoutParams(gpParams);

			increaseTimer((TextView) findViewById(R.id.timeSpent));
			
			SharedPreferences prefs = getSharedPreferences(
					"FindwordsSettings", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Lives default to 5. The life timestamp restarts only when lives were full, otherwise
			// the earlier one is kept. Example: 5 becomes 4 with a new stamp, 3 becomes 2 with the
			// old stamp. Lives never go below 0.
			int tempLives = prefs.getInt("lives", 5);
			editor.putLong("lifestamp", (tempLives < 5 ? prefs.getLong("lifestamp", System.currentTimeMillis())
				: System.currentTimeMillis()));
			tempLives = tempLives - 1;
			if (tempLives < 0) { tempLives = 0;}
			editor.putInt("lives", tempLives);
			editor.apply();
			
			// Start the banner ad at the bottom of the screen
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Returning from a sign-in resolution clears the in-progress flag and reconnects to learn
		// the new state.
		if (requestCode == RC_SIGN_IN) {
			mIntentInProgress = false;

			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Ends the timer's chain, which would otherwise go on after the activity.
		gameOver = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/*** ALL THE LINE STUFF ***/

	Canvas overlay;
	Canvas marked;
	Paint brush;
	private int cellWidth;
	private int cellHeight;

	@SuppressWarnings("deprecation")
	private void initCanvas() {

		// Built on first touch because gameField only has its real size after layout. The 15 dp
		// extra gives room for the line margin and round caps.
		int w = findViewById(R.id.gameField).getWidth() + getPixels(15);
		int h = findViewById(R.id.gameField).getHeight() + getPixels(15);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		overlay = new Canvas(b);

		RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.gameOverlay);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = w;
		params.height = h;
		topLayout.setLayoutParams(params);
		BitmapDrawable ob = new BitmapDrawable(b);
		topLayout.setBackgroundDrawable(ob);

		Bitmap b2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		marked = new Canvas(b2);
		RelativeLayout markedLayout = (RelativeLayout) findViewById(R.id.markedOverlay);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = w;
		params.height = h;
		markedLayout.setLayoutParams(params);
		BitmapDrawable ob2 = new BitmapDrawable(b2);
		markedLayout.setBackgroundDrawable(ob2);

		brush = new Paint();
		brush.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (gameOver) {
			return false;
		}

		if (overlay == null) {
			initCanvas();
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Moves count only after a touch down that landed on a cell.
			if (startI >= 0 && startJ >= 0) {
				TextView touchedTextView = (TextView) findViewAtPosition(v,
						(int) event.getRawX(), (int) event.getRawY());
				// lastTouch stops redrawing while the finger stays on the same cell.
				if (touchedTextView != null && touchedTextView != lastTouch) {
					lastTouch = touchedTextView;
					int[] v_pos = (int[]) touchedTextView.getTag();
					doSelection(touchedTextView, v_pos[0], v_pos[1]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			resetOverlay();
			break;
		case MotionEvent.ACTION_DOWN:
			TextView v_start = (TextView) findViewAtPosition(v,
					(int) event.getRawX(), (int) event.getRawY());
			if (v_start != null) {
				int[] v_pos = (int[]) v_start.getTag();
				startI = v_pos[0];
				startJ = v_pos[1];
				doSelection(v_start, v_pos[0], v_pos[1]);
			}
			break;
		default:
			break;
		}
		// Returning true keeps the MOVE and UP events for this gesture coming here.
		return true;
	}

	/**
	 * Handling of onClick Events ...
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle extras;
		switch(v.getId()) {
			case R.id.pauseButton:
				EventHelper.sendEvent(this, GameHelper.getCategoryName(category), "Level"+level , "Quit");
				hasQuit = true;
				endGame(true);
				break;
			case R.id.nextButton:
				EventHelper.sendEvent(this, GameHelper.getCategoryName(category), "Level"+level , (hasQuit ? "QuitNext" : "EndNext"));
				intent = new Intent(this, GameView.class);
				extras = new Bundle();
				extras.putInt("level", GameHelper.getNextLevel(level, category));
				intent.putExtras(extras);
				startActivity(intent);
				break;
			case R.id.restartButton:
				EventHelper.sendEvent(this, GameHelper.getCategoryName(category), "Level"+level , (hasQuit ? "QuitRestart" : "EndRestart"));
				intent = new Intent(this, GameView.class);
				extras = new Bundle();
				extras.putInt("level", level);
				intent.putExtras(extras);
				startActivity(intent);
				break;
			case R.id.sign_in_button:
				// We should connect the Google+ client here by a user click on
				// a replacement button for the not-adaptable normal Google+ button
				if (!mGoogleApiClient.isConnecting()) {
					// We will NOT run another click on the button if this
					// one already started connection
					mGoogleApiClient.connect();
					// Now we need to resolve an error potentially returned
					mSignInClicked = true;
					resolveSignInErrors();
				}
				break;
			case R.id.menuButton:
				EventHelper.sendEvent(this, GameHelper.getCategoryName(category), "Level"+level , (hasQuit ? "QuitLevels" : "EndLevels"));
				intent = new Intent(this, CategoryView.class);
				extras = new Bundle();
				extras.putInt("category", category);
				intent.putExtras(extras);
				startActivity(intent);
				break;
			case R.id.adClose:
			case R.id.offlineClose:
				EventHelper.sendEvent(this, GameHelper.getCategoryName(category), "Level"+level , (hasQuit ? "QuitClose" : "EndClose"));
				// During the ad countdown both close buttons do nothing.
				if (!inAdCountDown) {
					findViewById(R.id.adPopup).setVisibility(View.GONE);
					findViewById(R.id.offlinePopup).setVisibility(View.GONE);
					findViewById(R.id.sharePopup).setVisibility(View.VISIBLE);
					buildOwnTopRow();
				}
				break;
		}
	}

	/**
	 * Resets overlay so you can start anew
	 */
	private void resetOverlay() {
		startI = -1;
		startJ = -1;
		overlay.drawColor(0, PorterDuff.Mode.CLEAR);
		RelativeLayout hL = (RelativeLayout) findViewById(R.id.gameOverlay);
		hL.invalidate();
	}

	/**
	 * Calculate Endpoints for a line to draw
	 * 
	 * @return coords in format {startx, starty, endx, endy}
	 */
	private int[] getLineEndPoints(int currI, int currJ, int diffI, int diffJ) {
		// startI/startJ must hold a selection. diffI and diffJ are absolute distances, and the
		// line starts from the smaller row and column index. Example with 64 px cells, start (2,1)
		// and current (0,3): x 96, y 160 to x 224, y 32.
		int[] coords = new int[4];
		int w = cellWidth;
		int h = cellHeight;
		coords[0] = (Math.min(currJ, startJ) * w) + w / 2; // StartX (left)
		coords[1] = (Math.min(currI, startI) * h) + h / 2; // StartY (top)
		// Callers pass only straight or exact 45-degree pairs. Any other pair leaves the end point
		// at 0 plus the margin.
		if (diffI == 0) {
			// Just move in X
			coords[2] = coords[0] + diffJ * w;
			coords[3] = coords[1];
		} else if (diffJ == 0) {
			// Just move in Y
			coords[2] = coords[0];
			coords[3] = coords[1] + diffI * h;
		} else if (diffI == diffJ) {
			// Move in X and Y
			coords[2] = coords[0] + diffJ * w;
			// Both indices growing together, or shrinking together, is the top-left to
			// bottom-right diagonal. Anything else is the other diagonal, which starts at the
			// lower row and rises.
			if ((startJ < currJ && startI < currI)
					|| (currJ < startJ && currI < startI)) {
				// Followed the diagonal ....
				coords[3] = coords[1] + diffI * h;
			} else {
				// Other diagonal
				coords[1] = (Math.max(currI, startI) * h) + h / 2; // StartY (down)
				coords[3] = coords[1] - diffI * h;
			}
		}
		// Add a margin to all line coordinates
		int margin = getResources().getDimensionPixelSize(R.dimen.line_margin);
		
		for (int i=0; i<coords.length; i++) {
			coords[i] = coords[i] + margin;
		}
		
		return coords;
	}

	/**
	 * Do selection
	 */
	private void doSelection(TextView v_current, int currI, int currJ) {
		int diffI = Math.abs(currI - startI);
		int diffJ = Math.abs(currJ - startJ);

		// Only horizontal, vertical or exact diagonal cells are drawn and checked. Other cells are
		// ignored, so the previous line stays on screen.
		if (diffI == 0 || diffJ == 0 || diffI == diffJ) {
			// Fine touched the next cell - draw a line
			int[] coords = getLineEndPoints(currI, currJ, diffI, diffJ);

			drawLine("#008800", coords, cellHeight * 2 / 3);
			checkForWord(currI, currJ);
		}
	}

	/**
	 * Draw a line on the hover layout
	 * 
	 * @param coords
	 *            Array with coords in format {startx, starty, endx, endy}
	 */
	private void drawLine(String col, int[] coords, int width) {
		// Clear the previously drawn line first
		overlay.drawColor(0, PorterDuff.Mode.CLEAR);
		// The hover canvas is cleared first, so only the current selection line shows.
		overlay.drawLine(coords[0], coords[1], coords[2], coords[3],
				getBrush(col, width));
		RelativeLayout hL = (RelativeLayout) findViewById(R.id.gameOverlay);
		hL.invalidate();
	}

	/**
	 * Draw a line on the marked layout
	 * 
	 * @param coords
	 *            Array with coords in format {startx, starty, endx, endy}
	 */
	private void drawMarked(String col, int[] coords, int width) {
		if (col == null) {
			col = randomColor();
		}
		// Unlike the hover overlay, this canvas is never cleared, so every found word's line
		// stays.
		marked.drawLine(coords[0], coords[1], coords[2], coords[3],
				getBrush(col, width));
		RelativeLayout hL = (RelativeLayout) findViewById(R.id.markedOverlay);
		hL.invalidate();
	}

	/**
	 * Prepare the brush for drawing a line
	 */
	private Paint getBrush(String col, int width) {
		brush.setStrokeWidth(width);
		// parseColor throws IllegalArgumentException on a malformed string. Alpha is set after the
		// color because setColor replaces the alpha too.
		brush.setColor(Color.parseColor(col));
		brush.setAlpha(127);
		return brush;
	}

	/**
	 * function to return a random color-value from a list of predetermined
	 * colors
	 */
	private String randomColor() {
		String[] colors = { "#ff0000", "#990000", "#cc0099", "#993399",
				"#cc33ff", "#993399", "#9966ff", "#9999ff", "#3366cc",
				"#3399cc", "#666699", "#66cccc", "#339999", "#66cc99",
				"#00cc66", "#00cc33", "#00cc00", "#99ff66", "#ccff99",
				"#66cc00", "#ffff33", "#cccc00", "#ff6600", "#0066cc",
				"#99ccff", "#33ff99", "#ccff66", "#4594e5", "#ea31ec",
				"#f822cd" };

		// Index lies in 0 to length - 1. Colors may repeat across words, and the list itself has a
		// duplicate.
		return colors[(int) Math.floor(Math.random() * colors.length)];
	}

	/**
	 * Check for words in what was previously selected
	 */
	private void checkForWord(int currI, int currJ) {
		String word = "";
		int i = startI, j = startJ;
		int diffI = 0, diffJ = 0;
		if (currI - startI > 0) {
			diffI = 1;
		} else if (currI - startI < 0) {
			diffI = -1;
		} else {
			diffI = 0;
		}
		if (currJ - startJ > 0) {
			diffJ = 1;
		} else if (currJ - startJ < 0) {
			diffJ = -1;
		} else {
			diffJ = 0;
		}
		// Leaving the grid ends the walk early, leaving a partial word that simply won't match.
		try {
			// Steps one cell at a time from the start cell. The caller's straight or diagonal
			// check makes sure this walk reaches the current cell.
			while (currI != i || currJ != j) {
				// The word is read only from the start cell towards the finger, so a word dragged
				// backwards reads reversed.
				word += field[i][j];
				i += diffI;
				j += diffJ;
			}
			word += field[i][j];
		} catch (ArrayIndexOutOfBoundsException e) {
			// If there is no word, just do nothing
		}
		
		for (int z = 0; z < remainingWords.size(); z++) {
			if (word.equals(remainingWords.get(z))) {
				remainingWords.remove(z);
				wordsLeft--;
				markWordFound(word);
				// After the walk, i and j equal the current cell, so these distances are the same
				// as the selection's.
				int diffI_end = Math.abs(i - startI);
				int diffJ_end = Math.abs(j - startJ);
				drawMarked(wordColors.get(word), getLineEndPoints(i, j, diffI_end, diffJ_end),
						cellHeight * 2 / 3);
				// Clears the hover line and the start cell. Further moves are ignored until the
				// next touch down, while found words stay on the marked canvas.
				resetOverlay();
				
				// gameOver is set at once, which stops both the timer and touch input. The end
				// popup appears after 500 ms and stays 1500 ms before endGame runs.
				if (wordsLeft < 1) {
					// We have a winner!
					gameOver = true;
					// Show the end time popup shortly, then end the game
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							((TextView) findViewById(R.id.endTime)).setText(((TextView) findViewById(R.id.timeSpent)).getText());
							findViewById(R.id.endPopup).setVisibility(View.VISIBLE);
							// Now let's show it for a while and
							// then trigger the game end routine.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.endPopup).setVisibility(View.GONE);
									endGame(); // No force!
								}
							}, 1500);
						}
					}, 500);
				}
			}
		}
	}

	private void endGame() {
		endGame(false);
	}
	
	public void doGameTop() {
		buildGameTop(category, Typeface.createFromAsset(getAssets(), "LiberationSans.ttf"), false);
	}


	private void endGame(boolean force) {
		// A forced end, from quitting, finishes regardless of words left and does not store a
		// level time.
		if (wordsLeft < 1 || force == true) {
			gameOver = true;
			wordsLeft = 0;
			
			SharedPreferences prefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
			// Read the level's old time before it is overwritten below, because buildGameTop needs
			// the previous value to work out the category total.
			oldTime = prefs.getInt("time_for_" + level, 0);
			if (force == false) {
				// As long as we are NOT forced
				// we will save the time spent as new top time
				SharedPreferences.Editor editPrefs = prefs.edit();
				// Stored in milliseconds. timeSpent is already one past the last displayed second,
				// because increaseTimer counts up after showing.
				editPrefs.putInt("time_for_" + level, timeSpent*1000);
				// commit() rather than apply() so the new level time is written before
				// buildGameTop reads it back.
				editPrefs.commit();
			}
			
			buildGameTop(category, Typeface.createFromAsset(getAssets(), "LiberationSans.ttf"), force);

			
			final View sharePopup = findViewById(R.id.sharePopup);
			final View adPopup = findViewById(R.id.adPopup);
			final View offlinePopup = findViewById(R.id.offlinePopup);
			
			((TextView) findViewById(R.id.popupTextDuration)).setText(((TextView) findViewById(R.id.timeSpent)).getText());
			findViewById(R.id.closeLink).setVisibility(View.GONE);
			findViewById(R.id.topRoot).setBackgroundDrawable(null);

			// Show the share popup, then the ad or offline popup
			sharePopup.setVisibility(View.VISIBLE);
			// A stored player name means someone already signed in, so the sign-in prompt and both
			// buttons are hidden.
			if (prefs.getString("topname", null) != null) {
				findViewById(R.id.popupTextAddInstr).setVisibility(View.GONE);
				findViewById(R.id.login_button).setVisibility(View.GONE);
				findViewById(R.id.sign_in_button).setVisibility(View.GONE);
			}
			Runnable backToAd = new Runnable() {
				@Override
				public void run() {
					if (GameHelper.isOnline(getApplicationContext())) {
						inAdCountDown = true;
						adPopup.setVisibility(View.VISIBLE);
						final TextView timertext = (TextView) findViewById(R.id.pleasewaitcount);
						// With a duration of 0, CountDownTimer calls onFinish at once on start and
						// never onTick.
						new CountDownTimer(0, 1000) {

							@Override
							public void onTick(long millisUntilFinished) {
								String seconds = String.valueOf(Math
										.round(millisUntilFinished / 1000));
								timertext.setText(seconds);
							}

							@Override
							public void onFinish() {
								stopAdCountDown();
							}
						}.start();
					} else {
						offlinePopup.setVisibility(View.VISIBLE);
					}
				}
			};
			// Posting defers the ad or offline popup until after the current message, so the share
			// popup is set up first.
			new Handler().post(backToAd);
			
			// And we will try to transmit the level finished here
			if (force == false) {
				SharedPreferences prefs2 = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
				// The Facebook id is preferred over the Google id, and an empty string is sent
				// when neither exists.
				String social = prefs2.getString("topsocial", prefs2.getString("topgoogle", ""));
				String name = prefs2.getString("topname", "");
				// timetook is sent in seconds, while preferences hold the time in milliseconds.
				GameHelper.getUri("ajax=finish&timetook="+timeSpent+"&level="+level+"&usercookie="+GameHelper.getIdentifier(getApplicationContext())+"&finished=1&socialid="+social+"&playername="+name, this);
			}
		}
	}

	public void stopAdCountDown() {
		inAdCountDown = false;
		((TextView) findViewById(R.id.pleasewaitcount)).setText("0");
		findViewById(R.id.adcountdown).setVisibility(View.GONE);
		findViewById(R.id.popbuttons).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed during the ad countdown.
		if (!inAdCountDown) {
			super.onBackPressed();
		}
	}

	TableRow oldpos;
	TableRow newpos;
	TopAdapter top;
	TextView lastTouch;
	int animStartPos;
	int animTargetValue;
	
	private void clearGameTop() {
		((TextView) findViewById(R.id.firstName)).setText("");
		((TextView) findViewById(R.id.firstTime)).setText("");
		((ImageView) findViewById(R.id.firstImage)).setImageResource(R.drawable.no_photo);
		((TextView) findViewById(R.id.secondName)).setText("");
		((TextView) findViewById(R.id.secondTime)).setText("");
		((ImageView) findViewById(R.id.secondImage)).setImageResource(R.drawable.no_photo);
		((TextView) findViewById(R.id.thirdName)).setText("");
		((TextView) findViewById(R.id.thirdTime)).setText("");
		((ImageView) findViewById(R.id.thirdImage)).setImageResource(R.drawable.no_photo);

		((TableLayout) findViewById(R.id.topTable)).removeAllViews();
	}

	/**
	 * Position counts from 1 in the Set's iteration order. A name not found also gives 1.
	 */
	private int myPosition(Set<TopElement> input, String myName) {
		int start = 0;
		for (TopElement element : input) {
			start++;
			if (element.name.equals(myName)) {
				return start;
			}
		}
		return 1;
	}
	
	int oldTime;
	
	private void buildGameTop(int cat, Typeface fontFace, boolean force) {
		SharedPreferences prefs = getSharedPreferences(
				"FindwordsSettings", MODE_PRIVATE);

		int addTime = 0;
		boolean addedMyTime = false;
		Set<TopElement> data = GameHelper.getTop(cat);
		String topName = prefs.getString("topname", getString(R.string.text_you));
		String mySocial = prefs.getString("topsocial", prefs.getString("topgoogle", ""));
		addedMyTime = false;
		int[] colortabs = { getResources().getColor(R.color.top_row_bg_alternate), getResources().getColor(R.color.top_row_bg_main) };
		findViewById(R.id.topRoot).setBackgroundColor(colortabs[1]);
		
		animTargetValue = (GameHelper.getMyTime(cat, prefs) 
				+ prefs.getInt("time_for_"+level, 150) - oldTime);
		// The value that stands here is the category time from GameHelper. It is replaced below if
		// my entry appears after the top three.
		animTargetValue = GameHelper.getMyTime(cat, prefs);
		clearGameTop();
		
		int pos = Math.max(1, myPosition(data, topName) - 7);
		int maxi = pos + 49;

		TableLayout topTable = (TableLayout) findViewById(R.id.topTable);

		top = new TopAdapter(this);

		for (TopElement element : data) {
			addTime++;
			// The first three elements fill the podium views. Entries with an empty social id keep
			// the no_photo image set by clearGameTop.
			if (addTime <= 3) {
				// Three first rows!
				TextView tName = null;
				TextView tTime = null;
				ImageView tImage = null;
				switch (addTime) {
					case 1:
						tName = ((TextView) findViewById(R.id.firstName));
						tTime = ((TextView) findViewById(R.id.firstTime));
						tImage = ((ImageView) findViewById(R.id.firstImage));
						break;
					case 2:
						tName = ((TextView) findViewById(R.id.secondName));
						tTime = ((TextView) findViewById(R.id.secondTime));
						tImage = ((ImageView) findViewById(R.id.secondImage));
						break;
					case 3:
						tName = ((TextView) findViewById(R.id.thirdName));
						tTime = ((TextView) findViewById(R.id.thirdTime));
						tImage = ((ImageView) findViewById(R.id.thirdImage));
						break;
				}
				if (tName != null && tTime != null && tImage != null) {
					tName.setText(element.name);
					tTime.setText(element.getTime());
					if (element.social.equals("") == false) {
						new DownloadImageTask(getApplicationContext(), tImage).execute(element.social);
					}
				}
			} else {
				// MY social and time?
				if (element.social.equals(mySocial)) {
					// Past the first three rows, my own entry takes its time from the locally
					// stored category total when one exists, so it can differ from the time in the
					// downloaded list.
					element.time = prefs.getInt("cat_time_for_" + cat, element.time);
					// Okay ... if oldTime (time of level before) is 0,
					// then we have 150000 milliseconds as substitution
					animTargetValue = (element.time - 
							(oldTime > 0 ? oldTime : 150000) + prefs.getInt("time_for_" + level, 150000));
					SharedPreferences.Editor editPrefs = prefs.edit();
					editPrefs.putInt("cat_time_for_" + cat, animTargetValue);
					editPrefs.commit();
				}

				// Just rows
				top.add(element.name, element.social, element.time/1000);
			}
		}
						
		ListView lv = (ListView) findViewById(R.id.topList);
		top.applyTo(lv);
		// Okay, let's look if we are inside the top row display scope;
		// if yes, we will scroll to my position
		if (mySocial.equals("") == false) {
			for (int i = 0; i < top.data.size(); i++) {
				if (top.data.get(i).social.equals(mySocial)) {
					// Yes - in scroll range ...
					animStartPos = i+1;
					// and now scroll down :-)
					lv.setSelection(i - 5);
					addedMyTime = true;
					break;
				}
			}
			// Okay, if still not added, we append it
			if (addedMyTime == false) {
				// Not in the downloaded list, so my entry is added with the computed category
				// time. Then the list is searched again for its new position after refresh.
				top.add(topName, mySocial, animTargetValue / 1000);
				top.refresh();
				for (int i = 0; i < top.data.size(); i++) {
					if (top.data.get(i).social.equals(mySocial)) {
						// Yes - in scroll range ...
						animStartPos = i+1;
						// and now scroll down :-)
						lv.setSelection(i - 5);
						break;
					}
				}
			}
		}
	}

	private void buildOwnTopRow() {
		if (animStartPos > 0) {
			top.move(animStartPos, animTargetValue / 1000);
		}
	}

	private void setRowParams(LinearLayout llParams, View positionUpView) {
		setRowParams(llParams, positionUpView, 1);
	}

	/**
	 * Interpolates top margin and height from oldpos towards positionUpView, with interpolatedTime
	 * running 0 to 1. -100 and -2 stand in for a missing side. Example: top 0 to 200 at 0.5 gives
	 * 100.
	 */
	private void setRowParams(LinearLayout llParams, View positionUpView, float interpolatedTime) {
		int ptop = -100;
		int ptopnew = -100;
		int grayheight  = -2; // initial
		int grayheightnew = -2; // initial
		// Let's animate :-)
		if (oldpos != null || positionUpView != null) {
			if (oldpos != null) {
				ptop = oldpos.getTop();
				grayheight = oldpos.getLayoutParams().height;
			} else {
				ptop = -100;
				grayheight = positionUpView.getLayoutParams().height;
			}
			if (positionUpView != null) {
				ptopnew = positionUpView.getTop();
				grayheightnew = positionUpView.getLayoutParams().height;
			} else {
				ptopnew = -100;
				grayheightnew = oldpos.getLayoutParams().height;
			}
		}
		int topMargin = 0;
		if (ptop < ptopnew) {
			// ceil rounds the step towards the target, so interpolatedTime 1 lands exactly on it.
			topMargin = ptop + (int) Math.ceil((ptopnew - ptop) * interpolatedTime);
		} else {
			topMargin = ptop - (int) Math.ceil((ptop - ptopnew) * interpolatedTime);
		}
		int grayheightINT = 0;
		if (grayheight < grayheightnew) {
			grayheightINT = grayheight + (int) Math.ceil((grayheightnew - grayheight) * interpolatedTime);
		} else {
			grayheightINT = grayheight	- (int) Math.ceil((grayheight - grayheightnew) * interpolatedTime);
		}
		RelativeLayout.LayoutParams llNewParams = (RelativeLayout.LayoutParams) llParams.getLayoutParams();
		llNewParams.topMargin = getPixels(10) + topMargin;
		llNewParams.height = grayheightINT;
		llParams.setLayoutParams(llNewParams);
	}
	
	private void setScrollPosition(ScrollView scroller, View row) {
		// Centres the row vertically in topScroll. Example: row top 500, height 50, scroll height
		// 400 gives 325.
		int scrollY = row.getTop() - ((findViewById(R.id.topScroll).getHeight() - row.getHeight()) / 2);
		scroller.scrollTo(0, scrollY);		
	}

	private void markWordFound(String word) {
		FlowLayout wordList = (FlowLayout) findViewById(R.id.wordList);
		TextView element;
		for (int i = 0; i < wordList.getChildCount(); i++) {
			element = (TextView) wordList.getChildAt(i);
			if (element.getText().equals(word)) {
				element.setTextColor(getResources().getColor(
						R.color.marked_in_list));
				element.setPaintFlags(element.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				// Removing and re-adding moves the found word to the end of the list.
				wordList.removeView(element);
				wordList.addView(element);
			}
		}
	}

	int timeSpent;

	private void increaseTimer(final TextView timer) {
		// Each tick shows the time, schedules the next tick a second later, then counts up. The
		// chain stops once gameOver is true.
		if (gameOver == false) {
			timer.setText(formatTime(timeSpent));
			Handler timerHandler = new Handler();
			timerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					increaseTimer(timer);
				}
			}, 1000);
			timeSpent++;
		}
	}

	/**
	 * Example: 125 gives "02:05". Only the last two minute digits are kept, so it reads right up
	 * to 99:59.
	 */
	private String formatTime(int time) {
		int minutes = time / 60;
		int seconds = time % 60;
		String mins = "00" + minutes;
		String secs = "00" + seconds;
		return (mins.substring(mins.length() - 2) + ":" + secs.substring(secs
				.length() - 2));
	}

	/**
	 * 
	 * Find the view that is positioned at the given coordinates. Code uses
	 * recursion to traverse the view tree.
	 * 
	 * @param v
	 *            Base View that serves as view root
	 * @param x
	 *            X-coordinate
	 * @param y
	 *            Y-coordinate
	 * @return View that is found at the given coordinates or null if none.
	 */
	private View findViewAtPosition(View v, int x, int y) {
		// check if v is a ViewGroup
		if (v instanceof ViewGroup) {
			// Returns the first leaf, in child order, whose on-screen rectangle holds the point. A
			// ViewGroup itself is never returned, and an empty group gives null.
			final ViewGroup vg = (ViewGroup) v;
			// if yes, iterate over all child views
			for (int i = 0; i < vg.getChildCount(); i++) {
				final View child = vg.getChildAt(i);
				// and recursively call this method ..
				// ... until a non-ViewGroup view is found
				View target = findViewAtPosition(child, x, y);
				// if we have found a matching view ...
				if (target != null) {
					// pass it up the call stack!
					/** NOTE: We return here! **/
					return target;
				}
			}
			// no child matched, so return null
			return null;
		} else {
			// compute boundaries for given view
			Rect r = new Rect();
			// Global screen coordinates, which is why onTouch passes raw rather than view-relative
			// positions.
			v.getGlobalVisibleRect(r);
			// if click position is inside boundaries ...
			if (r.contains(x, y)) {
				// and return the current view
				/** NOTE: We return here! **/
				return v;
			} else {
				// otherwise, return null
				return null;
			}
		}
	}

	private int getFieldSize(int numberOfCells) {
		int padding = 0;
		// Margins are counted on both sides, hence times two.
		if (getResources().getDimensionPixelSize(R.dimen.wood_margin) == 0) {
			padding = getResources().getDimensionPixelSize(R.dimen.green_box_margin) * 2;
		} else {
			padding = (getResources().getDimensionPixelSize(R.dimen.wood_margin)
					+ getResources().getDimensionPixelSize(R.dimen.green_box_margin)) * 2;
		}
		return Math.round((float) (getScreenWidth() - (getPixels(20) + padding))
				/ numberOfCells);
	}

	@SuppressLint("NewApi")
	private int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			// Screen size
			width = Math.min(size.x, size.y);
		} else {
			width = Math.min(display.getWidth(), display.getHeight());
		}

		return width;
	}

	private int getPixels(int dipValue) {
		// Example: 20 dp at density 2.0 gives 40 px.
		int px = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics()));
		return px;
	}

	String[][] field;

	/*** GOOGLE PLUS INTEGRATION ***/

	// Whenever the user clicks on Google-Integration
	// we will connect in onClick
	// so onConnected could only take place after
	// the user clicked and resolve was called

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Starts only one resolution at a time, and only when the failure has one.
		if (!mIntentInProgress && result.hasResolution()) {
			try {
				mIntentInProgress = true;
				result.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the
				// default state and attempt to connect to get an updated
				// ConnectionResult.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
		// While a resolution is running, the result is not stored or resolved again.
		if (!mIntentInProgress) {
			// Store the ConnectionResult so that we can use it later when the
			// user clicks on the Google+ button
			mConnectionResult = result;

			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to
				// resolve all errors until the user is signed in, or they cancel.
				resolveSignInErrors();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mSignInClicked = false;
		
		findViewById(R.id.popupTextAddInstr).setVisibility(View.GONE);
		findViewById(R.id.login_button).setVisibility(View.GONE);
		findViewById(R.id.sign_in_button).setVisibility(View.GONE);
		
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			SharedPreferences prefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
			SharedPreferences.Editor editPrefs = prefs.edit();
			// Only the first word of the display name is stored.
			editPrefs.putString("topname", currentPerson.getDisplayName().split(" ")[0]); 
			editPrefs.putString("topgoogle", currentPerson.getId());
			editPrefs.commit();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reopened at once.
		mGoogleApiClient.connect();
	}

	/**
	 * Helper method to resolve the current ConnectionResult error.
	 */
	private void resolveSignInErrors() {
		// Nothing happens until a failure has been stored, so a first click just connects and
		// waits for onConnectionFailed.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the
				// default state and attempt to connect to get an updated
				// ConnectionResult.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
	}

	// For Facebook integration
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			
			// An open Facebook session hides the prompts straight away. Name and id are stored
			// later, when the async request returns a user.
			if (state.isOpened()) {
				findViewById(R.id.popupTextAddInstr).setVisibility(View.GONE);
				findViewById(R.id.login_button).setVisibility(View.GONE);
				findViewById(R.id.sign_in_button).setVisibility(View.GONE);
				
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null) {
									SharedPreferences prefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
									SharedPreferences.Editor editPrefs = prefs.edit();
									// topsocial set here takes priority over topgoogle wherever
									// the two are read.
									editPrefs.putString("topname", user.getFirstName()); 
									editPrefs.putString("topsocial", user.getId());
									editPrefs.commit();
								}
							}
						});
			}
		}
	};
}
