/*
 * Describes one sleep period: a title, start and end time strings, an on switch, a flag per
 * weekday, alarm settings for vibration and music, and a monitoring flag. Annotated fields are
 * stored by ORMLite with a generated id, while the previous start/end values and appList live only
 * in memory. clone builds a separate object and copy overwrites this one from another; both copy
 * the strings and week flags, so the two objects share no week array. The from/to setters remember
 * the value they replace.
 */
package com.bradetro.qqsleep.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable
public class Sleep implements Cloneable, Serializable {

	protected static String TAG="Sleep";
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int index;
	
	// Sleep information
	public static final int MON = 0;
	public static final int TUE = 1;
	public static final int WED = 2;
	public static final int THU = 3;
	public static final int FRI = 4;
	public static final int SAT = 5;
	public static final int SUN = 6;

	
	@DatabaseField
	private String title;
	@DatabaseField
	private String sleepFrom;
	/**
	 * Not persisted; setSleepFrom stores the replaced value here, so it is null until the first
	 * call.
	 */
	private String sleepFromPrev;
	@DatabaseField
	private String sleepTo;
	private String sleepToPrev;
	@DatabaseField
	private boolean on = true;
	/**
	 * Stored as one serialized value holding the whole array, not one column per day.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private boolean[] weekOn = { true, true, true, true, true, true, true }; // MON, TUE, WED, THU, FRI, SAT, SUN
	
	@DatabaseField
	private boolean alarmOn = false;
	@DatabaseField
	private boolean vibrateOn = false;
	@DatabaseField
	private String vibratePattern;
	@DatabaseField
	private int vibratePatternIndex = -1;
	@DatabaseField
	private boolean musicOn = false;
	@DatabaseField
	private String musicRingTone;
	@DatabaseField
	private String musicRingToneUri;
	@DatabaseField
	private int musicVolume = 0;
	
	/**
	 * Indexed, so queries filtering on monitoring can use the index.
	 */
	@DatabaseField(index=true)
	private boolean monitoring = false;
	
	/**
	 * Has no database annotation, so it is never stored.
	 */
	private ArrayList<Object> appList = new ArrayList<Object>();

	@Override
	public Sleep clone() throws CloneNotSupportedException {
		// Built field by field instead of with Object.clone, so weekOn is a fresh array filled
		// element-wise; sleepFromPrev and sleepToPrev stay null in the result.
		Sleep sleep = new Sleep();
		sleep.id = this.id;
		sleep.index = this.index;
		sleep.title = (this.title == null) ? null : new String(this.title);
		sleep.sleepFrom = (this.sleepFrom == null) ? null : new String(this.sleepFrom);
		sleep.sleepTo = (this.sleepTo == null) ? null : new String(this.sleepTo);
		sleep.on = this.on;
		for(int i=MON; i<=SUN; i++) {
			sleep.weekOn[i] = this.weekOn[i];
		}
		sleep.alarmOn = this.alarmOn;
		sleep.vibrateOn = this.vibrateOn;
		sleep.vibratePattern = (this.vibratePattern == null) ? null : new String(this.vibratePattern);
		sleep.vibratePatternIndex = this.vibratePatternIndex;
		sleep.musicOn = this.musicOn;
		sleep.musicRingTone = (this.musicRingTone == null) ? null : new String(this.musicRingTone);
		sleep.musicRingToneUri = (this.musicRingToneUri == null) ? null : new String(this.musicRingToneUri);
		sleep.musicVolume = this.musicVolume;
		// ArrayList.clone copies the list but not its elements, so both objects refer to the same
		// items.
		sleep.appList = (ArrayList<Object>)this.appList.clone();
		sleep.monitoring = this.monitoring;
		
		return sleep;
	}
	
	public Sleep() { }
	public Sleep(String title, String sleepFrom, String sleepTo, boolean on) {
		this.title = title;
		this.sleepFrom = sleepFrom;
		this.sleepTo = sleepTo;
		this.on = on;
	}

