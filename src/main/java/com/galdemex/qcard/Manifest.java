/*
 * Holds the permission name string for the Gexin push service.
 */
package com.galdemex.qcard;

public final class Manifest {
	public static final class permission {
		public static final String GexinService = "gexin.permission.GexinService";
	}
}
