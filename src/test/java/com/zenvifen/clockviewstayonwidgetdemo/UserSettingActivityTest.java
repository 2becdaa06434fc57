/*
 * Edits UserSettingActivity's views and presses Save, which stores the options and records a
 * startService request. save then runs that request through a ServiceController, since the
 * recorded start does not run the service by itself. The tests check the stored preferences and
 * the fields the service derives from them. The battery is set to 57% first so the button text is
 * known.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {
	private Application app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
		WidgetsTest.sendBattery(app, 57, 0, 300);
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Presses the button and runs the service start it asked for. */
	private ServiceController<StayOnService> save(Activity activity, ServiceController<StayOnService> running) {
		// performClick runs the Save listener synchronously, so the options are committed and the
		// start is recorded before the next line.
		activity.findViewById(R.id.btnSave).performClick();
		// Takes the recorded start intent off the queue; if no start was recorded it is null and
		// the next line throws.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StayOnService.class.getName(), started.getComponent().getClassName());
		// The first save creates the service; later saves reuse the same controller, so the next
		// start reaches the running instance.
		if (running == null) running = Robolectric.buildService(StayOnService.class, started).create();
		// withIntent hands the activity's intent to onStartCommand.
		return running.withIntent(started).startCommand(0, 1);
	}

	@Test
	public void savingStoresTheOptionsAndStartsStayOn() {
		Activity activity = Robolectric.setupActivity(UserSettingActivity.class);
		((CheckBox) activity.findViewById(R.id.chkDate)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.chkStayOnButton)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.chkStayOffSound)).setChecked(false);
		type(activity, R.id.edtStayOnHour, "3");
		type(activity, R.id.edtStayOnTrans, "80");
		// Only the date, button, sound, hour and transparency fields are changed; every other
		// field is saved with the value it was opened with.
		StayOnService service = save(activity, null).get();

		assertTrue(pref.getBoolean("<DATE>", false));
		assertFalse(pref.getBoolean("<BAT>", true));
		assertFalse(pref.getBoolean("<STAYOFF_SOUND>", true));
		assertEquals(3, pref.getInt("<STAYON_HOUR>", 0));
		assertEquals(80, pref.getInt("<STAYON_TRANS>", 0));
		// The level field was never touched, so it held the default 40 when opened, and Save wrote
		// that 40.
		assertEquals(40, pref.getInt("<STAYON_LEVEL>", 0));
		assertTrue(pref.getBoolean("<STAYRUN>", false));
		// 3 hours gives 180 minutes.
		assertEquals(180, service.stayOnMinutes);
		assertEquals("57%", service.overlayButton.getText().toString());
	}

	@Test
	public void zeroHoursStopsARunningStayOn() {
		Activity activity = Robolectric.setupActivity(UserSettingActivity.class);
		type(activity, R.id.edtStayOnHour, "2");
		ServiceController<StayOnService> running = save(activity, null);
		type(activity, R.id.edtStayOnHour, "0");
		// The same service instance receives the start with 0 hours and stops itself.
		save(activity, running);

		assertFalse(pref.getBoolean("<STAYRUN>", true));
		assertTrue(shadowOf(running.get()).isStoppedBySelf());
	}

	@Test
	public void openingShowsStoredValuesAndAnEmptyFieldKeepsItsValue() {
		// Stored before the activity opens, so onCreate fills the views from these values.
		pref.edit().putInt("<STAYON_LEVEL>", 25).putBoolean("<BATTERY_LIMIT>", true).commit();
		Activity activity = Robolectric.setupActivity(UserSettingActivity.class);
		assertEquals("25", ((EditText) activity.findViewById(R.id.edtStayOnLevel)).getText().toString());
		// Transparency was never stored, so the field shows the default 50.
		assertEquals("50", ((EditText) activity.findViewById(R.id.edtStayOnTrans)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.chkBatteryLimit)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.chkStayOffSound)).isChecked());

		// Clearing the field makes putNumber skip the key, and the stored 25 stays.
		type(activity, R.id.edtStayOnLevel, "");
		// Only the preferences are checked here, so the requested start is left queued and never
		// run.
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals(25, pref.getInt("<STAYON_LEVEL>", 0));
		assertTrue(pref.getBoolean("<BATTERY_LIMIT>", false));
	}
}
