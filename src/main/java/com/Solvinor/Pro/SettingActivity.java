package com.Solvinor.Pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.Solvinor.model.Global;

import java.util.Arrays;

/**
 * Home screen: leads to Live TV and to Series, and writes the settings that the other screens read
 * from "user_info": autostart, playerstart and aspect.
 */
public class SettingActivity extends Activity {

	/**
	 * Gives the view the focus; the players call it to move focus between their lists and buttons.
	 */
	public static void mRequestFocus(View view) {
		view.requestFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		final SharedPreferences prefs = getSharedPreferences("user_info", Activity.MODE_PRIVATE);

		// Live TV logs in again; LoginActivity reads Start_Activity and opens the live player.
		findViewById(R.id.bt_live).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.Start_Activity = true;
				startActivity(new Intent(SettingActivity.this, LoginActivity.class));
				finish();
			}
		});
		findViewById(R.id.bt_series).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, SeriesPlayerActivity.class));
				finish();
			}
		});

		bindSetting(prefs, R.id.cb_autostart, "autostart");
		bindSetting(prefs, R.id.cb_playerstart, "playerstart");

		final String[] ratios = getResources().getStringArray(R.array.aspect_ratios);
		Spinner aspect = findViewById(R.id.sp_aspect);
		aspect.setSelection(Math.max(0, Arrays.asList(ratios).indexOf(prefs.getString("aspect", "auto"))));
		aspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				prefs.edit().putString("aspect", ratios[position]).apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mRequestFocus(findViewById(R.id.bt_live));
	}

	/**
	 * Shows the boolean setting in its check box and writes every change back under its name.
	 */
	private void bindSetting(final SharedPreferences prefs, int id, final String name) {
		CheckBox box = findViewById(id);
		box.setChecked(prefs.getBoolean(name, false));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				prefs.edit().putBoolean(name, checked).apply();
			}
		});
	}
}
