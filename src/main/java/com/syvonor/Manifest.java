/*
 * Holds two custom permission names as string constants, both under the package's permission
 * prefix.
 */
package com.syvonor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syvonor.permission.C2D_MESSAGE";
		public static final String UA_DATA="com.syvonor.permission.UA_DATA";
    }
}
