/*
 * Configures one 4x2 home-screen widget that draws a currency rate chart, with a live preview. The
 * widget id comes from the launching intent, and the screen closes at once if the id is missing.
 * RefreshActivity fills the currency and period spinners. It then loads this widget's saved
 * settings from "widget_pref", where each key carries the widget id as a suffix, and sets every
 * control to match. Each control change updates the shared fields and calls GetDiagram, which
 * redraws the preview from them. The floating button runs SetWidgwt, which stores all fields,
 * returns RESULT_OK, redraws the real widget and closes the screen.
 */
package ru.telroria.currency;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.androidplot.xy.XYPlot;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * sp_default and app_theme are inherited from CurrencyActivity; the color, size and scale fields
 * below are the single source that both the preview and the saved settings read.
 */
public class Widget4x2DiagramSettingsActivity extends CurrencyActivity {

	/**
	 * Stays invalid when the launch intent has no extras or no widget id, which makes onCreate
	 * finish before any view is built.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Built in RefreshActivity; SetWidgwt relies on it, and the button that calls SetWidgwt is
	 * wired only in RefreshActivity.
	 */
	Intent resultValue;
	Button my_button1, my_button2, my_button3, my_button4;
	SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
	Spinner my_spinner, my_spinner2;
	TextView my_textView;
	TextView TextView09, TextView10;
	ImageView image_view;
	LinearLayout border;
	FrameLayout background;
	CoordinatorLayout rootView;
	MaterialCheckBox check_box, check_box2;
	SharedPreferences sp;
	/**
	 * alpha runs from 0 (clear) to 255 (opaque); background_color is a full ARGB int, usually
	 * black with that alpha.
	 */
	int alpha, background_color, text_font_size, text_font_color, line_color, fill_color;
	/**
	 * Drawable used as the preview border; onCreate swaps it for the round one unless the corner
	 * preference is set to something other than "round".
	 */
	int widget_border = R.drawable.widget_square_border;
	int factor;
	boolean show_point_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
		super.onCreate(savedInstanceState);

		if (sp_default.getString("widget_corners", "round").equals("round"))
			widget_border = R.drawable.widget_round_border;

