package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a VOD login: response 1 when the user and password are accepted, with the
 * server's message otherwise.
 */
public class AuthObj
{
	/**
	 * Gson fills these; a missing key keeps response 0 and an empty message.
	 */
	@SerializedName("response")
	private int response;
	@SerializedName("message")
	private String message = "";

	public int getResponse()
	{
		return response;
	}

	public String getMessage()
	{
		return message;
	}
}
