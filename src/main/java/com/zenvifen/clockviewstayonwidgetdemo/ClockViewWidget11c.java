/*
 * Draws an analog clock widget whose dial background reflects the stored stay-on option, and keeps
 * it redrawn. Standard update broadcasts reach onUpdate through the base class, which builds the
 * views once and pushes them to every instance of this provider. A broadcast with the custom
 * update action also sets a one-shot 30-second RTC alarm that resends that same broadcast, so the
 * redraw repeats until onDisabled cancels it. The alarm and its pending intent are kept in static
 * fields so a later broadcast can cancel what an earlier one scheduled.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class ClockViewWidget11c extends AppWidgetProvider {

	/**
	 * Only onEnabled sets this and only onDisabled clears it; onReceive calls onEnabled whenever
	 * it reads false here.
	 */
	boolean enabled = false;	
	
	/**
	 * Static so an alarm set while handling one broadcast can still be cancelled while handling a
	 * later one in the same process; both stay null until the first custom update.
	 */
	private static AlarmManager alarmManager = null;
	private static PendingIntent alarmIntent = null;

	/**
	 * Cancels both the pending intent and the alarm that uses it; does nothing before any alarm
	 * was set, while either field is still null.
	 */
	public void cancelAlarm() {
		if (alarmManager != null && alarmIntent != null) {
			alarmIntent.cancel();
			alarmManager.cancel(alarmIntent);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		super.onDeleted(context, appWidgetIds);
		
	}

	@Override
	public void onDisabled(Context context) {
		
		super.onDisabled(context);
		enabled = false;
		// This provider's last widget is gone, so its 30-second refresh alarm stops.
		cancelAlarm();
				
	}

	@Override
	public void onEnabled(Context context) {
		
		super.onEnabled(context);
		enabled = true;
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The base class routes the standard widget broadcasts to the callbacks in this class, so
		// the custom action is the only one handled below.
		super.onReceive(context,intent);
		final String action = intent.getAction();
		
		SharedPreferences pref = context.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
		// A missing key reads as false, so the dial shows the off background until the option is
		// stored as true.
		boolean blnStayRun = pref.getBoolean("<STAYRUN>", false);	
		
		if(action.equals("com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY")) {	

			// Schedule this same broadcast again in 30 seconds
			cancelAlarm();
			long timeout = 1000 * 30;	// 30sec
			long after = System.currentTimeMillis() + timeout;
			// Because cancelAlarm ran first, this builds a fresh pending intent holding the intent
			// just received, extras included, rather than reusing an old matching one.
			alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, after, alarmIntent);

			if (!enabled) {
				onEnabled(context);
			}
			
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout11c);
			// A full update replaces the views, so the tap that opens the settings is set again.
			final Intent intentA = new Intent(Intent.ACTION_MAIN);
			intentA.addCategory(Intent.CATEGORY_LAUNCHER);
			intentA.setComponent(new ComponentName("com.zenvifen.clockviewstayonwidgetdemo","com.zenvifen.clockviewstayonwidgetdemo.UserSettingActivity"));
			intentA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			remoteViews.setOnClickPendingIntent(R.id.Widget11c, PendingIntent.getActivity(context, 0, intentA, 0));
			// インスタンスを取得
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// null when the sender left the ids out.
			int[] appWidgetIdsA = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			// Widget更新
			appWidgetManager.updateAppWidget(appWidgetIdsA, remoteViews);
			
			// The background is set after the update by ids, so the dial choice reaches the
			// widgets only through the update by component name below.
			if (blnStayRun) {
				remoteViews.setInt(R.id.analogClock11c, "setBackgroundResource", R.drawable.clockc_dial11on);	// Stay on							
			}
			else {
				remoteViews.setInt(R.id.analogClock11c, "setBackgroundResource", R.drawable.clockc_dial11off);	// Stay off							
			}
			
			ComponentName componentName= new ComponentName(context.getPackageName(), ClockViewWidget11c.class.getName());
			appWidgetManager.updateAppWidget(componentName, remoteViews);
			
		}		
	}

	/**
	 * Ignores the ids and manager passed in and pushes one set of views to all instances of this
	 * provider, with the dial chosen by the same stay-on key.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		SharedPreferences pref = context.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
		boolean blnStayRun = pref.getBoolean("<STAYRUN>", false);	

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout11c);

		if (blnStayRun) {
			remoteViews.setInt(R.id.analogClock11c, "setBackgroundResource", R.drawable.clockc_dial11on);		// Stay on						
		}
		else {
			remoteViews.setInt(R.id.analogClock11c, "setBackgroundResource", R.drawable.clockc_dial11off);		// Stay off						
		}
									
		// クリックするとインテントが起動したい程。
		final Intent intentA = new Intent(Intent.ACTION_MAIN);
		intentA.addCategory(Intent.CATEGORY_LAUNCHER);
		intentA.setComponent(new ComponentName("com.zenvifen.clockviewstayonwidgetdemo","com.zenvifen.clockviewstayonwidgetdemo.UserSettingActivity"));
		intentA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentA = PendingIntent.getActivity(context, 0, intentA, 0);

		remoteViews.setOnClickPendingIntent(R.id.Widget11c, pendingIntentA);

		AppWidgetManager appWidgetManagerA = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context.getPackageName(), ClockViewWidget11c.class.getName());
		appWidgetManagerA.updateAppWidget(componentName, remoteViews);
		
	}
}
