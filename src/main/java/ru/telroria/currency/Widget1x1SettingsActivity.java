/*
 * Lets the user configure one home-screen currency widget and shows a live preview while they do.
 * The widget ID comes from the launching intent. Settings are read from the "widget_pref" store
 * under keys suffixed with that ID, and RefreshActivity copies them into fields and views. Seek
 * bars, checkboxes, the spinner and the colour picker then change both the fields and the preview.
 * The confirm button calls SetWidget, which writes every field back under the same suffixed keys,
 * returns RESULT_OK and redraws the widget. On the app's first start, a task activity runs first
 * and its result decides whether the screen is filled or closed.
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
import android.widget.CompoundButton;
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

public class Widget1x1SettingsActivity extends CurrencyActivity {

	/**
	 * Starts out invalid, so onCreate finishes at once unless the intent carries a real widget ID.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Holds the widget ID for both the cancelled result set in RefreshActivity and the OK result
	 * set in SetWidget.
	 */
	Intent resultValue;
	/**
	 * alpha and background_color are what SetWidget saves. widget_border starts as the square
	 * drawable and is switched by the global "widget_corners" setting.
	 */
	int alpha, background_color, widget_border = R.drawable.widget_square_border;
	ImageView image_view, image_view2;
	LinearLayout border;
	FrameLayout background;
	CoordinatorLayout rootView;
	TextView TextView01, TextView02, TextView03;
	TextView my_textView;
	Spinner my_spinner;
	Button my_button1, my_button2, my_button3;
	Context context;
	SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
	int rate_font_size, rate_font_color;
	int text_font_size, text_font_color;
	MaterialCheckBox check_box, check_box2, check_box3, check_box4, check_box5;
	/**
	 * Per-widget store. Every key in it is a name plus widgetID, so settings for several widgets
	 * live side by side.
	 */
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		sp = getSharedPreferences("widget_pref", MODE_PRIVATE);

		super.onCreate(savedInstanceState);

		// извлекаем ID конфигурируемого виджета
		Bundle extras = getIntent().getExtras();
		// With no extras, widgetID stays invalid and the check below closes the activity.
		if (extras != null) {
			widgetID = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// и проверяем его корректность
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Returns before setContentView, so none of the view fields are ever assigned in this
			// case.
			finish();
			return;
		}

		setContentView(R.layout.activity_widget1x1_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setSubtitle(getString(R.string.widhet_settings_subtitle));

		// Only a "round" value, or a missing one, switches to the round border here.
		// RefreshActivity switches back to square for "square".
		if (sp_default.getString("widget_corners", "round").equals("round"))
			widget_border = R.drawable.widget_round_border;

		context = this;

		image_view = (ImageView) findViewById(R.id.imageView1);
		image_view2 = (ImageView) findViewById(R.id.imageView2);

		TextView01 = (TextView) findViewById(R.id.TextView01);
		TextView02 = (TextView) findViewById(R.id.TextView02);
		TextView03 = (TextView) findViewById(R.id.TextView03);

		my_textView = (TextView) findViewById(R.id.textView3);

		my_button1 = (Button) findViewById(R.id.button1);
		my_button1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// Each button passes a selector to the colour picker: 2 is background, 0 is rate
				// font colour, 1 is text font colour.
				onClickColorPickerDialog(2);
			}
		});

		my_button2 = (Button) findViewById(R.id.button2);
		my_button2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				onClickColorPickerDialog(0);
			}
		});
		my_button3 = (Button) findViewById(R.id.button3);
		my_button3.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				onClickColorPickerDialog(1);
			}
		});

		my_spinner = (Spinner) findViewById(R.id.spinner1);
		my_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// The spinner's items are maps. The flag, currency and date in the preview are all
				// taken from the selected map's keys.
				image_view.setImageResource(MainActivity.GetFlag(((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString(), context));

				TextView01.setText(((Map<String, Object>) my_spinner.getSelectedItem()).get("currency").toString());
				TextView02.setText(((Map<String, Object>) my_spinner.getSelectedItem()).get("date").toString());
				// When daily dynamics are turned off globally, a settings icon replaces the arrow.
				if (sp_default.getBoolean("daily_dynamic", true))
					ShowDailyDynamic();
				else
					image_view2.setImageResource(R.drawable.ic_action_settings);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		rootView = (CoordinatorLayout) findViewById(R.id.rootLayout);
		border = (LinearLayout) findViewById(R.id.LinearLayout2);
		background = (FrameLayout) findViewById(R.id.FrameLayout3);

		my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Converts transparency percent into an alpha byte. For progress 40, 40/100 × 255
				// = 102, so alpha = 153. Progress 0 gives 255 (opaque) and 100 gives 0.
				alpha = 255 - Math.round(progress / 100.0F * 255.0F);
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + progress);
				// Moving the slider always resets the background to black with the new alpha, so
				// any colour picked earlier is lost.
				background_color = Color.argb(alpha, 0, 0, 0);
				background.setBackgroundColor(background_color);
				my_button1.setTextColor(background_color);
			}
		});

		my_SeekBar2 = (SeekBar) findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				TextView textView = (TextView) findViewById(R.id.textView6);
				textView.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + progress);

				// The progress value is used directly as the text size in scaled pixels, and is
				// saved as is.
				rate_font_size = progress;
				TextView01.setTextSize(rate_font_size);
			}
		});

		my_SeekBar3 = (SeekBar) findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The text size is shared by the date line and the dynamic value line.
				text_font_size = progress;
				TextView textView = (TextView) findViewById(R.id.textView9);
				textView.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progress);
				TextView02.setTextSize(text_font_size);
				TextView03.setTextSize(text_font_size);
			}
		});

		// On first start, the task activity runs first. RefreshActivity is deferred until
		// onActivityResult sees result code 3.
		if (CurrencyApplication.isFirstStart(this)) {
			Intent taskIntent = new Intent(CurrencyApplication.intent_action_prefix + ".task");
			taskIntent.putExtra("sel_date", "30.04.2013");
			taskIntent.putExtra("first_start", true);
			startActivityForResult(taskIntent, 1);
			// Sets the "hasShot1" flag in a separate preference file, right after the task
			// activity is launched.
			getSharedPreferences("showcase_internal", MODE_PRIVATE).edit().putBoolean("hasShot1", true).commit();
		} else
			RefreshActivity();
	}

	/**
	 * Loads saved values (or defaults) into fields, syncs every control and the preview to them,
	 * and wires the remaining listeners. It can run again from onActivityResult.
	 */
	protected void RefreshActivity() {

		// Must fill the spinner before the GUID lookup and the getSelectedItem calls below.
		MainActivity.RefreshSpinner(this,my_spinner,false);

		alpha = sp.getInt("alpha" + widgetID, 255);

		// Default sizes when nothing is saved: 16 and 8 in portrait, 14 and 6 in landscape.
		int default_rate_size = 16, default_text_size = 8;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			default_rate_size = 14;
			default_text_size = 6;
		}

		background_color = sp.getInt("background_color" + widgetID, Color.BLACK);
		// Any saved alpha below full opacity forces the background to black with that alpha. A
		// custom colour survives only while alpha is 255.
		if (alpha != 255)
			background_color = Color.argb(alpha, 0, 0, 0);

		rate_font_size = sp.getInt("rate_font_size" + widgetID, default_rate_size);
		rate_font_color = sp.getInt("rate_font_color" + widgetID, Color.WHITE);

		text_font_size = sp.getInt("text_font_size" + widgetID, default_text_size);
		text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);

		TextView01.setTextSize(rate_font_size);
		TextView01.setTextColor(rate_font_color);
		TextView02.setTextSize(text_font_size);
		TextView02.setTextColor(text_font_color);

		TextView03.setTextSize(text_font_size);

		// Selects the item whose GUID matches the saved one. When nothing matches, for example on
		// a new widget whose saved GUID is empty, the selection is left as RefreshSpinner set it.
		for (int i = 0; i < my_spinner.getAdapter().getCount(); i++)
			if (((Map<String, Object>) my_spinner.getAdapter().getItem(i)).get("GUID").toString().equals(
					sp.getString("GUID" + widgetID, ""))) {
				// setSelection later fires onItemSelected, which refreshes the currency text, date
				// and dynamic indicator.
				my_spinner.setSelection(i);
				break;
			}

		image_view.setImageResource(MainActivity.GetFlag(
						((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString(), this));

		// Inverse of the slider formula. For alpha 153, 153 × 100 / 255 = 60, so the progress is
		// 100 − 60 = 40.
		my_SeekBar.setProgress(100 - Math.round((float) alpha * 100 / 255));
		my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
		background.setBackgroundColor(background_color);

		my_SeekBar2.setProgress(rate_font_size);
		TextView textView = (TextView) findViewById(R.id.textView6);
		textView.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + my_SeekBar2.getProgress());

		my_SeekBar3.setProgress(text_font_size);
		TextView textView2 = (TextView) findViewById(R.id.textView9);
		textView2.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());

		boolean show_border = sp.getBoolean("show_border" + widgetID, true);

		check_box = (MaterialCheckBox) findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);

		if (sp_default.getString("widget_corners", "round").equals("square"))
			widget_border = R.drawable.widget_square_border;

		// The border drawable is applied only when the saved flag is set. Resource 0 clears the
		// background.
		if (show_border == true)
			border.setBackgroundResource(widget_border);
		else
			border.setBackgroundResource(0);

		check_box2 = (MaterialCheckBox) findViewById(R.id.checkBox2);
		// This box is always hidden, yet SetWidget still saves its state as "show_dynamic".
		check_box2.setVisibility(View.GONE);

		check_box5 = (MaterialCheckBox) findViewById(R.id.checkBox5);

		// Показывать ли кнопку и состояние видимости отметки Курс на завтра
		check_box3 = (MaterialCheckBox) findViewById(R.id.checkBox3);
		// The tomorrow-rate option appears only when it is enabled in the global settings. Its
		// saved state is restored only in that case.
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			check_box3.setVisibility(View.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate" + widgetID, false));
		} else
			check_box3.setVisibility(View.GONE);

		// Показать или нет кнопку и состояние видимости отметки для Корректировки
		// на курс сегодня
		check_box4 = (MaterialCheckBox) findViewById(R.id.checkBox4);
		// The today-rate correction depends on the tomorrow-rate option, so check_box4 is shown
		// only while check_box3 is checked.
		if (check_box3.isChecked()) {
			check_box4.setVisibility(View.VISIBLE);
		} else {
			check_box4.setVisibility(View.GONE);
		}

		// Установить состояние чекбокса
		if (sp_default.getBoolean("tomorrow_rate", false))
			check_box4.setChecked(sp.getBoolean("today_rate" + widgetID, false));

		// Установить состояние чекбокса
		check_box5.setChecked(sp.getBoolean("dynamic_in_values" + widgetID, false));

		// Draws the dynamic only after check_box5 has its saved state, because ShowDailyDynamic
		// picks text or arrow from that box.
		if (sp_default.getBoolean("daily_dynamic", true))
			ShowDailyDynamic();

		// создаем интент ответа
		resultValue = new Intent();
		// Attaches the widget ID so the widget host can tell which widget the result refers to.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

		// отрицательный ответ
		setResult(RESULT_CANCELED, resultValue);

		// The check-mark button is the only path that saves and returns RESULT_OK.
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabBtn);
		IconicsDrawable iconicsDrawable = new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE);
		fab.setImageDrawable(iconicsDrawable);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetWidget();
			}
		});

		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					border.setBackgroundResource(widget_border);
				} else {
					border.setBackgroundResource(0);
				}
			}
		});
		// This listener does nothing.
		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		// Скрывать чекбокс 4 для корректировки на курс сегодня
		check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					check_box4.setVisibility(View.VISIBLE);
				} else {
					check_box4.setVisibility(View.GONE);
				}
			}
		});
		// Redraws the preview immediately in the newly chosen form, value text or arrow.
		check_box5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Перерисовать дневное изменение курса валюты (в значениях или стрелкой)
				if (sp_default.getBoolean("daily_dynamic", true))
					ShowDailyDynamic();
			}
		});
		// Attaches the same background-colour handler that onCreate already set on this button.
		my_button1 = (Button) findViewById(R.id.button1);
		my_button1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				onClickColorPickerDialog(2);
			}
		});

		// цвет текста кнопок по выбранным цветам
		my_button1.setTextColor(background_color);
		// Each colour button's text shows its current colour.
		my_button2.setTextColor(rate_font_color);
		my_button3.setTextColor(text_font_color);

		// При окрашивании курса по динамике цвет курса не выбирается
		if (sp_default.getBoolean("daily_dynamic", true))
			my_button2.setEnabled(!sp_default.getBoolean("dynamic_paint_rate", false));

		setButtonsBackground();
	}

	/**
	 * Gives the three colour buttons a rounded accent-coloured background with an 8-pixel radius.
	 * One GradientDrawable instance is shared by all three.
	 */
	private void setButtonsBackground(){
		int radius = 8;
		int color = getResources().getColor(R.color.accent_color);
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setCornerRadius(radius);
		my_button1.setBackgroundDrawable(gd);
		my_button2.setBackgroundDrawable(gd);
		my_button3.setBackgroundDrawable(gd);
	}

	// Функция отображения динамики курса относительно предыдущего дня
	void ShowDailyDynamic() {
		// Если включено отображение динамики в значениях
		if (check_box5.isChecked()) {
			image_view2.setVisibility(View.GONE);
			TextView03.setVisibility(View.VISIBLE);
			String daily_dynamic = ((Map<String, Object>) my_spinner.getSelectedItem()).get("daily_dynamic").toString();
			TextView03.setText(daily_dynamic);

			int green_color = Color.GREEN;
			int red_color = Color.RED;

			// Установки цвета для обычных либо
			// инвертированных настроек и для обычных или "плавающих" валют
			if (sp_default.getBoolean("invert_dynamic_color",false) && !((Map<String, Object>) my_spinner.getSelectedItem()).get("GUID").toString().equals("R00001")) {
				green_color = Color.RED;
				red_color = Color.GREEN;
			}

			// Если курс упал - красный
			if (daily_dynamic.contains("-")) {
				TextView03.setTextColor(red_color);

				// Красим курс
				if (sp_default.getBoolean("dynamic_paint_rate",false)) {
					TextView01.setTextColor(red_color);
					// Disables the rate colour button, because dynamic painting overrides the
					// chosen rate colour.
					my_button2.setEnabled(false);
				}
			}
			// Если курс рос - зеленый
			else {
				TextView03.setTextColor(green_color);

				// Красим курс
				if (sp_default.getBoolean("dynamic_paint_rate",false)) {
					TextView01.setTextColor(green_color);
					my_button2.setEnabled(false);
				}
			}
		} else {
			image_view2.setVisibility(View.VISIBLE);
			TextView03.setVisibility(View.GONE);

			int green_arrow = R.drawable.arrow_green;
			int red_arrow = R.drawable.arrow_red;
			int green_color = Color.GREEN;
			int red_color = Color.RED;

			// Установки цвета стрелок для обычных либо
			// инвертированных настроек и для обычных или "плавающих" валют
			if (sp_default.getBoolean("invert_dynamic_color",false) && !((Map<String, Object>) my_spinner.getSelectedItem()).get("GUID").toString().equals("R00001")) {
				// In the arrow form, inversion also swaps the arrow images, not just the colours.
				green_arrow = R.drawable.arrow_red_up;
				red_arrow = R.drawable.arrow_green_down;
				green_color = Color.RED;
				red_color = Color.GREEN;
			}

			// Если курс упал то используем красную стрелку
			if (((Map<String, Object>) my_spinner.getSelectedItem()).get("daily_dynamic").toString().contains("-")) {
				image_view2.setImageResource(red_arrow);

				// Красим курс
				if (sp_default.getBoolean("dynamic_paint_rate",false)) {
					TextView01.setTextColor(red_color);
					my_button2.setEnabled(false);
				}
			} else {
				image_view2.setImageResource(green_arrow);

				// Красим курс
				if (sp_default.getBoolean("dynamic_paint_rate",false)) {
					TextView01.setTextColor(green_color);
					my_button2.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Saves the preview state for this widget, reports success and redraws the widget. It relies
	 * on a spinner item being selected, since every key is read from that item's map.
	 */
	protected void SetWidget() {
		final String bank_id = ((Map<String, Object>) my_spinner.getSelectedItem()).get("bank_id").toString();
		final String GUID = ((Map<String, Object>) my_spinner.getSelectedItem()).get("GUID").toString();
		final String char_code = ((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString();
		final String nominal = ((Map<String, Object>) my_spinner.getSelectedItem()).get("nominal").toString();
		final String name = ((Map<String, Object>) my_spinner.getSelectedItem()).get("name").toString();

		// получаем экземпляр SharedPreferences для редактирования
		SharedPreferences sp = this.getSharedPreferences("widget_pref", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putString("bank_id" + widgetID,bank_id);
		edit.putString("GUID" + widgetID,GUID);
		edit.putString("nominal" + widgetID,nominal);
		edit.putString("char_code" + widgetID,char_code);
		edit.putString("name" + widgetID,name);

		edit.putInt("alpha" + widgetID,alpha);
		edit.putInt("background_color" + widgetID,background_color);
		// Also saves the spinner position next to the GUID.
		edit.putInt("position" + widgetID,my_spinner.getSelectedItemPosition());

		edit.putInt("rate_font_size" + widgetID,rate_font_size);
		edit.putInt("rate_font_color" + widgetID,rate_font_color);
		edit.putInt("text_font_size" + widgetID,text_font_size);
		edit.putInt("text_font_color" + widgetID,text_font_color);

		edit.putBoolean("show_border" + widgetID,check_box.isChecked());
		edit.putBoolean("show_dynamic" + widgetID,check_box2.isChecked());
		edit.putBoolean("tomorrow_rate" + widgetID,check_box3.isChecked());
		edit.putBoolean("today_rate" + widgetID,check_box4.isChecked());
		edit.putBoolean("dynamic_in_values" + widgetID,check_box5.isChecked());

		// commit writes synchronously, so updateWidget below reads the new values rather than the
		// old ones.
		edit.commit();

		// положительный ответ
		setResult(RESULT_OK, resultValue);

		UpdateWidget(sp);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Lets the shared handler process the result before this activity decides to continue.
		CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);

		// Result code 3 from the first-start task fills the screen. Any other code closes the
		// configuration, leaving the cancelled result in place.
		if (resultCode == 3)
			RefreshActivity();
		else
			finish();
	}

	public void UpdateWidget(SharedPreferences sp) {
		CurrencyWidget1x1.updateWidget(this, AppWidgetManager.getInstance(this), sp, widgetID);
	}

	public void onClickColorPickerDialog(final int what) {

		// Text colour is also the starting colour for any selector other than 0, 1 or 2. For such
		// selectors the callback below changes nothing.
		int initial_color = text_font_color;
		if (what == 0)
			initial_color = rate_font_color;
		else if (what == 1)
			initial_color = text_font_color;
		else if (what == 2)
			initial_color = background_color;

		int style;

		// The "white" and "auto" themes use the light dialog style. Every other theme value uses
		// the dark one.
		if (app_theme.equals("white") || app_theme.equals("auto"))
			style = R.style.DialogLight;
		else
			style = R.style.Dialog;

		new CurrencyColorSelector(this, initial_color, app_theme, style, new CurrencyColorSelector.OnColorSelectedListener() {
				@Override
				public void onColorSelected(int color) {
					if (what == 0) {
						rate_font_color = color;
						my_button2.setTextColor(rate_font_color);
						TextView01.setTextColor(rate_font_color);
					} else if (what == 1) {
						text_font_color = color;
						my_button3.setTextColor(text_font_color);
						TextView02.setTextColor(text_font_color);
						TextView03.setTextColor(text_font_color);
					} else if (what == 2) {
						// Must come before background_color is assigned. If the progress changes,
						// the slider listener sets a black background, which the lines below then
						// overwrite with the chosen colour.
						my_SeekBar.setProgress(0);
						background_color = color;
						my_button1.setTextColor(background_color);
						background.setBackgroundColor(background_color);

						my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": 0");
						// Set explicitly because setProgress does not fire the listener when the
						// progress is already 0. This keeps the chosen colour fully opaque, which
						// RefreshActivity needs in order to keep it.
						alpha = 255;
					}
				}
			}
		).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
}
