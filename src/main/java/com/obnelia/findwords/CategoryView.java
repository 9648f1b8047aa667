/*
 * Shows the level grid for one category, taken from the launching intent, on a board sized from
 * the screen's shorter side. Each resume rebuilds the grid from saved best times, so newly
 * completed levels unlock, and shows a life popup when no lives are left. The popup's countdown
 * gives back one life every five minutes, up to five, based on a saved timestamp, and writes the
 * result to preferences. Taps open the main screen, the top list, a purchase page or the chosen
 * level's game, and an interstitial ad is kept loaded.
 */
package com.obnelia.findwords;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnelia.findwords.game.GameHelper;
import com.obnelia.findwords.game.GameView;
import com.obnelia.findwords.helpers.EventHelper;
import com.obnelia.findwords.top.TopView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class CategoryView extends Activity implements View.OnClickListener {

	/**
	 * Public and static, so it can be reached from outside this activity; each onCreate replaces
	 * it.
	 */
	public static InterstitialAd mInterstitialAd;
	int category;
	// The running life countdown, cancelled before another starts and when the activity goes.
	private CountDownTimer lifeTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		 
		category = 0;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			category = bundle.getInt("category", category);

		RelativeLayout woodenBoard = (RelativeLayout) findViewById(R.id.woodenBoard);

		RelativeLayout.LayoutParams woodenLayoutParams = (RelativeLayout.LayoutParams) woodenBoard.getLayoutParams();
		// The board is as tall as the shorter screen side plus 40 dp, the same 40 dp that
		// getButtonSize subtracts from the width.
		woodenLayoutParams.height = getScreenWidth() + getPixels(40);
		woodenBoard.setLayoutParams(woodenLayoutParams);

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		// Loading a new ad whenever one closes keeps one ready.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
		    public void onAdClosed() {
		        requestNewInterstitial();
		    }
		});
		requestNewInterstitial();
	}
	
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
	    mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
        buildLevelGrid();
        showLifePopup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (lifeTimer != null) lifeTimer.cancel();
	}

	private void showLifePopup()
	{
		SharedPreferences preferences = getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
		// The popup shows only when allfree is off and fewer than 1 life is stored; lives default
		// to 5.
		if (!preferences.getBoolean("allfree", false) && preferences.getInt("lives", 5) < 1)
		{
			findViewById(R.id.lifepopup).setVisibility(View.VISIBLE);
			lifeCountDown();
		}
	}
	
	public void lifeCountDown()
	{
		final SharedPreferences preferences = this.getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
		final TextView mLifeText = (TextView) findViewById(R.id.lifecount);
		final TextView mLifeTimer = (TextView) findViewById(R.id.lifetimercat);
		
		int lives = preferences.getInt("lives", 5);
		long gameInterval = 300000L;
		long expectedStamp = preferences.getLong("lifestamp", System.currentTimeMillis());
		
		// With no saved stamp the current time is used, so no life is added. Each full five
		// minutes past the stamp adds a life and moves the stamp forward. With 2 lives and a stamp
		// 12 minutes old, this gives 4 lives and a stamp 10 minutes later, leaving 3 minutes on
		// the timer.
		while (lives < 5 && expectedStamp + gameInterval < System.currentTimeMillis())
		{
			lives++;
			expectedStamp += gameInterval;
		};
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("lives", lives);
		editor.putLong("lifestamp", expectedStamp);
		editor.apply();
		mLifeText.setText(String.valueOf(lives));
		
		// At full lives the timer length is zero, so it finishes at once.
		long leftover = lives < 5 ? expectedStamp + gameInterval - System.currentTimeMillis() : 0;
		if (lifeTimer != null) lifeTimer.cancel();
		lifeTimer = new CountDownTimer(leftover, 1000){

			@Override
			public void onFinish() {
				mLifeTimer.setText(buildCD("0:00"));
				// Adds the life that just came due and restarts the clock from now; a new
				// countdown starts only while lives stay under 5.
				int lives = preferences.getInt("lives", 5);
				if (lives < 5)
					lives++;
				editor.putInt("lives", lives);
				editor.putLong("lifestamp", System.currentTimeMillis());
				editor.apply();
				if (lives < 5)
					lifeCountDown();
				mLifeText.setText(String.valueOf(lives));

			}

			@Override
			public void onTick(long millisUntilFinished) {
				int lives = preferences.getInt("lives", 5);
				if (lives >= 5)
					onFinish();
				else
					mLifeTimer.setText(buildCD(formatTime(millisUntilFinished)));
			}
			
			private String formatTime(long milli)
			{
				// For example, 185000 ms is 185 s, which is 3 minutes and 5 seconds, shown as
				// 3:05.
				long sec = (long) Math.floor((double) milli / 1000);
				long min = (long) Math.floor((double) sec / 60);
				sec = sec % 60;
				
				String timer = String.valueOf(min) + ":";
				timer += (sec < 10 ? "0" : "") + String.valueOf(sec);
				
				return timer;
			}
			private String buildCD(String time){
				// Puts the remaining time in place of 00:00 in the morelivesafter string.
				return getString(R.string.morelivesafter).replace("00:00", time);
			}
		}.start();
	}

	private void buildLevelGrid() {
		SharedPreferences preferences = getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "LiberationSans.ttf");
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "LiberationSansBold.ttf");
		
		TextView categoryName = (TextView) findViewById(R.id.categoryName);
		
		categoryName.setText(GameHelper.getCategoryName(category));
		categoryName.setTypeface(font);
		
		Map<Integer, Map.Entry<Integer, String>> levels = GameHelper.getLevels(category);
		
		FlowLayout levelList = (FlowLayout) findViewById(R.id.levelList);
		levelList.removeAllViews();
		
		int levelRank = 0;
		boolean lastActive = true;
		boolean locked = false;
		int buttonBorder, levelColor;
		for (Map.Entry<Integer, Map.Entry<Integer,String>> entry : levels.entrySet())
		{
			// Every button is inflated from the same layout, so its children carry the same ids as
			// earlier buttons.
			LinearLayout levelButton = (LinearLayout) View.inflate(this.getApplicationContext(), R.layout.inc_levbutton, null);
			
			int timeFor = preferences.getInt("time_for_" + entry.getValue().getKey(), 0);
			// The first level, any level with a stored time, and the level after a completed one
			// are active. Once a level is locked, the flag latches and every later level is
			// locked too.
			if ((levelRank == 0 || timeFor > 0 || lastActive) && !locked)
			{
				buttonBorder = R.drawable.border_active;
				levelColor = R.color.level_button_text_active;
				
				levelButton.setOnClickListener(this);
			}
			else
			{
				buttonBorder = R.drawable.border_disabled;
				levelColor = R.color.level_button_text_disabled;
				locked = true;
			}
			lastActive = timeFor > 0;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.width = layoutParams.height = getButtonSize(levels.size());
			levelButton.setLayoutParams(layoutParams);
			levelList.addView(levelButton);
			
			// Setting the id to 0 after use leaves only the next inflated button's view with this
			// id for the following pass.
			TextView levelNumber = (TextView) findViewById(R.id.levelNumber);
			levelRank++;
			levelNumber.setText(String.valueOf(levelRank));
			levelNumber.setTypeface(fontBold);
			levelNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutParams.height / 2);
			levelNumber.setTextColor(getResources().getColor(levelColor));
			levelNumber.setId(0);
			
			TextView levelTime = (TextView) findViewById(R.id.levelTime);
			// With no stored time, the entry's string value is read as seconds and multiplied by
			// 1000.
			int time = preferences.getInt("time_for_" + entry.getValue().getKey(), Integer.valueOf(entry.getValue().getValue()) * 1000);
			levelTime.setText(formatTime(time));
			levelTime.setTypeface(font);
			levelTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutParams.height / 4);
			levelTime.setTextColor(getResources().getColor(levelColor));
			levelTime.setId(0);
			
			// The tag holds the level key, which onClick passes on as the level extra.
			levelButton.setTag(entry.getValue().getKey());
			levelButton.setBackgroundResource(buttonBorder);
			// Every level from the first locked one on shows "--:--".
			if (locked)
				levelTime.setText("--:--");
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		Bundle bundle = new Bundle();
		// Any id not listed is taken to be a level button, and its tag must hold an Integer.
		switch (view.getId())
		{
			case R.id.backClicker:
				intent = new Intent(this, MainView.class);
			break;
			case R.id.topClicker:
				EventHelper.sendEvent(CategoryView.this, GameHelper.getCategoryName(category), "Levels", "Top");
				bundle.putInt("category", category);
				intent = new Intent(this, TopView.class);
			break;
			case R.id.lifebutton: // Buy more lives
				// The query carries both stored social ids, built by userIdentifier.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://words-shop.example/words/?buylives&" + userIdentifier()));
			break;
			default: // Start the game
				EventHelper.sendEvent(CategoryView.this, GameHelper.getCategoryName(category), "Level" + view.getTag(), "Start");
				bundle.putInt("level", (Integer) view.getTag());
				intent = new Intent(this, GameView.class);
			break;
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

    private String userIdentifier() {
        SharedPreferences preferences = getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
        String user = "";
        user += "id_fb=";
        user += preferences.getString("topsocial", "");
        user += "&";
        user += "id_gplus=";
        user += preferences.getString("topgoogle", "");
        return user;
    }

    private String formatTime(int milli)
	{
		// For example, 125000 ms is 125 s, shown as 02:05; each part is padded by keeping its last
		// two characters.
		int second = milli / 1000;
		
		int minute = second / 60;
		second = second % 60;
		
		String minuteStr = "00" + minute;
		String secondStr = "00" + second;
		return minuteStr.substring(minuteStr.length()-2) + ":" + secondStr.substring(secondStr.length()-2);
	}
	private int getButtonSize(int levelCount)
	{
		float marginForBorder = getResources().getDimensionPixelSize(R.dimen.wood_margin) + 
				getResources().getDimensionPixelSize(R.dimen.green_box_margin);
		float marginForAll = 2*marginForBorder;
		
		float spaceLeft = getScreenWidth() - (getPixels(40) + marginForAll);

		// There are at least three buttons per row, more when the level count needs a larger
		// square: 5 levels give 3, 16 give 4, 20 give 5. The free width is shared evenly among
		// them.
		int fitInEdge = (int) Math.max(Math.ceil(Math.sqrt(levelCount)), 3);
		return Math.round(spaceLeft / fitInEdge);
	}
	
    @SuppressLint("NewApi")
	private int getScreenWidth()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			// The shorter side is used in either orientation, so the board's width fits the
			// screen.
			return  Math.min(size.x, size.y);
		}
		else
		{
			Display display = getWindowManager().getDefaultDisplay();
			return Math.min(display.getWidth(), display.getHeight());
		}
	}
	private int getPixels(int dp)
	{
		// Converts dp to pixels for this display, rounded to the nearest whole pixel.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics()));
	}
	
	
}
