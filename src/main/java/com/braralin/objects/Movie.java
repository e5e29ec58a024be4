/*
 * Gson model of a film's details, keyed by capitalized JSON names such as Title and Poster plus
 * lowercase ones such as stream and trailer. Every string field starts as an empty string and type
 * starts as "movie", so keys missing from the JSON, and fields the long constructor does not take,
 * keep those defaults instead of null. watched and resumeTime carry no annotation and are read and
 * written by Gson under their field names. Most fields have a matching getter and setter; id is
 * readable through both getID and getId.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class Movie
{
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
	@SerializedName("Director")
	private String director = "";
	@SerializedName("Producer")
	private String producer = "";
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
	@SerializedName("type")
	private String type = "movie";
	@SerializedName("authUP")
	private boolean authUP = false;
	@SerializedName("authmsg")
	private String authMsg = "";
	/**
	 * Not supplied by either constructor; it changes only through setWatched or through a JSON key
	 * of the same name.
	 */
	private boolean watched = false;
	/**
	 * Starts at 0 and, like watched, is left untouched by both constructors.
	 */
	private int resumeTime = 0;

	/**
	 * Gson calls this no-argument constructor when deserializing, so the field initializers above
	 * run first and every absent key keeps its default.
	 */
	public Movie()
	{
	}

	/**
	 * Sets eighteen fields in declaration order from id to streamType; type, authUP, authMsg,
	 * watched and resumeTime keep their defaults, so a movie built here reports type "movie" and
	 * authUP false.
	 */
	public Movie(final long id, final String title, final String year, final String genres, final String rated, final String rating, final String released,
					final String runtime, final String actors, final String writer, final String director, final String producer, final String plot,
					final String thumbnail, final String subtitle, final String stream, final String trailer, final String streamType)
	{
		this.id = id;
		this.title = title;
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
		this.subtitle = subtitle;
		this.stream = stream;
		this.trailer = trailer;
		this.streamType = streamType;
	}

	public String getActors()
	{
		return actors;
	}

	/**
	 * Read-only from outside: authMsg is filled only by the default empty string or the authmsg
	 * JSON key.
	 */
	public String getAuthMsg()
	{
		return authMsg;
	}

	/**
	 * Returns the authUP flag as loaded; no setter exists, so only JSON or the default false fills
	 * it.
	 */
	public boolean getAuthUP()
	{
		return authUP;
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
	 * Reads the same id field as getId below; either can be used.
	 */
	public long getID()
	{
		return id;
	}

	public long getId()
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

	public int getResumeTime()
	{
		return resumeTime;
	}

	public String getRuntime()
	{
		return runtime;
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

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getTitle()
	{
		return title;
	}

	public String getTrailer()
	{
		return trailer;
	}

	public boolean getWatched()
	{
		return watched;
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

	/**
	 * The only way to change id after construction; there is no setId alongside getId.
	 */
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

	public void setResumeTime(int resumeTime)
	{
		this.resumeTime = resumeTime;
	}

	public void setRuntime(final String runtime)
	{
		this.runtime = runtime;
	}

	public void setStream(final String stream)
	{
		this.stream = stream;
	}

	public void setSubtitle(final String subtitle)
	{
		this.subtitle = subtitle;
	}

	public void setThumbnail(final String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	public void setTrailer(final String trailer)
	{
		this.trailer = trailer;
	}

	public void setWatched(boolean watched)
	{
		this.watched = watched;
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
