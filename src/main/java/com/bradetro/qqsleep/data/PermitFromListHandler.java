/*
 * Keeps permitted senders in a list plus a HashMap keyed by name, updating both and the database
 * together. Names arrive through add(String, boolean), which trims and skips duplicates, or
 * through add(PermitFrom), which appends without checking. loadData must run first, because most
 * methods use the list or map without null checks; onSize and get by name are the exceptions.
 */
package com.bradetro.qqsleep.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermitFromListHandler {
	protected static String TAG = "PermitFromListHandler";
	
	static List<PermitFrom> aList = null;
	static PermitFrom tempPermitFrom = null;
	static HashMap<String, PermitFrom> permitFromHT = null;
	
	static DBManager db = DBManager.getInstance();

	public static int loadData(Context context) {
		if (db == null) {
			DBManager.init(context);
			db = DBManager.getInstance();
		}

		// Loads once; later calls only return the size.
		if (aList == null) {
			aList = db.getPermitFromList();
			if (aList == null) {
				aList = new ArrayList<PermitFrom>();
				permitFromHT = new HashMap<String, PermitFrom>();
			} else {
				permitFromHT = new HashMap<String, PermitFrom>();
				for (int i=0; i<aList.size(); i++) {
					PermitFrom pf = aList.get(i);
					permitFromHT.put(pf.getFromName(), pf);
				}
			}
		}
		return aList.size();
	}

	/**
	 * The trimmed name is both the lookup key and the stored name, so add("  Home ", true) stores
	 * "Home", and a later add("Home", false) changes nothing and returns the same size.
	 */
	public static int add(String fromName, boolean on) {
		int aListSize = aList.size();

		// 같은 이름이 있는지 확인해서 없는 경우에만 추가한다.		
		if (permitFromHT.get(fromName.trim()) == null) {
			PermitFrom permitFrom = new PermitFrom();
			permitFrom.setFromName(fromName.trim());
			permitFrom.setOn(on);
			// New entries get the current time as addTime and zeroed receive statistics.
			permitFrom.setAddTime(System.currentTimeMillis());
			permitFrom.setRcvStartTime(0);
			permitFrom.setRcvLastTime(0);
			permitFrom.setRcvCount(0);
			aListSize = add( permitFrom);
		}
		return aListSize;
	}
	
	/**
	 * No duplicate check here: an existing name gets a second list entry and the map then points
	 * to the newer object.
	 */
	public static int add(PermitFrom permitFrom) {
		permitFrom.setIndex(aList.size());
		aList.add(permitFrom);
		
		db.addPermitFrom(permitFrom);
		permitFromHT.put(permitFrom.getFromName(), permitFrom);
		
		return aList.size();
	}

	public static void set(PermitFrom permitFrom) {
		aList.set(permitFrom.getIndex(), permitFrom);
		db.updatePermitFrom(permitFrom);
		permitFromHT.put(permitFrom.getFromName(), permitFrom);
		
	}

	public static boolean delete(int idx) {
		
		if (aList.size() > idx) {
			PermitFrom permitFrom = aList.get(idx);
			aList.remove(idx);
			db.deletePermitFrom(permitFrom);
			permitFromHT.remove(permitFrom.getFromName());
			
			// After the removal each later entry takes its new position, which is written to the
			// database and the map.
			for (int i=idx; i<aList.size(); i++) {
				PermitFrom permitFrom2 = aList.get(i);
				permitFrom2.setIndex(i);

				db.updatePermitFrom(permitFrom2);
				permitFromHT.put(permitFrom2.getFromName(), permitFrom2);
			}
			
			return true;
		}
		return false;
	}

	public static void deleteAll() {
		for (int i=0; i<aList.size(); i++) {
			db.deletePermitFrom(aList.get(i).getId());
		}
		aList.clear();
		permitFromHT.clear();
	}

	public static PermitFrom get(int idx) {
		return idx < aList.size() ? aList.get(idx) : null;
	}

	public static PermitFrom get(String fromName) {
		return permitFromHT != null ? permitFromHT.get(fromName) : null;
	}

	public static PermitFrom getById(int id) {
		PermitFrom permitFrom = null;
		for (int i=0; i<aList.size(); i++) {
			permitFrom = aList.get(i);
			if (id == permitFrom.getId()) {
				return permitFrom;
			}
		}
		return null;
	}

	public static void updateDB(PermitFrom permitFrom) {
		if (permitFrom != null) {
			db.updatePermitFrom(permitFrom);
		}
	}

	public static int size() {
		return aList.size();
	}

	/**
	 * Counts entries whose on flag is set; 0 before loadData.
	 */
	public static int onSize() {
		int onSize = 0;
		if (aList != null) {
			for (int i = 0; i < aList.size(); i++) {
				PermitFrom permitFrom = aList.get(i);
				if (permitFrom.getOn()) {
					onSize++;
				}
			}
		}
		return onSize;
	}
}
