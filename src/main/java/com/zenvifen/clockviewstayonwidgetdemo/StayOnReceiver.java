/*
 * Drives the end of stay-on from minute ticks. Each TIME_TICK increments the service's
 * elapsedTicks and rewrites the overlay button with the rounded battery percentage. When the tick
 * count reaches stayOnMinutes, or the battery limit is on and the level has fallen to stayOnLevel,
 * it plays the optional sound and vibration and then calls stopSelf.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * Receives TIME_TICK once a minute while stay-on runs and ends stay-on after its minutes, or at the
 * battery limit.
 */
public class StayOnReceiver extends BroadcastReceiver {
	private final StayOnService service;

	public StayOnReceiver(StayOnService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Counted before the check, so the first tick after start is tick 1.
		service.elapsedTicks++;
		int batteryPercentage = (int) Math.round(service.getBatteryLevel() * 100);
		if (service.overlayButton != null) service.overlayButton.setText(String.valueOf(batteryPercentage) + "%");
		// Example: with stayOnMinutes 60 the 60th tick ends stay-on. With a limit of 50, a reading
		// of exactly 50% ends it, because the test is <=.
		if (service.elapsedTicks >= service.stayOnMinutes || (service.batteryLimitEnabled && batteryPercentage <= service.stayOnLevel)) {
			if (service.stayOffSound) {
				// null when no default sound can be opened.
				Ringtone ringtone = RingtoneManager.getRingtone(service, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (ringtone != null) ringtone.play();
			}
			if (service.stayOffVibration) {
				((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
			}
			// onDestroy releases the wake lock and clears <STAYRUN>, the receivers and the button.
			service.stopSelf();
		}
	}
}
