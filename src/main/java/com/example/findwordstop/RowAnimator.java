/*
 * Plays the swap of two leaderboard rows as an animation, one pair at a time: add queues a pair of
 * 1-based positions and next starts it only when nothing is running. When the lower row's slide
 * ends, the adapter swaps the data and the next pair starts 100 ms later. The queue and running
 * flag are static, so every adapter shares one sequence.
 */
package com.example.findwordstop;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.LinkedList;
import java.util.Queue;

public class RowAnimator {
	
	private static int DURATION = 800;
	private int top, bottom;
	private TopAdapter adapter;
	private static Queue<RowAnimator> queue = new LinkedList<RowAnimator>();
	private static boolean isRunning = false;
	
	public static void add(int top, int bottom, TopAdapter adapter)
	{
		RowAnimator.queue.add(new RowAnimator(top, bottom, adapter));
		next();
	}

	private RowAnimator(int top, int bottom, TopAdapter adapter)
	{
		this.top = top;
		this.bottom = bottom;
		this.adapter = adapter;
	}
	
	public static void next()
	{
		if (!RowAnimator.isRunning)
		{
			RowAnimator anim = RowAnimator.queue.poll();
			if (anim != null)
				anim.process();
		}
	}
	
	private void process()
	{
		// More waiting pairs make each swap faster: with three still queued, 800 / 4 = 200 ms.
		int duration = DURATION / (RowAnimator.queue.size() + 1);
		int firstPosition = adapter.listView.getFirstVisiblePosition();
		// top and bottom are 1-based list positions, so subtracting the first visible position
		// gives the child index. If either row is off screen, the rows are swapped without
		// animating and the queue goes on to the next pair.
		View topRow = adapter.listView.getChildAt(top - 1 - firstPosition);
		View bottomRow = adapter.listView.getChildAt(bottom - 1 - firstPosition);
		
		
		if (topRow == null || bottomRow == null)
		{
			adapter.swapRows(top, bottom);
			next();
			return;
		}
		
		// Each row slides by the other row's height; only the second call is main, so the data
		// swap happens once per pair.
		runAnimation(topRow, bottomRow.getHeight(), duration, false);
		runAnimation(bottomRow, -topRow.getHeight(), duration, true);
	}

	private void runAnimation(final View view, int moveLength, int duration, final boolean isMain) {
		RowAnimator.isRunning = true;
		Animation anim = new TranslateAnimation(0, 0, 0, moveLength);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationRepeat(Animation animation) {};
			@Override
			public void onAnimationStart(Animation animation) {};

			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				if (isMain)
				{
					adapter.swapRows(top, bottom);
					// Cleared before the delayed next() so that call can start the following pair.
					RowAnimator.isRunning = false;
					(new Handler()).postDelayed(new Runnable(){
						@Override
						public void run() {
							RowAnimator.next();
						}
					}, 100);
				}
			}
		});
		view.startAnimation(anim);
	}
}
