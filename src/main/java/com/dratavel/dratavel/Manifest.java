/*
 * Holds one permission-name string constant, grouped under a nested permission class.
 */
package com.dratavel.dratavel;

public final class Manifest {

	public final static class permission {
		public static final String C2D_MESSAGE = "com.dratavel.c_gaa_learning.permission.C2D_MESSAGE";
	}
}
