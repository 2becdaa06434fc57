/*
 * Overrides two update methods of Robolectric's AppWidgetManager shadow and leaves everything
 * else, including the ids and views it stores, to the base shadow.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test shadow: AppWidgetManager as a device's host runs it. Null ids update nothing, and an
 * update for a provider reaches each of its placed widgets; Robolectric's shadow throws on the
 * first and drops the second.
 */
@Implements(AppWidgetManager.class)
public class DeviceAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	@Override
	protected void updateAppWidget(int[] appWidgetIds, RemoteViews views) {
		// A null array ends the call here instead of reaching the base shadow.
		if (appWidgetIds != null) super.updateAppWidget(appWidgetIds, views);
	}

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// The ids are read from the base shadow at the moment of the call, so only widgets already
		// created for the provider receive these views.
		super.updateAppWidget(getAppWidgetIds(provider), views);
	}
}
