/*
 * Holds the leaderboard rows and shows them in a ListView through a lazily built SimpleAdapter
 * that styles each row. applyTo must run before move, because the swaps and scrolling use the
 * stored list view. move shifts one player's value over three seconds and queues a RowAnimator
 * swap each time the row passes a neighbour. RowAnimator later calls swapRows to exchange the
 * data, renumber and refresh.
 */
package com.example.findwordstop;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obnelia.findwords.R;
import com.obnelia.findwords.helpers.DownloadImageTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopAdapter {
	
	public List<TopRow> data;
	private Context context;
	private ListAdapter adapter;
	public ListView listView;
	/**
	 * 1 when the player's value falls toward the target, -1 when it rises; swapRows reads it to
	 * choose the scroll offset.
	 */
	private int direction;

	public TopAdapter(Context context)
	{
		this.context = context;
		data = new ArrayList<TopRow>();
	}
	public void add(String name, String social, int time)
	{
		TopRow row = new TopRow(name, social, time);
		data.add(row);
	}
	
	public void applyTo(ListView listView)
	{
		this.listView = listView;
		listView.setAdapter(getAdapter());
	}
	
	public void refresh()
	{
		sortData();
	}
	
	public void move(final int position, final int target)
	{
		final TopRow player = data.get(position - 1);
		// A 3000 ms timer ticking every 50 ms gives about 60 ticks, so each tick moves a sixtieth
		// of the way, and onFinish sets the exact target. From 300 to 180 the step is 2.
		final double step = (player.value - target) / 60;
		this.direction = target < player.value ? 1 : -1;
		
		new CountDownTimer(3000, 50)
		{
			private int current;
			@Override
			public void onFinish() {
				process(false);
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				process(true);
			}
			
			private void process(boolean isTick)
			{
				TopRow currRow;
				if (isTick)
					player.setValue(player.value - step);
				else
					player.setValue(target);
				
				if (player.value < 0)
					player.setValue(0);
				
				((SimpleAdapter) getAdapter()).notifyDataSetChanged();
				// Positions are 1-based and adapter items 0-based, so with direction 1 this reads
				// the row just above the player. The loop keeps queueing swaps while the player's
				// value has reached that row's value, and stops when a neighbour is not passed or
				// there is none.
				currRow = getPreviousRow(current - 1 - direction);
				while (currRow != null)
				{
					if (!((direction == 1 && player.value <= currRow.value) || 
							(direction == -1 && player.value > currRow.value)))
					{
						break;
					}
					
					raiseRow(Math.min(current - direction, current), Math.max(current - direction, current));
					current = current - direction;
					currRow = getPreviousRow(current - 1 - direction);
				};
				
			}

			public CountDownTimer init(int current)
			{
				this.current = current;
				return this;
			}
		}.init(position).start();
	}
	
	/**
	 * An index outside the data makes getItem throw; the exception is caught and null is returned,
	 * which ends move's loop at either end of the list.
	 */
	private TopRow getPreviousRow(final int position)
	{
		TopRow row = null;
		try
		{
			row = (TopRow) getAdapter().getItem(position);
		}
		catch (Exception e) {}
		return row;
	}

	private ListAdapter getAdapter()
	{
		if (adapter == null)
			createAdapter();
		return adapter;
	}

	private void createAdapter()
	{
		// TopRow is itself a map, so SimpleAdapter reads these three keys from each row.
		String[] fromNames = {"jrk","name","time"};
		int[] toNames = {R.id.topRowNumber, R.id.topRowName, R.id.topRowTime};
		sortData();
		final int[] bgColor = {
			context.getResources().getColor(R.color.top_row_bg_alternate),
			context.getResources().getColor(R.color.top_row_bg_main)
		};
		final Typeface font = Typeface.createFromAsset(context.getAssets(), "LiberationSans.ttf");
		SharedPreferences preferences = context.getSharedPreferences("FindwordsSettings", Context.MODE_PRIVATE);
		// The stored topsocial id is used, with topgoogle as the fallback; an empty id turns the
		// highlight off.
		final String ownSocial = preferences.getString("topsocial", preferences.getString("topgoogle", ""));
		
		this.adapter = new SimpleAdapter(context, data, R.layout.inc_toprow, fromNames, toNames)
		{
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				boolean rowMatch = false;
				String rowSocial = ((TopRow) getItem(position)).social;
				// rowMatch is set when a recycled view already shows this row's jrk and name, and
				// it skips resetting the profile image below.
				if (view != null)
				{
					TextView viewRowPosition = (TextView) ((LinearLayout) view).getChildAt(0);
					TextView viewRowName = (TextView) ((LinearLayout) view).getChildAt(2);
					if (viewRowPosition.getText().toString().equals(String.valueOf(data.get(position).jrk)) && 
							viewRowName.getText().toString().equals(data.get(position).name))
						rowMatch = true;
				}
				LinearLayout rowView = (LinearLayout) super.getView(position, view, parent);

				if (!ownSocial.equals("") && rowSocial.equals(ownSocial))
					rowView.setBackgroundResource(R.drawable.top_ownrow);
				else
					rowView.setBackgroundColor(bgColor[position % 2]);

				for (int i = 0; i < rowView.getChildCount(); i++)
				{
					View childView = rowView.getChildAt(i);
	
					if (childView instanceof TextView)
					{
						((TextView) childView).setTypeface(font);
						switch (childView.getId())
						{
							case R.id.topRowName:
								((TextView) childView).setGravity(Gravity.LEFT);
							break;
							default:
								((TextView) childView).setGravity(Gravity.RIGHT);
							break;
						}
					}
					if (!rowMatch && childView instanceof ImageView)
					{
						switch (childView.getId())
						{
							// Change default profile image
							case R.id.topRowImage:
								((ImageView) childView).setImageResource(R.drawable.icon_top);
								// A download starts only for a non-empty social id shorter than 20
								// characters.
								if (!rowSocial.equals("") && rowSocial.length() < 20)
									new DownloadImageTask(context, (ImageView) childView).execute(rowSocial);
							break;
						}
					}
				}
				return rowView;
			}
		};
	}
	private void sortData()
	{
		Collections.sort(data);
		arrangeNumbers();
	}
	private void arrangeNumbers()
	{
		// Numbering starts after three places: index 0 gets 4 and index 1 gets 5.
		int skip = 3;
		for (int i = 0; i < data.size(); i++)
		{
			data.get(i).setJrk(i + 1 + skip);
		}
	}

	/**
	 * Starts at 0, so the first swap scrolls the list and after that every third swap does.
	 */
	private int swaps;
	private void raiseRow(int i, int j) 
	{
		RowAnimator.add(i, j, this);
	}
	public void swapRows(int i, int j)
	{
		try
		{
			TopRow temp = data.get(i - 1);
			data.set(i - 1, data.get(j - 1));
			data.set(j - 1, temp);
			arrangeNumbers();
			((SimpleAdapter) getAdapter()).notifyDataSetChanged();
			if (swaps < 1)
			{
				int listHeight = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
				// Puts row i near mid-screen, offset by direction. With i = 20, 10 visible rows
				// and direction 1, this gives 20 - 5 + 1 = 16.
				int scrollTo = Math.max(i - direction * listHeight / 2 + 1, 0);
				listView.smoothScrollToPosition(scrollTo);
				swaps = 3;
			}
			swaps--;
			
		}
		catch (Exception e)
		{
			return;
		}
	}
}
