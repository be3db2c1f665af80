/*
 * Holds one received notification, call or text as a row in the message table. Each row is tied
 * through a required foreign sleep column to the session it arrived during. ORMLite maps each
 * annotated field to a column, and rcvTime and appPackageName are indexed because DBManager
 * filters, groups and sorts on them. type holds one of the TYPE_ constants and getTypeStr turns it
 * into a label, while clone and copy duplicate every stored field.
 */
package com.bradetro.qqsleep.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 메시지를 수신한 정보를 담는다
 */
@DatabaseTable
public class Message implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	protected static String TAG = "Message";

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_APP_NOTI = 1;
	public static final int TYPE_PHONE_CALL = 2;
	public static final int TYPE_SMS_NOTI = 3;
	public static final int TYPE_OTHER = 4;

	/**
	 * Assigned by the database when the row is created.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int index;
	/**
	 * Stored as the sleep_id column. A message without a sleep cannot be inserted, and reading a
	 * message also loads its sleep row.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private Sleep sleep;
	@DatabaseField
	private String appName;
	@DatabaseField(index = true, indexName = "app_pkg_name_idx")
	private String appPackageName;
	@DatabaseField(index = true, indexName = "rcv_time_idx")
	private long rcvTime; // 수신 시간
	@DatabaseField
	private String msgAll; // 메시지 전체
	@DatabaseField
	private String msgFrom; // 송신자
	@DatabaseField
	private String msgContent; // 메시지 내용
	/**
	 * Any int is accepted here; getTypeStr sends values it does not know to OTHER.
	 */
	@DatabaseField
	private int type = TYPE_UNKNOWN; // 수신타입 : 0 알 수 없음(default), 1 App, 2 전화, 3 문자, 4 다른거

	/**
	 * Checks 0 to 3 in turn. Any other value, including TYPE_OTHER and negative numbers, yields
	 * OTHER.
	 */
	public String getTypeStr() {
		String ret;
		if (TYPE_UNKNOWN == type) {
			ret = "UKNOWN";
		} else if (TYPE_APP_NOTI == type) {
			ret = "APP_NOTI";
		} else if (TYPE_PHONE_CALL == type) {
			ret = "PHONE_CALL";
		} else if (TYPE_SMS_NOTI == type) {
			ret = "SMS_NOTI";
		} else {
			ret = "OTHER";
		}

		return ret;
	}

	@Override
	public Message clone() throws CloneNotSupportedException {
		// Builds a fresh object instead of calling super.clone, so this body never throws the
		// declared exception. Strings are rebuilt, but sleep stays a shared reference.
		Message msg = new Message();

		msg.id = id;
		msg.index = index;
		msg.sleep = sleep;
		msg.appName = ((appName != null) ? new String(appName) : null);
		msg.appPackageName = ((appPackageName != null) ? new String(appPackageName) : null);
		msg.rcvTime = rcvTime;
		msg.msgAll = ((msgAll != null) ? new String(msgAll) : null);
		msg.msgFrom = ((msgFrom != null) ? new String(msgFrom) : null);
		msg.msgContent = ((msgContent != null) ? new String(msgContent) : null);
		msg.type = type;
		return msg;
	}

	public void copy(Message from) {
		// id is overwritten too, so a later DAO update of this object targets the row of from.
		id = from.id;
		index = from.index;
		sleep = from.sleep;
		appName = ((from.appName != null) ? new String(from.appName) : null);
		appPackageName = ((from.appPackageName != null) ? new String(from.appPackageName) : null);
		rcvTime = from.rcvTime;
		msgAll = ((from.msgAll != null) ? new String(from.msgAll) : null);
		msgFrom = ((from.msgFrom != null) ? new String(from.msgFrom) : null);
		msgContent = ((from.msgContent != null) ? new String(from.msgContent) : null);
		type = from.type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int idx) {
		this.index = idx;
	}

	public Sleep getSleep() {
		return sleep;
	}

	public void setSleep(Sleep sleep) {
		this.sleep = sleep;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public long getRcvTime() {
		return rcvTime;
	}

	public void setRcvTime(long rcvTime) {
		this.rcvTime = rcvTime;
	}

	public String getMsgAll() {
		return msgAll;
	}

	public void setMsgAll(String msgAll) {
		this.msgAll = msgAll;
	}

	public String getMsgFrom() {
		return msgFrom;
	}

	public void setMsgFrom(String msgFrom) {
		this.msgFrom = msgFrom;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
