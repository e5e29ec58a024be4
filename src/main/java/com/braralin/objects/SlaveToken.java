package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A token from the server: the code a slave scans, or the master's 128-character auth hash.
 */
public class SlaveToken
{
	/**
	 * Null when the answer has no token key.
	 */
	@SerializedName("token")
	private String token;

	public String getToken()
	{
		return token;
	}
}
