/*
 * Draws an analog clock widget with optional date and battery text, styled by options read from
 * the private USER_OPTION preferences. onUpdate, reached from standard update broadcasts through
 * the base class, and the custom-action branch of onReceive build the same views: dial background
 * and text colors chosen by the stay-on key, the date from formatDate and the device language
 * index, and a battery line of level, charging arrow and temperature. The custom branch also sets
 * a one-shot 30-second RTC alarm that resends the same broadcast, so the redraw repeats until
 * onDisabled cancels it. Static fields hold the alarm so a later broadcast can cancel it.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class ClockViewWidget22c extends AppWidgetProvider {

	/**
	 * Set only by onEnabled and cleared only by onDisabled; onReceive calls onEnabled whenever it
	 * finds this false.
	 */
	boolean enabled = false;	
	
	/**
	 * Static so an alarm set during one broadcast can be cancelled during a later one in the same
	 * process; both null until the first custom update.
	 */
	private static AlarmManager alarmManager = null;
	private static PendingIntent alarmIntent = null;

	/**
	 * Cancels the pending intent and any alarm using it; does nothing before the first alarm,
	 * while either field is null.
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
		
		// The base class dispatches the standard widget broadcasts to the callbacks here, so only
		// the custom action is handled below.
		super.onReceive(context,intent);
		final String action = intent.getAction();
		
		//初期設定画面での設定値をSharedPreferenceかrとってくる。
		SharedPreferences pref = context.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
		// Each key reads as false when absent, so the date, battery text, Fahrenheit and the on
		// dial all start off.
		boolean blnDateFlag = pref.getBoolean("<DATE>", false);	
		boolean blnBatFlag = pref.getBoolean("<BAT>", false);	
		boolean blnFahrenheit = pref.getBoolean("<TEMPF>", false);
		boolean blnStayRun = pref.getBoolean("<STAYRUN>", false);	

		int intLang = getLanguageIndex(context);	// 0 : English, 1 : Japanese, 2 : Korean

		if(action.equals("com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY")) {	

			// Schedule this same broadcast again in 30 seconds
			cancelAlarm();
			long timeout = 1000 * 30;	// 30sec
			long after = System.currentTimeMillis() + timeout;
			// cancelAlarm ran first, so this creates a new pending intent holding the intent just
			// received, extras included, instead of reusing an old matching one.
			alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, after, alarmIntent);

			if (!enabled) {
				onEnabled(context);
			}
			
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout22c);
			// A full update replaces the views, so the tap that opens the settings is set again.
			final Intent intentA = new Intent(Intent.ACTION_MAIN);
			intentA.addCategory(Intent.CATEGORY_LAUNCHER);
			intentA.setComponent(new ComponentName("com.zenvifen.clockviewstayonwidgetdemo","com.zenvifen.clockviewstayonwidgetdemo.UserSettingActivity"));
			intentA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			remoteViews.setOnClickPendingIntent(R.id.Widget22c, PendingIntent.getActivity(context, 0, intentA, 0));
			// インスタンスを取得
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// null when the sender left the ids out.
			int[] appWidgetIdsA = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			// Widget更新
			appWidgetManager.updateAppWidget(appWidgetIdsA, remoteViews);
			
			// Set after the update by ids, so the dial background and both text lines reach the
			// widgets only through the update by component name below.
			if (blnStayRun) {
				remoteViews.setInt(R.id.analogClock22c, "setBackgroundResource", R.drawable.clockc_dial22on);	// Stay on							
			}
			else {
				remoteViews.setInt(R.id.analogClock22c, "setBackgroundResource", R.drawable.clockc_dial22off);	// Stay off							
			}
			
			// 取得した日付データを設定。背景とあわせて日本語、英語を切り替え
			remoteViews.setTextViewText(R.id.txtDate, blnDateFlag ? formatDate(intLang) : "");
			
			// Stay-on draws the date in 0xFF0099FA and stay-off in white; the high byte FF makes
			// both fully opaque.
			if (blnStayRun) {
				remoteViews.setTextColor(R.id.txtDate, 0xFF0099FA);	// Stay on								
			}
			else {
				remoteViews.setTextColor(R.id.txtDate, 0xFFFFFFFF);	// Stay off
			}
			String txtbat = "";
			if (blnBatFlag) {
				// getBatteryLevel returns a fraction, so 45 of scale 100 gives 0.45 and 45 here;
				// when the battery extras are missing it returns -1.0, which shows as -100.
				int intBatLevel = (int) Math.round(getBatteryLevel(context) * 100.0);
				// Down arrow unless isCharging finds a power source.
				String wkChaFlg = "↓";
				if (isCharging(context)) {
					wkChaFlg = "↑";
				}
				if (blnFahrenheit) {
					txtbat = String.valueOf(intBatLevel) + "%" + wkChaFlg + getBatteryTemperature(context, true) + "℉";	
				}
				else {
					// Example: level 45, charging, temperature extra 287 gives 45%↑28℃.
					txtbat = String.valueOf(intBatLevel) + "%" + wkChaFlg + getBatteryTemperature(context, false) + "℃";
				}				
			}
			// An empty string when the battery option is off.
			remoteViews.setTextViewText(R.id.txtBat, txtbat);
			
			if (blnStayRun) {
				remoteViews.setTextColor(R.id.txtBat, 0xFF0099FA);	// Stay on								
			}
			else {
				remoteViews.setTextColor(R.id.txtBat, 0xFFFFFFFF);	// Stay off
			}
			
			// Pushes the finished views to every instance of this provider, whatever ids the
			// intent carried.
			ComponentName componentName= new ComponentName(context.getPackageName(), ClockViewWidget22c.class.getName());
			appWidgetManager.updateAppWidget(componentName, remoteViews);
			
		}		
	}

	/**
	 * Builds the same views as the custom branch of onReceive, without the alarm, and pushes them
	 * to all instances of this provider, ignoring the ids and manager passed in.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		//初期設定画面での設定値をSharedPreferenceかrとってくる。
		SharedPreferences pref = context.getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
		boolean blnDateFlag = pref.getBoolean("<DATE>", false);	
		boolean blnBatFlag = pref.getBoolean("<BAT>", false);	
		boolean blnFahrenheit = pref.getBoolean("<TEMPF>", false);
		boolean blnStayRun = pref.getBoolean("<STAYRUN>", false);	
		
		int intLang = getLanguageIndex(context);								// 0 : English, 1 : Japanese, 2 : Korean

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout22c);
				
		if (blnStayRun) {
			remoteViews.setInt(R.id.analogClock22c, "setBackgroundResource", R.drawable.clockc_dial22on);		// Stay on							
		}
		else {
			remoteViews.setInt(R.id.analogClock22c, "setBackgroundResource", R.drawable.clockc_dial22off);		// Stay off						
		}
									
		// クリックするとインテントが起動したい程。
		final Intent intentA = new Intent(Intent.ACTION_MAIN);
		intentA.addCategory(Intent.CATEGORY_LAUNCHER);
		intentA.setComponent(new ComponentName("com.zenvifen.clockviewstayonwidgetdemo","com.zenvifen.clockviewstayonwidgetdemo.UserSettingActivity"));
		intentA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentA = PendingIntent.getActivity(context, 0, intentA, 0);

		remoteViews.setOnClickPendingIntent(R.id.Widget22c, pendingIntentA);

		AppWidgetManager appWidgetManagerA = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context.getPackageName(), ClockViewWidget22c.class.getName());

		// 取得した日付データを設定。背景とあわせて日本語、英語を切り替え
		remoteViews.setTextViewText(R.id.txtDate, blnDateFlag ? formatDate(intLang) : "");
		
		if (blnStayRun) {
			remoteViews.setTextColor(R.id.txtDate, 0xFF0099FA);	// Stay on								
		}
		else {
			remoteViews.setTextColor(R.id.txtDate, 0xFFFFFFFF);	// Stay off
		}
		String txtbat = "";
		if (blnBatFlag) {
			int intBatLevel = (int) Math.round(getBatteryLevel(context) * 100.0);
			String wkChaFlg = "↓";
			if (isCharging(context)) {
				wkChaFlg = "↑";
			}
			if (blnFahrenheit) {
				txtbat = String.valueOf(intBatLevel) + "%" + wkChaFlg + getBatteryTemperature(context, true) + "℉";	
			}
			else {
				txtbat = String.valueOf(intBatLevel) + "%" + wkChaFlg + getBatteryTemperature(context, false) + "℃";
			}						
		}
		remoteViews.setTextViewText(R.id.txtBat, txtbat);
		
		if (blnStayRun) {
			remoteViews.setTextColor(R.id.txtBat, 0xFF0099FA);	// Stay on								
		}
		else {
			remoteViews.setTextColor(R.id.txtBat, 0xFFFFFFFF);	// Stay off
		}
		
		appWidgetManagerA.updateAppWidget(componentName, remoteViews);
		
	}

	/**
	 * Formats the current date by language index: 1 and 2 use their own patterns with the Japanese
	 * or Korean locale, while any other value uses short weekday, short month and day number in
	 * the default locale, which may differ from the resources locale that getLanguageIndex reads.
	 */
	public static String formatDate(int intLang) {
		Locale defaultLocale = Locale.getDefault();
		String dateFormat;
		if (intLang == 1)	{
			dateFormat = "M月 d日(EE)";														// Japanese		
		}
		else if (intLang == 2) {
			dateFormat = "M월 d일(EE)";														// Korean
		}
		else {		
			dateFormat = "EEE, MMM d";

		}
		SimpleDateFormat formatter;
		if (intLang == 1)
			formatter = new SimpleDateFormat(dateFormat, Locale.JAPANESE);					// Japanese
		else if (intLang == 2)
			formatter = new SimpleDateFormat(dateFormat, Locale.KOREAN);					// Korean
		else 
			formatter = new SimpleDateFormat(dateFormat, defaultLocale);
	    return formatter.format(new Date());
	}
	
	/**
	 * Looks at the language code of the resources configuration locale: "ja" gives 1, "ko" gives
	 * 2, anything else 0.
	 */
	public static int getLanguageIndex(Context context){
	    int langCode = 0;																	// English

	    String lang = context.getResources().getConfiguration().locale.getLanguage();
	    if (lang.equals("ja")) {
	        langCode = 1;																	// Japanese
	    } else if (lang.equals("ko")) {
	        langCode = 2;																	// Korean
	    }
	    return langCode;
	}
	
	/**
	 * The temperature extra is in tenths of a degree Celsius, and the integer division truncates
	 * before rounding, so 287 and 289 both give 28. Fahrenheit converts that whole value: 28 * 1.8
	 * + 32 = 82.4, rounded to 82. A missing extra reads as 0, giving 0 or 32.
	 */
	private int getBatteryTemperature(final Context context, boolean blnFahrenheit) {
        // A null receiver only fetches the last sticky battery-changed broadcast; nothing stays
        // registered.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // 温度 10分の1度のため
        int temperatureI = Math.round(batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10);
        if (blnFahrenheit) {
        	return (int) Math.round(temperatureI * 1.8 + 32); 	// 1.8 + 32			
        }
        else {
        	return temperatureI;			
        }
	}

	/**
	 * Level over scale, 45 of 100 giving 0.45; -1.0 when either extra is missing or the scale is
	 * not positive.
	 */
	private double getBatteryLevel(final Context context) {
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return ((level >= 0 && scale > 0) ? (double) level / scale : -1.0);
	}

	/**
	 * True only when the plugged extra names USB, AC or, above Jelly Bean, wireless; a missing
	 * extra reads as -1 and gives false.
	 */
	public boolean isCharging(final Context context) {
		boolean blnResult = false;
       	Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
       	int intStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // BATTERY_PLUGGED_WIRELESS exists only from the API level after Jelly Bean, so older
        // versions check just USB and AC.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        	blnResult = intStatus == BatteryManager.BATTERY_PLUGGED_USB || intStatus == BatteryManager.BATTERY_PLUGGED_AC || intStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        else {
        	blnResult = intStatus == BatteryManager.BATTERY_PLUGGED_USB || intStatus == BatteryManager.BATTERY_PLUGGED_AC;
        }
		
	    return blnResult;
	}

}
