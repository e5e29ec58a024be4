package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One row of a channel's full EPG: a day header (type 1, with its day) or a programme with its
 * start and end as Unix seconds in text.
 */
public class ChannelEPG
{
	/**
	 * A missing key leaves its field at its default: type 0, and empty text for the strings. Start
	 * and end must be parsed as seconds before use.
	 */
	@SerializedName("type")
	private int type;
	@SerializedName("day")
	private String day = "";
	@SerializedName("start")
	private String start = "";
	@SerializedName("end")
	private String end = "";
	@SerializedName("title")
	private String title = "";
	@SerializedName("description")
	private String description = "";

	public int getType()
	{
		return type;
	}

	public String getDay()
	{
		return day;
	}

	public String getStart()
	{
		return start;
	}

	public String getEnd()
	{
		return end;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}
}
