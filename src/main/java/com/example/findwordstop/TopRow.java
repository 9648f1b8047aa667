/*
 * A leaderboard entry whose fields are copied as strings into its own map under jrk, name and
 * time, the keys a SimpleAdapter shows; the setters keep the fields and the map in step, and rows
 * sort by ascending value.
 */
package com.example.findwordstop;

import java.util.HashMap;

public class TopRow extends HashMap<String, String> implements Comparable<TopRow> {

	public int jrk;
	public String name, social;
	public double value;
	
	public TopRow(String name, String social, int time)
	{
		this.name = name;
		this.social = social;
		this.value = time;
		put("jrk", "-");
		put("name", name);
		setValue(time);
	}

	public void setJrk(int jrk)
	{
		this.jrk = jrk;
		put("jrk", String.valueOf(this.jrk));
	}
	public void setValue(double time)
	{
		this.value = time;
		put("time", formatTime(this.value));
	}

	private String formatTime(double milli)
	{
		// Round to whole seconds first so the seconds part never shows 60
		double rounded = Math.round(milli);
		// For example, 125.4 rounds to 125, which is 2 minutes and 5 seconds, shown as 2:05 after
		// padding.
		int minutes = (int) Math.floor(rounded / 60);
		int seconds = (int) (rounded - 60 * minutes);
		String m = String.valueOf(minutes);
		String s = "00" + String.valueOf(seconds);
		return m+":"+s.substring(s.length()-2);

	}

	@Override
	public int compareTo(TopRow another) {
		return (value < another.value) ? -1 : (value == another.value) ? 0 : 1;
	}
}
