/*
 * Configuration screen for a home-screen currency widget. It reads the widget ID from the
 * launching intent and loads that widget's settings from the "widget_pref" store. It shows them on
 * a live preview built from the currency picked in the spinner. Seekbars, checkboxes and colour
 * dialogs change fields of the activity and repaint the preview at once. Nothing is saved until
 * the floating button calls SetWidgwt, which writes every field back, returns RESULT_OK and
 * redraws the widget. RefreshActivity must run before the screen is usable, either straight from
 * onCreate or after the first-start task returns result code 3.
 */
package ru.telroria.currency;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Map;

/**
 * Builds on CurrencyActivity, whose sp_default preferences and app_theme field are read here
 * alongside the per-widget sp store.
 */
public class WidgetSettingsActivity extends CurrencyActivity {
	Spinner my_spinner;
	Context context;
	ImageView image_view, image_view2;
	TextView TextView01, TextView02, TextView03, TextView04, my_textView;
	SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
	MaterialCheckBox check_box, check_box2, check_box4, check_box3;

	LinearLayout border;
	/**
	 * Starts invalid so that onCreate can tell when the launching intent carried no widget ID.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Square by default; onCreate swaps in the round border when the widget_corners preference is
	 * "round", which is also that preference's default.
	 */
	int widget_border = R.drawable.widget_square_border;
	FrameLayout background;
	Button my_button1, my_button2, my_button3;
	Intent resultValue;
	/**
	 * The working state edited by the controls and written out by SetWidgwt; alpha runs from 0
	 * (fully transparent) to 255 (opaque).
	 */
	int alpha, background_color, rate_font_size, rate_font_color, text_font_size, text_font_color;
	SharedPreferences sp;
	CoordinatorLayout rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each key in sp is a base name followed by the widget ID, so the alpha of widget 7 is
		// stored as "alpha7" and widgets never share values.
		sp = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// если мы не получили ID, то выходим
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		setContentView(R.layout.activity_widget_settings);
		Toolbar mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mToolbar.setSubtitle(getString(R.string.widhet_settings_subtitle));

		String corners = sp_default.getString("widget_corners", "round");
		if (corners.equals("round")) widget_border = R.drawable.widget_round_border;

		context = this;
		image_view = findViewById(R.id.imageView1);
		image_view2 = findViewById(R.id.imageView2);

		TextView01 = findViewById(R.id.TextView01);
		TextView02 = findViewById(R.id.TextView02);
		TextView03 = findViewById(R.id.TextView03);
		TextView04 = findViewById(R.id.TextView04);

		my_textView = findViewById(R.id.textView3);

