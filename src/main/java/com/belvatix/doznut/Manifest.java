/*
 * Exposes one string constant, a permission name, through a nested permission class.
 */
package com.belvatix.doznut;

public  final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com" +
			".joy.appS201810045bb5d260dba93_5bd07afc507ec.permission.C2D_MESSAGE";
	}
}
