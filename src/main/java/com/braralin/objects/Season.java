/*
 * Gson model of one season of a series: season holds the number returned by getID, serieID links
 * it to its series, and title maps by its field name.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Season
{
	@SerializedName("season")
	private int season;
	private String title;
	@SerializedName("serieID")
	private long serieID;

	public int getID()
	{
		return season;
	}

	public String getTitle()
	{
		return title;
	}

	public void setSeason(final int season)
	{
		this.season = season;
	}

	public void setSerieID(final long serieID)
	{
		this.serieID = serieID;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}
}
