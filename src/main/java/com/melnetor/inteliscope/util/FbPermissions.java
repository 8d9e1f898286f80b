/*
 * Holds the permission name "email" as a shared constant.
 */
package com.melnetor.inteliscope.util;

public class FbPermissions {
	
	public static final String EMAIL = "email";
	
}
