/*
 * Updates the stay-on indicators as soon as the charger is plugged in, without waiting for the
 * next minute tick: it reads the battery level from the shared StayOnService, sets the overlay
 * button text, and broadcasts the widget refresh action.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ACTION_POWER_CONNECTED while stay-on runs: the button and the widgets show the charge at
 * once.
 */
public class PowerConnectedReceiver extends BroadcastReceiver {
	private final StayOnService service;

	public PowerConnectedReceiver(StayOnService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (service.overlayButton != null) {
			// The level is scaled by 100 and rounded, so a reading of 0.58 becomes "58%".
			int batteryPercentage = (int) Math.round(service.getBatteryLevel() * 100);
			service.overlayButton.setText(String.valueOf(batteryPercentage) + "%");
		}
		// Sent only when the service's widgetsEnabled flag is set, so no widget refresh goes out
		// when the widgets are switched off.
		if (service.widgetsEnabled) service.sendBroadcast(new Intent("com.zenvifen.clockviewstayonwidgetdemo.STAYON_WIDGET_UPDATE_FROM_ACTIVITY"));
	}
}
