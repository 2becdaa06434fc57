/*
 * Drives StayOnService through a Robolectric ServiceController. setUp creates the service once,
 * and each test's start writes the hours and button option, then runs onStartCommand. tick sends
 * minute broadcasts and idles the main looper so the registered receivers run. The tests read the
 * same service fields the receivers and touch listener use. They also check the wake lock, the
 * <STAYRUN> flag, the foreground notification, the overlay window and widget refresh broadcasts
 * through shadows.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class StayOnServiceTest {
	private Application app;
	private SharedPreferences pref;
	private ServiceController<StayOnService> controller;
	private StayOnService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
		// The sticky battery state is set before the service exists, which is why the button later
		// reads 57%.
		WidgetsTest.sendBattery(app, 57, 0, 300);
		// Only create runs here, so a test can change preferences before its own start.
		controller = Robolectric.buildService(StayOnService.class).create();
		service = controller.get();
	}

	private void start(int hours, boolean button) {
		// commit is synchronous, so onStartCommand in the next call already reads these values.
		pref.edit().putInt("<STAYON_HOUR>", hours).putBoolean("<STAYON_BUTTON>", button).commit();
		// Clearing first lets refreshSent see only the broadcasts sent by this start.
		shadowOf(app).clearBroadcastIntents();
		controller.startCommand(0, 1);
	}

	/**
	 * Looks for the widget refresh action among the broadcasts recorded since the last clear.
	 */
	private boolean refreshSent() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (WidgetsTest.REFRESH.equals(intent.getAction())) return true;
		}
		return false;
	}

	private List<?> overlays() {
		// The shadow window manager lists the views added to it, so the list size counts the
		// overlay buttons on screen.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private List<MediaPlayer> sounds() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every data source gets an empty MediaInfo so the shadow player accepts it. The create
		// listener collects each player built, and the returned list fills as sounds are made.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		return players;
	}

	private void tick(int times) {
		// Each send only queues the broadcast; the idle afterwards delivers them all, so 59 ticks
		// run back to back in order.
		for (int i = 0; i < times; i++) app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void startKeepsTheScreenOnWithNotificationAndButton() {
		// A stored transparency of 20 yields the expected background alpha 51, which is 255 × 20 /
		// 100.
		pref.edit().putInt("<TCPARAX>", 30).putInt("<TCPARAY>", 40).putInt("<STAYON_TRANS>", 20).commit();
		start(2, true);

		// The latest wake lock is the one the service acquired during start.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(pref.getBoolean("<STAYRUN>", false));
		assertTrue(refreshSent());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification's content intent opens UserSettingActivity.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UserSettingActivity.class.getName(), opens.getComponent().getClassName());

		assertEquals(1, overlays().size());
		assertEquals("57%", service.overlayButton.getText().toString());
		assertEquals(30, service.overlayParams.x);
		assertEquals(40, service.overlayParams.y);
		assertEquals(51, service.overlayButton.getBackground().getAlpha());
	}

	@Test
	public void zeroHoursStopsAStartedAndRenewedStayOn() {
		start(2, true);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A second start with more hours renews stay-on instead of adding to it, so there is still
		// exactly one overlay.
		start(3, true);
		assertEquals(1, overlays().size());
		// Zero hours undoes everything the first start set up: wake lock, flag, overlay,
		// foreground state and both receivers.
		start(0, true);

		assertFalse(lock.isHeld());
		assertFalse(pref.getBoolean("<STAYRUN>", true));
		assertTrue(refreshSent());
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).isEmpty());

		// Destroying after the stop must leave the lock released.
		controller.destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void stayOnEndsAfterItsHoursWithSoundAndVibration() {
		pref.edit().putBoolean("<STAYOFF_VIBRATION>", true).commit();
		List<MediaPlayer> sounds = sounds();
		start(1, true);
		// The level drops to 55 during the run, and the next tick writes it to the button.
		WidgetsTest.sendBattery(app, 55, 0, 300);
		// One hour is 60 minutes, so 59 ticks keep stay-on running and the 60th ends it.
		tick(59);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals("55%", service.overlayButton.getText().toString());
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The first player created is the notification ringtone that StayOnReceiver plays.
		assertTrue(sounds.get(0).isPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void stayOnEndsAtTheBatteryLimitSilently() {
		// setUp's battery is 57%, above the limit of 50, so only the later drop to 50 can end
		// stay-on.
		pref.edit().putBoolean("<BATTERY_LIMIT>", true).putInt("<STAYON_LEVEL>", 50).putBoolean("<STAYOFF_SOUND>", false).commit();
		List<MediaPlayer> sounds = sounds();
		start(5, false);
		tick(1);
		assertFalse(shadowOf(service).isStoppedBySelf());
		WidgetsTest.sendBattery(app, 50, 0, 300);
		// 50 is not above the limit of 50, and the receiver's <= test ends stay-on on this tick.
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// No player is created because the sound is off, and vibration keeps its default of off.
		assertTrue(sounds.isEmpty());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// obtain sets the raw coordinates equal to x and y, and those raw values are what
		// WidgetTouchListener reads.
		service.overlayButton.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void draggingMovesTheButtonOnTheScreenAndRemembersIt() {
		pref.edit().putInt("<TCPARAX>", 30).putInt("<TCPARAY>", 40).commit();
		start(2, true);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 150, 170);
		// 30 + (150 − 100) = 80 and 40 + (170 − 100) = 110.
		assertEquals(80, service.overlayParams.x);
		assertEquals(110, service.overlayParams.y);
		// A point far off screen clamps x to 0 and y to the screen height minus the button height.
		touch(MotionEvent.ACTION_MOVE, -500, 100000);
		assertEquals(0, service.overlayParams.x);
		int bottom = app.getResources().getDisplayMetrics().heightPixels - service.overlayButton.getHeight();
		assertEquals(bottom, service.overlayParams.y);
		// The view's own layout params carry the clamped y, so updateViewLayout was called with
		// it.
		assertEquals(bottom, ((WindowManager.LayoutParams) service.overlayButton.getLayoutParams()).y);
		touch(MotionEvent.ACTION_UP, -500, 100000);
		// ACTION_UP stores the clamped position, not the raw finger point.
		assertEquals(0, pref.getInt("<TCPARAX>", -1));
		assertEquals(bottom, pref.getInt("<TCPARAY>", -1));
	}

	@Test
	public void connectingTheChargerUpdatesButtonAndWidgets() {
		start(2, true);
		// Cleared after start so that only the charger's refresh is counted.
		shadowOf(app).clearBroadcastIntents();
		// The new sticky level of 58 is what PowerConnectedReceiver reads when the connect
		// broadcast arrives.
		WidgetsTest.sendBattery(app, 58, BatteryManager.BATTERY_PLUGGED_USB, 300);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(app.getMainLooper()).idle();
		assertEquals("58%", service.overlayButton.getText().toString());
		assertTrue(refreshSent());
	}

	@Test
	public void rotationUpdatesEachProviderWithItsWidgets() {
		// One widget is placed per provider, mapped from class name to id.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		Map<String, Integer> placed = new HashMap<>();
		placed.put(ClockViewWidget11c.class.getName(), widgets.createWidget(ClockViewWidget11c.class, R.layout.widgetlayout11c));
		placed.put(ClockViewWidget11t.class.getName(), widgets.createWidget(ClockViewWidget11t.class, R.layout.widgetlayout11t));
		placed.put(ClockViewWidget22c.class.getName(), widgets.createWidget(ClockViewWidget22c.class, R.layout.widgetlayout22c));
		placed.put(ClockViewWidget22t.class.getName(), widgets.createWidget(ClockViewWidget22t.class, R.layout.widgetlayout22t));
		shadowOf(app).clearBroadcastIntents();
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Called directly with a landscape copy of the current configuration, with no actual
		// rotation.
		service.onConfigurationChanged(landscape);

		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, intent.getAction());
			// remove makes each provider count once. A second update for the same provider unboxes
			// null and throws NullPointerException.
			int id = placed.remove(intent.getComponent().getClassName());
			assertArrayEquals(new int[] {id}, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		}
		// An empty map means every provider received its own update.
		assertTrue(placed.isEmpty());
	}

	@Test
	public void storedWidgetOffSwitchStopsWidgetRefreshes() throws Exception {
		// Repeats the SecurePreferences scheme with encrypted keys: AES/ECB/PKCS5Padding, the key
		// text as UTF-8 bytes and NO_WRAP Base64. The entry is then read back as <WIDGET_ON> with
		// the value "false".
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ZURU0124ZUKO1121".getBytes("UTF-8"), "AES"));
		String key = Base64.encodeToString(cipher.doFinal("<WIDGET_ON>".getBytes("UTF-8")), Base64.NO_WRAP);
		String value = Base64.encodeToString(cipher.doFinal("false".getBytes("UTF-8")), Base64.NO_WRAP);
		app.getSharedPreferences("stayongoogleinapp", Context.MODE_PRIVATE).edit().putString(key, value).commit();
		// With the widget switch off, stopping still clears <STAYRUN> but sends no refresh.
		start(2, false);
		start(0, false);
		assertFalse(pref.getBoolean("<STAYRUN>", true));
		assertFalse(refreshSent());
	}
}
