package com.bradetro.qqsleep.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens sleep.db through OrmLite and hands out cached DAOs for Sleep, Message, PermitApp and
 * PermitFrom.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
	protected static String TAG = "DBHelper";

	// name of the database file
	private static final String DATABASE_NAME = "sleep.db";

	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 9;

	// cached DAO objects, created on first use
	private Dao<Sleep, Integer> sleepDao = null;
	private Dao<Message, Integer> messageDao = null;
	private Dao<PermitFrom, Integer> permitFromDao = null;
	private Dao<PermitApp, Integer> permitAppDao = null;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Usually you should
	 * call createTable statements here to create the tables that will store
	 * your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created in this order. A failure is only logged, so later DAO use fails on
		// the missing tables.
		try {
			TableUtils.createTable(connectionSource, Sleep.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, PermitApp.class);
			TableUtils.createTable(connectionSource, PermitFrom.class);
			Log.e(TAG, "TableUtils.createTable");
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher
	 * version number. This allows you to adjust the various data to match the
	 * new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Statements run in list order. Any failure is rethrown, so opening the database fails
		// instead of continuing on a partly changed schema.
		try {
			final List<String> allSql = new ArrayList<String>();
			for (String sql : allSql)
				db.execSQL(sql);
			Log.e(TAG, "onUpgrade() OK");
		} catch (Exception e) {
			Log.e(TAG, "exception during onUpgrade", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Close the database connections and clear the cached Sleep DAO.
	 */
	@Override
	public void close() {
		super.close();
		sleepDao = null;
	}

	/**
	 * Returns the Database Access Object (DAO) for the Sleep class. It
	 * will create it or just give the cached value.
	 */
	public Dao<Sleep, Integer> getSleepDao() {
		// If getDao fails, null is returned and the lookup is retried on the next call. Callers
		// must handle null.
		if (null == sleepDao) {
			try {
				sleepDao = getDao(Sleep.class);
			} catch (Exception e) {
				Log.e(TAG, "getSleepDao()", e);
			}
		}
		return sleepDao;
	}

	public Dao<Message, Integer> getMessageDao() {
		if (null == messageDao) {
			try {
				messageDao = getDao(Message.class);
			} catch (Exception e) {
				Log.e(TAG, "getMessageDao()", e);
			}
		}
		return messageDao;
	}

	public Dao<PermitFrom, Integer> getPermitFromDao() {
		if (null == permitFromDao) {
			try {
				permitFromDao = getDao(PermitFrom.class);
			} catch (Exception e) {
				Log.e(TAG, "getPermitFromDao()", e);
			}
		}
		return permitFromDao;
	}

	public Dao<PermitApp, Integer> getPermitAppDao() {
		if (null == permitAppDao) {
			try {
				permitAppDao = getDao(PermitApp.class);
			} catch (Exception e) {
				Log.e(TAG, "getPermitAppDao()", e);
			}
		}
		return permitAppDao;
	}

	/**
	 * This removes every row but keeps the table. A missing connection source is reported as
	 * SQLException, the same type clearTable throws.
	 */
	public void deleteMessageAll() throws SQLException {
		ConnectionSource cons = getConnectionSource();
		if (cons == null)
			throw new SQLException();
		TableUtils.clearTable(cons, Message.class);
	}

	public void deletePermitFromAll() throws SQLException {
		ConnectionSource cons = getConnectionSource();
		if (cons == null)
			throw new SQLException();
		TableUtils.clearTable(cons, PermitFrom.class);
	}

	public void deletePermitAppAll() throws SQLException {
		ConnectionSource cons = getConnectionSource();
		if (cons == null)
			throw new SQLException();
		TableUtils.clearTable(cons, PermitApp.class);
	}
}
