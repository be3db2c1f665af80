/*
 * Holds the app list in memory, mirrored in a HashMap keyed by package name for lookups, and keeps
 * both in step with the database on every add, set and delete. loadData must run first, since the
 * methods that use the list or map, apart from size and get by package name, don't check for null.
 */
package com.bradetro.qqsleep.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermitAppListHandler {
	protected static String TAG = "PermitAppListHandler";
	
	static List<PermitApp> aList = null;
	static PermitApp tempPermitApp = null;
	static HashMap<String, PermitApp> permitAppHT = null;
	
	static DBManager db = DBManager.getInstance();

	public static int loadData(Context context) {
		if (db == null) {
			DBManager.init(context);
			db = DBManager.getInstance();
		}

		// Loads only once; later calls just return the current size.
		if (aList == null) {
			aList = db.getPermitAppList();
			if (aList == null) {
				aList = new ArrayList<PermitApp>();
				permitAppHT = new HashMap<String, PermitApp>();
			} else {
				permitAppHT = new HashMap<String, PermitApp>();
				for (int i=0; i<aList.size(); i++) {
					PermitApp pa = aList.get(i);
					// If loaded rows share a package name, the map keeps the last one.
					permitAppHT.put(pa.getAppPackageName(), pa);
				}
			}
		}
		return aList.size();
	}

	/**
	 * A package already in the map is skipped, so the size comes back unchanged and no row is
	 * written.
	 */
	public static int add(PermitApp permitApp) {
		// 같은 패키지가 없는 경우에만 목록과 DB에 추가한다.	
		if (permitAppHT.get(permitApp.getAppPackageName()) == null) {
			permitApp.setIndex(aList.size());
			aList.add(permitApp);
			
			db.addPermitApp(permitApp);
			permitAppHT.put(permitApp.getAppPackageName(), permitApp);
		}
		
		return aList.size();
	}

	public static void set(PermitApp permitApp) {
		aList.set(permitApp.getIndex(), permitApp);
		db.updatePermitApp(permitApp);
		permitAppHT.put(permitApp.getAppPackageName(), permitApp);
		
	}

	public static boolean delete(int idx) {
		
		if (aList.size() > idx) {
			PermitApp permitApp = aList.get(idx);
			aList.remove(idx);
			db.deletePermitApp(permitApp);
			permitAppHT.remove(permitApp.getAppPackageName());
			
			// Entries after idx moved up one, so each gets its new position in memory, in the
			// database and in the map.
			for (int i=idx; i<aList.size(); i++) {
				PermitApp permitApp2 = aList.get(i);
				permitApp2.setIndex(i);

				db.updatePermitApp(permitApp2);
				permitAppHT.put(permitApp2.getAppPackageName(), permitApp2);
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Deletes row by row using each entry's id, then empties both the list and the map.
	 */
	public static void deleteAll() {
		for (int i=0; i<aList.size(); i++) {
			db.deletePermitApp(aList.get(i).getId());
		}
		aList.clear();
		permitAppHT.clear();
	}

	public static PermitApp get(int idx) {
		return idx < aList.size() ? aList.get(idx) : null;
	}

	public static PermitApp get(String pkgName) {
		return permitAppHT != null ? permitAppHT.get(pkgName) : null;
	}

	public static PermitApp getById(int id) {
		PermitApp permitApp = null;
		for (int i=0; i<aList.size(); i++) {
			permitApp = aList.get(i);
			if (id == permitApp.getId()) {
				return permitApp;
			}
		}
		return null;
	}

	public static void updateDB(PermitApp permitApp) {
		if (permitApp != null) {
			db.updatePermitApp(permitApp);
		}
	}

	public static int size() {
		return aList == null ? 0 : aList.size();
	}
}
