/*
 * Holds a package name plus an icon, a name and a count cnt starting at zero.
 */
package com.bradetro.qqsleep.utils;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public int cnt=0;
	public String pkgName;
	public Drawable icon;
	public String name;
	public AppInfo(String _pkgName) {
		pkgName=_pkgName;
	}

}
