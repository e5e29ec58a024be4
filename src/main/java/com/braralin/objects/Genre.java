package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A genre of a VOD section, and the request for a genre's items (type, section and genre id).
 */
public class Genre
{
	@SerializedName("id")
	private int id;
	@SerializedName("title")
	private String title = "";
	@SerializedName("type")
	private String type;
	@SerializedName("section")
	private String section;

	/**
	 * Keeps the title default of ""; type and section stay null until they are set.
	 */
	public Genre()
	{
	}

	public Genre(final String title, final int id)
	{
		this.title = title;
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets the same id that getID returns.
	 */
	public void setGenre(final int genre)
	{
		this.id = genre;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public void setSection(final String section)
	{
		this.section = section;
	}
}
