/*
 * Keeps a process-wide, paged in-memory list of messages backed by the database object, growing it
 * page by page with loadData, refreshing it with resetLoadData and prepending newer rows with
 * loadNewData. Each Message carries its own list position in its index, which set relies on and
 * which delete and loadNewData renumber after shifting entries. The bulk deletes run the database
 * work on a new thread and report back on the main looper through a CallBack; of these, only
 * deleteAll also changes the list, by clearing it. A cached total count is reset to INVALID_COUNT
 * after writes so getTotalCount queries the database again. loadData must run first, since several
 * methods read aList without a null check.
 */
package com.bradetro.qqsleep.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradetro.qqsleep.utils.CallBack;
import com.bradetro.qqsleep.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class MessageListHandler {
	protected static String TAG = "MessageListHandler";

	/**
	 * Null until the first loadData; afterwards holds the pages fetched so far, position i holding
	 * the message whose index is i.
	 */
	static List<Message> aList = null;
	static Message tempMessage = null;
	/**
	 * Taken at class load, so it can be null if DBManager was not initialised yet; loadData then
	 * initialises it with the given context.
	 */
	static DBManager db = DBManager.getInstance();
	/**
	 * Cache for getTotalCount; INVALID_COUNT means it must be re-read from the database.
	 */
	static int totalCount = MessageListHandler.INVALID_COUNT;

	static final int INVALID_COUNT = -1;
	
	static final int FETCH_SIZE = 10;
	
	/**
	 * The first call fetches from offset 0 and later calls use the current size as the offset, so
	 * with FETCH_SIZE 10 the list grows 10, 20, 30 until the database returns fewer rows; returns
	 * the new size.
	 */
	public static synchronized int loadData(Context context) {
		if (db == null) {
			DBManager.init(context);
			db = DBManager.getInstance();
		}

		if (aList == null) {
			
			aList = db.getMessageListDescByRcvTime(0, FETCH_SIZE);
			if (aList == null) {
				aList = new ArrayList<Message>();
			}
		} else {
			
			List<Message> subList = db.getMessageListDescByRcvTime(aList.size(), FETCH_SIZE);
			if (subList != null) {
				for (int i = 0; i < subList.size(); i++) {
					aList.add(subList.get(i));
				}
			}
		}
		
		return aList.size();
	}
	
	/**
	 * Re-reads as many rows as are currently held from offset 0, e.g. 20 held gives a fresh fetch
	 * of 20, so the window keeps its length while its contents are refreshed.
	 */
	public static synchronized int resetLoadData(Context context) {
		// 전체를 새로 다시 읽는다.
		if (aList == null) {
			return MessageListHandler.loadData(context);
		} else {
			totalCount = MessageListHandler.INVALID_COUNT;
			List<Message> subList = db.getMessageListDescByRcvTime(0, aList.size());
			// A new list replaces the old one, so a caller still holding the list from getList
			// keeps seeing the old contents.
			aList = new ArrayList<Message>();
			if (subList != null) {
				for (int i = 0; i < subList.size(); i++) {
					aList.add(subList.get(i));
				}
			}
			return aList.size();
		}
	}
	
	public synchronized static int loadNewData(Context context) {
		// 새로 읽은 갯수를 넘겨준다.
		int loadNewCount = 0;
		
		if (db == null || aList == null) {
			loadNewCount = loadData(context);
			
		} else {
			// With an empty list there is no anchor id, so nothing is prepended and 0 is returned.
			if (aList.size() != 0) {
				Message firstMsg = aList.get(0);	// 현재 첫번째(가장 최근)
				if (firstMsg != null) {
					List<Message> subList = db.getNewMessageListDescByRcvTime(firstMsg.getId());
					// 넣으면서 Index를 조정하기 어려워 한개씩 처리한다.
					if (subList != null) {
						// Inserting at 0 from the back keeps the returned order: rows [A, B, C] go
						// in as C, then B, then A, giving [A, B, C, old...].
						for (int i = subList.size() - 1; i >= 0 ; i--) {	// sub List의 뒤쪽부터
							aList.add(0, subList.get(i));					// aList의 0번 인덱스로 계속 넣는다(밀어 넣는다) 
						}
						// Every existing entry moved down by subList.size(), so all indexes are
						// rewritten in memory only, not in the database.
						for (int i = 0; i < aList.size(); i++) {
							aList.get(i).setIndex(i);
						}
					}
					loadNewCount = (subList == null) ? 0 : subList.size();
				}
			}
		}
		
		return loadNewCount;
	}

	public static void add(Message message) {
		if (db == null || aList == null) {
			return;
		}
        
		// Only the index and the database row are set; the message is not put into aList, so it
		// appears after a later load.
		message.setIndex(aList.size());
		db.addMessage(message);
		totalCount = MessageListHandler.INVALID_COUNT;

		return;
	}

	public static void set(Message message) {
		if (db == null || aList == null) {
			return;
		}

		// The index must equal the message's current position, or a different entry is
		// overwritten.
		aList.set(message.getIndex(), message);
		db.updateMessage(message);

		return;
	}

	/**
	 * Returns false for a position past the end or before loadData; otherwise removes the entry
	 * and row and renumbers the rest.
	 */
	public static synchronized boolean delete(int idx) {
		if (db == null || aList == null || aList.size() <= idx) {
			return false;
		}

		Message message = aList.get(idx);

		// 먼저 aList에서 지운다.
		aList.remove(idx);

		// db에서 지운다. 
		db.deleteMessage(message);
		totalCount = MessageListHandler.INVALID_COUNT;

		// 뒤쪽 항목들의 index를 다시 맞춘다.
		for (int i = idx; i < aList.size(); i++) {
			Message updateMessage = aList.get(i);
			updateMessage.setIndex(i);

			db.updateMessage(updateMessage);
		}

		return true;
	}

	/**
	 * The database deletion runs on a new thread, so true only means it was started; the callback
	 * later gets the deletion result on the main thread, while aList is cleared at once, before
	 * the deletion finishes.
	 */
	public static synchronized boolean deleteAll(CallBack cb) {
		final Looper mainLooper = Looper.getMainLooper();
		final CallBack cb1 = cb;
		
		Thread thread = new Thread() {
			public void run() {
				final boolean ret = db.deleteMessageAll();
				totalCount = MessageListHandler.INVALID_COUNT;
				Handler handler = new Handler(mainLooper);
				// A Handler on the main looper makes the callback run on the main thread; the zero
				// delay queues it without waiting.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (cb1 != null) {
							cb1.callback(ret);
						}
					}
				}, 0/*딜레이 없이*/);
			}
		};
		thread.start();

		aList.clear();
		return true;
	}

	/**
	 * Same thread-and-callback pattern as deleteAll, passing the int result of the database call;
	 * aList is left as it is, so callers reload it.
	 */
	public static synchronized boolean deleteAllByPkgNameAndSameDay(Message message, CallBack cb) {
		final Looper mainLooper = Looper.getMainLooper();
		final CallBack cb1 = cb;
		final Message message1 = message;
		
		Thread thread = new Thread() {
			public void run() {
				final int ret = db.deleteMessageBySamePkgNameAndSameDay(message1);
				totalCount = MessageListHandler.INVALID_COUNT;
				Handler handler = new Handler(mainLooper);
				handler.postDelayed(new Runnable() {
					public void run() {
						if (cb1 != null) {
							cb1.callback(ret);
						}
					}
				}, 0/*딜레이 없이*/);
			}
		};
		thread.start();

		return true;
	}
	
	public static synchronized boolean deleteAllByPkgName(Message message, CallBack cb) {
		final Looper mainLooper = Looper.getMainLooper();
		final CallBack cb1 = cb;
		final Message message1 = message;
		
		Thread thread = new Thread() {
			public void run() {
				final int ret = db.deleteMessageAllBySamePkgName(message1);
				totalCount = MessageListHandler.INVALID_COUNT;
				Handler handler = new Handler(mainLooper);
				handler.postDelayed(new Runnable() {
					public void run() {
						if (cb1 != null) {
							cb1.callback(ret);
						}
					}
				}, 0/*딜레이 없이*/);
			}
		};
		thread.start();

		return true;
	}

	public static synchronized boolean deleteAllOnSameDay(Message message, CallBack cb) {
		final Looper mainLooper = Looper.getMainLooper();
		final CallBack cb1 = cb;
		final Message message1 = message;
		
		Thread thread = new Thread() {
			public void run() {
				final int ret = db.deleteMessageAllOnSameDay(message1);
				totalCount = MessageListHandler.INVALID_COUNT;
				Handler handler = new Handler(mainLooper);
				handler.postDelayed(new Runnable() {
					public void run() {
						if (cb1 != null) {
							cb1.callback(ret);
						}
					}
				}, 0/*딜레이 없이*/);
			}
		};
		thread.start();

		return true;
	}
	
	/**
	 * Null for positions past the end; requires loadData first.
	 */
	public static Message get(int idx) {
		return idx < aList.size() ? aList.get(idx) : null;
	}

	public static Message getById(int id) {
		Message getMessage = null;
		for (int i = 0; i < aList.size(); i++) {
			getMessage = aList.get(i);
			if (id == getMessage.getId()) {
				return getMessage;
			}
		}

		return null;
	}

	public static void updateDB(Message message) {
		if (message != null) {
			db.updateMessage(message);
		}
	}

	public static int size() {
		return aList.size();
	}

	/**
	 * Once read, the count is reused until a write sets INVALID_COUNT; a failed read stores 0,
	 * which is then cached the same way.
	 */
	public static int getTotalCount() {
		if (MessageListHandler.INVALID_COUNT == totalCount) {
			try {
				totalCount = db.getMessageCount();
			} catch (Exception e) {
				// DB를 읽지 못하면 0으로 처리한다.
				totalCount = 0;
			}
		}
		return totalCount;
	}
	
	/**
	 * Counts relative to the id of the first held message; 0 when nothing is loaded.
	 */
	public static int getNewCount() {
		int newCount = 0;
		
		if (aList != null) {
			if (aList.size() != 0) {
				Message firstMsg = aList.get(0);	// 현재 첫번째(가장 최근)
				if (firstMsg != null) {
					newCount = db.getNewMessageCount(firstMsg.getId());
				}
			}
		}
		return newCount;
	}

	public static List<Message> getList() {
		if (aList == null) {
			return null;
		}
		
		return aList;
	}
	
	/**
	 * The query window ends at checkTime and starts the sleep duration earlier, e.g. a duration of
	 * 8 hours covers the 8 hours before checkTime.
	 */
	public static synchronized List<Message> getMessageListOnSleepTime(Sleep sleep, long checkTime) {
		long duration = Util.makeDurationTimeOnMills(sleep.getSleepFrom(), sleep.getSleepTo());	// 취침시작부터 기상까지의 간격
		return db.getMessageListDescByRcvTime(sleep, checkTime - duration, checkTime);
	}
}