	public void copy(Sleep aSleep) {
		// Unlike clone, this leaves appList and this object's previous from/to values as they are.
		this.id = aSleep.id;
		this.index = aSleep.index;
		this.title = (aSleep.title == null) ? null : new String(aSleep.title);
		this.sleepFrom = (aSleep.sleepFrom == null) ? null : new String(aSleep.sleepFrom);
		this.sleepTo = (aSleep.sleepTo == null) ? null : new String(aSleep.sleepTo);
		this.on = aSleep.on;
		// Copies into the existing array, so this object keeps its own weekOn.
		for(int i=MON; i<=SUN; i++) {
			this.weekOn[i] = aSleep.weekOn[i];
		}
		this.alarmOn = aSleep.alarmOn;
		this.vibrateOn = aSleep.vibrateOn;
		this.vibratePattern = (aSleep.vibratePattern == null) ? null : new String(aSleep.vibratePattern);
		this.vibratePatternIndex = aSleep.vibratePatternIndex;
		this.musicOn = aSleep.musicOn;
		this.musicRingTone = (aSleep.musicRingTone == null) ? null : new String(aSleep.musicRingTone);
		this.musicRingToneUri = (aSleep.musicRingToneUri == null) ? null : new String(aSleep.musicRingToneUri);
		this.musicVolume = aSleep.musicVolume;
		this.monitoring = aSleep.monitoring;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int i) {
		id = i;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int idx) {
		index = idx;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSleepFrom() {
		return sleepFrom;
	}
	public void setSleepFrom(String f) {
		// E.g. setting "22:00" then "23:00" leaves sleepFromPrev at "22:00" and sleepFrom at
		// "23:00"; only one earlier value is kept.
		sleepFromPrev = sleepFrom;
		sleepFrom = f;
	}
	public String getSleepFromPrev() {
		return sleepFromPrev;
	}
	public boolean getOn() {
		return on;
	}
	public void setOn(boolean d) {
		on = d;
	}
	public String getSleepTo() {
		return sleepTo;
	}
	public void setSleepTo(String t) {
		sleepToPrev = sleepTo;
		sleepTo = t;
	}
	public String getSleepToPrev() {
		return sleepToPrev;
	}
	/**
	 * Returns the live array, so changes to it alter this object.
	 */
	public boolean[] getWeek() {
		return weekOn;
	}
	public boolean getWeek(int day) {
		// Days outside MON..SUN read as off rather than throwing.
		if(day < MON || day > SUN) {
			return false;
		}
		return weekOn[day];
	}
	public void setWeek(boolean arr[]) {
		// arr needs at least seven entries; only the first seven are copied.
		for(int i=MON; i<=SUN; i++) {
			weekOn[i] = arr[i];
		}
	}
	public void setWeek(boolean on, int day) {
		// Out-of-range days are ignored.
		if(day < MON || day > SUN) {
			return;
		}
		weekOn[day] = on;
	}
	public void setWeek(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
		weekOn[MON] = mon;
		weekOn[TUE] = tue;
		weekOn[WED] = wed;
		weekOn[THU] = thu;
		weekOn[FRI] = fri;
		weekOn[SAT] = sat;
		weekOn[SUN] = sun;		
	}

	
	public boolean getAlarm() {
		return alarmOn;
	}
	public void setAlarm(boolean on) {
		alarmOn = on;
	}
	public boolean getVibrate() {
		return vibrateOn;
	}
	public void setVibrate(boolean on) {
		vibrateOn = on;
	}
	/**
	 * Sets the switch, pattern index and pattern text together; the index starts at -1 until set.
	 */
	public void setVibrate(boolean on, int idx, String p) {
		vibrateOn = on;
		vibratePatternIndex = idx;
		vibratePattern = p;
	}
	public String getVibratePattern() {
		return vibratePattern;
	}
	public void setVibratePattern(String p) {
		vibratePattern = p;
	}
	public int getVibratePatternIndex() {
		return vibratePatternIndex;
	}
	public void setVibratePatternIndex(int idx) {
		vibratePatternIndex = idx;
	}
	public boolean getMusic() {
		return musicOn;
	}
	public void setMusic(boolean on) {
		musicOn = on;
	}
	public void setMusic(boolean on, String rt) {
		musicOn = on;
		musicRingTone = rt;
	}
	/**
	 * Leaves musicRingToneUri unchanged.
	 */
	public void setMusic(boolean on, String rt, int vol) {
		musicOn = on;
		musicRingTone = rt;
		musicVolume = vol;
	}
	public String getMusicRingTone() {
		return musicRingTone;
	}
	public void setMusicRingTone(String r) {
		musicRingTone = r;
	}
	public String getMusicRingToneUri() {
		return musicRingToneUri;
	}
	public void setMusicRingToneUri(String r) {
		musicRingToneUri = r;
	}
	public int getMusicVolume() {
		return musicVolume;
	}
	public void setMusicVolume(int vol) {
		musicVolume = vol;
	}

	public boolean getMonitoring() {
		return monitoring;
	}
	public void setMonitoring(boolean mon) {
		monitoring = mon;
	}
}
