/*
 * Reads and writes sleep sessions, received messages and two allow lists through ORMLite DAOs
 * owned by a DBHelper. One shared manager is made by init and fetched with getInstance, so init
 * has to run before any caller uses getInstance. Each data method catches and logs its own
 * failure: lookups and counts then return null or 0, void writes return without effect, and the
 * three delete-all methods return false. Message queries link to the sleep table through the
 * sleep_id foreign column. The day-scoped deletes build a local midnight-to-midnight window from a
 * message's receive time.
 */
package com.bradetro.qqsleep.data;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class DBManager {
	protected static String TAG = "DBManager";
	/**
	 * Stays null until init runs, then holds the one shared manager.
	 */
	private static DBManager instance;

	/**
	 * Only the first call builds the manager. Later calls keep the existing one and ignore the
	 * context they pass.
	 */
	public static void init(Context ctx) {
		if (instance == null)
			instance = new DBManager(ctx);
	}

	/**
	 * Returns null if init has not been called yet.
	 */
	public static DBManager getInstance() {
		return instance;
	}

	/**
	 * Supplies every DAO used below, plus the delete-all helpers.
	 */
	private DBHelper helper;

	public DBManager(Context ctx) {
		helper = new DBHelper(ctx);
	}

	/* *** 수면정보 관리 *** */
	/**
	 * 측정완료한 수면정보를 얻어온다
	 */
	public List<Sleep> getSleepAllList() {
		// Stays null if the query throws, so callers have to handle null as well as an empty list.
		List<Sleep> sleepList = null;

		try {
			QueryBuilder<Sleep, Integer> builder = helper.getSleepDao().queryBuilder();

			// A false monitoring flag selects only finished sessions.
			Where<Sleep, Integer> where = builder.where();
			where.eq("monitoring", false);

			sleepList = helper.getSleepDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getSleepAllList()", e);
		}

		return sleepList;
	}

	public Sleep getSleep(int id) {
		Sleep sleep = null;

		try {
			// queryForId returns null when no row has this id, so null here can mean either no row
			// or a failed query.
			sleep = helper.getSleepDao().queryForId(id);
		} catch (Exception e) {
			Log.e(TAG, "getSleep()", e);
		}
		return sleep;
	}

	/**
	 * 현재 측정중인 수면정보를 얻어 온다
	 */
	public Sleep getSleepMonitoring() {
		Sleep sleep = null, ret = null;
		List<Sleep> sleepList = null;

		try {
			QueryBuilder<Sleep, Integer> builder = helper.getSleepDao().queryBuilder();

			Where<Sleep, Integer> where = builder.where();
			where.eq("monitoring", true);

			sleepList = helper.getSleepDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getSleep()", e);
		}

		// Several rows could carry monitoring = true; only the first one returned is used. Null
		// means none is in progress or the query failed.
		if (sleepList != null && sleepList.size() > 0) {
			ret = sleepList.get(0);
		}

		return ret;
	}

	/**
	 * 수면정보를 추가한다
	 */
	public void addSleep(Sleep sleep) {
		try {
			helper.getSleepDao().create(sleep);
		} catch (Exception e) {
			Log.e(TAG, "addSleep()", e);
		}
	}

	/**
	 * 수면정보를 업데이트 한다
	 */
	public void updateSleep(Sleep sleep) {
		try {
			helper.getSleepDao().update(sleep);
		} catch (Exception e) {
			Log.e(TAG, "updateSleep()", e);
		}
	}

	/**
	 * updateId rewrites the id of the row that matches sleep's current id so that it becomes id.
	 */
	public void updateSleep(int id, Sleep sleep) {
		try {
			helper.getSleepDao().updateId(sleep, id);
		} catch (Exception e) {
			Log.e(TAG, "updateSleep()", e);
		}
	}

	/**
	 * 수면정보를 삭제한다
	 */
	public void deleteSleep(Sleep sleep) {
		try {
			helper.getSleepDao().delete(sleep);
		} catch (Exception e) {
			Log.e(TAG, "deleteSleep()", e);
		}
	}

	/**
	 * 수면정보를 삭제한다
	 */
	public void deleteSleep(int id) {
		try {
			helper.getSleepDao().deleteById(id);
		} catch (Exception e) {
			Log.e(TAG, "deleteSleep()", e);
		}
	}

	public int getMessageCount() {
		int numRows = 0;

		try {
			// countOf yields a long, which is narrowed to int here.
			numRows = (int) helper.getMessageDao().queryBuilder().countOf();
		} catch (Exception e) {
			Log.e(TAG, "getMessageAllList()", e);
		}

		return numRows;
	}

	public List<Message> getMessageAllList() {
		List<Message> messageList = null;

		try {
			messageList = helper.getMessageDao().queryForAll();
		} catch (Exception e) {
			Log.e(TAG, "getMessageAllList()", e);
		}

		return messageList;
	}

	public List<Message> getMessageListDescByRcvTime(int offset, int limit) {
		List<Message> messageList = null;

		try {
			QueryBuilder<Message, Integer> builder = helper.getMessageDao().queryBuilder();
			QueryBuilder<Sleep, Integer> builderSleep = helper.getSleepDao().queryBuilder();

			// ColumnArg compares each message's sleep_id with the id column of the sleep table.
			// Together with the join, this drops messages whose sleep row does not match.
			Where<Message, Integer> where = builder.where();
			where.eq("sleep_id", new ColumnArg("sleep", "id"));
			// orderBy with false sorts newest first. For example, offset 20 with limit 10 returns
			// the 21st to 30th newest messages.
			builder.orderBy("rcvtime", false).join(builderSleep).offset(offset).limit(limit);
			messageList = helper.getMessageDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getMessageAllList()", e);
		}

		return messageList;
	}

	public List<Message> getNewMessageListDescByRcvTime(long lastid) {
		List<Message> messageList = null;

		try {
			QueryBuilder<Message, Integer> builder = helper.getMessageDao().queryBuilder();
			QueryBuilder<Sleep, Integer> builderSleep = helper.getSleepDao().queryBuilder();

			Where<Message, Integer> where = builder.where();
			where.gt("id", lastid).and().eq("sleep_id", new ColumnArg("sleep", "id"));
			builder.join(builderSleep).orderBy("rcvtime", false);
			messageList = helper.getMessageDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getNewMessageListDescByRcvTime()", e);
		}

		return messageList;
	}

	public List<Message> getMessageListDescByRcvTime(Sleep sleep, long from, long to) {
		List<Message> messageList = null;

		try {
			QueryBuilder<Message, Integer> builder = helper.getMessageDao().queryBuilder();
			QueryBuilder<Sleep, Integer> builderSleep = helper.getSleepDao().queryBuilder();

			Where<Message, Integer> where = builder.where();
			where.between("rcvtime", from, to).and().eq("sleep_id", sleep.getId());
			builder.orderBy("rcvtime", false).join(builderSleep);
			messageList = helper.getMessageDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getMessageListDescByRcvTime()", e);
		}

		return messageList;
	}

	public GenericRawResults<MessageSum> getMessageSumListDescByRcvTime(long from, long to) {
		GenericRawResults<MessageSum> rawResults = null;

		try {
			// Raw SQL uses the lowercase table and column names, which SQLite matches
			// case-insensitively, and returns one row per package with its count. The bare appname
			// and id come from one row of each group. The caller must iterate the results and
			// close them.
			rawResults = helper.getMessageDao().queryRaw(
			    "select appname,apppackagename,id,count(*) from message where rcvtime >= " + from + " and rcvtime <= " + to
			        + " group by apppackagename", new RawRowMapper<MessageSum>() {
				    public MessageSum mapRow(String[] columnNames, String[] resultColumns) {
					    // Column order is fixed by the select list: index 2 is the id and index 3
					    // is count(*), and both are parsed as int.
					    return new MessageSum(resultColumns[0], resultColumns[1], Integer.parseInt(resultColumns[2]), Integer.parseInt(resultColumns[3]));
				    }
			    });
		} catch (Exception e) {
			Log.e(TAG, "getMessageSumListDescByRcvTime()", e);
		}

		return rawResults;
	}

	public int getNewMessageCount(long lastid) {
		int cnt = 0;

		try {
			// Counts rows with id above lastid. With lastid 0, every row that has a positive id is
			// counted.
			cnt = (int) helper.getMessageDao().queryBuilder().where().gt("id", lastid).countOf();
		} catch (Exception e) {
			Log.e(TAG, "getNewMessageCount()", e);
		}

		return cnt;
	}

	public Message getMessage(int id) {
		Message message = null;

		try {
			message = helper.getMessageDao().queryForId(id);
		} catch (Exception e) {
			Log.e(TAG, "getMessage()", e);
		}
		return message;
	}

	public void addMessage(Message message) {
		try {
			helper.getMessageDao().create(message);
		} catch (Exception e) {
			Log.e(TAG, "addMessage()", e);
		}
	}

	public void updateMessage(Message message) {
		try {
			helper.getMessageDao().update(message);
		} catch (Exception e) {
			Log.e(TAG, "updateMessage()", e);
		}
	}

	public void updateMessage(int id, Message message) {
		try {
			helper.getMessageDao().updateId(message, id);
		} catch (Exception e) {
			Log.e(TAG, "updateMessage()", e);
		}
	}

	public void deleteMessage(Message message) {
		try {
			helper.getMessageDao().delete(message);
		} catch (Exception e) {
			Log.e(TAG, "deleteMessage()", e);
		}
	}

	public void deleteMessage(int id) {
		try {
			helper.getMessageDao().deleteById(id);
		} catch (Exception e) {
			Log.e(TAG, "deleteMessage()", e);
		}
	}

	public boolean deleteMessageAll() {
		try {
			// Only SQLException is caught here, so any other exception reaches the caller instead
			// of returning false.
			helper.deleteMessageAll();
		} catch (SQLException e) {
			Log.e(TAG, "deleteMessageAll():SQLException:", e);
			return false;
		}

		return true;
	}

	/**
	 * 전달받은 메시지와 동일한 날의 동일한 어플에서 온 메시지를 삭제한다
	 */
	public int deleteMessageBySamePkgNameAndSameDay(Message message) {
		int deleteCnt = 0;

		try {
			long rcvtime = message.getRcvTime();

			// 24시간을 계산합니다.
			Calendar c = Calendar.getInstance();
			// The window is the calendar day of rcvtime in the device's default time zone. A
			// message at 14:30 gives from as that day's 00:00:00.000 and to as 23:59:59.999.
			c.setTimeInMillis(rcvtime);
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			c.set(Calendar.MILLISECOND, 0);
			long from = c.getTimeInMillis();
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			c.set(Calendar.MILLISECOND, 999);
			long to = c.getTimeInMillis();

			DeleteBuilder<Message, Integer> deleteBuilder =
			    helper.getMessageDao().deleteBuilder();
			// Matches the package name and the day across every sleep session, not only the
			// message's own session.
			deleteBuilder.where().eq("apppackagename", message.getAppPackageName()).and()
			    .between("rcvtime", from, to);

			// 자동 커밋을 켠 뒤 삭제를 실행합니다.
			helper.getMessageDao().setAutoCommit(helper.getMessageDao().getConnectionSource().getReadWriteConnection(), true);

			// Returns the number of rows removed, or 0 if anything above threw.
			deleteCnt = helper.getMessageDao().delete(deleteBuilder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "deleteMessageBySamePkgNameAndSameDay()", e);
		}

		return deleteCnt;
	}

	/**
	 * 전달받은 메시지와 동일한 어플에서 온 메시지를 삭제한다
	 */
	public int deleteMessageAllBySamePkgName(Message message) {
		int deleteCnt = 0;

		try {
			DeleteBuilder<Message, Integer> deleteBuilder =
			    helper.getMessageDao().deleteBuilder();
			// No time or session filter, so every message from this package is removed.
			deleteBuilder.where().eq("apppackagename", message.getAppPackageName());

			helper.getMessageDao().setAutoCommit(helper.getMessageDao().getConnectionSource().getReadWriteConnection(), true);

			deleteCnt = helper.getMessageDao().delete(deleteBuilder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "deleteMessageAllBySamePkgName()", e);
		}

		return deleteCnt;
	}

	/**
	 * 전달받은 메시지와 동일한 날의 모든 메시지를 삭제한다
	 */
	public int deleteMessageAllOnSameDay(Message message) {
		int deleteCnt = 0;

		try {
			long rcvtime = message.getRcvTime();

			// 24시간을 계산합니다.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(rcvtime);
			// Builds the same local-day window as in deleteMessageBySamePkgNameAndSameDay.
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			c.set(Calendar.MILLISECOND, 0);
			long from = c.getTimeInMillis();
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			c.set(Calendar.MILLISECOND, 999);
			long to = c.getTimeInMillis();

			DeleteBuilder<Message, Integer> deleteBuilder =
			    helper.getMessageDao().deleteBuilder();
			// Limited to the message's own sleep session, for any package. A message with no sleep
			// throws here and the method returns 0.
			deleteBuilder.where().between("rcvtime", from, to).and()
			    .eq("sleep_id", message.getSleep().getId());

			helper.getMessageDao().setAutoCommit(helper.getMessageDao().getConnectionSource().getReadWriteConnection(), true);

			deleteCnt = helper.getMessageDao().delete(deleteBuilder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "deleteMessageAllOnSameDay()", e);
		}

		return deleteCnt;
	}

	public List<PermitApp> getPermitAppList() {
		List<PermitApp> permitAppList = null;

		try {
			QueryBuilder<PermitApp, Integer> builder = helper.getPermitAppDao().queryBuilder();
			// The builder has no where clause, so every permit-app row is returned.
			permitAppList = helper.getPermitAppDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getPermitAppAllList()", e);
		}

		return permitAppList;
	}

	public int getPermitAppCount() {
		int numRows = 0;

		try {
			// countOf yields a long, narrowed to int.
			numRows = (int) helper.getPermitAppDao().queryBuilder().countOf();
		} catch (Exception e) {
			Log.e(TAG, "getPermitAppCount()", e);
		}

		return numRows;
	}

	public PermitApp getPermitApp(int id) {
		PermitApp permitApp = null;

		try {
			permitApp = helper.getPermitAppDao().queryForId(id);
		} catch (Exception e) {
			Log.e(TAG, "getPermitApp()", e);
		}

		return permitApp;
	}

	public PermitApp getPermitApp(String pkgName) {
		PermitApp permitApp = null;

		try {
			QueryBuilder<PermitApp, Integer> builder = helper.getPermitAppDao().queryBuilder();
			builder.where();
			// queryForFirst returns null when no row matches. If several rows share this package
			// name, only one is returned.
			builder.where().eq("apppackagename", pkgName);
			permitApp = helper.getPermitAppDao().queryForFirst(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getPermitApp()", e);
		}

		return permitApp;
	}

	public void addPermitApp(PermitApp permitApp) {
		try {
			helper.getPermitAppDao().create(permitApp);
		} catch (Exception e) {
			Log.e(TAG, "addPermitApp()", e);
		}
	}

	public void updatePermitApp(PermitApp permitApp) {
		try {
			helper.getPermitAppDao().update(permitApp);
		} catch (Exception e) {
			Log.e(TAG, "updatePermitApp()", e);
		}
	}

	public void updatePermitApp(int id, PermitApp permitApp) {
		try {
			helper.getPermitAppDao().updateId(permitApp, id);
		} catch (Exception e) {
			Log.e(TAG, "updatePermitApp()", e);
		}
	}

	public void deletePermitApp(PermitApp permitApp) {
		try {
			helper.getPermitAppDao().delete(permitApp);
		} catch (Exception e) {
			Log.e(TAG, "deletePermitApp()", e);
		}
	}

	public void deletePermitApp(int id) {
		try {
			helper.getPermitAppDao().deleteById(id);
		} catch (Exception e) {
			Log.e(TAG, "deletePermitApp()", e);
		}
	}

	public boolean deletePermitAppAll() {
		try {
			// As with messages, only SQLException turns into false.
			helper.deletePermitAppAll();
		} catch (SQLException e) {
			Log.e(TAG, "deletePermitAppAll():SQLException:", e);
			return false;
		}

		return true;
	}

	public List<PermitFrom> getPermitFromList() {
		List<PermitFrom> permitFromList = null;

		try {
			QueryBuilder<PermitFrom, Integer> builder = helper.getPermitFromDao().queryBuilder();
			// No filter, so every permit-from row is returned.
			permitFromList = helper.getPermitFromDao().query(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getPermitFromAllList()", e);
		}

		return permitFromList;
	}

	public int getPermitFromCount() {
		int numRows = 0;

		try {
			numRows = (int) helper.getPermitFromDao().queryBuilder().countOf();
		} catch (Exception e) {
			Log.e(TAG, "getPermitFromCount()", e);
		}

		return numRows;
	}

	public PermitFrom getPermitFrom(int id) {
		PermitFrom permitFrom = null;

		try {
			permitFrom = helper.getPermitFromDao().queryForId(id);
		} catch (Exception e) {
			Log.e(TAG, "getPermitFrom()", e);
		}

		return permitFrom;
	}

	public PermitFrom getPermitFrom(String fromName) {
		PermitFrom permitFrom = null;

		try {
			QueryBuilder<PermitFrom, Integer> builder = helper.getPermitFromDao().queryBuilder();
			builder.where();
			// Matches on the fromname column. If no row matches, queryForFirst returns null; if
			// several do, only one is returned.
			builder.where().eq("fromname", fromName);
			permitFrom = helper.getPermitFromDao().queryForFirst(builder.prepare());
		} catch (Exception e) {
			Log.e(TAG, "getPermitFrom()", e);
		}

		return permitFrom;
	}

	public void addPermitFrom(PermitFrom permitFrom) {
		try {
			helper.getPermitFromDao().create(permitFrom);
		} catch (Exception e) {
			Log.e(TAG, "addPermitFrom()", e);
		}
	}

	public void updatePermitFrom(PermitFrom permitFrom) {
		try {
			helper.getPermitFromDao().update(permitFrom);
		} catch (Exception e) {
			Log.e(TAG, "updatePermitFrom()", e);
		}
	}

	public void updatePermitFrom(int id, PermitFrom permitFrom) {
		try {
			helper.getPermitFromDao().updateId(permitFrom, id);
		} catch (Exception e) {
			Log.e(TAG, "updatePermitFrom()", e);
		}
	}

	public void deletePermitFrom(PermitFrom permitFrom) {
		try {
			helper.getPermitFromDao().delete(permitFrom);
		} catch (Exception e) {
			Log.e(TAG, "deletePermitFrom()", e);
		}
	}

	public void deletePermitFrom(int id) {
		try {
			helper.getPermitFromDao().deleteById(id);
		} catch (Exception e) {
			Log.e(TAG, "deletePermitFrom()", e);
		}
	}

	public boolean deletePermitFromAll() {
		try {
			// Only SQLException turns into false; other exceptions propagate.
			helper.deletePermitFromAll();
		} catch (SQLException e) {
			Log.e(TAG, "deletePermitFromAll():SQLException:", e);
			return false;
		}

		return true;
	}
}
