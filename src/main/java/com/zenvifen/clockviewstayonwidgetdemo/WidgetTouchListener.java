/*
 * Moves the overlay button with the finger, using drag state kept in fields on the shared
 * StayOnService. ACTION_DOWN records the window position and the raw touch point and refreshes the
 * screen bounds. Each ACTION_MOVE sets the position to that start plus the finger's travel, clamps
 * it and relayouts the window. ACTION_UP stores the final position.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the stay-on button, keeps it on the screen and stores where it was left.
 */
public class WidgetTouchListener implements View.OnTouchListener {
	private final StayOnService service;

	public WidgetTouchListener(StayOnService service) {
		this.service = service;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				service.touchDownX = service.overlayParams.x;
				service.touchDownY = service.overlayParams.y;
				// Raw coordinates are screen-based, so they don't shift as the window moves under
				// the finger.
				service.dragOffsetX = event.getRawX();
				service.dragOffsetY = event.getRawY();
				service.updateScreenBounds();
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: a button at 30,40 touched at 100,100 and dragged to 150,170 lands at
				// 80,110.
				service.overlayParams.x = service.touchDownX + (int) (event.getRawX() - service.dragOffsetX);
				service.overlayParams.y = service.touchDownY + (int) (event.getRawY() - service.dragOffsetY);
				// Clamped before updateViewLayout, so the window never receives an off-screen
				// position; dragging to x -500 leaves x at 0.
				service.clampToScreen();
				service.windowManager.updateViewLayout(service.overlayButton, service.overlayParams);
				break;
			case MotionEvent.ACTION_UP:
				// The service restores the position from these keys at its next start.
				SharedPreferences.Editor edt = service.getApplicationContext().getSharedPreferences("USER_OPTION", Context.MODE_PRIVATE).edit();
				edt.putInt("<TCPARAX>", service.overlayParams.x);
				edt.putInt("<TCPARAY>", service.overlayParams.y);
				edt.commit();
				break;
		}
		// Returning true consumes every event of the gesture, so the later MOVE and UP events
		// arrive here too.
		return true;
	}
}
