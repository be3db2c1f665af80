/*
 * Tests the two static entry points of AccessService that decide whether a notification's text
 * becomes a stored Message. saveMessage4Sleep splits the text into sender and content and drops
 * repeats. checkPermitAndAddMessage applies the per-app and per-sender permits set in PrefsData. A
 * test also checks that clone and copy keep the type and on/off fields. The sleep stored in setUp
 * starts two hours ahead, so no sleep is running and saving depends on the monitoring preference.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFrom;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.services.AccessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that recording a notification rests on. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
	static final String CHAT = "com.example.chat";
	static final String NEWS = "com.example.news";

	Context context;
	PrefsData prefs;
	Sleep night;

	@Before
	public void setUp() {
		AppState.reset();
		AppState.installApp(CHAT, "Chat");
		AppState.installApp(NEWS, "News");
		context = AppState.app();
		night = AppState.storeSleep("Night", 120, 180);
		// Starting the service lets it load the sleeps and preferences that AccessService reads.
		AppState.startBridge();
		prefs = AppState.prefs();
	}

	Message save(String text) {
		return AccessService.saveMessage4Sleep(context, text, CHAT);
	}

	@Test
	public void senderIsSplitFromContentAndRepeatsAreDropped() {
		assertNull("not asleep and not monitoring", save("Kim: hi"));
		prefs.setBoolean(PrefsData.CHECKBOX_MONITORING, true);

		Message m = save("Kim: hi");
		assertEquals("Kim", m.getMsgFrom());
		assertEquals("hi", m.getMsgContent());
		assertTrue(m.getSleep().getMonitoring());
		// A colon written as a Unicode escape also separates the sender.
		m = save("Lee\uff1ayo");
		assertEquals("Lee", m.getMsgFrom());
		// A newline splits the same way; the text after it becomes the content.
		m = save("Park\nlunch?");
		assertEquals("lunch?", m.getMsgContent());
		// Text made only of digits and dashes has no separator and is stored whole as the sender.
		m = save("010-1234-5678");
		assertEquals("010-1234-5678", m.getMsgFrom());
		// With no separator, the sender falls back to the installed app's label.
		m = save("plain words");
		assertEquals("Chat", m.getMsgFrom());
		assertEquals("plain words", m.getMsgContent());
		assertEquals(5, DBManager.getInstance().getMessageCount());

		// Compared without spaces, this matches the last saved text and comes within 3 s of it, so
		// it is dropped. Empty text is dropped as well.
		assertNull("a repeat, spaces aside, within 3 s", save("plainwords"));
		assertNull(save(""));
		// Moving putTime 4 s back takes it past the 3 s window, so the same text is saved again.
		AppState.set(AccessService.class, "putTime", System.currentTimeMillis() - 4000L);
		assertNotNull(save("plain words"));
		assertEquals(6, DBManager.getInstance().getMessageCount());
	}

	Message message(String pkg, String from) {
		Message m = new Message();
		m.setAppPackageName(pkg);
		m.setAppName("App");
		m.setSleep(night);
		m.setMsgFrom(from);
		m.setMsgAll(from + ": text");
		return m;
	}

	@Test
	public void copiesKeepTheTypeAndTheSwitch() throws Exception {
		Message call = message(CHAT, "Kim");
		call.setType(Message.TYPE_PHONE_CALL);
		assertEquals(Message.TYPE_PHONE_CALL, call.clone().getType());
		Message copy = new Message();
		copy.copy(call);
		assertEquals(Message.TYPE_PHONE_CALL, copy.getType());

		PermitFrom off = new PermitFrom();
		off.setOn(false);
		assertFalse(off.clone().getOn());
		PermitFrom on = new PermitFrom();
		on.copy(off);
		assertFalse(on.getOn());
	}

	boolean check(String pkg, String from) {
		return AccessService.checkPermitAndAddMessage(context, night, pkg, message(pkg, from));
	}

	@Test
	public void permitsDecideWhatIsSavedAddedAndAlerted() {
		// saved tracks the expected number of stored messages and goes up only where a message
		// must be stored.
		int saved = 0;
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALL, false);
		assertFalse(check(CHAT, "Kim"));
		assertEquals("unknown app and sender, only permitted apps", saved, DBManager.getInstance().getMessageCount());
		// With all-app permission off, an unknown app is neither stored nor added to the permit
		// list.
		assertNull(PermitAppListHandler.get(CHAT));

		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALL, true);
		assertFalse(check(CHAT, "Kim"));
		// With all-app permission on, an unknown app is added with saving on, alerting off and a
		// received count of 1, and its message is stored.
		assertEquals("unknown app, all apps", ++saved, DBManager.getInstance().getMessageCount());
		PermitApp chat = PermitAppListHandler.get(CHAT);
		assertTrue(chat.getSaveOn());
		assertFalse(chat.getAlarmOn());
		assertEquals(1, chat.getRcvCount());

		chat.setSaveOn(false);
		PermitAppListHandler.set(chat);
		assertFalse(check(CHAT, "Kim"));
		assertEquals("saving switched off for the app", saved, DBManager.getInstance().getMessageCount());

		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALARM, true);
		// News is added with saving and alerting both on, so with app alarms allowed its message
		// is stored and check returns true.
		PermitAppListHandler.add(new PermitApp("News", NEWS, true, true));
		assertTrue("the app may alert", check(NEWS, "Desk"));
		assertEquals(++saved, DBManager.getInstance().getMessageCount());

		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_FROM, true);
		PermitFromListHandler.add("Boss", true);
		// A permitted sender both alerts and is stored, even though saving is off for Chat. Kim,
		// who is not permitted, does neither.
		assertTrue("a permitted sender alerts in an app that is not saved", check(CHAT, "Boss"));
		assertEquals(++saved, DBManager.getInstance().getMessageCount());
		assertFalse(check(CHAT, "Kim"));

		// Clears earlier toasts, so lastToast can only return the one produced by the show
		// preference.
		ShadowToast.reset();
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_SHOW, true);
		check(NEWS, "Desk");
		assertEquals("Desk: text", AppState.lastToast());
	}
}
