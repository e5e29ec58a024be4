/*
 * Gson model of one channel, mapped from capitalized JSON keys such as Number, LCN, Stream and
 * CatchUp. Besides the constructor, the class has a getter for every field but only two setters,
 * so after loading only the channel number and the watermark can change. The watermark is stored
 * as one string and handed out already split.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Channel
{
	@SerializedName("Number")
	private int channelNumber;
	@SerializedName("ID")
	private int channelId;
	@SerializedName("LCN")
	private int channelLcn;
	@SerializedName("Name")
	private String channelName;
	@SerializedName("Logo")
	private String channelIcon;
	@SerializedName("Bouquet")
	private String channelBouquet;
	@SerializedName("Stream")
	private String channelStream;
	@SerializedName("Type")
	private String channelStreamtype;
	@SerializedName("CatchUp")
	private boolean channelTimeshift;
	@SerializedName("ExtendedCatchUp")
	private boolean channelTimeshiftExtended;
	@SerializedName("AvailableHD")
	private boolean channelAvailablehd;
	@SerializedName("EPG")
	private boolean channelEpg;
	@SerializedName("Watermark")
	private String channelWatermark;
	@SerializedName("Locked")
	private boolean channelLocked;

	/**
	 * Takes all fourteen fields in declaration order; Gson does not need it, since a class without
	 * a no-argument constructor is still filled field by field from the JSON keys.
	 */
	public Channel(final int channelNumber, final int channelId, final int channelLcn, final String channelName,
					final String channelIcon, final String channelBouquet, final String channelStream, final String channelStreamtype, final boolean channelTimeshift,
					final boolean channelTimeshiftExtended, final boolean channelAvailablehd, final boolean channelEpg, final String channelWatermark,
					final boolean channelLocked)
	{
		this.channelNumber = channelNumber;
		this.channelId = channelId;
		this.channelLcn = channelLcn;
		this.channelName = channelName;
		this.channelIcon = channelIcon;
		this.channelBouquet = channelBouquet;
		this.channelStream = channelStream;
		this.channelStreamtype = channelStreamtype;
		this.channelTimeshift = channelTimeshift;
		this.channelTimeshiftExtended = channelTimeshiftExtended;
		this.channelAvailablehd = channelAvailablehd;
		this.channelEpg = channelEpg;
		this.channelWatermark = channelWatermark;
		this.channelLocked = channelLocked;
	}

	public String getChannelBouquet()
	{
		return channelBouquet;
	}

	public String getChannelIcon()
	{
		return channelIcon;
	}

	public int getChannelId()
	{
		return channelId;
	}

	public int getChannelLcn()
	{
		return channelLcn;
	}

	public String getChannelName()
	{
		return channelName;
	}

	public int getChannelNumber()
	{
		return channelNumber;
	}

	public String getChannelStream()
	{
		return channelStream;
	}

	public String getChannelStreamtype()
	{
		return channelStreamtype;
	}

	/**
	 * Splits the stored watermark on every slash, so "a/b" yields ["a", "b"]; String.split drops
	 * trailing empty parts, so "a/b/" also yields two elements, and the watermark must be non-null
	 * before this is called or split throws NullPointerException.
	 */
	public String[] getChannelWatermark()
	{
		return channelWatermark.split("/");
	}

	public boolean isChannelAvailablehd()
	{
		return channelAvailablehd;
	}

	public boolean isChannelEpg()
	{
		return channelEpg;
	}

	public boolean isChannelLocked()
	{
		return channelLocked;
	}

	public boolean isChannelTimeshift()
	{
		return channelTimeshift;
	}

	public boolean isChannelTimeshiftExtended()
	{
		return channelTimeshiftExtended;
	}

	/**
	 * Replaces the number read from the key Number; the id and LCN stay as loaded.
	 */
	public void setChannelNumber(final int chnl_number)
	{
		this.channelNumber = chnl_number;
	}

	public void setChannelWatermark(String channelWatermark)
	{
		this.channelWatermark = channelWatermark;
	}

}
