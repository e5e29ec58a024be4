/*
 * Holds one episode as Gson reads it from the server's JSON, each field under its @SerializedName
 * key. A field keeps its initial default (an empty string, type "episode", false) when its key is
 * absent. Only the title can change after parsing.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One episode of a season (number -1 is the season's trailer). Serializable, so the season's
 * list can travel to the player in an Intent.
 */
public class Episode implements Serializable
{
	@SerializedName("id")
	private long id;
	@SerializedName("no")
	private int no;
	/**
	 * The server's keys differ in case ("Title", "Rated", "Subtitle" against "type", "stream"), so
	 * they must match exactly.
	 */
	@SerializedName("Title")
	private String title = "";
	@SerializedName("Rated")
	private String rated = "";
	@SerializedName("type")
	private String type = "episode";
	@SerializedName("stream")
	private String stream = "";
	@SerializedName("streamType")
	private String streamType = "";
	@SerializedName("Subtitle")
	private String subtitle = "";
	@SerializedName("authUP")
	private boolean authUP = false;
	@SerializedName("authmsg")
	private String authMsg = "";
	/**
	 * Has no annotation, so Gson uses the field name "watched", and there is no setter.
	 */
	private boolean watched = false;

	public long getID()
	{
		return id;
	}

	public int getNo()
	{
		return no;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public String getRated()
	{
		return rated;
	}

	public String getType()
	{
		return type;
	}

	public String getStream()
	{
		return stream;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public boolean getAuthUP()
	{
		return authUP;
	}

	public String getAuthMsg()
	{
		return authMsg;
	}

	public boolean getWatched()
	{
		return watched;
	}
}
