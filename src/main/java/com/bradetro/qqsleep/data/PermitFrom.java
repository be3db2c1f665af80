/*
 * Describes one permitted sender record stored through ORMLite: a name, an on flag, a list
 * position and receive statistics with three indexed time columns. clone and copy duplicate every
 * persisted field, id included, so the result refers to the same database row.
 */
package com.bradetro.qqsleep.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class PermitFrom implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	protected static String TAG = "PermitFrom";

    /**
     * Zero until ORMLite generates it when the row is created.
     */
    @DatabaseField(generatedId=true)
    private int id;				// _id 인 경우

    @DatabaseField
    private int index;

    /**
     * The initializer runs in the no-argument constructor, so new objects start as on, and
     * ORMLite-built rows hold true until the stored value is applied.
     */
    @DatabaseField
    private boolean on = true;
    
    @DatabaseField
    private String fromName;

    @DatabaseField(index=true, indexName="pf_add_time_idx")
    private long addTime;

    @DatabaseField(index=true, indexName="pf_rcv_start_time_idx")
    private long rcvStartTime;

    @DatabaseField(index=true, indexName="pf_rcv_last_time_idx")
    private long rcvLastTime;
    
    @DatabaseField
    private long rcvCount;  	
    
    public PermitFrom() {
    	// for ORM
    }
    
      
    /**
     * Makes a fresh object rather than using super.clone, so the declared exception never occurs;
     * fromName becomes a new String, the rest are copied by value.
     */
    public PermitFrom clone() throws CloneNotSupportedException {
    	PermitFrom clonePF = new PermitFrom();
    	
    	clonePF.id = this.id;
    	clonePF.index = this.index;
    	clonePF.on = this.on;
        clonePF.fromName = this.fromName != null ? (new String(this.fromName)) : null;
    	clonePF.addTime = this.addTime;
    	clonePF.rcvStartTime = this.rcvStartTime;
    	clonePF.rcvLastTime = this.rcvLastTime;
    	clonePF.rcvCount = this.rcvCount;
    	
    	return clonePF;
    }
    
    /**
     * Replaces every field of this object with fromPF's, id and index included; fromPF must not be
     * null.
     */
    public void copy(PermitFrom fromPF) {
    	this.id = fromPF.id;
    	this.index = fromPF.index;
    	this.on = fromPF.on;
    	this.fromName = fromPF.fromName != null ? (new String(fromPF.fromName)) : null;
    	this.addTime = fromPF.addTime;
    	this.rcvStartTime = fromPF.rcvStartTime;
    	this.rcvLastTime = fromPF.rcvLastTime;
    	this.rcvCount = fromPF.rcvCount;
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

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public boolean getOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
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
