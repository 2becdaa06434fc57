/*
 * Places widgets through Robolectric's AppWidgetManager shadow and writes options into
 * USER_OPTION. Each check sends the refresh action and idles the main looper, then reads the views
 * the host rebuilt from the latest update. Those views give the dial drawables, date and battery
 * text, colours, the click target and the repeating alarm. sendBattery and REFRESH are also used
 * by the other tests, and each test here starts at 57%, AC, 325.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * The same action string the service and PowerConnectedReceiver broadcast to refresh the
	 * widgets.
	 */
	static final String REFRESH = "com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY";

	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		sendBattery(app, 57, BatteryManager.BATTERY_PLUGGED_AC, 325);
	}

	/**
	 * Sticky, so later reads of ACTION_BATTERY_CHANGED return it. A scale of 100 makes the level a
	 * percentage, and the temperature is in tenths of a degree Celsius.
	 */
	static void sendBattery(Context context, int level, int plugged, int temperature) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
	}

	private void setOptions(boolean stayRun, boolean date, boolean bat, boolean fahrenheit) {
		app.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE).edit().putBoolean("<STAYRUN>", stayRun)
				.putBoolean("<DATE>", date).putBoolean("<BAT>", bat).putBoolean("<TEMPF>", fahrenheit).commit();
	}

	private void refresh() {
		// The broadcast is delivered when the looper idles, and each provider that receives it
		// updates its widgets.
		app.sendBroadcast(new Intent(REFRESH));
		shadowOf(app.getMainLooper()).idle();
	}

	private static int dial(View widget, int clockId) {
		// The background's source resource identifies which dial drawable, off or on, the view is
		// showing.
		return shadowOf(widget.findViewById(clockId).getBackground()).getCreatedFromResId();
	}

	private void checkDial(Class<? extends AppWidgetProvider> provider, int layout, int clock, int root, int off, int on) {
		// <STAYRUN> is false at placement, so the off dial shows; after it is set true and the
		// widgets refresh, the on dial shows.
		setOptions(false, false, false, false);
		int id = widgets.createWidget(provider, layout);
		View widget = widgets.getViewFor(id);
		assertEquals(off, dial(widget, clock));
		setOptions(true, false, false, false);
		refresh();
		assertEquals(on, dial(widgets.getViewFor(id), clock));

		// The host builds the view anew from the latest update, as after a launcher restart.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		// Clicking the widget's root view must launch UserSettingActivity.
		widgets.getViewFor(id).findViewById(root).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UserSettingActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void smallWidgetsShowStayOnAndOpenTheSettings() {
		checkDial(ClockViewWidget11c.class, R.layout.widgetlayout11c, R.id.analogClock11c, R.id.Widget11c,
				R.drawable.clockc_dial11off, R.drawable.clockc_dial11on);
		checkDial(ClockViewWidget11t.class, R.layout.widgetlayout11t, R.id.analogClock11t, R.id.Widget11t,
				R.drawable.clock_dial11off, R.drawable.clock_dial11on);
	}

	@Test
	public void largeWidgetsShowDateAndBattery() {
		checkDial(ClockViewWidget22c.class, R.layout.widgetlayout22c, R.id.analogClock22c, R.id.Widget22c,
				R.drawable.clockc_dial22off, R.drawable.clockc_dial22on);
		checkDial(ClockViewWidget22t.class, R.layout.widgetlayout22t, R.id.analogClock22t, R.id.Widget22t,
				R.drawable.clock_dial22off, R.drawable.clock_dial22on);
		int c = widgets.createWidget(ClockViewWidget22c.class, R.layout.widgetlayout22c);
		int t = widgets.createWidget(ClockViewWidget22t.class, R.layout.widgetlayout22t);
		// The default-locale date pattern the large widgets show.
		String today = new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date());

		setOptions(true, true, true, false);
		refresh();
		for (int id : new int[] {c, t}) {
			assertEquals(today, text(id, R.id.txtDate));
			// "57%↑32℃": level 57, ↑ while plugged, and 325 tenths, i.e. 32.5, shown as 32.
			assertEquals("57%↑32℃", text(id, R.id.txtBat));
		}
		// While <STAYRUN> is true, the battery text is 0xFF0099FA.
		assertEquals(0xFF0099FA, ((TextView) widgets.getViewFor(c).findViewById(R.id.txtBat)).getCurrentTextColor());

		sendBattery(app, 20, 0, 325);
		setOptions(false, true, true, true);
		refresh();
		// Unplugged shows ↓. In Fahrenheit, 32.5 °C is 90.5 °F, shown as 90.
		for (int id : new int[] {c, t}) assertEquals("20%↓90℉", text(id, R.id.txtBat));
		// With <STAYRUN> false, the date text is white.
		assertEquals(0xFFFFFFFF, ((TextView) widgets.getViewFor(c).findViewById(R.id.txtDate)).getCurrentTextColor());

		setOptions(false, false, false, false);
		refresh();
		for (int id : new int[] {c, t}) {
			// With both options off, the views stay but their text is empty.
			assertEquals("", text(id, R.id.txtDate));
			assertEquals("", text(id, R.id.txtBat));
		}
	}

	private String text(int id, int viewId) {
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	@Test
	public void dateFollowsJapaneseAndKorean() {
		setOptions(false, true, false, false);
		int id = widgets.createWidget(ClockViewWidget22t.class, R.layout.widgetlayout22t);
		// The qualifier switches the locale, and the refresh rebuilds the date with that
		// language's pattern.
		RuntimeEnvironment.setQualifiers("ja");
		refresh();
		assertEquals(new SimpleDateFormat("M月 d日(EE)", Locale.JAPANESE).format(new Date()), text(id, R.id.txtDate));
		RuntimeEnvironment.setQualifiers("ko");
		refresh();
		assertEquals(new SimpleDateFormat("M월 d일(EE)", Locale.KOREAN).format(new Date()), text(id, R.id.txtDate));
	}

	@Test
	public void refreshUpdatesEveryWidgetAndRepeatsIn30Seconds() {
		setOptions(false, false, false, false);
		// Two widgets of the same provider must both be updated by one refresh.
		int[] small = widgets.createWidgets(ClockViewWidget11c.class, R.layout.widgetlayout11c, 2);
		int t = widgets.createWidget(ClockViewWidget11t.class, R.layout.widgetlayout11t);
		int large = widgets.createWidget(ClockViewWidget22c.class, R.layout.widgetlayout22c);
		int larget = widgets.createWidget(ClockViewWidget22t.class, R.layout.widgetlayout22t);
		setOptions(true, false, false, false);
		// Taken before the refresh, so the alarm time can be compared with a 5-second tolerance.
		long now = System.currentTimeMillis();
		refresh();
		for (int id : small) assertEquals(R.drawable.clockc_dial11on, dial(widgets.getViewFor(id), R.id.analogClock11c));
		assertEquals(R.drawable.clock_dial11on, dial(widgets.getViewFor(t), R.id.analogClock11t));
		assertEquals(R.drawable.clockc_dial22on, dial(widgets.getViewFor(large), R.id.analogClock22c));
		assertEquals(R.drawable.clock_dial22on, dial(widgets.getViewFor(larget), R.id.analogClock22t));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The next refresh is scheduled about 30000 ms after now.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 30000)) < 5000);
		assertEquals(REFRESH, shadowOf(alarm.operation).getSavedIntent().getAction());

		// Removing a provider's last widget ends the alarm that its refresh scheduled.
		for (Class<?> provider : new Class<?>[] {ClockViewWidget11c.class, ClockViewWidget11t.class, ClockViewWidget22c.class, ClockViewWidget22t.class}) {
			// setClass sends each broadcast to one provider only. After each pair, no alarm may
			// remain scheduled.
			app.sendBroadcast(new Intent(REFRESH).setClass(app, provider));
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, provider));
			shadowOf(app.getMainLooper()).idle();
			assertNull(alarms.getNextScheduledAlarm());
		}
	}
}