		// извлекаем ID конфигурируемого виджета
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// и проверяем его корректность
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// если вдруг ID виджета не определен, то выходим
			finish();
			return;
		}

		setContentView(R.layout.activity_widget4x2_diagram_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setSubtitle(getString(R.string.widhet_settings_subtitle));

		my_textView = (TextView) findViewById(R.id.textView3);
		TextView09 = (TextView) findViewById(R.id.TextView09);
		TextView10 = (TextView) findViewById(R.id.TextView10);
		final TextView my_textView2 = (TextView) findViewById(R.id.textView6);
		final TextView my_textView3 = (TextView) findViewById(R.id.textView9);

		my_button1 = findViewById(R.id.button1);
		my_button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Buttons map to picker codes: button1 is background (3), button2 is line (0),
				// button3 is text (1) and button4 is fill (2).
				onClickColorPickerDialog(3);
			}
		});

		my_button2 = findViewById(R.id.button2);
		my_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickColorPickerDialog(0);
			}
		});

		my_button3 = findViewById(R.id.button3);
		my_button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickColorPickerDialog(1);
			}
		});

		my_button4 = findViewById(R.id.button4);
		my_button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickColorPickerDialog(2);
			}
		});

		my_spinner = (Spinner) findViewById(R.id.spinner1);
		my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Fires for every selection change, including setSelection calls made by
			// RefreshActivity while restoring, so the preview follows each change.
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				GetDiagram();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		my_spinner2 = (Spinner) findViewById(R.id.spinner2);
		my_spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				GetDiagram();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		my_textView = (TextView) findViewById(R.id.textView3);
		image_view = (ImageView) this.findViewById(R.id.imageView1);
		rootView = (CoordinatorLayout) findViewById(R.id.rootLayout);

		border = (LinearLayout) findViewById(R.id.LinearLayout2);
		background = (FrameLayout) findViewById(R.id.FrameLayout3);

		my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Progress is inverted into opacity; for example, progress 40 gives round(0.4 ×
				// 255) = 102, so alpha = 153, and progress 0 gives alpha 255.
				alpha = 255 - Math.round(((float) i / 100) * 255);
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + i);
				// Any custom background color is replaced here by black at the new alpha.
				background_color = Color.argb(alpha, 0, 0, 0);
				background.setBackgroundColor(background_color);
				my_button1.setTextColor(background_color);
				GetDiagram();
			}
		});

		my_SeekBar2 = (SeekBar) findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				my_textView2.setText(getResources().getString(R.string.widget_settings_scale) + ": x" + i);
				// The raw progress value is used as the scale, and the label shows it as "x" plus
				// that number.
				factor = i;
				GetDiagram();
			}
		});

		my_SeekBar3 = (SeekBar) findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				text_font_size = i;
				my_textView3.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + i);
				GetDiagram();
			}
		});

		// On first start the settings screen is not filled yet; a task activity runs with request
		// code 1, and onActivityResult fills the screen only if that activity returns code 3.
		if (CurrencyApplication.isFirstStart(this)) {
			Intent my_intent = new Intent(CurrencyApplication.intent_action_prefix + ".task");
			my_intent.putExtra("sel_date", "30.04.2013");
			my_intent.putExtra("first_start", true);

			startActivityForResult(my_intent, 1);

			// commit writes synchronously, so the flag is stored before the next screen reads it.
			getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).edit().putBoolean("hasShot1", true).commit();
		} else
			RefreshActivity();
	}

	/**
	 * Must run after onCreate has found all views and set the seek bar listeners. setProgress
	 * calls here that change progress fire those listeners, and each one redraws the preview.
	 */
	protected void RefreshActivity() {
		// Fills the currency spinner with maps; later code reads their GUID, char_code, name,
		// bank_id and nominal keys.
		MainActivity.RefreshSpinner(this, my_spinner, false);

		// The name and value arrays are read by the same index, so they must stay the same length
		// and in the same order.
		int period_count = getResources().getStringArray(R.array.pref_diagram_default_period_values).length;
		List<Map<String, Object>> mapPeriodData = new ArrayList<Map<String, Object>>(period_count);
		for (int i = 0; i < period_count; i++) {
			Map<String, Object> m;
			m = new HashMap<String, Object>();
			m.put("period_name", getResources().getStringArray(R.array.pref_diagram_default_period)[i]);
			m.put("period_value", getResources().getStringArray(R.array.pref_diagram_default_period_values)[i]);
			m.put("image", R.drawable.ic_action_go_to_today);
			if (app_theme.equals("white") || app_theme.equals("auto"))
				m.put("image", R.drawable.ic_action_go_to_today_light);
			mapPeriodData.add(m);
		}

		String[] from = { "period_name", "image" };
		int[] to = { R.id.textListView1, R.id.Image1 };

		// Only the name and icon are bound to views; period_value stays in each map so it can be
		// matched and saved later.
		SimpleAdapter period_adapter = new SimpleAdapter(this, mapPeriodData, R.layout.dropdown_period_item, from, to);
		period_adapter.setDropDownViewResource(R.layout.dropdown_period_item);
		my_spinner2.setAdapter(period_adapter);
		my_spinner2.setPrompt(getResources().getString(R.string.widget_settings_select_period));

		// Missing settings mean a new widget, which starts fully opaque.
		alpha = sp.getInt("alpha" + widgetID, 255);
		// Converts the dimension from pixels to dp; for example, 24 px at density 2.0 gives a
		// default size of 12.
		int text_font_size_default = (int) (getResources().getDimension(R.dimen.font_size_diagram_widget) / getResources().getDisplayMetrics().density);
		background_color = sp.getInt("background_color" + widgetID, Color.BLACK);
		// A saved custom color survives only at full opacity; at any lower alpha the background
		// falls back to black with that alpha.
		if (alpha != 255) {
			background_color = Color.argb(alpha, 0, 0, 0);
		}

		text_font_size = sp.getInt("text_font_size" + widgetID, text_font_size_default);
		text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);
		TextView09.setTextColor(text_font_color);
		TextView10.setTextColor(text_font_color);
		
		
		int line_color_default = Color.YELLOW;
		int fill_color_default = Color.YELLOW;
		
		// Theme-based defaults are overridden by the global line and fill colors, which are in
		// turn overridden by this widget's own saved colors.
		if (app_theme.equals("white"))
		{
			line_color_default = getResources().getColor(R.color.yellow);
			fill_color_default = getResources().getColor(R.color.yellow);
		}
		
		if ((app_theme.equals("auto")) && ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO))
		{
			line_color_default = getResources().getColor(R.color.yellow);
			fill_color_default = getResources().getColor(R.color.yellow);
		}
		
		line_color_default = sp_default.getInt("line_color", line_color_default);
		fill_color_default = sp_default.getInt("fill_color", fill_color_default);
		
		line_color = sp.getInt("line_color" + widgetID, line_color_default);
		fill_color = sp.getInt("fill_color" + widgetID, fill_color_default);
		factor = sp.getInt("factor" + widgetID, 0);

		// Restores the saved currency by GUID; if nothing matches, such as for a new widget, the
		// spinner keeps its default selection.
		for (int i = 0; i < my_spinner.getAdapter().getCount(); i++) {
			String GUID = ((Map) my_spinner.getAdapter().getItem(i)).get("GUID").toString();
			if (GUID.equals(sp.getString("GUID" + widgetID, ""))) {
				my_spinner.setSelection(i);
				break;
			}
		}

		// With no saved period, the entry whose value is "-30" is chosen if the array has one.
		for (int i = 0; i < period_adapter.getCount(); i++) {
			String period_value = ((Map) period_adapter.getItem(i)).get("period_value").toString();
			if (period_value.equals(sp.getString("period_value" + widgetID, "-30"))) {
				my_spinner2.setSelection(i);
				break;
			}
		}

		// Inverse of the transparency listener; for example, alpha 153 gives round(15300 / 255) =
		// 60, so progress is 40.
		my_SeekBar.setProgress(100 - Math.round(((float) alpha * 100) / 255));
		my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
		background.setBackgroundColor(background_color);

		my_SeekBar2.setProgress(factor);
		TextView my_textView2 = (TextView) findViewById(R.id.textView6);
		my_textView2.setText(getResources().getString(R.string.widget_settings_scale) + ": x" + my_SeekBar2.getProgress());

		my_SeekBar3.setProgress(text_font_size);
		TextView my_textView3 = (TextView) findViewById(R.id.textView9);
		my_textView3.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());

		// Borders are on by default for a new widget.
		boolean show_border = sp.getBoolean("show_border" + widgetID, true);
		check_box = (MaterialCheckBox) findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);

		show_point_value = sp.getBoolean("show_point_value" + widgetID, false);
		check_box2 = (MaterialCheckBox) findViewById(R.id.checkBox2);
		check_box2.setChecked(show_point_value);

		if (show_border)
			border.setBackgroundResource(widget_border);
		else
			border.setBackgroundResource(0);

		TextView10.setText(getResources().getString(R.string.title_today));
		// The weekday name uses the device's default locale and follows the date string on the
		// preview.
		String day_of_week = ", " + Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		TextView10.setText(DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy") + day_of_week);

		// формируем intent ответа
		resultValue = new Intent();
		// The host needs the widget id in the result; it is set to canceled until the user
		// confirms, so backing out does not place the widget.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

		// отрицательный ответ
		setResult(RESULT_CANCELED, resultValue);

		GetDiagram();

		FloatingActionButton fab = findViewById(R.id.fabBtn);
		fab.setImageDrawable(new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE));

		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// положительный ответ
				SetWidgwt();
			}
		});

		// The checkbox listeners are attached only after setChecked has restored the state, so
		// restoring does not fire them; the border was set directly above instead.
		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked)
					border.setBackgroundResource(widget_border);
				else
					border.setBackgroundResource(0);

			}
		});

		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				show_point_value = isChecked;
				GetDiagram();

			}
		});

		// Each button's text color shows the color it edits.
		my_button1.setTextColor(background_color);
		my_button2.setTextColor(line_color);
		my_button3.setTextColor(text_font_color);
		my_button4.setTextColor(fill_color);

		// устонавливаем цвет кнопок
		setButtonsBackground();
	}

	/**
	 * One GradientDrawable with an 8-pixel corner radius is shared by all four buttons, so a
	 * change to it shows on all of them.
	 */
	private void setButtonsBackground() {
		int color = this.getResources().getColor(R.color.accent_color);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(8);
		my_button1.setBackgroundDrawable(shape);
		my_button2.setBackgroundDrawable(shape);
		my_button3.setBackgroundDrawable(shape);
		my_button4.setBackgroundDrawable(shape);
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
	 * Needs both spinners to have a selected item, which holds once RefreshActivity has set the
	 * adapters. A new XYPlot is built on each call. The period value is parsed as a long; for
	 * example, "-30" becomes -30.
	 */
	void GetDiagram() {
		String GUID = ((Map) my_spinner.getSelectedItem()).get("GUID").toString();
		String char_code = ((Map) my_spinner.getSelectedItem()).get("char_code").toString();
		String name = ((Map) my_spinner.getSelectedItem()).get("name").toString();
		String period_value = ((Map) my_spinner2.getSelectedItem()).get("period_value").toString();

		String chart_title = getResources().getString(R.string.title_rates_dynamic);
		XYPlot plot = new XYPlot(this, chart_title);
		plot.setDrawingCacheEnabled(true);
		Bitmap b = RatesDiagramAdapter.GetDynamicRateDiagramXY(plot, null, GUID, name, char_code, Long.parseLong(period_value), alpha, background_color, factor,
				text_font_size, text_font_color, line_color, fill_color, show_point_value, this);
		// A null bitmap leaves the previous preview on screen.
		if (b != null)
			image_view.setImageBitmap(b);

		ImageView imageView2 = (ImageView) this.findViewById(R.id.imageView2);
		imageView2.setImageResource(MainActivity.GetFlag(char_code, this));
	}

	/**
	 * Writes every setting under its key plus the widget id, so several widgets keep separate
	 * settings in one file. Spinner positions are saved alongside the values.
	 */
	protected void SetWidgwt() {
		String bank_id = ((Map) my_spinner.getSelectedItem()).get("bank_id").toString();
		String GUID = ((Map) my_spinner.getSelectedItem()).get("GUID").toString();
		String char_code = ((Map) my_spinner.getSelectedItem()).get("char_code").toString();
		String nominal = ((Map) my_spinner.getSelectedItem()).get("nominal").toString();
		String name = ((Map) my_spinner.getSelectedItem()).get("name").toString();

		// Opens the same "widget_pref" file as the field of the same name.
		SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("bank_id" + widgetID, bank_id);
		editor.putString("GUID" + widgetID, GUID);
		editor.putString("nominal" + widgetID, nominal);
		editor.putString("char_code" + widgetID, char_code);
		editor.putString("name" + widgetID, name);
		editor.putInt("background_color" + widgetID, background_color);
		editor.putInt("alpha" + widgetID, alpha);
		editor.putInt("text_font_size" + widgetID, text_font_size);
		editor.putInt("text_font_color" + widgetID, text_font_color);
		editor.putInt("line_color" + widgetID, line_color);
		editor.putInt("fill_color" + widgetID, fill_color);
		editor.putInt("factor" + widgetID, factor);

		editor.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());
		editor.putBoolean("show_border" + widgetID, check_box.isChecked());
		editor.putBoolean("show_point_value" + widgetID, check_box2.isChecked());
		editor.putString("period_value" + widgetID, ((Map) my_spinner2.getSelectedItem()).get("period_value").toString());
		editor.putString("period_name" + widgetID, ((Map) my_spinner2.getSelectedItem()).get("period_name").toString());
		editor.putInt("position_two" + widgetID, my_spinner2.getSelectedItemPosition());
		// commit writes synchronously, so updateWidget reads the new values from the same
		// preferences.
		editor.commit();

		// положительный ответ
		setResult(RESULT_OK, resultValue);

		UpdateWidget(sp);
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 3 from the first-start task means the screen can be filled; any other code
		// closes it, leaving no saved configuration.
		CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
		if (resultCode == 3)
			RefreshActivity();
		else
			finish();
	}

	public void UpdateWidget(SharedPreferences sp) {
		// Redraws this widget at once instead of waiting for the next scheduled update.
		CurrencyWidget4x2Diagram.updateWidget(this, AppWidgetManager.getInstance(this), sp, widgetID);
	}

	/**
	 * Codes: 0 line, 1 text, 2 fill, 3 background. The dialog opens with the current color, and an
	 * unknown code falls back to the text color.
	 */
	public void onClickColorPickerDialog(final int what) {
		int color = text_font_color;
		switch (what) {
		case 0:
			color = line_color;
			break;
		case 1:
			color = text_font_color;
			break;
		case 2:
			color = fill_color;
			break;
		case 3:
			color = background_color;
			break;
		}
		int dialog_theme = R.style.Dialog;
		if (app_theme.equals("white") || app_theme.equals("auto"))
			dialog_theme = R.style.DialogLight;
		new CurrencyColorSelector(this, color, app_theme, dialog_theme, new CurrencyColorSelector.OnColorSelectedListener() {
			public void onColorSelected(int color) {
				switch (what) {
				case 0:
					line_color = color;
					my_button2.setTextColor(line_color);
					break;
				case 1:
					text_font_color = color;
					my_button3.setTextColor(text_font_color);
					TextView09.setTextColor(text_font_color);
					TextView10.setTextColor(text_font_color);
					break;
				case 2:
					fill_color = color;
					my_button4.setTextColor(fill_color);
					break;
				case 3:
					// reset transparency first: its listener would overwrite the chosen color with black
					my_SeekBar.setProgress(0);
					background_color = color;
					my_button1.setTextColor(background_color);
					background.setBackgroundColor(background_color);
					my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
					// Matches progress 0; with 255 stored, RefreshActivity keeps the chosen color
					// on reopening instead of replacing it with black.
					alpha = 255;
					break;
				}
				// Every chosen color reaches the preview, because the diagram reads these fields
				// on each redraw.
				GetDiagram();
			}
		}).show();
	}
}
