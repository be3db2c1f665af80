/*
 * Static helpers that parse "HHMM" time strings into durations, labels and a weekly bitmap with
 * one bit per minute (180 bytes per day, seven days from Monday). isConflictBetweenTimeDurations
 * compares two such bitmaps, and getWeeklyGridDrawable draws one day of a bitmap as a two-ring
 * dial. Other helpers wrap platform services: contact lookups, package labels and icons,
 * accessibility and notification-listener checks, audio routing, image work (grayscale, rounded
 * crops, average color) and a vibration pattern built from DOT, DASH and SLEEP characters. Static
 * fields are filled lazily and shared: the compiled abbreviation pattern, the cached silent and
 * debug flags, and a debug text buffer. isDebug caches its answer only when given a context, so
 * the null-context debug helpers report false until some call has passed one.
 */
package com.bradetro.qqsleep.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.graphics.Palette;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.MessageListHandler;
import com.bradetro.qqsleep.data.SleepListHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static, and the day constants MON to SUN (0 to 6) index
 * both the boolean week arrays and the seven day slots of a duration bitmap.
 */
public class Util {
	final static String TAG = "Util";
	/**
	 * Marker that splitTwoPart returns as the only element for null or empty input, so callers can
	 * tell it apart from a real empty part.
	 */
	public final static String EMPTY_STRING = "@@EMPTY_STRING@@";
	public final static int SILENT_DISABLE = 0;
	public final static int SILENT_ENABLE = 1;
	/**
	 * SLEEP, DASH and DOT are the only characters makeVibration turns into pattern pairs; it skips
	 * any other character.
	 */
	public final static char SLEEP = ' ';
	public final static char DASH = '－';
	public final static char DOT = '\u318d';
	/**
	 * One bit per minute: 24 * 60 = 1440 minutes / 8 = 180 bytes per day, with the first minute of
	 * each byte in its high bit, and seven days make 1260 bytes.
	 */
	static final int WEEK_BYTE_SIZE = 180 * 7;
	static final int DAY_BYTE_SIZE = 180;
	public final static int MON = 0;
	public final static int TUE = 1;
	public final static int WED = 2;
	public final static int THU = 3;
	public final static int FRI = 4;
	public final static int SAT = 5;
	public final static int SUN = 6;
	/**
	 * lmod[k] keeps bit k and every later bit of a byte, so it marks from a start minute at offset
	 * k to the end of that byte; index 8 is empty.
	 */
	final static byte[] lmod = { (byte) 0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07,
			0x03, 0x01, 0x00 };
	/**
	 * rmod[k] keeps the first k bits; makeTimeDuration reads rmod[offset + 1] so the end minute
	 * itself is included, and index 8 is a full byte.
	 */
	final static byte[] rmod = { 0x00, (byte) 0x80, (byte) 0xC0, (byte) 0xE0,
			(byte) 0xF0, (byte) 0xF8, (byte) 0xFC, (byte) 0xFE, (byte) 0xFF };
	/**
	 * smod[k] is the single bit for offset k within a byte, high bit first.
	 */
	final static byte[] smod = { (byte) 0x80, (byte) 0x40, (byte) 0x20,
			(byte) 0x10, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01 };
	// abbreviation, expanded form
	final static String[][] yesyesStr = { { "ㅋㅋ", "크크" }, { "ㅇㅇ", "응응" },
			{ "ㅠㅠ", "엉엉" }, { "ㅎㅎ", "하하" }, { "ㅎㄷㄷ", "후덜덜" },
			{ "ㄱㅅㅎㄴㄷ", "감사합니다" }, { "ㄱㅅ", "감사" }, { "ㅇㅋ", "오케이" },
			{ "ㄷㄷ", "덜덜" }, { "ㅊㅂ", "출발" }, { "ㄷㅂ", "대박" }, { "ㅜㅜ", "엉엉" },
			{ "ㅍㅎㅎ", "푸하하" }, { "ㄱ", "기역" }, { "ㄴ", "니은" }, { "ㄷ", "디귿" },
			{ "ㄹ", "리을" }, { "ㅁ", "미음" }, { "ㅂ", "비읍" }, { "ㅅ", "시옷" }, { "ㅇ", "이응" },
			{ "ㅈ", "지읒" }, { "ㅊ", "치읓" }, { "ㅋ", "키읔" }, { "ㅌ", "티읕" }, { "ㅍ", "피읖" },
			{ "ㅎ", "히읗" }, { "ㄲ", "쌍기역" }, { "ㄸ", "쌍디귿" }, { "ㅃ", "쌍비읍" },
			{ "ㅆ", "쌍시옷" }, { "ㅉ", "쌍지읒" }, { "ㅏ", "아" }, { "ㅐ", "애" },
			{ "ㅑ", "야" }, { "ㅒ", "얘" }, { "ㅓ", "어" }, { "ㅔ", "에" }, { "ㅕ", "여" },
			{ "ㅖ", "예" }, { "ㅗ", "오" }, { "ㅘ", "와" }, { "ㅙ", "왜" }, { "ㅚ", "외" },
			{ "ㅛ", "요" }, { "ㅜ", "우" }, { "ㅝ", "워" }, { "ㅞ", "웨" }, { "ㅟ", "위" },
			{ "ㅠ", "유" }, { "ㅡ", "으" }, { "ㅢ", "의" }, { "ㅣ", "이" }, { "daybe", "데이비" },
			{ "cyworld", "싸이월드" }, };
	/**
	 * Built from yesyesStr on the first replaceYesYes call and reused afterwards; group i of the
	 * pattern matches yesyesStr[i - 1][0].
	 */
	static Pattern yesyesPattern = null;
	// cached result of possibleDoSilent()
	private static int possibleSilent = -1;
	/**
	 * Stays -1 until isDebug gets a context, then holds 0 or 1 from the application's debuggable
	 * flag.
	 */
	private static int debug = -1;
	/**
	 * Lines collected by addToastOnDebug for showToastOnDebug(Context); created on first use.
	 */
	private static StringBuffer sb = null;

