/*
 * Sends the battery state first, so widgets built during placement read 76%, AC and 295 from the
 * start. Each widget is drawn as a square of 80 dp per cell, and the settings window at its own
 * laid-out size. draw measures, lays out and renders a view into an ARGB bitmap, then writes that
 * bitmap as a PNG named after the provider or screen.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: the home screen's part under Robolectric. It gives the battery state, places one of
 * each widget, opens the settings screen as the launcher does, and draws each into target/.
 * Run with: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class HomeScreen {

	@Test
	public void start() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Sticky, so later reads of ACTION_BATTERY_CHANGED return this intent. The temperature is
		// in tenths of a degree Celsius, so 295 is 29.5 °C.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 295));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		place(widgets, ClockViewWidget11c.class, R.layout.widgetlayout11c, 1);
		place(widgets, ClockViewWidget11t.class, R.layout.widgetlayout11t, 1);
		place(widgets, ClockViewWidget22c.class, R.layout.widgetlayout22c, 2);
		place(widgets, ClockViewWidget22t.class, R.layout.widgetlayout22t, 2);

		// Building from the launch intent gives the activity the same intent a launcher tap
		// delivers.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the decor view is attached
		// and has a size before it is drawn.
		Activity settings = Robolectric.buildActivity(UserSettingActivity.class, launch).setup().get();
		View screen = settings.getWindow().getDecorView();
		draw(screen, screen.getWidth(), screen.getHeight(), "settings");
	}

	private static void place(ShadowAppWidgetManager widgets, Class<? extends AppWidgetProvider> provider, int layout, int cells) throws IOException {
		// At xhdpi the density is 2.0, so a 1-cell widget is 160 px square and a 2-cell widget 320
		// px.
		int size = Math.round(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density * 80 * cells);
		// createWidget places a widget and returns its id; getViewFor returns the view the host
		// built from the widget's latest RemoteViews.
		draw(widgets.getViewFor(widgets.createWidget(provider, layout)), size, size, provider.getSimpleName());
	}

	private static void draw(View view, int width, int height, String name) throws IOException {
		// EXACTLY specs force the given size whatever the layout asks for. Layout must follow
		// measure before draw, or the children keep zero bounds.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
