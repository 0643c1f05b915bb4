/*
 * Asks the package manager whether this app's own package holds the named permission; true only
 * when it is granted.
 */
package com.evnoza.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers about this app's package.
 */
public class PackageUtils {

	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
}
