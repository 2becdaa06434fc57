/*
 * Shows the options stored in USER_OPTION in check boxes and number fields, and the Save button
 * writes them all back to the same keys. After saving it starts StayOnService, which reads those
 * keys when it starts. The views are captured once in onCreate and used by the click listener. A
 * change made to the file while the screen is open therefore does not appear until the activity is
 * created again.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * The settings screen: stores the options that the widgets and StayOnService read, and starts the
 * service with them.
 */
public class UserSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersetting);

		// Defaults are the ones the widgets and the service use when a key is absent.
		final SharedPreferences pref = getSharedPreferences("USER_OPTION", MODE_PRIVATE);
		final CheckBox chkDate = findViewById(R.id.chkDate);
		final CheckBox chkBat = findViewById(R.id.chkBat);
		final CheckBox chkTempF = findViewById(R.id.chkTempF);
		final CheckBox chkStayOnButton = findViewById(R.id.chkStayOnButton);
		final CheckBox chkBatteryLimit = findViewById(R.id.chkBatteryLimit);
		final CheckBox chkStayOffSound = findViewById(R.id.chkStayOffSound);
		final CheckBox chkStayOffVibration = findViewById(R.id.chkStayOffVibration);
		final EditText edtStayOnHour = findViewById(R.id.edtStayOnHour);
		final EditText edtStayOnLevel = findViewById(R.id.edtStayOnLevel);
		final EditText edtStayOnTrans = findViewById(R.id.edtStayOnTrans);
		// Each view gets the value stored under its key, or the default shown beside it, so an
		// absent key and a saved default look the same here.
		chkDate.setChecked(pref.getBoolean("<DATE>", false));
		chkBat.setChecked(pref.getBoolean("<BAT>", false));
		chkTempF.setChecked(pref.getBoolean("<TEMPF>", false));
		chkStayOnButton.setChecked(pref.getBoolean("<STAYON_BUTTON>", false));
		chkBatteryLimit.setChecked(pref.getBoolean("<BATTERY_LIMIT>", false));
		chkStayOffSound.setChecked(pref.getBoolean("<STAYOFF_SOUND>", true));
		chkStayOffVibration.setChecked(pref.getBoolean("<STAYOFF_VIBRATION>", false));
		// STAYON_HOUR is entered in hours; the service turns it into minutes, so 3 gives
		// stayOnMinutes 180.
		edtStayOnHour.setText(String.valueOf(pref.getInt("<STAYON_HOUR>", 0)));
		edtStayOnLevel.setText(String.valueOf(pref.getInt("<STAYON_LEVEL>", 40)));
		edtStayOnTrans.setText(String.valueOf(pref.getInt("<STAYON_TRANS>", 50)));

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One editor collects every option so a single commit writes them together.
				SharedPreferences.Editor edt = pref.edit();
				edt.putBoolean("<DATE>", chkDate.isChecked());
				edt.putBoolean("<BAT>", chkBat.isChecked());
				edt.putBoolean("<TEMPF>", chkTempF.isChecked());
				edt.putBoolean("<STAYON_BUTTON>", chkStayOnButton.isChecked());
				edt.putBoolean("<BATTERY_LIMIT>", chkBatteryLimit.isChecked());
				edt.putBoolean("<STAYOFF_SOUND>", chkStayOffSound.isChecked());
				edt.putBoolean("<STAYOFF_VIBRATION>", chkStayOffVibration.isChecked());
				// The number fields go through putNumber, so a cleared field keeps the number
				// stored before instead of writing 0 or failing to parse.
				putNumber(edt, "<STAYON_HOUR>", edtStayOnHour);
				putNumber(edt, "<STAYON_LEVEL>", edtStayOnLevel);
				putNumber(edt, "<STAYON_TRANS>", edtStayOnTrans);
				// commit writes synchronously, so the service started next already reads the new
				// values.
				edt.commit();
				// Hours above 0 start or renew stay-on, 0 stops it; the service refreshes the widgets.
				startService(new Intent(UserSettingActivity.this, StayOnService.class));
			}
		});
	}

	/**
	 * An empty field keeps the stored value; the layout allows digits only.
	 */
	private static void putNumber(SharedPreferences.Editor edt, String key, EditText field) {
		String text = field.getText().toString();
		// Only non-empty text is parsed. Digits beyond the int range, such as 3000000000, make
		// parseInt throw NumberFormatException.
		if (text.length() > 0) edt.putInt(key, Integer.parseInt(text));
	}
}
