package com.bradetro.qqsleep.data;

/**
 * One row of DBManager's per-app message count: the app's name and package, the id of one of its
 * messages and how many messages it has in the queried time range.
 */
public class MessageSum {
	private String name;
	private String pkgName;
	private int id;
	private int cnt;

	public MessageSum(String name, String pkgName, int id, int cnt) {
		this.name = name;
		this.pkgName = pkgName;
		this.id = id;
		this.cnt = cnt;
	}

	public String getName() {
		return name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public int getCnt() {
		return cnt;
	}
}
