/*
 * Drives the History tab of a real MainActivity, opened on a small screen, against messages stored
 * straight into the database. Messages are placed at fixed minutes before noon, so their order and
 * day grouping are known in advance. The tests then check what the adapter's rows contain: day and
 * sleep headers, paging ten messages at a time, colours per app, refresh, deleting from delete
 * mode and from the long-press menu, and granting a sender or turning off saving.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetro.qqsleep.activity.MainActivity;
import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.MessageListHandler;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.fragment.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The History tab, on a short screen that shows a few rows of a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp")
public class HistoryScreenTest {
	static final String CHAT = "com.example.chat";
	static final String NEWS = "com.example.news";

	Sleep night;
	MainActivity main;
	HistoryFragment history;

	@Before
	public void setUp() {
		AppState.reset();
		AppState.installApp(CHAT, "Chat");
		AppState.installApp(NEWS, "News");
		// The sleep runs from two to four hours ahead, so the app is not asleep while the tests
		// open it.
		night = AppState.storeSleep("Night", 120, 240);
	}

	/** Noon of the day daysAgo days back, less the given minutes. */
	static long at(int daysAgo, int minutes) {
		// Example: at(1, 4) is 11:56 yesterday. The hour is set before the day is moved, so a
		// change across midnight cannot shift the date.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.add(Calendar.DATE, -daysAgo);
		c.add(Calendar.MINUTE, -minutes);
		return c.getTimeInMillis();
	}

	static Message store(Sleep sleep, String pkg, String from, long time) {
		Message m = new Message();
		m.setSleep(sleep);
		m.setAppPackageName(pkg);
		// Any package other than CHAT is labelled News.
		m.setAppName(CHAT.equals(pkg) ? "Chat" : "News");
		m.setMsgFrom(from);
		m.setMsgContent("text " + time);
		m.setMsgAll(from + ":text");
		m.setRcvTime(time);
		m.setType(Message.TYPE_APP_NOTI);
		DBManager.getInstance().addMessage(m);
		return m;
	}

	/** Opens the app, then creates the service it starts, as Android does. */
	void open() {
		// setup() runs the activity through create, start and resume, so the tabs and their
		// fragments exist before the loop searches for the History fragment.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Created after the activity to match the real order of events. startBridge also settles,
		// so data loaded by worker threads reaches the list.
		AppState.startBridge();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof HistoryFragment) {
				history = (HistoryFragment) f;
			}
		}
	}

	ListView list() {
		return history.getListView();
	}

	int count() {
		return history.getListAdapter().getCount();
	}

	/** Binds the row at the position as the list does when it shows it. */
	View item(int position) {
		// A null convertView makes the adapter inflate a fresh view, so each call returns a new
		// view even for a row that was bound before.
		return history.getListAdapter().getView(position, null, list());
	}

	View row(int position) {
		return item(position).findViewById(R.id.message);
	}

	String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	void confirm() {
		// Presses OK on the latest dialog, then settles so the deletion or update on the worker
		// thread and its posted result are finished before the asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle();
	}

	/** The colour of a message row's bubble. */
	int bubble(View row) {
		LayerDrawable background = (LayerDrawable) row.getBackground();
		// The bubble is the layer with id message_bg inside the row's background; its fill colour
		// is what differs between apps.
		return ((GradientDrawable) background.findDrawableByLayerId(R.id.message_bg)).getColor().getDefaultColor();
	}

	void longPressChoose(int position, int item) {
		row(position).performLongClick();
		// Long-pressing opens a list dialog; the item is picked by its index in that list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void historyListsPagesRefreshesAndOpensTheApp() {
		// stored as they arrived, oldest first
		for (int i = 4; i >= 0; i--) {
			store(night, NEWS, "Desk", at(1, i));
		}
		for (int i = 6; i >= 0; i--) {
			store(night, CHAT, "Kim", at(0, i));
		}
		// Registering a MAIN/LAUNCHER activity for Chat gives the package manager a launch intent
		// for it, so tapping a Chat row has an activity to open.
		ComponentName chatMain = new ComponentName(CHAT, CHAT + ".Main");
		shadowOf(AppState.app().getPackageManager()).addActivityIfNotPresent(chatMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(AppState.app().getPackageManager()).addIntentFilterForActivity(chatMain, launcher);
		open();

		// The first page holds the 10 newest messages: 7 from Chat today and 3 from News
		// yesterday. With a header for each day that makes 12 rows: 0 is today's header, 1 to 7
		// are Chat, 8 is yesterday's header, and 9 to 11 are News.
		assertEquals("10 newest under 2 day headers", 12, count());
		assertTrue(text(0, R.id.day_item).endsWith("(Night)"));
		assertEquals("Kim (Night)", text(1, R.id.from));
		assertEquals(View.VISIBLE, row(8).findViewById(R.id.day_item).getVisibility());
		View kim = row(1);
		View desk = row(9);
		assertFalse("each app's rows take its own colour", bubble(kim) == bubble(desk));

		// First visible 0 plus 12 visible equals the 12 total, so the end is shown and the next
		// page is loaded. Only 2 News messages remain, giving 14.
		history.onScroll(list(), 0, 12, 12);
		assertEquals(14, count());

		store(night, CHAT, "Lee", System.currentTimeMillis());
		// Lee's message falls on today, which already has a header, so only one row is added and
		// the count reaches 15.
		history.onRefresh();
		assertEquals(15, count());
		TextView bubble = (TextView) history.getView().findViewById(R.id.new_msg_alert);
		assertEquals("1 new", bubble.getText().toString());
		assertEquals(View.VISIBLE, bubble.getVisibility());

		row(1).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(chatMain, opened.getComponent());
	}

	@Test
	public void dayHeadersSplitByDayAndSleepAndPagesHoldTen() {
		// The nap runs from five to six hours ahead; its messages are still stored with times
		// before noon.
		Sleep nap = AppState.storeSleep("Nap", 300, 360);
		store(night, CHAT, "A", at(0, 1));
		store(nap, CHAT, "B", at(0, 2));
		store(nap, CHAT, "C", at(0, 3));
		store(nap, CHAT, "D", at(1, 1));
		// The messages then fall into four groups, each with its own header: Night today (A), Nap
		// today (B, C), Nap yesterday (D), and Nap two days ago (21 from News).
		for (int i = 0; i < 21; i++) {
			store(nap, NEWS, "E", at(2, i));
		}
		open();

		// Rows on the first page: 0 Night header, 1 A, 2 Nap header, 3 B, 4 C, 5 yesterday's
		// header, 6 D, 7 the header two days back, then six E rows. That is 10 messages and 4
		// headers.
		assertTrue(text(0, R.id.day_item).endsWith("(Night)"));
		assertEquals("A (Night)", text(1, R.id.from));
		assertTrue(text(2, R.id.day_item).endsWith("(Nap)"));
		assertEquals("C (Nap)", text(4, R.id.from));
		assertEquals(View.VISIBLE, row(5).findViewById(R.id.day_item).getVisibility());
		assertEquals(View.VISIBLE, row(7).findViewById(R.id.day_item).getVisibility());
		assertEquals("10 messages, 4 headers", 14, count());

		// 0 + 10 is less than 14, so the last row is not shown and nothing is loaded.
		history.onScroll(list(), 0, 10, 14);
		assertEquals("no page while the end is not shown", 14, count());
		// 4 + 10 reaches 14, so ten more E rows are added under the existing header.
		history.onScroll(list(), 4, 10, 14);
		assertEquals(24, count());
		// Only 5 of the 21 E messages remain, giving 29.
		history.onScroll(list(), 14, 10, 24);
		assertEquals(29, count());
		// All 25 messages (4 + 21) are now loaded, so reaching the end adds nothing.
		history.onScroll(list(), 19, 10, 29);
		assertEquals("all 25 loaded", 29, count());
	}

	@Test
	public void historyDeletes() {
		// Ten messages in all. Today: Kim at 11:58 to 12:00 and Desk at 11:48 to 11:50. Yesterday:
		// Kim at 11:58 to 12:00. Two days back: one Desk. That gives 10 rows under 3 headers, 13
		// in total.
		for (int i = 0; i < 3; i++) {
			store(night, CHAT, "Kim", at(0, i));
			store(night, NEWS, "Desk", at(0, 10 + i));
			store(night, CHAT, "Kim", at(1, i));
		}
		store(night, NEWS, "Desk", at(2, 0));
		open();
		assertEquals(13, count());

		// The trash button switches on delete mode, which shows a delete button on each message
		// row.
		history.getView().findViewById(R.id.history_trash_item).performClick();
		View delete = item(1).findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		confirm();
		assertEquals("Deleted.", AppState.lastToast());
		assertEquals(9, DBManager.getInstance().getMessageCount());

		// Item 0 on a message row deletes that one message.
		longPressChoose(1, 0);
		confirm();
		assertEquals(8, DBManager.getInstance().getMessageCount());
		// Item 1 deletes the app's messages for that day. Only one Chat message from today is
		// left, hence 1.
		longPressChoose(1, 1);
		confirm();
		assertEquals("Chat's last message of that day", "1 deleted.", AppState.lastToast());
		// After the deletions, row 5 is a Kim message from yesterday. Item 2 deletes every Chat
		// message: the three from yesterday.
		longPressChoose(5, 2);
		confirm();
		assertEquals("all of Chat's", "3 deleted.", AppState.lastToast());
		assertEquals(4, DBManager.getInstance().getMessageCount());

		// Row 0 is now today's header. Item 0 on a header deletes that day's three Desk messages,
		// leaving only the Desk message from two days back.
		row(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		assertEquals("3 deleted.", AppState.lastToast());
		assertEquals(1, DBManager.getInstance().getMessageCount());

		assertEquals(1, MessageListHandler.getTotalCount());
		// Pressed again, the trash button asks to delete everything left; after confirming, both
		// the list and the handler's total are empty.
		history.getView().findViewById(R.id.history_trash_item).performClick();
		confirm();
		assertEquals(0, DBManager.getInstance().getMessageCount());
		assertEquals(0, count());
		assertEquals(0, MessageListHandler.getTotalCount());
	}

	@Test
	public void historyPermitsTheSenderOrStopsSavingTheApp() {
		// A single Kim message, so row 1 is its row.
		store(night, CHAT, "Kim", at(0, 1));
		open();

		longPressChoose(1, 3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Let Kim alert you while you sleep?", shadowOf(ask).getMessage().toString());
		confirm();
		assertEquals("Added.", AppState.lastToast());
		assertTrue(PermitFromListHandler.get("Kim").getOn());

		// With Kim already allowed, the same menu item now offers to stop saving Chat's messages.
		// The setting must change in both the handler's list and the database.
		longPressChoose(1, 3);
		confirm();
		assertEquals("Its messages are no longer saved.", AppState.lastToast());
		assertFalse(PermitAppListHandler.get(CHAT).getSaveOn());
		assertFalse(DBManager.getInstance().getPermitApp(CHAT).getSaveOn());
	}
}