		my_button1 = findViewById(R.id.button1);
		// Button1 opens the picker with code 2 (background), button2 with code 0 (rate font
		// colour) and button3 with code 1 (text font colour); onClickColorPickerDialog interprets
		// these codes.
		my_button1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(2);
			}
		});
		my_button2 = findViewById(R.id.button2);
		my_button2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(0);
			}
		});
		my_button3 = findViewById(R.id.button3);
		my_button3.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(1);
			}
		});
		my_spinner = findViewById(R.id.spinner1);
		my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Each spinner item is a Map read by key (char_code, currency, nominal, name, date,
			// daily_dynamic, GUID); the preview copies those values into its flag and text views.
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				image_view.setImageResource(MainActivity.GetFlag(((Map) my_spinner.getSelectedItem()).get("char_code").toString(), context));
				TextView01.setText(((Map) my_spinner.getSelectedItem()).get("currency").toString());
				TextView02.setText(((Map) my_spinner.getSelectedItem()).get("char_code").toString());
				TextView03.setText(getResources().getString(R.string.widget_caption) + " " + ((Map) my_spinner.getSelectedItem()).get("nominal").toString() + " " + ((Map) my_spinner.getSelectedItem()).get("name").toString() + ":");
				TextView04.setText(((Map) my_spinner.getSelectedItem()).get("date").toString());
				if (sp_default.getBoolean("daily_dynamic", true)) {
					TextView04.setText(TextView04.getText() + " (" + ((Map) my_spinner.getSelectedItem()).get("daily_dynamic").toString() + ")");
					//стрелка и цвета изменения курса
					int arrow_up, arrow_down, arrow_color_up, arrow_color_down;
					// Inverting swaps the arrows to red-up and green-down, except for the item
					// whose GUID is R00001, which keeps the normal green-up and red-down scheme.
					if (sp_default.getBoolean("invert_dynamic_color", false) == true && !((Map) my_spinner.getSelectedItem()).get("GUID").toString().equals("R00001")) {
						arrow_up = R.drawable.arrow_red_up;
						arrow_down = R.drawable.arrow_green_down;
						arrow_color_up = Color.RED;
						arrow_color_down = Color.GREEN;
					} else {
						arrow_up = R.drawable.arrow_green;
						arrow_down = R.drawable.arrow_red;
						arrow_color_up = Color.GREEN;
						arrow_color_down = Color.RED;
					}

					// The direction comes only from whether the daily_dynamic text contains a
					// minus sign, so a zero or unsigned change shows the up arrow.
					if (((Map) my_spinner.getSelectedItem()).get("daily_dynamic").toString().contains("-")) {
						image_view2.setImageResource(arrow_down);
						if (sp_default.getBoolean("dynamic_paint_rate", false)) {
							TextView01.setTextColor(arrow_color_down);
							// While dynamic_paint_rate is on, the rate colour follows the
							// direction, so the rate font colour button is disabled to keep a
							// picked colour from being overridden.
							my_button2.setEnabled(false);
						}
					} else {
						image_view2.setImageResource(arrow_up);
						if (sp_default.getBoolean("dynamic_paint_rate", false)) {
							TextView01.setTextColor(arrow_color_up);
							my_button2.setEnabled(false);
						}
					}
				} else {
					image_view2.setImageResource(R.drawable.ic_action_settings);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		rootView = findViewById(R.id.rootLayout);
		border = findViewById(R.id.LinearLayout2);

		background = findViewById(R.id.FrameLayout3);

		my_SeekBar = findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				// Maps transparency percent to alpha: progress 0 gives 255, 100 gives 0, and 40
				// gives 255 - round(102) = 153. The background becomes black with that alpha,
				// replacing any colour chosen in the picker.
				alpha = 255 - Math.round(progresValue / 100f * 255);
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + progresValue);
				background_color = Color.argb(alpha, 0, 0, 0);
				background.setBackgroundColor(background_color);
				my_button1.setTextColor(background_color);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		my_SeekBar2 = findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				final TextView my_textView6 = findViewById(R.id.textView6);
				my_textView6.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + progresValue);
				// The progress value is used directly as the text size in sp units; the same field
				// is saved by SetWidgwt.
				rate_font_size = progresValue;
				TextView01.setTextSize(rate_font_size);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		my_SeekBar3 = findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				// Only the caption and date views take this size; TextView02 keeps its layout size
				// and gets only the text colour.
				text_font_size = progresValue;
				final TextView my_textView9 = findViewById(R.id.textView9);
				my_textView9.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progresValue);
				TextView03.setTextSize(text_font_size);
				TextView04.setTextSize(text_font_size);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// On first start, the task activity is launched with request code 1 and the first_start
		// flag, and the hasShot1 flag is set in the showcase_internal store. The preview is filled
		// only when onActivityResult receives result code 3.
		if (CurrencyApplication.isFirstStart(this)) {
			Intent intent = new Intent(CurrencyApplication.intent_action_prefix + ".task");
			intent.putExtra("sel_date", "30.04.2013");
			intent.putExtra("first_start", true);
			startActivityForResult(intent, 1);
			final String PREFS_NAME = "showcase_internal";
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("hasShot1", true).commit();
		} else {
			RefreshActivity();
		}
	}

	/**
	 * Fills the spinner and loads each saved value, falling back to defaults. The defaults for
	 * font sizes depend on orientation: 18/8 in landscape, 20/10 in portrait. It then pushes the
	 * values into the preview, seekbars and checkboxes and attaches the remaining listeners.
	 */
	protected void RefreshActivity() {
		MainActivity.RefreshSpinner(this, my_spinner, false);
		alpha = sp.getInt("alpha" + widgetID, 255);

		int _rate_font_size, _text_font_size;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_rate_font_size = 18;
			_text_font_size = 8;
		} else {
			_rate_font_size = 20;
			_text_font_size = 10;
		}

		background_color = sp.getInt("background_color" + widgetID, 0xFF000000);
		// A stored colour is used only when alpha is 255. Otherwise the background is rebuilt as
		// black with the stored alpha, matching what the transparency seekbar produces.
		if (alpha != 255)
			background_color = Color.argb(alpha, 0, 0, 0);
		rate_font_size = sp.getInt("rate_font_size" + widgetID, _rate_font_size);
		rate_font_color = sp.getInt("rate_font_color" + widgetID, Color.WHITE);
		text_font_size = sp.getInt("text_font_size" + widgetID, _text_font_size);
		text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);

		TextView01.setTextSize(rate_font_size);
		TextView01.setTextColor(rate_font_color);
		TextView02.setTextColor(text_font_color);
		TextView03.setTextSize(text_font_size);
		TextView03.setTextColor(text_font_color);
		TextView04.setTextSize(text_font_size);
		TextView04.setTextColor(text_font_color);

		// Restores the saved currency by matching its stored GUID; if no item matches, such as for
		// a new widget with no stored GUID, the spinner keeps its current selection.
		for (int i = 0; i < my_spinner.getAdapter().getCount(); i++) {
			if (((Map) my_spinner.getAdapter().getItem(i)).get("GUID").toString().equals(sp.getString("GUID" + widgetID, ""))) {
				my_spinner.setSelection(i);
				break;
			}
		}
		image_view.setImageResource(MainActivity.GetFlag(((Map) my_spinner.getSelectedItem()).get("char_code").toString(), this));
		float float_alpha = alpha;
		// Inverse of the seekbar mapping: a stored alpha of 153 gives 100 - round(60) = 40.
		my_SeekBar.setProgress(100 - Math.round(float_alpha * 100 / 255));
		my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
		background.setBackgroundColor(background_color);

		// Font sizes map directly to progress, so a stored size of 20 puts the seekbar at 20.
		my_SeekBar2.setProgress(rate_font_size);
		final TextView my_textView6 = findViewById(R.id.textView6);
		my_textView6.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + my_SeekBar2.getProgress());

		my_SeekBar3.setProgress(text_font_size);
		final TextView my_textView9 = findViewById(R.id.textView9);
		my_textView9.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());

		boolean show_border = sp.getBoolean("show_border" + widgetID, true);
		check_box = findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		if (show_border)
			border.setBackgroundResource(widget_border);
		else border.setBackgroundResource(0);

		check_box2 = findViewById(R.id.checkBox2);// динамика курса
		// This checkbox stays hidden, but its state is still saved under show_dynamic.
		check_box2.setVisibility(View.GONE);

		check_box3 = findViewById(R.id.checkBox3);// завтрашний курс

		// The tomorrow-rate option appears only when the global tomorrow_rate preference is on.
		// check_box4 is visible only while check_box3 is checked, here and in the listener below.
		if (sp_default.getBoolean("tomorrow_rate", false) == true) {
			check_box3.setVisibility(View.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate" + widgetID, false));
		} else check_box3.setVisibility(View.GONE);

		check_box4 = findViewById(R.id.checkBox4);// сегодняшний курс рядом с завтрашним

		if (check_box3.isChecked()) check_box4.setVisibility(View.VISIBLE);
		else check_box4.setVisibility(View.GONE);
		if (sp_default.getBoolean("tomorrow_rate", false) == true)
			check_box4.setChecked(sp.getBoolean("today_rate" + widgetID, false));

		// создаём intent для возврата результата ---------------------------------------------------
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The result is cancelled until the user confirms, so leaving with Back tells the widget
		// host not to keep the new widget.
		setResult(RESULT_CANCELED, resultValue);

		FloatingActionButton fabBtn = findViewById(R.id.fabBtn);
		fabBtn.setImageDrawable(new IconicsDrawable(WidgetSettingsActivity.this, FontAwesome.Icon.faw_check).color(Color.WHITE));
		fabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetWidgwt();
			}
		});

		// The listeners are attached after the initial setChecked calls, so restoring saved state
		// does not fire them; the border is painted directly above instead.
		check_box.setOnCheckedChangeListener((view, isChecked) -> {
			if (isChecked)
				border.setBackgroundResource(widget_border);
			else border.setBackgroundResource(0);
		});

		check_box2.setOnCheckedChangeListener((view, isChecked) -> {});
		check_box3.setOnCheckedChangeListener((view, isChecked) -> {
			if (isChecked) check_box4.setVisibility(View.VISIBLE);
			else check_box4.setVisibility(View.GONE);
		});

		my_button1.setTextColor(background_color);
		my_button2.setTextColor(rate_font_color);
		my_button3.setTextColor(text_font_color);

		if (sp_default.getBoolean("daily_dynamic", true)) {
			// The rate colour button is disabled whenever the rate colour follows the daily
			// change, as in the spinner listener.
			my_button2.setEnabled(!sp_default.getBoolean("dynamic_paint_rate", false));
		}

		setButtonsBackground();
	}

	/**
	 * One GradientDrawable with an accent fill and 8-pixel corners is shared by all three colour
	 * buttons.
	 */
	private void setButtonsBackground() {
		int accent_color = getResources().getColor(R.color.accent_color);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(accent_color);
		drawable.setCornerRadius(8);
		my_button1.setBackgroundDrawable(drawable);
		my_button2.setBackgroundDrawable(drawable);
		my_button3.setBackgroundDrawable(drawable);
	}

	/**
	 * Copies the selected item's identity fields and every working field into sp under keys with
	 * the widget ID as suffix. It then marks the result OK, redraws the widget and closes.
	 */
	protected void SetWidgwt() {
		final String bank_id = ((Map) my_spinner.getSelectedItem()).get("bank_id").toString();
		final String guid = ((Map) my_spinner.getSelectedItem()).get("GUID").toString();
		String char_code = ((Map) my_spinner.getSelectedItem()).get("char_code").toString();
		String nominal = ((Map) my_spinner.getSelectedItem()).get("nominal").toString();
		String name = ((Map) my_spinner.getSelectedItem()).get("name").toString();

		SharedPreferences prefs = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = prefs.edit();
		spEditor.putString("bank_id" + widgetID, bank_id);
		spEditor.putString("GUID" + widgetID, guid);
		spEditor.putString("nominal" + widgetID, nominal);
		spEditor.putString("char_code" + widgetID, char_code);
		spEditor.putString("name" + widgetID, name);
		spEditor.putInt("alpha" + widgetID, alpha);
		spEditor.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());
		spEditor.putInt("background_color" + widgetID, background_color);
		spEditor.putInt("rate_font_size" + widgetID, rate_font_size);
		spEditor.putInt("rate_font_color" + widgetID, rate_font_color);
		spEditor.putInt("text_font_size" + widgetID, text_font_size);
		spEditor.putInt("text_font_color" + widgetID, text_font_color);
		spEditor.putBoolean("show_border" + widgetID, check_box.isChecked());
		spEditor.putBoolean("show_dynamic" + widgetID, check_box2.isChecked());
		spEditor.putBoolean("tomorrow_rate" + widgetID, check_box3.isChecked());
		spEditor.putBoolean("today_rate" + widgetID, check_box4.isChecked());
		// commit writes synchronously, so the values are stored before CurrencyWidget.updateWidget
		// reads them from prefs.
		spEditor.commit();

		// resultValue carries the widget ID, which the host needs alongside RESULT_OK to keep the
		// widget.
		setResult(RESULT_OK, resultValue);
		UpdateWidget(prefs);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);

		if (resultCode == 3)
			RefreshActivity();
		else
			finish();
	}

	public void UpdateWidget(SharedPreferences sPref) {
		CurrencyWidget.updateWidget(this, AppWidgetManager.getInstance(this), sPref, widgetID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Code 0 edits the rate font colour, 1 the text font colour and 2 the background. The picker
	 * opens on that target's current colour, and any other code falls back to the text colour.
	 */
	public void onClickColorPickerDialog(final int what) {
		int _default = text_font_color;
		switch (what) {
			case 2:
				_default = background_color;
				break;
			case 0:
				_default = rate_font_color;
				break;
			case 1:
				break;
		}

		// Light-themed apps ("white" or "auto") get the light dialog style; all other themes get
		// the dark one.
		int picker_dialog = R.style.Dialog;
		if (app_theme.equals("white") || app_theme.equals("auto"))
			picker_dialog = R.style.DialogLight;

		CurrencyColorSelector colorSelector = new CurrencyColorSelector(this, _default, app_theme, picker_dialog, new CurrencyColorSelector.OnColorSelectedListener() {
			public void onColorSelected(int v) {
				if (what == 0) {
					rate_font_color = v;
					my_button2.setTextColor(rate_font_color);
					TextView01.setTextColor(rate_font_color);
				} else if (what == 1) {
					text_font_color = v;
					my_button3.setTextColor(text_font_color);
					TextView02.setTextColor(text_font_color);
					TextView03.setTextColor(text_font_color);
					TextView04.setTextColor(text_font_color);
				} else if (what == 2) {
					// The progress is reset first because, if it changes, the seekbar listener
					// overwrites background_color with opaque black. Assigning the picked colour
					// afterwards and setting alpha to 255 keeps it, and RefreshActivity later uses
					// the stored colour only at that alpha.
					my_SeekBar.setProgress(0);
					background_color = v;
					my_button1.setTextColor(background_color);
					background.setBackgroundColor(background_color);
					my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + 0);
					alpha = 255;
				}
			}
		});
		colorSelector.show();
	}
}
