/*
 * Gson model of one titled section of results: a section key, a type string, a header title, the
 * item list under result, a logo and five integer flags named more, hasHome, hasAll, hasYear and
 * hasSearch. Items are parsed as Type objects, each carrying its own type and section keys. The
 * three static names stay out of the JSON, since Gson skips static fields by default.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SectionDataModel
{
	@SerializedName("section")
	private String section;
	@SerializedName("type")
	private String Type;
	@SerializedName("title")
	private String headerTitle;
	/**
	 * List<Type> names the class Type from this package; the String field called Type does not
	 * interfere because this position only accepts a type name.
	 */
	@SerializedName("result")
	private List<Type> objectList;
	@SerializedName("more")
	private int hasMore;
	@SerializedName("hasHome")
	private int hasHome;
	@SerializedName("hasAll")
	private int hasAll;
	@SerializedName("hasYear")
	private int hasYear;
	@SerializedName("hasSearch")
	private int hasSearch;
	@SerializedName("logo")
	private String Logo;


	/**
	 * The argument order differs from the field order: type comes after headerTitle.
	 */
	public SectionDataModel(final String section, final String headerTitle, final String type, final List<Type> items, final int more, final int hasHome, final int hasAll, final int hasYear, final int hasSearch, final String logo)
	{
		this.section = section;
		this.Type = type;
		this.headerTitle = headerTitle;
		this.objectList = items;
		this.hasMore = more;
		this.hasHome = hasHome;
		this.hasAll = hasAll;
		this.hasYear = hasYear;
		this.hasSearch = hasSearch;
		this.Logo = logo;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this section.
	 */
	public List<Type> getAllItemsInSection()
	{
		return objectList;
	}

	public int getHasAll()
	{
		return this.hasAll;
	}

	public int getHasHome()
	{
		return hasHome;
	}

	public int getHasMore()
	{
		return hasMore;
	}

	public int getHasSearch()
	{
		return hasSearch;
	}

	public int getHasYear()
	{
		return hasYear;
	}

	public String getHeaderTitle()
	{
		return headerTitle;
	}

	public String getLogo()
	{
		return Logo;
	}

	public String getSection()
	{
		return section;
	}

	public String getType()
	{
		return Type;
	}

	public void setHasAll(final int hasAll)
	{
		this.hasAll = hasAll;
	}

	public void setHasHome(final int hasHome)
	{
		this.hasHome = hasHome;
	}

	public void setHasSearch(final int hasSearch)
	{
		this.hasSearch = hasSearch;
	}

	public void setHasYear(final int hasYear)
	{
		this.hasYear = hasYear;
	}

	public void setSection(final String section)
	{
		this.section = section;
	}

	public void setType(final String Type)
	{
		this.Type = Type;
	}

	public static String ARTISTS = "Artists";
	public static String MOVIES = "Movies";
	public static String SERIES = "Series";
}