	/**
	 * True only when every character is an ASCII digit, so "0123" gives true and "12a" false;
	 * null, empty input, signs, spaces and other digit scripts give false.
	 */
	public static boolean isNumber(String s) {
		boolean result = false;
		if ((s != null) && (!"".equals(s))) {
			char[] c = s.toCharArray();
			for (int i = 0; i < s.length(); i++) {
				if ((c[i] >= '0') && (c[i] <= '9'))
					result = true;
				else {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Accepts only ASCII digits and '-', in any order and count, so "010-1234" and "---" both give
	 * true; null or empty input gives false.
	 */
	public static boolean isPhoneNumber(String s) {
		boolean result = false;
		if ((s != null) && (!"".equals(s))) {
			char[] c = s.toCharArray();
			for (int i = 0; i < s.length(); i++) {
				if ((c[i] == '-') || ((c[i] >= '0') && (c[i] <= '9')))
					result = true;
				else {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True as soon as one character is a complete Hangul syllable in the range 가 to 힣; lone jamo
	 * such as ㅋ fall outside that range, so "ㅋㅋ" gives false.
	 */
	public static boolean isHangul(String s) {
		boolean result = false;
		if ((s != null) && (!"".equals(s))) {
			char[] c = s.toCharArray();
			for (int i = 0; i < s.length(); i++) {
				if ((c[i] >= '가') && (c[i] <= '힣')) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the current hour and minute in the default time zone as one HHMM number (13:05 becomes
	 * 1305) and compares it with the bounds, both inclusive.
	 */
	public static boolean isSleepTime(int sleepFrom, int sleepTo) {
		Calendar c = Calendar.getInstance();
		int ctime = c.get(Calendar.HOUR_OF_DAY) * 100
				+ c.get(Calendar.MINUTE);
		// A start greater than the end marks a span across midnight, split into start..2359 and
		// 0..end: with 2300 and 0700, 0130 gives 130 <= 700 and so true, while 1200 gives false.
		// Equal bounds match only that one minute.
		if (sleepFrom > sleepTo) {
			if ((ctime >= sleepFrom && ctime <= 2400)
					|| (ctime >= 0 && ctime <= sleepTo))
				return true;
		} else {
			if (ctime >= sleepFrom && ctime <= sleepTo)
				return true;
		}
		return false;
	}

	/**
	 * "0730" gives 7 here and 30 from getMinuteFromTimeString. Null gives 0, and non-numeric text
	 * throws NumberFormatException.
	 */
	public static int getHourFromTimeString(String time) {
		if (time == null)
			return 0;
		int t = Integer.parseInt(time);
		if (t == 0)
			return 0;
		else
			return t / 100;
	}

	public static int getMinuteFromTimeString(String time) {
		if (time == null)
			return 0;
		int t = Integer.parseInt(time);
		if (t == 0)
			return 0;
		else
			return t % 100;
	}

	/**
	 * Returns a readable length for the span from fromS to toS, both "HHMM" strings, taking a
	 * smaller end as the next day. Example: "2330" to "0115" gives 1 + 24 - 23 = 2 hours and 15 -
	 * 30 = -15 minutes, which borrows to 1 hour 45 minutes.
	 */
	public static String makeTimeDurationString(Context ctx, String fromS,
			String toS) {
		boolean dispIsEng = displayLanguageIsEnglish();
		int from = Integer.parseInt(fromS);
		int to = Integer.parseInt(toS);
		int from_hour = (from == 0 ? 0 : from / 100);
		int from_min = (from == 0 ? 0 : from % 100);
		int to_hour = (to == 0 ? 0 : to / 100);
		int to_min = (to == 0 ? 0 : to % 100);
		int diff_hour;
		if (from > to) {
			diff_hour = to_hour;
			diff_hour += 24 - from_hour;
		} else
			diff_hour = to_hour - from_hour;
		int diff_min = to_min;
		diff_min -= from_min;
		// A negative minute difference borrows an hour; the carry branch below is only reachable
		// when a minute part is 60 or more.
		if (diff_min < 0) {
			diff_hour--;
			diff_min += 60;
		} else if (diff_min >= 60) {
			diff_hour++;
			diff_min -= 60;
		}

		StringBuffer sb = new StringBuffer();
		// English text puts a space before the unit and adds "s" when the count is above one;
		// other languages attach the unit resource directly to the number.
		if (diff_hour != 0) {
			sb.append(diff_hour);
			if (dispIsEng) {
				sb.append(" ");
				sb.append(ctx.getResources().getString(
						R.string.hour_duration));
				if (diff_hour > 1)
					sb.append("s");
			} else
				sb.append(ctx.getResources().getString(
						R.string.hour_duration));
		}
		// A space separates the minute part only when an hour part was already written.
		if (diff_min != 0) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(diff_min);
			if (dispIsEng) {
				sb.append(" ");
				sb.append(ctx.getResources().getString(
						R.string.min_duration));
				if (diff_min > 1)
					sb.append("s");
			} else
				sb.append(ctx.getResources().getString(
						R.string.min_duration));
		}
		// Equal bounds, such as "0800" to "0800", reach here and print zero hours and zero minutes
		// rather than a full day.
		if (diff_hour == 0 && diff_min == 0) {
			sb.append("0");
			if (dispIsEng)
				sb.append(" ");
			sb.append(ctx.getResources().getString(
					R.string.hour_duration));
			sb.append(" ");
			sb.append("0");
			if (dispIsEng)
				sb.append(" ");
			sb.append(ctx.getResources().getString(
					R.string.min_duration));
		}
		return sb.toString();
	}

	/**
	 * Uses the same hour and minute arithmetic as makeTimeDurationString and returns milliseconds:
	 * "2330" to "0115" gives (1 * 3600 + 45 * 60) * 1000 = 6,300,000. Spans stay under 24 hours,
	 * so the int product fits before it widens to long.
	 */
	public static long makeDurationTimeOnMills(String fromS, String toS) {
		int from = Integer.parseInt(fromS);
		int to = Integer.parseInt(toS);
		int from_hour = (from == 0 ? 0 : from / 100);
		int from_min = (from == 0 ? 0 : from % 100);
		int to_hour = (to == 0 ? 0 : to / 100);
		int to_min = (to == 0 ? 0 : to % 100);
		int diff_hour;
		if (from > to) {
			diff_hour = to_hour;
			diff_hour += 24 - from_hour;
		} else
			diff_hour = to_hour - from_hour;
		int diff_min = to_min;
		diff_min -= from_min;
		if (diff_min < 0) {
			diff_hour--;
			diff_min += 60;
		} else if (diff_min >= 60) {
			diff_hour++;
			diff_min -= 60;
		}
		return ((diff_hour * 60 * 60) + (diff_min * 60)) * 1000;
	}

	/**
	 * Same as the three-argument form, with the oclock resource included for whole hours.
	 */
	public static String makeTimeString(Context ctx, String time) {
		return makeTimeString(ctx, time, true);
	}

	/**
	 * Converts a "HHMM" string to a 12-hour label. Times from 1200 take the pm resource, and times
	 * from 1300 drop 12 hours, so "1330" shows hour 1 and minute 30 while "1205" keeps 12:05.
	 * Korean locales write the hour and minute resources after the numbers; other locales use h:mm
	 * with a zero-padded minute, so "0905" gives 9:05.
	 */
	public static String makeTimeString(Context ctx, String time,
			boolean includeOclock) {
		StringBuffer sb = new StringBuffer();
		int t = Integer.parseInt(time);
		if (t >= 1200) {
			sb.append(ctx.getResources().getString(R.string.pm));
			if (t >= 1300)
				t -= 1200;
		} else
			sb.append(ctx.getResources().getString(R.string.am));
		sb.append(" ");
		// Midnight "0000" prints 0 for the hour, and a time such as "0005" also prints hour 0
		// followed by its minutes.
		sb.append(t == 0 ? "0" : t / 100);
		if (displayLanguageIsKorean()) {
			sb.append(ctx.getResources().getString(R.string.hour));
			sb.append(" ");
			// The oclock resource is added only when the minute is zero and includeOclock is set.
			if (t != 0 && t % 100 != 0)
				sb.append((t % 100)
						+ ctx.getResources().getString(R.string.min));
			else if (includeOclock)
				sb.append(ctx.getResources().getString(R.string.oclock));
		} else {
			if (t != 0 && t % 100 != 0) {
				sb.append(":");
				if ((t % 100) < 10)
					sb.append("0");
				sb.append(t % 100);
			} else if (includeOclock) {
				sb.append(" ");
				sb.append(ctx.getResources().getString(R.string.oclock));
			}
		}
		return sb.toString();
	}
	
	public static final int FORMAT_ONLY_DATE = 1;
	public static final int FORMAT_ONLY_TIME = 2;
	public static final int FORMAT_DATE_TIME = 3;
	
	/**
	 * FORMAT_ONLY_DATE shows the date with the year, FORMAT_ONLY_TIME shows only the time, and
	 * FORMAT_DATE_TIME shows date without year plus time. Any other format value falls back to
	 * time only, and time is epoch milliseconds shown in the device locale and time zone.
	 */
	public static String makeTimeString(final Context context, final long time, final int format) {
		int flag = DateUtils.FORMAT_SHOW_TIME;
		if (FORMAT_ONLY_DATE == format) {
			flag = DateUtils.FORMAT_SHOW_YEAR;
		} else if (FORMAT_ONLY_TIME == format) {
			flag = DateUtils.FORMAT_SHOW_TIME;
		} else if (FORMAT_DATE_TIME == format) {
			flag = DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(context, time, flag);
	}
	
	/**
	 * Compares calendar year, month and day of month of two epoch-millisecond times in the default
	 * time zone, so two instants a minute apart across local midnight give false.
	 */
	public static boolean isSameDay(final long t1, final long t2) {
		Calendar c = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c.setTimeInMillis(t1);
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DATE);
		c2.setTimeInMillis(t2);
		return year == c2.get(Calendar.YEAR)
				&& month == c2.get(Calendar.MONTH)
				&& day == c2.get(Calendar.DATE);
	}

	/**
	 * Builds a 1260-byte week bitmap with the minutes from "from" to "to" set, both "HHMM" and
	 * both ends inclusive. Only days whose weeks entry is true get the span, or every day when
	 * weeks is null. A span whose end is smaller than its start runs on into the following day,
	 * and Sunday's overflow wraps to Monday's slot.
	 */
	public static byte[] makeTimeDuration(String from, String to, boolean[] weeks) {
		byte[] duration = new byte[WEEK_BYTE_SIZE];
		int fromTime = Integer.parseInt(from);
		int toTime = Integer.parseInt(to);
		int fromTimeHour = fromTime / 100;
		int fromTimeMin = fromTime % 100;
		int toTimeHour = toTime / 100;
		int toTimeMin = toTime % 100;

		byte[] day = new byte[DAY_BYTE_SIZE];
		byte[] day2 = new byte[DAY_BYTE_SIZE];
		int useNextDayByteLength = 0;
		byte useNextDayLastByte = 0;

		// lPos and rPos are minutes since midnight; lStart is the first byte after the start
		// minute's byte, and rEnd is the byte that holds the end minute.
		int lPos = fromTimeHour * 60 + fromTimeMin;
		int rPos = toTimeHour * 60 + toTimeMin;
		int lStart = (lPos / 8) + 1;
		int rEnd = rPos / 8;
		byte lVal = lmod[lPos % 8];
		byte rVal = rmod[rPos % 8 + 1];
		// Equal bounds set a single bit, chosen from smod by fromTime % 8, in the end minute's
		// byte instead of marking a span.
		if (fromTime == toTime) { // margin sleep
			day[rEnd] = smod[fromTime % 8];
		} else if (fromTime < toTime) { // this day
			// Bytes strictly between the start byte and the end byte are fully asleep. When both
			// minutes share one byte this range is empty and that byte keeps the bits in both
			// lVal and rVal.
			Arrays.fill(day, (lStart < rEnd) ? lStart : rEnd, rEnd, (byte) 0xFF);
			// this wierd... minus and then plus
			day[lStart - 1] |= lVal;
			// Example "0130" to "0200": lPos 90, rPos 120, lStart 12, rEnd 15, so bytes 12 to 14
			// are filled, byte 11 gets lmod[2] = 0x3F for minutes 90 to 95 and byte 15 gets
			// rmod[1] = 0x80 for minute 120. When start and end share a byte, as in "0001" to
			// "0005" with rEnd 0, ANDing 0x7F with rmod[6] = 0xFC leaves 0x7C, minutes 1 to 5
			// only.
			if (rEnd > (lStart - 1))
				day[rEnd] |= rVal;
			else
				day[rEnd] &= rVal;
		} else { // next day
			// Across midnight, day holds the start byte to the end of the day and day2 holds
			// midnight through the end minute. For "2300" to "0100", day bytes 173 to 179 are
			// filled and byte 172 is 0x0F, while day2 bytes 0 to 6 are filled and byte 7 is 0xF8.
			Arrays.fill(day, lStart, day.length, (byte) 0xFF);
			Arrays.fill(day2, 0, rEnd, (byte) 0xFF);
		// this wierd... minus and then plus
			day[lStart - 1] |= lVal;
			day2[rEnd] |= rVal;
			useNextDayByteLength = rEnd; 
			useNextDayLastByte = rVal;
		}
	
		// Every selected day's own part is copied before any next-day part, because each full copy
		// of day writes zeros over the early bytes of its slot and would erase a tail copied there
		// earlier.
		int i;
		// this day
		for(i = 0; i <= 6; i++) {
			if (null == weeks || weeks[i]) {
				int offSet = i * DAY_BYTE_SIZE;
				System.arraycopy(day, 0, duration, offSet,
						DAY_BYTE_SIZE);
			}
		}
		// The byte widens with sign extension before the OR, so a last byte such as 0x80 still
		// counts as nonzero; a same-day span leaves both values at 0 and skips this loop.
		if (0 != (useNextDayByteLength | useNextDayLastByte)) {
			// next day
			for (i = 0; i <= 6; i++) {
				if (null == weeks || weeks[i]) {
					// Index 6 (SUN) wraps to 0 (MON).
					int spos = ((i == 6) ? 0 : i + 1);
					int offSet = spos * DAY_BYTE_SIZE;
					if (useNextDayByteLength > 0)
						System.arraycopy(day2, 0, duration, offSet,
								useNextDayByteLength);
					if (useNextDayLastByte != 0) {
						// The full bytes are copied over, but the end byte is ORed so it keeps any
						// minutes already set in that slot.
						duration[offSet + useNextDayByteLength] |= useNextDayLastByte;
					}
				}
			}
		}
		return duration;
	}

	/**
	 * Two week bitmaps conflict when any byte has a minute bit set in both; null on either side
	 * gives false, and durationB must be at least as long as durationA.
	 */
	public static boolean isConflictBetweenTimeDurations(byte[] durationA, byte[] durationB) {
		if (null == durationA || null == durationB) {
			return false;
		}
		for (int i = 0; i < durationA.length; i++) {
		    if ((durationA[i] & durationB[i]) != 0) {
		    	return true;
		    }
		}
		return false;
	}

	/**
	 * Joins the labels of the selected days with ", " in MON to SUN order, and a null context
	 * gives fixed English abbreviations instead of resources. week needs at least seven entries,
	 * and an empty selection gives an empty string.
	 */
	public static String getWeekToString(Context context, boolean[] week) {
		StringBuffer sb = new StringBuffer();
		if (week[MON]) {
			sb.append((null == context) ? "MON" : context.getResources().getString(
					R.string.add_sleep_week_mon));
		}
		if (week[TUE]) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append((null == context) ? "TUE" : context.getResources().getString(
					R.string.add_sleep_week_tue));
		}
		if (week[WED]) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append((null == context) ? "WED" : context.getResources().getString(
					R.string.add_sleep_week_wed));
		}
		if (week[THU]) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append((null == context) ? "THU" : context.getResources().getString(
					R.string.add_sleep_week_thu));
		}
		if (week[FRI]) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append((null == context) ? "FRI" : context.getResources().getString(
					R.string.add_sleep_week_fri));
		}
		if (week[SAT]) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append((null == context) ? "SAT" : context.getResources().getString(
					R.string.add_sleep_week_sat));
		}
		if (week[SUN]) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append((null == context) ? "SUN" : context.getResources().getString(
					R.string.add_sleep_week_sun));
		}
		return sb.toString();
	}

	/**
	 * Returns the label for day only when week marks it as selected; an unselected day or a day
	 * outside 0 to 6 gives null.
	 */
	public static String getDayOfWeekToString(Context context, boolean[] week,
			int day) {
		if (day == MON) {
			if (week[MON])
				return ((null == context) ? "MON" : context.getResources().getString(
						R.string.add_sleep_week_mon));
		} else if (TUE == day) {
			if (week[TUE])
				return ((null == context) ? "TUE" : context.getResources().getString(
						R.string.add_sleep_week_tue));
		} else if (WED == day) {
			if (week[WED])
				return ((null == context) ? "WED" : context.getResources().getString(
						R.string.add_sleep_week_wed));
		} else if (THU == day) {
			if (week[THU])
				return ((null == context) ? "THU" : context.getResources().getString(
						R.string.add_sleep_week_thu));
		} else if (FRI == day) {
			if (week[FRI])
				return ((null == context) ? "FRI" : context.getResources().getString(
						R.string.add_sleep_week_fri));
		} else if (SAT == day) {
			if (week[SAT])
				return ((null == context) ? "SAT" : context.getResources().getString(
						R.string.add_sleep_week_sat));
		} else if (SUN == day) {
			if (week[SUN])
				return ((null == context) ? "SUN" : context.getResources().getString(
						R.string.add_sleep_week_sun));
		}
		return null;
	}

	/**
	 * Returns the label for day regardless of any selection; values outside 0 to 6 give an empty
	 * string.
	 */
	public static String getDayOfWeekToString(Context context, int day) {
		if (day == MON)
			return ((null == context) ? "MON" : context.getResources().getString(
					R.string.add_sleep_week_mon));
		else if (TUE == day)
			return ((null == context) ? "TUE" : context.getResources().getString(
					R.string.add_sleep_week_tue));
		else if (WED == day)
			return ((null == context) ? "WED" : context.getResources().getString(
					R.string.add_sleep_week_wed));
		else if (THU == day)
			return ((null == context) ? "THU" : context.getResources().getString(
					R.string.add_sleep_week_thu));
		else if (FRI == day)
			return ((null == context) ? "FRI" : context.getResources().getString(
					R.string.add_sleep_week_fri));
		else if (SAT == day)
			return ((null == context) ? "SAT" : context.getResources().getString(
					R.string.add_sleep_week_sat));
		else if (SUN == day)
			return ((null == context) ? "SUN" : context.getResources().getString(
					R.string.add_sleep_week_sun));
		else
			return "";
	}

	/**
	 * Draws the dial at 80 pixels without hour labels.
	 */
	public static Drawable getWeeklyGridDrawable(byte[] grid, int dayOfWeek) {
		return getWeeklyGridDrawable(grid, dayOfWeek, 80, false);
	}

	/**
	 * Draws one day of a week bitmap as a dial, where each fully set byte (8 asleep minutes, read
	 * as -1) becomes a spoke. Bytes 0 to 89 form the outer ring for hours 0 to 12 and bytes 90 to
	 * 179 the inner ring for hours 12 to 24, each starting at the top and running clockwise.
	 * Partly set bytes are not drawn. dayOfWeek runs from 0 (MON) to 6 (SUN), and grid needs 180
	 * bytes from that slot.
	 */
	public static Drawable getWeeklyGridDrawable(byte[] grid, int dayOfWeek, int diameter, boolean showClock) {
		final int D = diameter;
		final int tsize = D/10;
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap bmp = Bitmap.createBitmap(D, D, conf); // this creates a MUTABLE
														// bitmap

		Canvas canvas = new Canvas();
		canvas.setBitmap(bmp);
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#33b5e5"));
		paint.setStrokeWidth(9);
		Paint paintT = new Paint();
		paintT.setStrokeWidth(0);
		paintT.setARGB(125, 255, 255, 255);
	    paintT.setStyle(Paint.Style.FILL);

		int start = dayOfWeek * DAY_BYTE_SIZE;
		int end = start + DAY_BYTE_SIZE;
		int j = 0;
		// At the default diameter 80 this gives tsize 8, outer radius 32 and inner radius 32 / 3 *
		// 2 = 20 with integer division.
		int r = (D/2) - tsize;
		int r2 = r/3*2;
		final int cX = D/2;
		final int cY = D/2;
		for (int i = start; i < end; i++) {
			if (-1 == grid[i]) {
				// j / 90 is the fraction of a turn; subtracting 90 degrees puts j = 0 at the top,
				// and j = 45 points straight down.
				float f = ((float) j / 90.0f);
				canvas.drawLine(cX, cY, (float)(cX + r * Math.cos(Math.toRadians((360.0f * f) - 90.0f))), (float)(cY + r * Math.sin(Math.toRadians((360.0f * f) - 90.0f))), paint);
			}
			// After byte 89, the last of the outer ring, the translucent disc covers the outer ring
			// and the radius shrinks, so byte 90 starts the inner ring at the top.
			if (89 == j) {
				canvas.drawCircle(cX, cY, (r - 5), paintT);
				r = r2;
			}
			j++;
		}
		// A last disc of radius r - 5 softens the inner spokes near the center; it is 15 pixels
		// wide in radius at the default size.
		canvas.drawCircle(cX, cY, (r - 5), paintT);

		// Hours 0, 3, 6 and 9 are labeled at the edge and 12, 15, 18 and 21 on the inner radius,
		// matching the two rings.
		if (showClock) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.parseColor("#000000"));
			paint.setTextSize(tsize);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("0", cX, tsize, paint);
			canvas.drawText("3", D - tsize, cY, paint);
			canvas.drawText("6", cX, D - tsize, paint);
			canvas.drawText("9", tsize, cY, paint);
			canvas.drawText("12", cX, cY - r2, paint);
			canvas.drawText("15", cX + r2, cY, paint);
			canvas.drawText("18", cX, cY + r2, paint);
			canvas.drawText("21", cX - r2, cY, paint);
		}

		return new BitmapDrawable(bmp);
	}

	/**
	 * Gives the current time as zero-padded "HHMM", the format the parsing methods expect, so 7:05
	 * becomes "0705".
	 */
	@SuppressLint("DefaultLocale") 
	public static String getCurrentTimeToString() {
		Calendar curTime = Calendar.getInstance();
		return String.format("%02d%02d", curTime.get(Calendar.HOUR_OF_DAY),
				curTime.get(Calendar.MINUTE));
	}

	/**
	 * Returns the package's label, or an empty string when the package is unknown or its label is
	 * just the package name.
	 */
	public static String getAppLabel(Context context, String pkgName) {
		String ret = "";
		PackageManager pkgMgr = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pkgMgr.getApplicationInfo(pkgName, 0);
			ret = String.valueOf(appInfo.loadLabel(pkgMgr));
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (ret.equals(pkgName))
			ret = "";
		return ret;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public static Drawable getAppIcon(Context context, String pkgName) {
		Drawable icon = null;
		PackageManager pkgMgr = context.getPackageManager();
		try {
			icon = pkgMgr.getApplicationIcon(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return icon;
	}

	/**
	 * Replaces each listed abbreviation in from with its expansion in one pass; null or empty
	 * input comes back unchanged. The pattern is an alternation in yesyesStr order, and at any
	 * position the first listed alternative that matches wins. Longer forms must therefore stay
	 * before their shorter prefixes: "ㄱㅅㅎㄴㄷ" is matched whole because it comes before "ㄱㅅ" and
	 * "ㄱ".
	 */
	public static String replaceYesYes(String from) {
		if (null == yesyesPattern) {
			StringBuffer sbi = new StringBuffer();
			sbi.append("(" + yesyesStr[0][0] + ")");
			// Entries go into the regex unquoted, so they must hold no regex metacharacters;
			// CASE_INSENSITIVE only matters for the Latin entries.
			for (int i = 1; i < yesyesStr.length; i++)
				sbi.append("|(" + yesyesStr[i][0] + ")");
			yesyesPattern = Pattern.compile(sbi.toString(),
					Pattern.CASE_INSENSITIVE);
		}

		if (from != null && !"".equals(from)) {
			StringBuffer sb = new StringBuffer();
			Matcher m = yesyesPattern.matcher(from);
			while (m.find()) {
				// Exactly one group is non-null per match, and its index minus one picks the
				// replacement. Replacements pass through appendReplacement, so they must hold no
				// dollar sign or backslash.
				for (int i = 1; i <= yesyesStr.length; i++) {
					if (m.group(i) != null) {
						m.appendReplacement(sb, yesyesStr[i - 1][1]);
					}
				}
			}
			m.appendTail(sb);
			from = sb.toString();
		}
		return from;
	}

	/**
	 * Splits s at the first occurrence of deli and drops one character after that index, so deli
	 * should be a single character: "a:b:c" gives {"a", "b:c"}. Null or empty s gives
	 * {EMPTY_STRING}, and s without deli makes substring throw, which is caught and gives the
	 * one-element {s}. Callers must check the length.
	 */
	public static String[] splitTwoPart(String s, String deli) {
		String[] ret;
		try {
			if (s != null && !"".equals(s)) {
				int idx = s.indexOf(deli);
				ret = new String[] { s.substring(0, idx),
						s.substring(idx + 1) };
			} else
				ret = new String[] { EMPTY_STRING };
		} catch (Exception e) {
			ret = new String[] { s };
		}
		return ret;
	}

	/**
	 * Lowercases the first prefix.length() characters of text and tests whether prefix starts with
	 * them, which amounts to a case-insensitive equality of prefix and the head of text: ("Abc",
	 * "aBcd") gives true. Text shorter than prefix throws inside the try and gives false, and null
	 * or empty arguments also give false.
	 */
	public static boolean startsWithIgnoreCase(String prefix, String text) {
		boolean result = false;
		if ((null == prefix) || (null == text) || ("".equals(prefix))
				|| ("".equals(text)))
			return result;
		try {
			String c = text.substring(0, prefix.length()).toLowerCase();
			result = prefix.toLowerCase().startsWith(c, 0);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Looks the number up through the contacts phone lookup and returns the first match's display
	 * name, trimmed. With no match, or on a failure (which is logged), the number itself comes
	 * back; null gives an empty string.
	 */
	public static String getNameByPhoneNumber(Context context, String phoneNumber) {
		String checkNum = phoneNumber;
		if (checkNum == null)
			return "";
		else {
			try {
				Uri uri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(checkNum));
				String[] projection = new String[] {
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup.NUMBER };
				Cursor people = context.getContentResolver().query(uri, 
						projection, null, null, null);
				int indexName = people
						.getColumnIndex(
								ContactsContract.PhoneLookup.DISPLAY_NAME);
				String ret = null;
				if (people != null) {
					if (people.moveToFirst())
						ret = people.getString(indexName).trim();
					people.close();
				}
				if (ret != null) {
					return ret;
				}
			} catch (Exception e) {
				Log.e(TAG, "getNameByPhoneNumber():" + e.toString());
			}
			return checkNum;
		}
	}

	/**
	 * Filters phone entries by name and returns the first row's number, trimmed. With no match, or
	 * on a failure, the name itself comes back; null gives an empty string.
	 */
	public static String getPhoneNumberByName(Context context, String cname) {
		String checkName = cname;
		if (checkName == null)
			return "";
		else {
			try {
				Uri uri = Uri.withAppendedPath(
						ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
						Uri.encode(checkName));
				String[] projection = new String[] {
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER };
				Cursor people = context.getContentResolver().query(uri, 
						projection, null, null, null);
				int indexNumber = people
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String ret = null;
				if (people != null) {
					if (people.moveToFirst())
						ret = people.getString(indexNumber).trim();
					people.close();
				}
				if (ret != null) {
					return ret;
				}
			} catch (Exception e) {
				Log.e(TAG, "getPhoneNumberByName():" + e);
			}
			return checkName;
		}
	}

	/**
	 * Passes no context; the one-argument form ignores it anyway.
	 */
	public static int possibleDoSilent() {
		return Util.possibleDoSilent(null);
	}

	/**
	 * Decided once and cached in possibleSilent: SILENT_DISABLE on LOLLIPOP and later,
	 * SILENT_ENABLE below. The context is never read.
	 */
	public static int possibleDoSilent(Context context) {
		if (-1 == possibleSilent) {
			possibleSilent = SILENT_ENABLE;
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					possibleSilent = SILENT_DISABLE;
				}
			} catch (Exception e) {}
		}
		return possibleSilent;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	public static boolean isAccessibilityEnabled(Context context) {
		boolean accessibilityEnabled = false;
		AccessibilityManager accMgr = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (null != accMgr) {
			accessibilityEnabled = accMgr.isEnabled();
			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) && accessibilityEnabled) {
				accessibilityEnabled = false;
				List<AccessibilityServiceInfo> services = accMgr
						.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
				for (AccessibilityServiceInfo service : services) {
					if (service.getId().startsWith( 
								context.getPackageName()) ) {
						accessibilityEnabled = true;
						break;
					}
				}
			}
		}
		return accessibilityEnabled;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	public static boolean isAccessibilityInstalled(Context context) {
		boolean accessibilityInstalled = false;
		AccessibilityManager accMgr = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (null != accMgr && accMgr.isEnabled()
				&& (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			List<AccessibilityServiceInfo> services = accMgr
					.getInstalledAccessibilityServiceList();
			for (AccessibilityServiceInfo service : services) {
				if (service.getId().startsWith( 
							context.getPackageName()) ) {
					accessibilityInstalled = true;
					break;
				}
			}
		}
		return accessibilityInstalled;
	}

	/**
	 * Below JELLY_BEAN_MR2 the result is true. Otherwise the secure setting for enabled
	 * notification listeners must contain this package name as a substring; a missing or empty
	 * value gives false.
	 */
	public static boolean isContainedInNotificationListeners(Context context) {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			String enabledListeners = Settings.Secure.getString(
					context.getContentResolver(), "enabled_notification_listeners");
			if (TextUtils.isEmpty(enabledListeners) || 
					!enabledListeners.contains(context.getPackageName())) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * mutate() gives the drawable its own state, so the filter does not tint other drawables
	 * loaded from the same resource. Saturation 0 turns every color gray, and the same, now
	 * mutated, instance is returned.
	 */
	public static Drawable convertGrayscale(Drawable drawable) {
		Drawable tmp = drawable.mutate();
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		tmp.setColorFilter(filter);
		return tmp;
	}

	/**
	 * When no line number is reported, a fixed fallback number is returned, so a returned value is
	 * never null or empty.
	 */
	public static String getOwnerPhoneNumber(Context context) {
		TelephonyManager telManager = (TelephonyManager) 
				context.getSystemService(Context.TELEPHONY_SERVICE);
		String ret = telManager.getLine1Number();
		if (ret == null || "".equals(ret))
			ret = "010-123-4567";
		return ret;
	}

	/**
	 * True only when the package manager knows that exact package id.
	 */
	public static boolean isInstalledTStore(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo("com.skt.skaf.A000Z00040", 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static String getDisplayLanguage() {
		return Locale.getDefault().getDisplayLanguage();
	}

	/**
	 * Checks the ISO 639-2 code of the default locale; makeTimeString uses this check to pick its
	 * Korean layout.
	 */
	public static boolean displayLanguageIsKorean() {		
		return "kor".equalsIgnoreCase(Locale.getDefault().getISO3Language());
	}

	/**
	 * makeTimeDurationString uses this check to add spaces and the plural "s".
	 */
	public static boolean displayLanguageIsEnglish() {		
		return "eng".equalsIgnoreCase(Locale.getDefault().getISO3Language());
	}

	/**
	 * Keeps only ASCII digits: "010-1234-5678" gives "01012345678" and text with no digits gives
	 * an empty string, while null or empty input comes back as is. The terminator written after
	 * the digits lies outside the returned range.
	 */
	public static String makePhoneNumber(String s) {
		if ((s != null) && (!"".equals(s))) {
			char[] c = s.toCharArray();
			char[] sb = new char[s.length() + 1];
			int j = 0;
			for (int i = 0; i < s.length(); i++) {
				if ((c[i] >= '0') && (c[i] <= '9'))
					sb[j++] = c[i];
			}
			if (0 != j) {
				sb[j] = '\0';
				s  = String.valueOf(sb, 0, j);
			}
			else {
				s = "";
			}
		}
		return s;
	}

	/**
	 * Only MODE_IN_CALL counts; every other audio mode gives false.
	 */
	public static boolean isCallActive(Context context){
		AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}
	
	/**
	 * Reads FLAG_DEBUGGABLE once, on the first call with a context, and caches it in debug; calls
	 * with a null context before that leave the cache at -1 and return false.
	 */
	public static boolean isDebug(Context context) {
		if (debug == -1 && null != context) {
			debug = 0;
			if ( 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				debug = 1;
			}
		}
		return (1 != debug) ? false : true ;
	}

	/**
	 * Shows text as a long toast, logs it and stores it as a message, doing all three only in a
	 * debuggable build.
	 */
	public static void showToastOnDebug(Context context, String text) {
		if (isDebug(context)) {
			QQToast.makeText(context, text, Toast.LENGTH_LONG).show();
			Log.d("Util_debug", text);
			saveMessageOnDebug(context, text);
		}
	}
	
	/**
	 * Always logs; the stored copy goes through saveMessageOnDebug without a context.
	 */
	public static void d(String tag, String text) {
		Log.d(tag, text);
		saveMessageOnDebug(null, text);
	}

	/**
	 * Stores text as an app notification message from this package, attached to the sleep from
	 * SleepListHandler.getSleep4Monitoring. The part before the first ':' becomes the sender, or
	 * the whole text when there is no ':'. Any failure is swallowed, and with a null context the
	 * package lookups throw, so nothing is stored.
	 */
	public static void saveMessageOnDebug(Context context, String text) {
		if (isDebug(context)) {
			try{
				String[] spliced = text.split(":");
				spliced = splitTwoPart(text, ":");
				Message message = new Message();
				message.setSleep(SleepListHandler.getSleep4Monitoring());
				message.setAppName(getAppLabel(context, context.getPackageName()));
				message.setAppPackageName(context.getPackageName());
				message.setType(Message.TYPE_APP_NOTI);
				message.setAppName(getAppLabel(context, message.getAppPackageName()));
				message.setRcvTime(System.currentTimeMillis());
				message.setMsgFrom(spliced[0]);
				message.setMsgContent(text);
				MessageListHandler.add(message);
			} catch (Exception e) { 
			}
		}
	}

	/**
	 * Appends text and a newline to the shared buffer; once the buffer passes 1024 characters it
	 * is emptied entirely, including the line just added, rather than trimmed. This works only
	 * after isDebug has cached a debuggable result.
	 */
	public static void addToastOnDebug(String text) {
		if (isDebug(null)) {
			if (null == sb)
				sb = new StringBuffer();
			sb.append(text + "\n");
			if (sb.length() > 1024)
				sb.setLength(0);
		}
	}

	public static void clearToastOnDebug() {
		if (isDebug(null) && null != sb) {
			sb.setLength(0);
		}
	}

	/**
	 * Shows the collected lines as one toast and logs them without emptying the buffer;
	 * clearToastOnDebug does that. A failing toast is ignored, and the log still runs.
	 */
	public static void showToastOnDebug(Context context) {
		if (isDebug(null)) {
			if (null != sb && sb.length() > 0) {
				String s = sb.toString();
				try {
					QQToast.makeText(context, s, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
				Log.i("Util_debug", s);
			}
		}
	}

	/**
	 * Writes one indented line per stack frame; the exception's message and its causes are not
	 * included.
	 */
	public static String stackTraceToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : e.getStackTrace()) {
			sb.append("  " + element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Builds a vibration pattern: a leading 0, then one (on, off) pair per DOT, DASH or SLEEP.
	 * Other characters are skipped. Example: DOT, DASH, SLEEP gives 0, 100, 0, 300, 0, 0, 600,
	 * with zeros after. Null or empty input returns null.
	 */
	public static long[] makeVibration(String morseData) {
		final int dot = 100;
		final int dash = 300;
		final int short_gap = 0;
		final int long_gap = 600;
		// The array is read as a vibration pattern: index 0 is the wait before the first pulse,
		// then on and off times alternate, so SLEEP's 0 on and 600 off is a pause.
		long[] morsePattern = null;
		try {
			if (!"".equals(morseData)) {
				char[] cArray = morseData.toCharArray();
				// Each character uses two slots, so length * 10 + 2 leaves room for every pair
				// and the leading 0.
				morsePattern = new long[morseData.length() * 10 + 2];
				morsePattern[0] = 0;
				String ls = "" + morsePattern[0];
				// j is the next free slot; ls collects the same values for the debug log.
				int j = 1;
				for (int i = 0; i < morseData.length(); i++) {
					if (cArray[i] == DOT) {
						morsePattern[j++] = dot;
						morsePattern[j++] = short_gap;
					} else if (cArray[i] == DASH) {
						morsePattern[j++] = dash;
						morsePattern[j++] = short_gap;
					} else if (cArray[i] == SLEEP) {
						morsePattern[j++] = 0;
						morsePattern[j++] = long_gap;
					} else {
						continue;
					}
					ls += " " + morsePattern[j-2] + " " + morsePattern[j-1];
				}
				Log.d(TAG, ls);
			}
		} catch (Exception e) {
		}

		return morsePattern;
	}

	/**
	 * True when a wired headset is on, when Bluetooth A2DP is on as seen by AudioManager or by the
	 * adapter's connection state, or when SCO is on. An adapter-side A2DP connection also
	 * satisfies the SCO test.
	 */
	@SuppressLint("NewApi") 
	public static boolean isConnectedLine4Music(Context context) {
		boolean result = false;
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();		
		boolean baa2dpOn = false;
		// A device without Bluetooth has no default adapter.
		if (ba != null && ba.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
			baa2dpOn = true;
		}
		if (ba != null && ba.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
		}
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean wiredConnected = audioManager.isWiredHeadsetOn();
		boolean a2dpOn = audioManager.isBluetoothA2dpOn();
		if (!a2dpOn)
			a2dpOn = baa2dpOn;
		boolean scoOn = audioManager.isBluetoothScoOn();
		if (!scoOn)
			scoOn = baa2dpOn;
		result = wiredConnected || a2dpOn || scoOn;
		
		return result;
	}

	/**
	 * A BitmapDrawable returns its own bitmap rather than a copy; other drawables are drawn at
	 * their intrinsic size, which must be positive for createBitmap to succeed.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    } else {
		    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
	    }
	    return bitmap;
	}

	/**
	 * A BitmapDrawable becomes a width by height circular crop through getRoundedShape; other
	 * drawables are drawn with width by height bounds into a bitmap of their intrinsic size.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable, int width, int height) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        bitmap = getRoundedShape(((BitmapDrawable)drawable).getBitmap(), width, height);
	    } else {
		    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, width, height);
		    drawable.draw(canvas);
	    }
	    return bitmap;
	}

	public static int getDominantColor(Drawable drawable) {
		return getDominantColor(drawableToBitmap(drawable));
	}

	/**
	 * Prefers Palette's light vibrant color, taken from up to 256 colors, and falls back to the
	 * mean of every pixel's channels when there is none. For example, two opaque pixels, pure red
	 * and pure blue, average to alpha 255, red 127, green 0, blue 127, since integer division
	 * truncates. A null bitmap gives transparent.
	 */
	public static int getDominantColor(final Bitmap bitmap) {
		int retColor = Color.TRANSPARENT;
		if (null == bitmap) {
			return retColor;
		}
	    Palette pal = Palette.generate(bitmap, 256);
	    // white with zero alpha marks that no light vibrant swatch was found
	    retColor = pal.getLightVibrantColor(0x00FFFFFF);
	    if (0x00FFFFFF == retColor) {
	    	 int redBucket = 0;
	    	 int greenBucket = 0;
	    	 int blueBucket = 0;
	    	 int alphaBucket = 0;

	    	 boolean hasAlpha = bitmap.hasAlpha();
	    	 int pixelCount = bitmap.getWidth() * bitmap.getHeight();
	    	 int[] pixels = new int[pixelCount];
	    	 bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

	    	 for (int y = 0, h = bitmap.getHeight(); y < h; y++)
	    	 {
	    	     for (int x = 0, w = bitmap.getWidth(); x < w; x++)
	    	     {
	    	         int color = pixels[x + y * w]; // x + y * width
	    	         redBucket += (color >> 16) & 0xFF; // Color.red
	    	         greenBucket += (color >> 8) & 0xFF; // Color.green
	    	         blueBucket += (color & 0xFF); // Color.blue
	    	         if (hasAlpha) alphaBucket += (color >>> 24); // Color.alpha
	    	     }
	    	 }

	    	 retColor = Color.argb(
	    	     (hasAlpha) ? (alphaBucket / pixelCount) : 255,
	    	     redBucket / pixelCount,
	    	     greenBucket / pixelCount,
	    	     blueBucket / pixelCount);
	    }
	    return retColor;
	}

	/**
	 * Both Drawable forms convert through drawableToBitmap first.
	 */
	public static Bitmap getRoundedShape(Drawable scaleDrawableImage) {
		return getRoundedShape(drawableToBitmap(scaleDrawableImage));
	}

	public static Bitmap getRoundedShape(Drawable scaleDrawableImage, int width, int height) {
		return getRoundedShape(drawableToBitmap(scaleDrawableImage), width, height);
	}

	/**
	 * Crops a 3-pixel border off the source, scales the rest into 64 by 64 and clips it to a
	 * circle of radius 32 centered at 31.5, 31.5. The source must be more than 6 pixels in each
	 * direction.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		final int targetWidth = 64;
		final int targetHeight = 64;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
				targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), 
						((float) targetHeight)) / 2),
						Path.Direction.CCW);

		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap, 
				new Rect(3, 3, sourceBitmap.getWidth() - 3, sourceBitmap.getHeight() - 3), 
				new Rect(0, 0, targetWidth, targetHeight), null);
		return targetBitmap;
	}

	/**
	 * Applies the same crop and circular clip as the 64-pixel form at width by height, with a
	 * radius of half the smaller side.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int width, int height) {
		final int targetWidth = width;
		final int targetHeight = height;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
				targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), 
						((float) targetHeight)) / 2),
						Path.Direction.CCW);

		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap, 
				new Rect(3, 3, sourceBitmap.getWidth() - 3, sourceBitmap.getHeight() - 3), 
				new Rect(0, 0, targetWidth, targetHeight), null);
		return targetBitmap;
	}
}
