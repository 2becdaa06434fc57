/*
 * Keeps the screen awake for a user-chosen number of hours and can show a floating button with the
 * battery percentage. onStartCommand reads its options from the "USER_OPTION" preferences each
 * time it runs. When the hour count is above zero, it acquires a bright wake lock, marks
 * "<STAYRUN>" true, registers power-connected and time-tick receivers, builds the overlay and runs
 * in the foreground with a notification. When the hour count is zero, it takes all of that down
 * and stops itself, and onDestroy repeats the same cleanup. The receivers and the touch listener
 * are each built with this service, and its package-private fields are state they can reach.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class StayOnService extends Service {
    float dragOffsetX;
    /**
     * Registered at most once across repeated starts, with the flag below recording this. The flag
     * also keeps unregisterReceiver from being called for a receiver that is not registered, which
     * would throw IllegalArgumentException.
     */
    private BroadcastReceiver powerReceiver = new PowerConnectedReceiver(this);
    private boolean powerReceiverRegistered = false;
    /**
     * One listener instance is kept for the service's lifetime and attached to every overlay
     * button that is created.
     */
    private View.OnTouchListener touchListener = new WidgetTouchListener(this);
    private BroadcastReceiver timeTickReceiver = new StayOnReceiver(this);
    private boolean timeTickReceiverRegistered = false;
    // returns 0 ~ 1.0, or -1.0 when unknown.
    final double getBatteryLevel() {
        // A null receiver only reads the sticky ACTION_BATTERY_CHANGED broadcast; nothing stays
        // registered.
        Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 57 and scale 100 give 0.57. A missing extra reads as -1 and fails this
        // check, as does a zero scale, so the division never uses a zero divisor.
        if (level >= 0 && scale > 0)
            return (double) level / scale;
        else
            return -1.0;
    }

    public StayOnService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    WindowManager.LayoutParams overlayParams;
    WindowManager windowManager;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    boolean stayOffSound = true;
    boolean stayOffVibration = false;
    /**
     * Battery percentage threshold, read from "<STAYON_LEVEL>" at each start with a default of 40.
     */
    int stayOnLevel = 40;
    private int stayOnHour = 0;
    /**
     * ACTION_TIME_TICK is broadcast once a minute, so this minute budget and elapsedTicks are
     * counted in the same unit.
     */
    int stayOnMinutes = 0;
    int elapsedTicks = 0;
    /**
     * Overlay opacity as a percentage from 0 to 100, turned into a 0–255 alpha when the button is
     * built.
     */
    private int overlayAlpha = 50;
    int touchDownX;
    int touchDownY;
    float dragOffsetY;

    boolean stayOnButtonEnabled = false;
    boolean batteryLimitEnabled = false;
    Button overlayButton = null;

    /**
     * Stays -1 until updateScreenBounds runs. If clampToScreen runs before that, x first drops to
     * -1 and is then raised to 0.
     */
    int maxX=-1;
    private int maxY=-1;
    /**
     * Needs windowManager and overlayButton to be non-null, so it only works once the overlay
     * exists. Example: a 1080-pixel-wide display and a 185-pixel button give maxX 895. Before
     * layout the button's size is 0, so the bounds then cover the whole display.
     */
    final void updateScreenBounds() {
        DisplayMetrics dsMetrics;
        dsMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dsMetrics);
        maxX = dsMetrics.widthPixels -overlayButton.getWidth();
        maxY = dsMetrics.heightPixels -overlayButton.getHeight();
    }
    /**
     * Upper limits are applied before lower ones. If the button is larger than the display and the
     * limit is negative, the result therefore ends at 0 and not at a negative position.
     */
    final void clampToScreen() {
        // in case we change orientation or screen resolution.
        if(overlayParams.x>maxX) overlayParams.x =maxX;
        if(overlayParams.y > maxY) overlayParams.y = maxY;
        if(overlayParams.x<0) overlayParams.x=0;
        if(overlayParams.y<0) overlayParams.y=0;
    }
    boolean widgetsEnabled = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Only a definite landscape or portrait value triggers a refresh; an undefined orientation
        // is ignored.
        if(widgetsEnabled && (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Each of the four providers gets an explicit ACTION_APPWIDGET_UPDATE with its own
            // current widget ids, so every placed widget redraws for the new orientation.
            // Providers with no widgets get an empty id array.
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, ClockViewWidget11t.class);
            int[] ids = AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new ComponentName(this, ClockViewWidget11t.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, ClockViewWidget22t.class);
            ids = AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new ComponentName(this, ClockViewWidget22t.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, ClockViewWidget11c.class);
            ids = AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new ComponentName(this, ClockViewWidget11c.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, ClockViewWidget22c.class);
            ids = AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new ComponentName(this, ClockViewWidget22c.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        SharedPreferences sharepre;
        // Relies on onStartCommand having created wakeLock before the service is destroyed.
        if(wakeLock.isHeld()) wakeLock.release();
        sharepre = this.getApplicationContext().getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sharepre.edit();
        // Clearing "<STAYRUN>" records that staying on has ended, and the broadcast that follows
        // lets the widgets redraw in that state.
        edt.putBoolean("<STAYRUN>",false);
        edt.commit();
        if(widgetsEnabled) sendBroadcast(new Intent("com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY"));
        // Every failure during cleanup is swallowed, so super.onDestroy always runs.
        try {
        if(powerReceiverRegistered) unregisterReceiver(powerReceiver);
            if (timeTickReceiverRegistered) unregisterReceiver(timeTickReceiver);
            // remove notification.
            NotificationManager mNm = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNm.cancel(notification_stayon);
            overlayParams = null;
        if(windowManager != null && overlayButton != null) {
            windowManager.removeView(overlayButton); // stayon overlay.
            overlayButton = null;
        }
        }
        catch(IllegalStateException ex) {

        }
        catch(IllegalArgumentException ex2) {

        }
        catch(OutOfMemoryError exo) {

        }
        catch(NullPointerException nx) {

        }
        catch(Exception ey) {

        }
        super.onDestroy();
    }

    /**
     * The same id is used for startForeground, notify and cancel, so each of them refers to one
     * notification.
     */
    static final int notification_stayon = 621;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharepre;
        // The tick count restarts on every start command, so renewing the hours also restarts the
        // countdown.
        elapsedTicks = 0;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created once per service instance and then reused. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on when the lock is acquired, and ON_AFTER_RELEASE keeps it lit briefly after
        // release.
        if (wakeLock == null) wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),"LODU");
        sharepre = this.getApplicationContext().getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE);
        // get value form shared-prefs.
        // get other parameter.
        stayOffSound = sharepre.getBoolean("<STAYOFF_SOUND>",true);
        stayOffVibration = sharepre.getBoolean("<STAYOFF_VIBRATION>",false);
        stayOnButtonEnabled = sharepre.getBoolean("<STAYON_BUTTON>",false);
        batteryLimitEnabled = sharepre.getBoolean("<BATTERY_LIMIT>", false);
        stayOnLevel = sharepre.getInt("<STAYON_LEVEL>",40);
        stayOnHour = sharepre.getInt("<STAYON_HOUR>",0);
        // Example: 2 hours gives 120 minutes, or 120 ticks. 0 hours selects the cleanup branch
        // below.
        stayOnMinutes = (stayOnHour * 60);  // 1 hour = 60 minutes.
        overlayAlpha = sharepre.getInt("<STAYON_TRANS>",50); // 50%
        SecurePreferences sharedPreferencesA = new SecurePreferences(this.getApplicationContext(), "stayongoogleinapp", "ZURU0124ZUKO1121", true);
        String widgetIsOnA = sharedPreferencesA.get("<WIDGET_ON>");
        // If the key is absent, widgetsEnabled keeps its current value, which starts as true. Any
        // stored value other than "true" turns widget refreshes off.
        if(widgetIsOnA != null) {
            if(widgetIsOnA.equals("true")) widgetsEnabled = true;
            else widgetsEnabled = false;
        }
      if(stayOnMinutes > 0) {
        // Acquired without a timeout, so the lock stays held until the cleanup branch or onDestroy
        // releases it.
        if (!wakeLock.isHeld()) wakeLock.acquire(); // keep the screen on.
          SharedPreferences.Editor edt = sharepre.edit();
          edt.putBoolean("<STAYRUN>",true);
          edt.commit();
          sendBroadcast(new Intent("com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY"));
          // The guard flags make a repeated start reuse the existing registrations and not
          // register the receivers twice.
          if(!powerReceiverRegistered) {
              registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED)); // power successfully connected.
              powerReceiverRegistered = true;
          }
          if(!timeTickReceiverRegistered) {
              registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK)); // stayon time...
              timeTickReceiverRegistered = true;
          }

        // A renewal replaces the button that an earlier start showed.
        if (windowManager != null && overlayButton != null) windowManager.removeView(overlayButton);
        overlayButton = null;
        // The two branches differ only in window type: TYPE_APPLICATION_OVERLAY is required from
        // Android 8, and TYPE_PHONE is used before that. FLAG_NOT_FOCUSABLE lets key input go to
        // the app behind the button. The position is restored from "<TCPARAX>" and "<TCPARAY>".
        if (stayOnButtonEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT); // most overlay form.
                overlayParams.gravity = Gravity.LEFT | Gravity.TOP;        //Initially view will be added to top-left corner
                overlayParams.x = sharepre.getInt("<TCPARAX>",0);
                overlayParams.y = sharepre.getInt("<TCPARAY>",0);
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            }
            else {
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT); // most overlay form.
                overlayParams.gravity = Gravity.LEFT | Gravity.TOP;        //Initially view will be added to top-left corner
                overlayParams.x = sharepre.getInt("<TCPARAX>",0);
                overlayParams.y = sharepre.getInt("<TCPARAY>",0);
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            }
            // create Button form.
            overlayButton = new Button(this);
            overlayButton.setBackgroundResource(R.drawable.stayon);
            // Integer arithmetic happens before rounding. Example: 50 × 255 = 12750, and 12750 /
            // 100 = 127, so Math.round receives 127, which is already whole.
            overlayButton.getBackground().setAlpha(Math.round((overlayAlpha * 255)/100));
            overlayButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            overlayButton.setTextColor(Color.WHITE);
            overlayButton.setWidth(68);
            overlayButton.setHeight(68);
            double batteryLevel = getBatteryLevel();
            // Example: 0.57 becomes 57 and the label "57%". The text is set once here, when the
            // button is created.
            int batteryPercentage = (int) Math.round(batteryLevel * 100); //returns int from 0-100
            String batteryStatus = String.valueOf(batteryPercentage) + "%";
            overlayButton.setText(batteryStatus);

        // setWidth and setHeight take pixels, while the window size is converted from 68 dp. At
        // density 2.0 the window is 136 pixels square, and the float result is truncated to an
        // int.
        int widthInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                68, getResources().getDisplayMetrics());
        int heightInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                68, getResources().getDisplayMetrics());
        overlayParams.width = widthInDP;
        overlayParams.height = heightInDP;

        overlayButton.setOnTouchListener(touchListener);
        // The button is drawn over other apps from this point, and the touch listener receives its
        // touch events.
        windowManager.addView(overlayButton, overlayParams);
        overlayButton.postInvalidate();
        }
          // foreground service and notification.
          CharSequence contentTitle = this.getString(R.string.app_name);
          CharSequence contentText =  this.getString(R.string.txtforground);
          int icon = this.getApplicationInfo().icon;
          Intent notifyIntent = new Intent();
          notifyIntent.setClass(this,UserSettingActivity.class);
          // A tap on the notification opens UserSettingActivity; request code 0 is used.
          PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
          try {
              // From Android 8 a notification must name an existing channel. Creating the channel
              // again on each start leaves an existing channel's user settings unchanged.
              if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    // ANDROID 8 AND UP OPERATING SYSTEM.
                  int importance = NotificationManager.IMPORTANCE_HIGH;
                  NotificationChannel mChannel = new NotificationChannel("com.zenvifen.clockviewstayonwidgetdemo", "StayOnService", importance);    // The user-visible name of the channel.
                  mChannel.setLightColor(Color.BLUE);
                  mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                  NotificationManager notify = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                  assert notify != null;
                  notify.createNotificationChannel(mChannel);
                  Notification.Builder notification = new Notification.Builder(this, "com.zenvifen.clockviewstayonwidgetdemo").setOngoing(true).setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(icon).setAutoCancel(true).setContentIntent(contentIntent).setCategory(Notification.CATEGORY_SERVICE);
                  // Running in the foreground shows the notification under id 621 and makes the
                  // system far less likely to kill the service while the wake lock is held.
                  startForeground(notification_stayon, notification.build());
              }
              else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    // ANDROID 5 AND UP OPERATING SYSTEM
                  Notification notificationB = new Notification.Builder(this).setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(icon).setAutoCancel(true).setContentIntent(contentIntent).setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PRIVATE).build();
                  NotificationManager mNm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                  mNm.notify(notification_stayon, notificationB);
                  startForeground(notification_stayon, notificationB);
              }
              else {    // ANDROID 5 BELOW OPERATING SYSTEM
                  startForeground(notification_stayon, new Notification.Builder(this).setContentTitle(contentTitle).setContentText(contentText).setTicker("").setSmallIcon(icon).setContentIntent(contentIntent).build());
              }
          }
          catch(IllegalStateException ex) {

          }
          catch(IllegalArgumentException ex2) {

          }
          catch(OutOfMemoryError exo) {

          }
          catch(NullPointerException nx) {

          }
          catch(Exception ey) {

          }
      }
      else { // clear stayon
          // Mirrors onDestroy, but here the registration flags are also reset, so a later start
          // registers the receivers again.
          if(wakeLock.isHeld()) wakeLock.release();
          SharedPreferences.Editor edtz = sharepre.edit();
          edtz.putBoolean("<STAYRUN>",false);
          edtz.commit();
          if(widgetsEnabled) sendBroadcast(new Intent("com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY"));
          try {
              if(powerReceiverRegistered) {
                  unregisterReceiver(powerReceiver);
                  powerReceiverRegistered = false;
              }
              if(timeTickReceiverRegistered) {
                  unregisterReceiver(timeTickReceiver);
                  timeTickReceiverRegistered = false;
              }
              overlayParams = null;
              if(windowManager != null && overlayButton != null) {
                  windowManager.removeView(overlayButton); // stayon overlay.
                  overlayButton = null;
              }
              NotificationManager mNmo = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
              mNmo.cancel(notification_stayon);
              // stopSelf then leads to onDestroy. There the cleared flags and null button prevent
              // a second unregister or removeView; the wake lock is released only if it is still
              // held, and the notification cancel is simply repeated.
              stopForeground(true); // remove notification form panel.
              stopSelf();
          }
          catch(IllegalStateException ex) {

          }
          catch(IllegalArgumentException ex2) {

          }
          catch(OutOfMemoryError exo) {

          }
          catch(NullPointerException nx) {

          }
          catch(Exception ey) {

          }
      }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again. Because the options come from the preferences and not from the intent, the
        // restart applies the saved settings.
        return Service.START_REDELIVER_INTENT;
    }

}
