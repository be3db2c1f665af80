/*
 * Describes one app record stored through ORMLite, with flags for saving and alarm, a name, a
 * package name and receive statistics, where the package name and three time columns are indexed.
 * clone and copy both duplicate every persisted field, including id and index, so a copy refers to
 * the same database row.
 */
package com.bradetro.qqsleep.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class PermitApp implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	protected static String TAG = "PermitApp";

    /**
     * Left 0 on new objects; ORMLite assigns it when the row is created.
     */
    @DatabaseField(generatedId=true)
    private int id;				// _id 인 경우

    /**
     * Position in the in-memory list kept by the list handler.
     */
    @DatabaseField
    private int index;
    
    @DatabaseField
    private boolean saveOn;
    
    @DatabaseField
    private boolean alarmOn;
    
    @DatabaseField
    private String appName;
   
    @DatabaseField(index=true, indexName="pa_app_pkg_name_idx")
    private String appPackageName;

    @DatabaseField(index=true, indexName="pa_add_time_idx")
    private long addTime;
    
    @DatabaseField(index=true, indexName="pa_rcv_start_time_idx")
    private long rcvStartTime;

    @DatabaseField(index=true, indexName="pa_rcv_last_time_idx")
    private long rcvLastTime;
    
    @DatabaseField
    private long rcvCount;
    
    public PermitApp() {
    	// for ORM
    }
    
    /**
     * Starts the counters and the three times at 0; id and index stay 0 until the row is stored
     * and the handler places it.
     */
    public PermitApp(String appName, String appPkgName, boolean saveOn, boolean alarmOn) {
    	this.appName = appName;
    	this.appPackageName = appPkgName;
    	this.saveOn = saveOn;
    	this.alarmOn = alarmOn;
    	this.rcvCount = 0;
    	this.rcvLastTime = 0;
    	this.rcvStartTime = 0;
    	this.addTime = 0;
    }
    
    /**
     * Builds a new instance instead of calling super.clone, so no exception is thrown here;
     * strings are copied into new String objects, all other fields by value.
     */
    public PermitApp clone() throws CloneNotSupportedException {
    	PermitApp clonePA = new PermitApp();
    	
    	clonePA.id = this.id;
    	clonePA.index = this.index;
    	clonePA.saveOn = this.saveOn;
    	clonePA.alarmOn = this.alarmOn;
    	clonePA.appName = this.appName != null ? (new String(this.appName)) : null;
    	clonePA.appPackageName = this.appPackageName != null ? (new String(this.appPackageName)) : null;
    	clonePA.addTime = this.addTime;
    	clonePA.rcvStartTime = this.rcvStartTime;
    	clonePA.rcvLastTime = this.rcvLastTime;
    	clonePA.rcvCount = this.rcvCount;
    	
    	return clonePA;
    }
    
    /**
     * Overwrites every field of this object from fromPA, id included, so this object then stands
     * for the same row; fromPA must not be null.
     */
    public void copy(PermitApp fromPA) {
    	this.id = fromPA.id;
    	this.index = fromPA.index;
    	this.saveOn = fromPA.saveOn;
    	this.alarmOn = fromPA.alarmOn;
    	this.appName = fromPA.appName != null ? (new String(fromPA.appName)) : null;
    	this.appPackageName = fromPA.appPackageName != null ? (new String(fromPA.appPackageName)) : null;
    	this.addTime = fromPA.addTime;
    	this.rcvStartTime = fromPA.rcvStartTime;
    	this.rcvLastTime = fromPA.rcvLastTime;
    	this.rcvCount = fromPA.rcvCount;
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

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean getSaveOn() {
		return saveOn;
	}

	public void setSaveOn(boolean saveOn) {
		this.saveOn = saveOn;
	}

	public boolean getAlarmOn() {
		return alarmOn;
	}

	public void setAlarmOn(boolean alarmOn) {
		this.alarmOn = alarmOn;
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

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public long getRcvStartTime() {
		return rcvStartTime;
	}

	public void setRcvStartTime(long rcvStartTime) {
		this.rcvStartTime = rcvStartTime;
	}

	public long getRcvLastTime() {
		return rcvLastTime;
	}

	public void setRcvLastTime(long rcvLastTime) {
		this.rcvLastTime = rcvLastTime;
	}

	public long getRcvCount() {
		return rcvCount;
	}

	public void setRcvCount(long rcvCount) {
		this.rcvCount = rcvCount;
	}
}
