/*
 * Gson model of a series' details, keyed by the same capitalized names as the movie model but
 * without stream, subtitle, trailer, type, auth or playback fields. Most strings start empty, but
 * title and thumbnail have no initializer, so they stay null when neither the JSON nor a
 * constructor sets them. A short constructor fills only id, title and thumbnail, while the long
 * one fills every field.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Serie
{
	@SerializedName("id")
	private long id;
	@SerializedName("Title")
	private String title;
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
	@SerializedName("Director")
	private String director = "";
	@SerializedName("Producer")
	private String producer = "";
	@SerializedName("Plot")
	private String plot = "";
	@SerializedName("Poster")
	private String thumbnail;

	/**
	 * Used by Gson when deserializing, which lets the empty-string initializers apply to absent
	 * keys.
	 */
	public Serie()
	{
	}

	/**
	 * Leaves year through plot at their empty-string defaults; only the three given fields change.
	 */
	public Serie(final long id, final String title, final String thumbnail)
	{
		this.title = title;

		this.id = id;

		this.thumbnail = thumbnail;
	}

	/**
	 * Title comes before id here but after it in the short constructor; the differing types mean a
	 * swapped call does not compile. The remaining twelve follow field order, with thumbnail last.
	 */
	public Serie(final String title, final long id, final String year, final String genres, final String rated, final String rating, final String released,
					final String runtime, final String actors, final String writer, final String director, final String producer, final String plot,
					final String thumbnail)
	{

		this.title = title;

		this.id = id;

		this.year = year;

		this.genres = genres;

		this.rated = rated;

		this.rating = rating;

		this.released = released;

		this.runtime = runtime;

		this.actors = actors;

		this.writer = writer;

		this.director = director;

		this.producer = producer;

		this.plot = plot;

		this.thumbnail = thumbnail;
	}

	public String getActors()
	{
		return actors;
	}

	public String getDirector()
	{
		return director;
	}

	public String getGenres()
	{
		return genres;
	}

	/**
	 * The id is exposed only as getID and changed only through setID; this model has no getId.
	 */
	public long getID()
	{
		return id;
	}

	public String getPlot()
	{
		return plot;
	}

	public String getProducer()
	{
		return producer;
	}

	public String getRated()
	{
		return rated;
	}

	public String getRating()
	{
		return rating;
	}

	public String getReleased()
	{
		return released;
	}

	public String getRuntime()
	{
		return runtime;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getTitle()
	{
		return title;
	}

	public String getWriter()
	{
		return writer;
	}

	public String getYear()
	{
		return year;
	}

	public void setActors(final String actors)
	{
		this.actors = actors;
	}

	public void setDirector(final String director)
	{
		this.director = director;
	}

	public void setGenres(final String genres)
	{
		this.genres = genres;
	}

	public void setID(final long id)
	{
		this.id = id;
	}

	public void setPlot(final String plot)
	{
		this.plot = plot;
	}

	public void setProducer(final String producer)
	{
		this.producer = producer;
	}

	// Ignored; the rated value is only set through the constructor or deserialization
	public void setRated(final String rated)
	{
	}

	public void setRating(final String rating)
	{
		this.rating = rating;
	}

	public void setReleased(final String released)
	{
		this.released = released;
	}

	public void setRuntime(final String runtime)
	{
		this.runtime = runtime;
	}

	/**
	 * Can fill a thumbnail left null by deserialization or the no-argument constructor.
	 */
	public void setThumbnail(final String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public void setWriter(final String writer)
	{
		this.writer = writer;
	}

	public void setYear(final String year)
	{
		this.year = year;
	}
}
