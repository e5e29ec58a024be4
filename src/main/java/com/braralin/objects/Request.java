package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A page of a genre's items: the genre request with the page's limit and offset.
 */
public class Request extends Genre
{
	/**
	 * Both are 0 until set; the genre, type and section come from Genre.
	 */
	@SerializedName("limit")
	private int limit;
	@SerializedName("offset")
	private int offset;

	public void setLimit(final int limit)
	{
		this.limit = limit;
	}

	public void setOffset(final int offset)
	{
		this.offset = offset;
	}
}
