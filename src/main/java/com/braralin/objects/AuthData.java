/*
 * Holds four login values and exposes no getters, so they leave the object only through Gson,
 * under the keys accountcode, section, username and password.
 */
package com.braralin.objects;

import com.google.gson.annotations.SerializedName;

public class AuthData
{
	@SerializedName("accountcode")
	private String accountcode;
	@SerializedName("section")
	private String section;
	@SerializedName("username")
	private String username;
	@SerializedName("password")
	private String password;

	public AuthData(String accountcode, String section, String username, String password)
	{
		this.accountcode = accountcode;
		this.section = section;
		this.username = username;
		this.password = password;
	}
}
