/*
 * General item model that Gson fills from each entry of a section's result list; it declares every
 * JSON key of the movie model plus section, focusable, mylist and no. Only identity, display and
 * user-state fields have accessors; year through plot, subtitle, trailer, authUP, authMsg and no
 * have none, so they pass only through the JSON. watched, resumeTime and mylist have no annotation
 * and use their field names as keys.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Type
{
	@SerializedName("type")
	private String type;
	@SerializedName("section")
	private String section;
	@SerializedName("id")
	private long id;
	@SerializedName("Title")
	private String title = "";
	@SerializedName("Year")
	private String year = "";
	@SerializedName("Genres")
	private String genres = "";
	@SerializedName("Rated")
	private String rated = "";
	@SerializedName("Rating")
	private String rating = "";
	@SerializedName("Released")
	private String released = "";
	@SerializedName("Runtime")
	private String runtime = "";
	@SerializedName("Actors")
	private String actors = "";
	@SerializedName("Writer")
	private String writer = "";
	@SerializedName("Producer")
	private String producer = "";
	@SerializedName("Director")
	private String director = "";
	@SerializedName("Plot")
	private String plot = "";
	@SerializedName("Poster")
	private String thumbnail = "";
	@SerializedName("Subtitle")
	private String subtitle = "";
	@SerializedName("stream")
	private String stream = "";
	@SerializedName("trailer")
	private String trailer = "";
	@SerializedName("streamType")
	private String streamType = "";
	/**
	 * Starts true and stays true unless the JSON sends false or setFocusable is called; the
	 * no-argument constructor lets this default survive deserialization.
	 */
	@SerializedName("focusable")
	private boolean focusable = true;
	@SerializedName("authUP")
	private boolean authUP = false;
	@SerializedName("authmsg")
	private String authMsg = "";
	private boolean watched = false;
	/**
	 * Starts at 0; only the eight-argument constructor, setResumeTime or a JSON key named
	 * resumeTime change it.
	 */
	private long resumeTime = 0;
	private boolean mylist = false;
	/**
	 * An episode's number (-1: the season's trailer): GetItems answers a season's episodes as Types,
	 * and EpisodesListActivity reads them as Episodes through their JSON.
	 */
	@SerializedName("no")
	private int no;

	public Type()
	{
	}

	/**
	 * Fills only type; everything else keeps its initializer, so title and the other strings are
	 * empty, focusable is true, section is null and id and no are 0.
	 */
	public Type(final String type)
	{
		this.type = type;
	}

	/**
	 * Sets eight fields, including the three local ones watched, resumeTime and mylist; stream,
	 * streamType and the detail strings stay empty and focusable stays true.
	 */
	public Type(final String type, final String section, final long id, final String title, final String thumbnail, final boolean watched,
					final long resumeTime, final boolean mylist)
	{
		this.type = type;
		this.section = section;
		this.id = id;
		this.title = title;
		this.thumbnail = thumbnail;
		this.watched = watched;
		this.resumeTime = resumeTime;
		this.mylist = mylist;
	}

	public long getId()
	{
		return id;
	}

	public long getResumeTime()
	{
		return resumeTime;
	}

	public String getSection()
	{
		return section;
	}

	public String getStream()
	{
		return stream;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getTitle()
	{
		return title;
	}

	public String getType()
	{
		return type;
	}

	public boolean getWatched()
	{
		return watched;
	}

	public boolean isFocusable()
	{
		return focusable;
	}

	public boolean isMylist()
	{
		return mylist;
	}

	public void setFocusable(final boolean focusable)
	{
		this.focusable = focusable;
	}

	public void setId(final long id)
	{
		this.id = id;
	}

	public void setMylist(final boolean mylist)
	{
		this.mylist = mylist;
	}

	public void setResumeTime(final long resumeTime)
	{
		this.resumeTime = resumeTime;
	}

	public void setSection(final String section)
	{
		this.section = section;
	}

	public void setThumbnail(final String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public void setWatched(final boolean watched)
	{
		this.watched = watched;
	}
}
