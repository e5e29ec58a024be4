/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.braralin;

public final class Manifest {
	public static final class permission {
		/**
		 * {@code android:name="com.braralin.permission.C2D_MESSAGE"} permission
		 */
		public static final java.lang.String C2D_MESSAGE = "com.braralin.permission.C2D_MESSAGE";
	}
}
