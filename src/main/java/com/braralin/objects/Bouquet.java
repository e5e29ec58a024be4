/*
 * Gson model of a bouquet entry read from the JSON keys ID, Name and Sort; its fields are set once
 * by the constructor or by deserialization and only read afterwards.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Bouquet
{
	@SerializedName("ID")
	private int bouquetId;
	@SerializedName("Name")
	private String bouquetName;
	@SerializedName("Sort")
	private int bouquetSort;

	public Bouquet(final int bouquetId, final String bouquetName, final int bouquetSort)
	{
		this.bouquetId = bouquetId;
		this.bouquetName = bouquetName;
		this.bouquetSort = bouquetSort;
	}

	public int getBouquetId()
	{
		return bouquetId;
	}

	public String getBouquetName()
	{
		return bouquetName;
	}

	public int getBouquetSort()
	{
		return bouquetSort;
	}

}
