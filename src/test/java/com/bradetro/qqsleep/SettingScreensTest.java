/*
 * Drives the settings screen, the permitted-app picker and the permitted-sender picker under
 * Robolectric, and checks what each one writes to PrefsData, PermitAppListHandler,
 * PermitFromListHandler and DBManager. Each test starts from AppState.reset() with four installed
 * packages and the bridge service started. Tests seed the handlers directly, open a screen with
 * open, click views by id, then read back the stores. The sender tests use addInDialog for the add
 * dialog and row to get list rows; row has to lay the list out first, because a ListView has no
 * child views until then.
 */
package com.bradetro.qqsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradetro.qqsleep.activity.AppSelectActivity;
import com.bradetro.qqsleep.activity.FromSelectActivity;
import com.bradetro.qqsleep.activity.SettingActivity;
import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.PrefsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and its lists of permitted apps and senders. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	/**
	 * Package names of the fake installed apps. Only the first three are installed with the
	 * INTERNET permission, which decides which unstored apps the app picker lists.
	 */
	static final String CHAT = "com.example.chat";
	static final String NEWS = "com.example.news";
	static final String MAPS = "com.example.maps";
	static final String CLOCK = "com.example.clock";

	@Before
	public void setUp() {
		// Reset comes first so that installed apps, stores and prefs from an earlier test do not
		// leak into this one.
		AppState.reset();
		AppState.installApp(CHAT, "Chat", Manifest.permission.INTERNET);
		AppState.installApp(NEWS, "News", Manifest.permission.INTERNET);
		AppState.installApp(MAPS, "Maps", Manifest.permission.INTERNET);
		// CLOCK gets no permission, so the expected app-picker order below leaves it out.
		AppState.installApp(CLOCK, "Clock");
		AppState.startBridge();
	}

	/**
	 * setup() runs the activity through create, start and resume with an explicit intent.
	 * AppState.settle() is then called so the asserts see the screen after that work.
	 */
	static <T extends android.app.Activity> T open(Class<T> type) {
		T activity = Robolectric.buildActivity(type, new Intent(AppState.app(), type)).setup().get();
		AppState.settle();
		return activity;
	}

	/**
	 * Throws ClassCastException if the view with this id is not a ToggleButton.
	 */
	static boolean checked(android.app.Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void settingsAreStoredOnSaveAndDroppedOnCancel() {
		// Two of the three senders are on, and the from button reads "2 senders", so it counts
		// only enabled senders. The app button reads "2 apps" with two rows in app_list; Maps,
		// with both flags false, is not counted.
		PermitFromListHandler.add("Kim", true);
		PermitFromListHandler.add("Lee", true);
		PermitFromListHandler.add("Park", false);
		PermitAppListHandler.add(new PermitApp("Chat", CHAT, true, false));
		PermitAppListHandler.add(new PermitApp("News", NEWS, false, true));
		PermitAppListHandler.add(new PermitApp("Maps", MAPS, false, false));
		PrefsData prefs = AppState.prefs();
		// Prefs are written before the screen opens, so it reads them when it is created.
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_ALARM, true);
		prefs.setBoolean(PrefsData.CHECKBOX_APP_PERMIT_FROM, true);

		SettingActivity settings = open(SettingActivity.class);
		assertEquals("2 senders", ((Button) settings.findViewById(R.id.app_permit_from_button)).getText().toString());
		assertEquals("2 apps", ((Button) settings.findViewById(R.id.app_permit_list_button)).getText().toString());
		assertEquals(2, ((LinearLayout) settings.findViewById(R.id.app_list)).getChildCount());

		// Both toggles are flipped and then cancelled. The prefs keep their earlier values (phone
		// priority true, monitoring false), so nothing is written until save.
		settings.findViewById(R.id.toggle_phone_priority).performClick();
		settings.findViewById(R.id.monitoring).performClick();
		settings.findViewById(R.id.cancel).performClick();
		assertTrue(settings.isFinishing());
		assertTrue(prefs.getBoolean(PrefsData.CHECKBOX_PHONE_PRIORITY));
		assertFalse(prefs.getBoolean(PrefsData.CHECKBOX_MONITORING));

		// A fresh screen reads the same stored prefs, and the same two clicks followed by save
		// invert both values.
		settings = open(SettingActivity.class);
		settings.findViewById(R.id.toggle_phone_priority).performClick();
		settings.findViewById(R.id.monitoring).performClick();
		// Turning phone priority off still leaves permit_contact enabled.
		assertTrue("contacts still matter for texts", settings.findViewById(R.id.permit_contact).isEnabled());
		settings.findViewById(R.id.save).performClick();
		assertFalse(prefs.getBoolean(PrefsData.CHECKBOX_PHONE_PRIORITY));
		assertTrue(prefs.getBoolean(PrefsData.CHECKBOX_MONITORING));

		settings = open(SettingActivity.class);
		// Only the started intent is checked; FromSelectActivity is not built here.
		settings.findViewById(R.id.app_permit_from_button).performClick();
		assertEquals(FromSelectActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void permittedAppsListThreeGroupsAndSaveTheToggles() {
		// News and Chat are installed, but the Gone package is not, so it gets no row even though
		// it is stored.
		PermitAppListHandler.add(new PermitApp("News", NEWS, true, false));
		PermitAppListHandler.add(new PermitApp("Chat", CHAT, false, false));
		PermitAppListHandler.add(new PermitApp("Gone", "com.example.gone", true, true));

		AppSelectActivity select = open(AppSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.app_permit_list);
		ListAdapter adapter = list.getAdapter();
		// getView with a null convertView inflates each row from the adapter directly, so the list
		// needs no layout for this walk over desc labels.
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			order.append(((TextView) row.findViewById(R.id.desc)).getText()).append(' ');
		}
		// enabled, stored with both off, then the unstored apps that use the network
		assertEquals(NEWS + " " + CHAT + " " + MAPS + " " + AppState.app().getPackageName() + " ", order.toString());

		// The order asserted above puts NEWS at position 0 and MAPS (not yet stored) at position
		// 2. Clicking MAPS's save toggle is enough for it to be written to DBManager on save.
		adapter.getView(0, null, list).findViewById(R.id.toggle_alarm).performClick();
		adapter.getView(2, null, list).findViewById(R.id.toggle_save).performClick();
		select.findViewById(R.id.save).performClick();

		// The app's own package was listed but left with both toggles off, so save does not add it
		// to the handler.
		assertTrue(PermitAppListHandler.get(NEWS).getAlarmOn());
		assertTrue(DBManager.getInstance().getPermitApp(MAPS).getSaveOn());
		assertFalse(DBManager.getInstance().getPermitApp(CHAT).getSaveOn());
		assertNull("an unstored app left off is not stored", PermitAppListHandler.get(AppState.app().getPackageName()));
	}

	/**
	 * Assumes the latest dialog's custom view is an EditText. The positive button is clicked, then
	 * the app settles so the list reflects the add before the next call.
	 */
	static void addInDialog(FromSelectActivity select, String name) {
		select.findViewById(R.id.add_from).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle();
	}

	/**
	 * A ListView creates row views only after measure and layout, here at a fixed 480x800.
	 * getChildAt counts visible rows, not adapter positions, so position only matches while the
	 * list is scrolled to the top.
	 */
	static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position).findViewById(R.id.from_id);
	}

	@Test
	public void permittedSendersAreAddedRenamedDeletedAndToggled() {
		FromSelectActivity select = open(FromSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.from_permit_list);
		// The second add, with padding spaces, is refused as a duplicate, so the name is compared
		// after trimming; the list ends with two senders.
		addInDialog(select, "Kim");
		addInDialog(select, " Kim ");
		assertEquals("This sender is already in the list.", AppState.lastToast());
		addInDialog(select, "Lee");
		assertEquals(2, list.getAdapter().getCount());

		// In the long-click menu, item 0 renames and item 1 deletes. The rename dialog opens with
		// the current name filled in.
		row(list, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(rename).getView();
		assertEquals("Kim", name.getText().toString());
		name.setText("Kimmy");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppState.settle();
		assertNull(PermitFromListHandler.get("Kim"));
		// After the rename the old name is gone and the asserts find the new name at handler index
		// 1.
		assertEquals("Kimmy", PermitFromListHandler.get(1).getFromName());

		// Row 0 now holds the second sender, because the renamed one sits at index 1, so the
		// delete item removes the second sender.
		row(list, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertNull(PermitFromListHandler.get("Lee"));

		// The only remaining row's use switch is turned off before another sender is added, which
		// redraws the rows. Save must still keep that off state while the new sender stays on.
		row(list, 0).findViewById(R.id.toggle_use).performClick();
		// the rows are drawn again for the new sender, keeping the switch just flipped
		addInDialog(select, "Park");
		row(list, 0);
		select.findViewById(R.id.save).performClick();
		assertFalse(PermitFromListHandler.get("Kimmy").getOn());
		assertTrue(PermitFromListHandler.get("Park").getOn());
		// The database and the in-memory handler hold the same number of senders after save.
		assertEquals(PermitFromListHandler.size(), DBManager.getInstance().getPermitFromCount());
	}

	@Test
	public void saveKeepsSendersThatAreScrolledOffTheScreen() {
		// Thirty senders, 0 to 28 on and 29 off. Only the first few fit in 800 pixels, so save has
		// to take values for rows without a view from the stored list. The asserts check that 28
		// stays on and 29 stays off while 0 is switched off.
		for (int i = 0; i < 30; i++) {
			PermitFromListHandler.add("Sender " + i, i != 29);
		}
		FromSelectActivity select = open(FromSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.from_permit_list);
		row(list, 0).findViewById(R.id.toggle_use).performClick();
		assertTrue("rows off the screen have no view", list.getChildCount() < 30);

		select.findViewById(R.id.save).performClick();
		assertEquals(30, DBManager.getInstance().getPermitFromCount());
		assertFalse(PermitFromListHandler.get("Sender 0").getOn());
		assertTrue(PermitFromListHandler.get("Sender 28").getOn());
		assertFalse(PermitFromListHandler.get("Sender 29").getOn());
	}
}
