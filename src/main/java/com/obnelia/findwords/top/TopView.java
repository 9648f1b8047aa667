/*
 * Shows the leaderboard for the category passed in the intent extras, defaulting to 0. onCreate
 * wires the close link and calls buildGameTop. That method walks the entry set from
 * GameHelper.getTop, adding the player's own local entry when no social id is stored. The first
 * three entries fill the podium views and start picture downloads. The own local entry, if it
 * comes later, moves a prepared row with sign-in buttons into the table. All other entries go to
 * TopAdapter for the list. onClick either closes the screen or sends the player to MainView to log
 * in.
 */
package com.obnelia.findwords.top;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.findwordstop.TopAdapter;
import com.example.findwordstop.TopRow;
import com.obnelia.findwords.MainView;
import com.obnelia.findwords.R;
import com.obnelia.findwords.game.GameHelper;
import com.obnelia.findwords.helpers.DownloadImageTask;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Set;

public class TopView extends Activity implements View.OnClickListener {
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        int category = 0;
        // Category stays 0 when there are no extras or no "category" key.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            category = extras.getInt("category", category);
        Typeface font = Typeface.createFromAsset(getAssets(), "LiberationSans.ttf");
        TextView closeLink = (TextView) findViewById(R.id.closeLink);
        closeLink.setOnClickListener(this);

        buildGameTop(category, font);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private int myPosition(Set<TopElement> topData, String ownName) {
        // Ranks are 1-based positions in the set's iteration order. When no name matches, the
        // result is 1, the same as being first.
        int myPos = 1; // 1 if not found
        int pos = 0;
        for (TopElement player : topData) {
            pos++;
            if (player.name.equals(ownName)) {
                myPos = pos;
                break;
            }
        }
        return myPos;
    }

    private void buildGameTop(int category, Typeface font) {
        SharedPreferences gamePrefs = getSharedPreferences("FindwordsSettings", MODE_PRIVATE);
        int i = 0;
        Set<TopElement> topData = GameHelper.getTop(category);
        String ownName = gamePrefs.getString("topname", getString(R.string.text_you));
        // The social id comes from "topsocial", then "topgoogle", then the empty string.
        String ownSocial = gamePrefs.getString("topsocial", gamePrefs.getString("topgoogle", ""));
        if (ownSocial.length() < 1) {
            // Without a social id, a local entry with an empty social is added if the set accepts
            // it. That empty social is what later marks it as the player's own row.
            topData.add(new TopElement(ownName, GameHelper.getMyTime(category, gamePrefs), ""));
        }
        int[] colors = {getResources().getColor(R.color.top_row_bg_alternate), getResources().getColor(R.color.top_row_bg_main)};
        findViewById(R.id.topRoot).setBackgroundColor(colors[1]);
        int own_pos = myPosition(topData, ownName);
        int min_pos_show = Math.max(1, own_pos - 7);
        int max_id_shown = min_pos_show + 49;

        TableLayout gameTop = (TableLayout) findViewById(R.id.topTable);
        TopAdapter top = new TopAdapter(this);
        TextView name, time;
        ImageView image;
        for (TopElement player : topData) {
            i++;
            // The first three entries always go to the podium views, whatever their name. So an
            // own entry ranked in the top three shows there and the sign-in row is not moved.
            if (i <= 3) {
                name = null;
                time = null;
                image = null;
                switch (i) {
                    case 1:
                        name = (TextView) findViewById(R.id.firstName);
                        time = (TextView) findViewById(R.id.firstTime);
                        image = (ImageView) findViewById(R.id.firstImage);
                        break;
                    case 2:
                        name = (TextView) findViewById(R.id.secondName);
                        time = (TextView) findViewById(R.id.secondTime);
                        image = (ImageView) findViewById(R.id.secondImage);
                        break;
                    case 3:
                        name = (TextView) findViewById(R.id.thirdName);
                        time = (TextView) findViewById(R.id.thirdTime);
                        image = (ImageView) findViewById(R.id.thirdImage);
                    default:
                        break;
                }
                if (name != null && time != null && image != null) {
                    name.setText(player.name);
                    time.setText(player.getTime());
                    // Pictures are fetched only for entries with a social id. Otherwise the image
                    // view keeps its layout default.
                    if (!player.social.equals("")) {
                        new DownloadImageTask(getApplicationContext(), image).execute(player.social);
                    }
                }
            } else {
                // The own local entry is matched by name plus empty social. The row is removed
                // from the temp table before adding it to gameTop, because a view can have only
                // one parent and addView would otherwise throw.
                if (player.name.equals(ownName) && player.social.equals("")) {
                    TableRow row = (TableRow) findViewById(R.id.ownTopRowWithButtons);
                    TableLayout tempTable = (TableLayout) findViewById(R.id.tempTable);
                    tempTable.removeView(row);
                    gameTop.addView(row);
                    row.setBackgroundResource(R.drawable.top_ownrow);
                    time = (TextView) findViewById(R.id.topRowTime);
                    time.setText(player.getTime());
                    time.setTypeface(font);
                    time.setGravity(Gravity.RIGHT);
                    // After this the time view can no longer be found by R.id.topRowTime.
                    time.setId(0);
                    findViewById(R.id.sign_in_button_top).setOnClickListener(this);
                    findViewById(R.id.login_button_image_top).setOnClickListener(this);
                } else {
                    // For the entry carrying the player's social id, the locally stored category
                    // time replaces the one from the set when present.
                    if(player.social.equals(ownSocial))
                        player.time = gamePrefs.getInt("cat_time_for_"+category, player.time);
                    // The adapter receives whole seconds, so 125430 ms becomes 125.
                    top.add(player.name, player.social, player.time/1000);
                }
            }
        }
        ListView list = (ListView) findViewById(R.id.topList);
        top.applyTo(list);
        if (!ownSocial.equals("")) {
            // Scrolls so the player's own linked row sits about five rows below the top of the
            // list. For example, a match at index 12 selects row 7.
            for (int j = 0; j < top.data.size(); j++) {
                TopRow el = top.data.get(j);
                if (el.social.equals(ownSocial)) {
                    list.setSelection(j-5);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeLink) {
            finish();
        } else if (view.getId() == R.id.login_button_image_top || view.getId() == R.id.sign_in_button_top) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showlogin", true);
            Intent intent = new Intent(this, MainView.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns the shorter screen side in pixels, so rotation does not change it. getSize is used
     * from API 13, and older devices use the deprecated getWidth and getHeight.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private int getScreenWidth(){
        int width;
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            display.getSize(size);
            width = Math.min(size.x, size.y);
        }else{
            width = Math.min(display.getWidth(), display.getHeight());
        }
        return width;
    }
}
