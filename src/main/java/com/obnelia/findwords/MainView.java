/*
 * Runs the main menu screen of the word game. It applies the stored interface language, loads
 * category and level JSON (cached in preferences or built in), builds one clickable row per
 * category and fills the language spinner. It tracks Facebook and Google+ sign-in and shows a
 * five-life regeneration countdown. All state lives in the "FindwordsSettings" preferences
 * (language, uilang, topsocial, topgoogle, topname, lives, lifestamp, allfree, lastdownload),
 * which these methods read and write. In onCreate the locale must be set before setContentView,
 * and GameHelper's JSON must be loaded before buildMenu reads categories.
 */
package com.obnelia.findwords;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.obnelia.findwords.data.DefaultGameData;
import com.obnelia.findwords.game.GameHelper;
import com.obnelia.findwords.helpers.DownloadFlagTask;
import com.obnelia.findwords.helpers.DownloadImageTask;
import com.obnelia.findwords.helpers.EventHelper;
import com.obnelia.findwords.helpers.GameLanguage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class MainView extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemSelectedListener {

	/**
	 * Request code passed to startResolutionForResult; onActivityResult checks for it to know that
	 * a Google resolution screen has returned.
	 */
	private static final int RC_SIGN_IN = 0;

	/* Client used to interact with Google APIs. */
	private GoogleApiClient mGoogleApiClient;

	/*
	 * A flag indicating that a PendingIntent is in progress and prevents us
	 * from starting further intents.
	 */
	private boolean mIntentInProgress;

	/* Track whether the sign-in button has been clicked so that we know to resolve all issues preventing sign-in
	 * without waiting. */
	private boolean mSignInClicked;

	/* Store the connection result from onConnectionFailed callbacks so that we can resolve them when the user clicks
	 * sign-in. */
	private ConnectionResult mConnectionResult;

	/**
	 * Receives the lifecycle calls forwarded below so the Facebook SDK can restore and track its
	 * session, and reports session changes to callback.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * When true, getDataFromServer uses the test endpoints and downloads on every call, ignoring
	 * the once-a-day check.
	 */
	private boolean IS_DEBUG = false;
	/**
	 * Mirrors whether loginpop is visible, so the back key hides the popup instead of leaving the
	 * screen.
	 */
	private boolean loginWindowUp = false;

	/**
	 * Number of upcoming spinner selection callbacks to ignore; setting the adapter or selection
	 * in code fires onItemSelected, and each pending count swallows one such event.
	 */
	private int skipSpinnerListener = 0;
	// The running life countdown, cancelled before another starts and when the activity goes.
	private CountDownTimer lifeTimer;
	
	/**
	 * Called from the Graph API callback once the Facebook user object has arrived.
	 */
	protected void sendFbLoginEvent(){
		EventHelper.sendEvent(this, "Account", "Modal", "FLogin");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must get onCreate with the saved state so an existing Facebook session is
		// restored before any status callback runs.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		// Initializing google plus api client
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .addApi(Plus.API)
	            .addScope(Plus.SCOPE_PLUS_LOGIN)
	            .build();

		// Set user language to get properly translated content strings
		SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
		// Get language from shared preferences
		String uilang = gamePrefs.getString("uilang", Locale.getDefault().getLanguage());
		// Writing the value back stores the device language on first run; "language" is derived
		// with locale2lang, so a device "ru" stores "rus" and an unknown one such as "de" stores
		// "eng".
		SharedPreferences.Editor saves = gamePrefs.edit();
		saves.putString("uilang", uilang);
		saves.putString("language", locale2lang(uilang));
		saves.apply();
		
		// Updating the application resources before setContentView makes the layout's strings
		// resolve in the chosen language.
		Locale uilocale = new Locale(uilang);
		Resources res = getApplicationContext().getResources();
		Configuration config = res.getConfiguration();
		config.locale = uilocale;
		res.updateConfiguration(config, null);
		
		// Create view
		setContentView(R.layout.main);

		// json_cat is static in GameHelper and shared beyond this screen; a cached value under 10
		// characters, including the empty default, counts as missing and the built-in data is
		// used.
		GameHelper.json_cat = gamePrefs.getString("catData", "");
		if(GameHelper.json_cat.length()<10) GameHelper.json_cat = DefaultGameData.json_cat();
		
		GameHelper.json_lev = gamePrefs.getString("levData", "");
		if(GameHelper.json_lev.length()<10) GameHelper.json_lev = DefaultGameData.json_lev();
		
		buildMenu();
		doLogin();

		// A "showlogin" extra opens the login popup at once; onNewIntent repeats this for an
		// already running activity.
		boolean showLogin = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    showLogin = extras.getBoolean("showlogin", showLogin);
		}
		if(showLogin) {
			loginWindowUp = true;
			findViewById(R.id.loginpop).setVisibility(View.VISIBLE);
		}
		
		// Set after buildMenu, whose setAdapter and setSelection raise one selection callback once
		// the listener is attached; the count of 1 makes that first callback be ignored.
		skipSpinnerListener = 1;
		Spinner spinner = (Spinner) findViewById(R.id.lang_spinner);
		spinner.setOnItemSelectedListener(this);

		// Lives are requested with whatever sign-in ids are stored; game data is refreshed at most
		// once a day.
		getLives();
		getDataFromServer();
	}
	
	/**
	 * Maps a two-letter locale to the game's language code, falling back to "eng"; lang2locale
	 * below is its inverse, so "et" becomes "est" and back to "et".
	 */
	private String locale2lang(String locale){
		String lang = "";
		if(locale.equals("en"))
			lang = "eng";
		else if(locale.equals("et"))
			lang = "est";
		else if(locale.equals("ru"))
			lang = "rus";
		else if(locale.equals("lv"))
			lang = "lv";
		else if(locale.equals("fr"))
			lang = "fr";
		else
			lang = "eng";
		return lang;
	}
	
	private String lang2locale(String lang){
		String locale = "";
		if(lang.equals("eng"))
			locale = "en";
		else if(lang.equals("est"))
			locale = "et";
		else if(lang.equals("rus"))
			locale = "ru";
		else if(lang.equals("lv"))
			locale = "lv";
		else if(lang.equals("fr"))
			locale = "fr";
		else
			locale = "en";
		return locale;
	}

	/**
	 * Shows the signed-in layout when an id is stored; a Facebook id wins over a Google id, and
	 * only the Facebook branch loads a profile picture by id. With neither id, views are left as
	 * they are; the logout handler does the reset.
	 */
	public void doLogin(){
		SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
		// If user had previous login choice, hide login button
		if(gamePrefs.getString("topsocial", "").length()>0) {
			findViewById(R.id.loginbutton).setVisibility(View.GONE);
			findViewById(R.id.headerlogout).setVisibility(View.VISIBLE);
			findViewById(R.id.loginlayout).setVisibility(View.GONE);
			findViewById(R.id.logoutlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.socialfbicon).setVisibility(View.VISIBLE);
			ImageView pImage = (ImageView) findViewById(R.id.popuppic);
			new DownloadImageTask(getApplicationContext(), pImage).execute(gamePrefs.getString("topsocial", ""));
		} else if(gamePrefs.getString("topgoogle", "").length()>0) {
			findViewById(R.id.loginbutton).setVisibility(View.GONE);
			findViewById(R.id.headerlogout).setVisibility(View.VISIBLE);
			findViewById(R.id.loginlayout).setVisibility(View.GONE);
			findViewById(R.id.logoutlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.socialgplusicon).setVisibility(View.VISIBLE);
		}
	}
	
	public void getDataFromServer(){
		// Download game data at most once a day, unless debugging
		SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
		// The date is formatted as year, month and day digits, so a later day is always a larger
		// integer; lastdownload defaults to 0, so a first run always downloads.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		int lastdownload = gamePrefs.getInt("lastdownload", 0);
		int today = Integer.valueOf(format.format(cal.getTime()));
		if(lastdownload<today || IS_DEBUG){
			if(IS_DEBUG){
				GameHelper.getUri("api_cat_test", this);
				GameHelper.getUri("api_lev_test", this);
			} else {
				GameHelper.getUri("api_cat_v2", this);
				GameHelper.getUri("api_lev", this);
			}
			
			// The day is stored as soon as the requests are issued, so another call on the same
			// day sends nothing.
			SharedPreferences.Editor editor = gamePrefs.edit();
			editor.putInt("lastdownload", today);
			editor.apply();
		}
	}
	
	/**
	 * Rerunning doLogin and lifeCountDown on each resume shows sign-in and lives stored while the
	 * screen was away; lifeCountDown cancels the previous timer first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		doLogin();
		lifeCountDown();
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
		boolean showLogin = false;
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    showLogin = extras.getBoolean("showlogin", showLogin);
		}
		if(showLogin) {
			loginWindowUp = true;
			findViewById(R.id.loginpop).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so a Facebook login result reaches the SDK; the Google check below only
		// reacts to RC_SIGN_IN.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// When a Google resolution screen returns, clear the in-progress flag and try connecting
		// again.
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
	    // The client is connected only from the sign-in button, a returned resolution, a failed
	    // resolution launch or a suspension, never on start.
	    if (mGoogleApiClient.isConnected()) {
	        mGoogleApiClient.disconnect();
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Stops the countdown so it no longer writes lives or touches views after the activity is
		// destroyed.
		if (lifeTimer != null) lifeTimer.cancel();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}

	@Override
	public void onBackPressed() {
		// While the login popup is up, back only closes it.
		if(loginWindowUp){
			loginWindowUp = false;
			findViewById(R.id.loginpop).setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}

	public void getLives(){
		// The id part is a query fragment, so with topsocial "42" and no Google id the second
		// request is "api_tri&id_fb=42&id_gplus=".
		String user_id = userIdentifier();
		GameHelper.getUri("api_free", this);
		GameHelper.getUri("api_tri&"+user_id, this);
	}
	
	/**
	 * Lives top out at 5 and one returns every 5 minutes after lifestamp; this recomputes the
	 * count, saves it and starts a countdown to the next life.
	 */
	public void lifeCountDown(){
		final SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
		final TextView mLifeText = (TextView)findViewById(R.id.lifetext);
		final TextView mLifeTimer = (TextView)findViewById(R.id.lifetimer);
		final TextView mLifeTextPop = (TextView)findViewById(R.id.lifetextpopup);
		final TextView mLifeTimerPop = (TextView)findViewById(R.id.lifetimerpopup);
		if (lifeTimer != null) lifeTimer.cancel();
		// With everything free, infinity is shown and no timer is started.
		if(gamePrefs.getBoolean("allfree", false)){
			mLifeText.setText(getString(R.string.infinity));
			mLifeTimer.setText("0:00");
			mLifeTextPop.setText(getString(R.string.infinity));
			mLifeTimerPop.setText("0:00");
		}else{
			//Get lives from shared preferences
			final SharedPreferences.Editor editor = gamePrefs.edit();
			int lives = gamePrefs.getInt("lives", 5);
			long wait = 5*60*1000;
			// A missing stamp defaults to now, so nothing is credited for time before the first
			// stored stamp.
			long futureTime = gamePrefs.getLong("lifestamp", System.currentTimeMillis());
			// Each full elapsed interval adds a life and moves the stamp by exactly one interval,
			// keeping partial progress. With 2 lives and a stamp 12 minutes ago: 3 lives at -7
			// min, 4 lives at -2 min, then stop with 3 minutes left.
			while(lives<5 && (futureTime+wait) < System.currentTimeMillis()) {
				lives++;
				futureTime += wait;
			}
			editor.putInt("lives", lives);
			editor.putLong("lifestamp", futureTime);
			editor.apply();
			mLifeText.setText(String.valueOf(lives));
			mLifeTextPop.setText(String.valueOf(lives));
			// futureTime now holds the remaining milliseconds, 180000 in the example above; at 5
			// lives it is 0, so the timer finishes at once and shows 0:00.
			futureTime = lives<5 ? (futureTime+wait) - System.currentTimeMillis() : 0;
	
			lifeTimer = new CountDownTimer(futureTime, 1000) {
				public void onTick(long millisUntilFinished) {
					// Stored lives are read on every tick; once they reach 5, the finish steps run
					// directly instead of showing a time.
					int lives = gamePrefs.getInt("lives", 5);
					if(lives<5){
						mLifeTimer.setText(formatTime(millisUntilFinished));
						mLifeTimerPop.setText(formatTime(millisUntilFinished));
					} else {
						this.onFinish();
					}
				}
				public void onFinish() {
					mLifeTimer.setText("0:00");
					mLifeTimerPop.setText("0:00");
					// Adds one life up to 5 and stamps now; below 5, lifeCountDown starts the next
					// full interval and replaces this timer.
					int lives = gamePrefs.getInt("lives", 5);
					if(lives<5){
						lives++;
					}
					editor.putInt("lives", lives);
					editor.putLong("lifestamp", System.currentTimeMillis());
					editor.apply();
					if(lives<5){
						lifeCountDown();
					}
					mLifeText.setText(String.valueOf(lives));
					mLifeTextPop.setText(String.valueOf(lives));
				}
				private String formatTime(long time){
					// Integer division already truncates, so 185000 ms gives 185 s, 3 minutes and
					// 5 seconds, shown as "3:05".
					long sec = (long)Math.floor(time/1000);
					long min = (long)Math.floor(sec/60);
					sec = sec%60;
					return min+":"+(sec<10?"0":"")+String.valueOf(sec);
				}
			}.start();
		}
	}

	/**
	 * Rebuilds the menu for the stored language: one row per category from
	 * GameHelper.getCategories, then the language spinner and header flag.
	 */
	public void buildMenu(){

		SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
		String lang = gamePrefs.getString("language", GameHelper.default_language);
System.out.println(lang);
		// Use custom typefont
		Typeface font = Typeface.createFromAsset(getAssets(), "LiberationSans.ttf");
		TextView head = (TextView)findViewById(R.id.header);
		head.setTypeface(font);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
	
		LinearLayout categoryList = (LinearLayout) findViewById(R.id.categoryList);
		categoryList.removeAllViews();
		Map<Integer, String> categories = GameHelper.getCategories(lang);
		for(Map.Entry<Integer, String> category : categories.entrySet()){
			TextView categoryLink = new TextView(getApplicationContext());
			LinearLayout.LayoutParams linkOptions = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Row height is 70 dp converted with the display density, so density 2.0 gives 140 px.
			linkOptions.height = (int) Math.ceil(70 * metrics.density);
			categoryLink.setLayoutParams(linkOptions);
			categoryLink.setGravity(Gravity.CENTER);
			// The category id tag is what onClick's default branch reads to open CategoryView.
			categoryLink.setTag(category.getKey());
			categoryLink.setOnClickListener(this);
			categoryLink.setTextSize(25);
			categoryLink.setText(category.getValue());
			categoryLink.setBackgroundResource(R.drawable.ui_el_opaquebox);
			categoryLink.setTypeface(font);
			categoryList.addView(categoryLink);
	    }	    

		// Counts the selection callback that the setAdapter and setSelection calls below will
		// trigger, so onItemSelected ignores it.
		skipSpinnerListener++;
	    Spinner spinner = (Spinner) findViewById(R.id.lang_spinner);
	    ArrayAdapter<GameLanguage> adapter = new ArrayAdapter<GameLanguage>(this, android.R.layout.simple_spinner_item, GameHelper.languages);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    SharedPreferences gameSettings = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
	    String current = gameSettings.getString("language", "est");
	    // The stored code is wrapped in a GameLanguage with an empty label to find its adapter
	    // position; the same code picks the header flag.
	    GameLanguage gl = new GameLanguage("", current);
	    spinner.setSelection(adapter.getPosition(gl));
		ImageView langImg = (ImageView) findViewById(R.id.headerlangbutton);
		new DownloadFlagTask(getApplicationContext(), langImg).execute(gl.getValue());
	}

	@Override
	public void onClick(View v) {
		// Views with no matching id fall to the default branch and are treated as category rows
		// whose tag holds an Integer id.
		int vid = v.getId();
		switch (vid) {
		case R.id.sign_in_button:
			EventHelper.sendEvent(this, "Account", "Modal", "GLogin");
			// resolveSignInErrors only acts once onConnectionFailed has stored a result;
			// mSignInClicked makes that callback continue the resolution itself.
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
				mSignInClicked = true;
				resolveSignInErrors();
			}
			break;		
		case R.id.lifebuy:
			EventHelper.sendEvent(this, "Account", "Modal", "BuyLives");
			// The purchase page gets the same id_fb/id_gplus query as the lives request.
			Intent addLives = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/words/?buylives&"+userIdentifier()));
			startActivity(addLives);
			break;		
		case R.id.buybutton:
		case R.id.loginbutton:
			EventHelper.sendEvent(this, "Categories", "Account", "Login");
			loginWindowUp = true;
			findViewById(R.id.loginpop).setVisibility(View.VISIBLE);
			break;
		case R.id.headerlangbutton:
		    Spinner spinner = (Spinner) findViewById(R.id.lang_spinner);
		    spinner.performClick();
			break;		
		case R.id.closeLink:
			EventHelper.sendEvent(this, "Account", "Modal", "Close");
			loginWindowUp = false;
			findViewById(R.id.loginpop).setVisibility(View.GONE);
			break;		
		case R.id.logoutbutton:
		case R.id.headerlogout:
			EventHelper.sendEvent(this, "Categories", "Account", "Logout");
			// Removing the name and both ids makes doLogin and userIdentifier see a signed-out
			// user afterwards.
			SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
			SharedPreferences.Editor editor = gamePrefs.edit();
			editor.remove("topname");
			editor.remove("topsocial");
			editor.remove("topgoogle");
			editor.apply();
			findViewById(R.id.headerlogout).setVisibility(View.GONE);
			findViewById(R.id.loginbutton).setVisibility(View.VISIBLE);
			findViewById(R.id.logoutlayout).setVisibility(View.GONE);
			findViewById(R.id.loginlayout).setVisibility(View.VISIBLE);
			findViewById(R.id.socialfbicon).setVisibility(View.GONE);
			findViewById(R.id.socialgplusicon).setVisibility(View.GONE);

			//If logged in with facebook, close current facebook session
			Session activeFB = Session.getActiveSession();
			if(activeFB != null){
				activeFB.closeAndClearTokenInformation();
			}
			break;		
		default:
			// Only category rows reach here, so the tag is expected to be an Integer.
			int id = (Integer) v.getTag();
			// Opens CategoryView intent with selected category id
			Bundle bundle = new Bundle();
			bundle.putInt("category", id);
            Intent intent = new Intent(this, CategoryView.class);
            intent.putExtras(bundle);
            startActivity(intent);
		}
	}
	
	private String userIdentifier(){
		SharedPreferences prefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);

		// Empty values are kept, giving "id_fb=&id_gplus=" when no one is signed in.
		String query = "";
		query += "id_fb=";
		query += prefs.getString("topsocial", "");
		query += "&";
		query += "id_gplus=";
		query += prefs.getString("topgoogle", "");
		return query;
	}
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only an opened session is handled; other states leave the views unchanged.
			if(state.isOpened()){
				findViewById(R.id.loginbutton).setVisibility(View.GONE);
				findViewById(R.id.headerlogout).setVisibility(View.VISIBLE);
				findViewById(R.id.loginlayout).setVisibility(View.GONE);
				findViewById(R.id.logoutlayout).setVisibility(View.VISIBLE);
				findViewById(R.id.socialfbicon).setVisibility(View.VISIBLE);
				Request.executeMeRequestAsync(session, 
						new Request.GraphUserCallback() {
	
				// callback after Graph API response with user object
				@Override
					public void onCompleted(GraphUser user, Response response) {
						// A null user leaves stored ids untouched; otherwise the id is saved and
						// lives are requested again with it.
						if (user != null) {
							sendFbLoginEvent();
							String social = user.getId();
							SharedPreferences.Editor editor = getSharedPreferences("FindwordsSettings", MODE_PRIVATE).edit();
							editor.putString("topname", user.getFirstName());
							editor.putString("topsocial", social);
							editor.apply();
							ImageView pImage = (ImageView) findViewById(R.id.popuppic);
							if(!social.equals("")){
								new DownloadImageTask(getApplicationContext(), pImage).execute(social);
							}
							getLives();
						}
					}
				});
			}
		}
	};
	
	@SuppressLint("NewApi")
	private int getScreenWidth(){
		Display disp = getWindowManager().getDefaultDisplay();
		int width = 0;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ){
			Point p = new Point();
			disp.getSize(p);
			width = Math.min(p.x, p.y);
		} else {
			// deprecated way to get the size on older devices
			width = Math.min(disp.getWidth(), disp.getHeight());
		}
		return width;
	}

	private int getPixels(int dipValue) {
		Resources r = getResources();
		// Converts dp to pixels with the current density and rounds, so 10 dp at density 1.5 gives
		// 15 px.
		int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics()));
		return px;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Launches a resolvable failure at once unless one is already showing; if launching
		// throws, the flag is cleared and a new connection is tried.
		if (!mIntentInProgress && result.hasResolution()) {
			try {
				mIntentInProgress = true;
				result.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
		// Reached when nothing is showing, because the failure has no resolution or its launch
		// failed; the result is kept for a later sign-in click.
		if(!mIntentInProgress){
			// Store the ConnectionResult so that we can use it later when the user clicks
			// 'sign-in'.
			mConnectionResult = result;
			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to resolve all
				// errors until the user is signed in, or they cancel.
				resolveSignInErrors();
			}
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// We've resolved any connection errors.  mGoogleApiClient can be used to
		// access Google APIs on behalf of the user.
		mSignInClicked = false;
		// hide button if already logged in
		findViewById(R.id.loginbutton).setVisibility(View.GONE);
		findViewById(R.id.headerlogout).setVisibility(View.VISIBLE);
		findViewById(R.id.loginlayout).setVisibility(View.GONE);
		findViewById(R.id.logoutlayout).setVisibility(View.VISIBLE);
		findViewById(R.id.socialgplusicon).setVisibility(View.VISIBLE);
		// The stored Google id is what doLogin and userIdentifier later use to treat the user as
		// signed in with Google.
		if(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
          Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
          SharedPreferences.Editor editor = getSharedPreferences("FindwordsSettings", MODE_PRIVATE).edit();
          // Only the first word of the display name is kept, so "Ann Lee" is stored as "Ann".
          editor.putString("topname", currentPerson.getDisplayName().split(" ")[0]);
          editor.putString("topgoogle", currentPerson.getId());
          editor.apply();
            
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is simply reconnected.
		mGoogleApiClient.connect();
	}

	/* A helper method to resolve the current ConnectionResult error. */
	private void resolveSignInErrors() {
		// Uses the result stored by onConnectionFailed; with none stored or no resolution, nothing
		// happens until the next failure callback.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Selections raised by code are consumed here without changing the language.
		if(skipSpinnerListener>0){
			skipSpinnerListener--;
			if(skipSpinnerListener<0) skipSpinnerListener=0;
		} else {
			SharedPreferences.Editor editor = getSharedPreferences("FindwordsSettings", MODE_PRIVATE).edit();
			String lang = ((GameLanguage) parent.getItemAtPosition(pos)).getValue().toLowerCase();
	    	EventHelper.sendEvent(this, "Categories", "Language", lang);
			editor.putString("language", lang);
			editor.putString("uilang", lang2locale(lang));
			// commit writes synchronously, so the restarted activity reads the new language;
			// choosing "rus" stores uilang "ru".
			editor.commit();
			Locale uilocale = new Locale(lang2locale(lang));
			Resources res = getApplicationContext().getResources();
			Configuration config = res.getConfiguration();
			config.locale = uilocale;
			res.updateConfiguration(config, null);
			//restart mainview
			Intent intent = new Intent(this, MainView.class);
	        finish();
	        startActivity(intent);
			// reset flag to show on header
			ImageView langImg = (ImageView) findViewById(R.id.headerlangbutton);
			new DownloadFlagTask(getApplicationContext(), langImg).execute(lang);
			buildMenu();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
