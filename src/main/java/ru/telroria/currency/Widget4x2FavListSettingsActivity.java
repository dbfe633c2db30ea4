/*
 * Configuration screen for one placed 4x2 favourites-list widget: it edits the widget's background
 * transparency or colour, the font sizes and colours for rates and texts, and whether a border is
 * shown. The widget ID arrives in the launching intent, and every setting is stored in the
 * "widget_pref" preferences under a key ending in that ID. Controls write into fields, and the
 * preview list re-reads the static font fields through ListViewBinder whenever the adapter is
 * notified. The check button saves all the fields, returns RESULT_OK, asks the widget to redraw
 * and closes. On a first start a task activity runs first, and the screen is filled only if that
 * activity returns result code 3.
 */
package ru.telroria.currency;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class Widget4x2FavListSettingsActivity extends CurrencyActivity
{
	LinearLayout border;
	FrameLayout background;
	CoordinatorLayout rootView;
	TextView my_textView, TextView09, TextView10;
	SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
	Button my_button1, my_button2, my_button3;
	MaterialCheckBox check_box;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the intent carries an ID, and onCreate closes the screen
	 * in that case.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Square border by default; onCreate switches to the round drawable when the "widget_corners"
	 * preference is "round".
	 */
	int alpha, background_color, widget_border = R.drawable.widget_square_border;
	/**
	 * Static so the static ListViewBinder can read them while it styles preview rows; every
	 * instance of this activity shares these values.
	 */
	static int rate_font_size, rate_font_color, text_font_size, text_font_color;
	SharedPreferences sp;
	/**
	 * Carries the widget ID back to the host, first with RESULT_CANCELED and then with RESULT_OK
	 * once the settings are saved.
	 */
	Intent resultValue;
	SimpleAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Per-widget settings store, opened before the superclass setup runs.
		sp = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);

		// A missing preference counts as "round"; any other value keeps the square border.
		String widget_corners = sp_default.getString("widget_corners", "round");
		if(widget_corners.equals("round"))
			widget_border = R.drawable.widget_round_border;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A missing ID defaults to INVALID_APPWIDGET_ID, so the check below finishes the
			// activity.
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
			return;
		}

		setContentView(R.layout.activity_widget4x2_favlist_settings);

		Toolbar toolbar =  findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setSubtitle(getString(R.string.widhet_settings_subtitle));

		my_textView = findViewById(R.id.textView3);
		TextView09 = findViewById(R.id.TextView09);
		TextView10 = findViewById(R.id.TextView10);
		rootView = findViewById(R.id.rootLayout);
		border = findViewById(R.id.LinearLayout2);
		background = findViewById(R.id.FrameLayout3);
		my_button1 = findViewById(R.id.button1);
		my_button1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(2);
			}
		});

		my_button2 = findViewById(R.id.button2);
		my_button2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(0);
			}
		});

		my_button3 = findViewById(R.id.button3);
		my_button3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(1);
			}
		});


		my_SeekBar = findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				// Maps transparency percent to alpha: 0 gives 255 (opaque), 100 gives 0, and 40
				// gives 255 - round(0.4*255) = 255 - 102 = 153. The background then becomes black
				// at that alpha, replacing any colour picked earlier.
				alpha = 255 - Math.round((progress/100f)*255f);
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + progress);
				background_color = Color.argb(alpha, 0, 0, 0);
				background.setBackgroundColor(background_color);
				// Button text shows the current background colour as a swatch.
				my_button1.setTextColor(background_color);
			}
			@Override
			public void onStartTrackingTouch (SeekBar arg0) {}
			@Override
			public void onStopTrackingTouch (SeekBar arg0) {}});

		my_SeekBar2 = findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				TextView myTextView = findViewById(R.id.textView6);
				myTextView.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + progress);
				rate_font_size = progress;
				// The binder reads rate_font_size when the adapter is notified, so the preview
				// picks up the new size.
				RefreshList();
			}
			@Override
			public void onStartTrackingTouch (SeekBar arg0) {}
			@Override
			public void onStopTrackingTouch (SeekBar arg0) {}});

		my_SeekBar3 = findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				text_font_size = progress;
				TextView myTextView = findViewById(R.id.textView9);
				myTextView.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progress);
				RefreshList();
			}
			@Override
			public void onStartTrackingTouch (SeekBar arg0) {}
			@Override
			public void onStopTrackingTouch (SeekBar arg0) {}});


		// On a first start the screen is filled later, from onActivityResult, after the task
		// activity returns under request code 1.
		boolean isFirstStart = CurrencyApplication.isFirstStart(this);
		if(isFirstStart)
		{
			Intent intent = new Intent(CurrencyApplication.intent_action_prefix+".task");
			intent.putExtra("sel_date", "30.04.2013");
			intent.putExtra("first_start", true);
			startActivityForResult(intent, 1);

			SharedPreferences sp_internal = getSharedPreferences("showcase_internal", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp_internal.edit();
			// commit() writes synchronously, so the flag is stored before the task activity runs.
			editor.putBoolean("hasShot1", true).commit();
		}
		else RefreshActivity();

	}

	protected void RefreshActivity()
	{
		alpha = sp.getInt("alpha" + widgetID, 255);
		// Converts the pixel dimension back to a unitless size: a 16dp dimension at density 2
		// gives 32px / 2 = 16, which setTextSize then treats as sp.
		int default_text_font_size = (int)(getResources().getDimension(R.dimen.font_size_name_currency) / getResources().getDisplayMetrics().density);

		background_color = sp.getInt("background_color" + widgetID, Color.BLACK);
		// A stored colour is used only when alpha is 255; any other alpha means the user chose
		// transparency, so the background is rebuilt as black at that alpha.
		if(alpha != 255) background_color = Color.argb(alpha, 0, 0, 0);
		rate_font_size = sp.getInt("rate_font_size" + widgetID, 18);
		rate_font_color = sp.getInt("rate_font_color" + widgetID, Color.WHITE);
		text_font_size = sp.getInt("text_font_size" + widgetID, default_text_font_size);
		text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);

		TextView09.setTextColor(text_font_color);
		TextView10.setTextColor(text_font_color);

		// Inverse of the slider mapping: alpha 153 gives round(153*100/255) = 60, so the progress
		// is 40.
		my_SeekBar.setProgress(100 - Math.round(alpha*100f/255f));
		my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
		background.setBackgroundColor(background_color);
		// Setting progress can fire the slider listener, which calls RefreshList before the
		// adapter exists; RefreshList checks for null for this reason.
		my_SeekBar2.setProgress(rate_font_size);
		TextView myTextView = (TextView) findViewById(R.id.textView6);
		myTextView.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + my_SeekBar2.getProgress());
		my_SeekBar3.setProgress(text_font_size);
		myTextView = (TextView) findViewById(R.id.textView9);
		myTextView.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());

		// Border is shown by default for a widget that has no saved setting.
		boolean show_border = sp.getBoolean("show_border" + widgetID, true);
		check_box = findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		if(show_border)
			border.setBackgroundResource(widget_border);
		else border.setBackgroundResource(0);

		TextView10.setText(getResources().getString(R.string.title_today));

		Calendar c = Calendar.getInstance();
		String date_text;
		// With tomorrow's rate enabled, the date, the "tomorrow" label and the weekday all refer
		// to the next day; otherwise they refer to today.
		boolean is_tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
		if(is_tomorrow_rate)
		{
			date_text = DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy");
		}
		else
		{
			date_text = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
		}

		if (is_tomorrow_rate)
		{
			TextView09.setText(getResources().getString(R.string.title_tomorrow));

			c.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1L));
		}
		String day_of_week = ", " + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
		// Shows the date as "dd.MM.yyyy, <weekday>" in the device locale.
		TextView10.setText(date_text + day_of_week);
		if (is_tomorrow_rate)
		{
			TextView10.setText(date_text + day_of_week);
		}

		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Cancelled is the default result, so leaving without pressing the check button cancels
		// the widget's configuration.
		setResult(RESULT_CANCELED, resultValue);

		FloatingActionButton fabBtn = findViewById(R.id.fabBtn);
		IconicsDrawable mIcon = new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE);
		fabBtn.setImageDrawable(mIcon);
		fabBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SetWidgwt();
			}
		});

		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked) border.setBackgroundResource(widget_border);
				else border.setBackgroundResource(0);
			}
		});


		my_button1.setTextColor(background_color);
		my_button2.setTextColor(rate_font_color);
		my_button3.setTextColor(text_font_color);

		// When daily dynamics are on and rates are coloured by their dynamics, the rate colour
		// button is disabled.
		boolean dynamic_cb = sp_default.getBoolean("daily_dynamic", true);
		if(dynamic_cb)
		{
			boolean dynamic_paint_rate = sp_default.getBoolean("dynamic_paint_rate",false);
			my_button2.setEnabled(!dynamic_paint_rate);
		}

		ListView listView1 = findViewById(R.id.listView1);
		RefreshFavoriteListView(this, listView1);
		// The cast holds because RefreshFavoriteListView always installs a SimpleAdapter; the
		// binder must be set here, before any rows are styled.
		adapter = ((SimpleAdapter)listView1.getAdapter());
		adapter.setViewBinder(new ListViewBinder());

		setButtonsBackground();

	}

	private void setButtonsBackground(){
		int app_accent_color = getResources().getColor((R.color.accent_color));

		// One rounded accent-coloured shape, 8 px radius, shared as the background of all three
		// colour buttons.
		GradientDrawable shape =  new GradientDrawable();
		shape.setColor(app_accent_color);
		shape.setCornerRadius(8);

		my_button1.setBackgroundDrawable(shape);
		my_button2.setBackgroundDrawable(shape);
		my_button3.setBackgroundDrawable(shape);

		boolean dynamic_cb = sp_default.getBoolean("daily_dynamic", true);
		if(dynamic_cb)
		{
			boolean dynamic_paint_rate = sp_default.getBoolean("dynamic_paint_rate",false);
			my_button2.setEnabled(!dynamic_paint_rate);
		}
	}

	void RefreshFavoriteListView(Context context, ListView listView1)
	{
		// "default" resolves to the application's default language before the query is built.
		String lang = sp_default.getString("app_language", "default");
		if(lang.equals("default")) lang = CurrencyApplication.default_lang;
		String sql_query = MainActivity.sqlQuery(lang, context, true);
		// Narrows the general currency query to favourites joined by GUID, in the user's sort
		// order.
		sql_query += "inner join favorite_currency as FC on FC.GUID=DC.GUID ";
		sql_query += "order by FC.sort_order";
		DatabaseAdapter dbAdapter = new DatabaseAdapter(context);
		dbAdapter.openRead();
		dbAdapter.BeginTransaction();

		// The read runs inside a transaction that is marked successful and then ended.
		Cursor cursor = dbAdapter.RawQuery(sql_query, null);// get data from table in DB
		ArrayList<Map<String, Object>> data = MainActivity.GetArrayForAdapter(cursor, context, false);
		cursor.close();

		dbAdapter.SetTransactionSuccessful();
		dbAdapter.EndTransaction();


		// Массив имен атрибутов
		String[] from = new String[] { "name_shown_currency",// text to the first row of the currency
		"currency",// text to the second line of currency
		"image",
				"name",
				"real_date",
				"image_dd", // D/D flag image
				"daily_dynamic",
				"image_favorite",
				"image_diagram",
				"image_cb",
				"space"}; // text to the third row of currency
		// Массив ID View-компонентов, в которые будут вставлять данные
		int[] to = new int[] {R.id.nameShown, R.id.currencyRate, R.id.flag, R.id.currencyName, R.id.realDate, R.id.dailyDynamicIcon, R.id.dailyDynamic, R.id.favoriteIcon, R.id.diagramIcon, R.id.bankIcon, R.id.textView5};

		SimpleAdapter sAdapter;
		// Picks the row layout with the daily-dynamics column only when that preference is on,
		// which is the default.
		int layot = sp_default.getBoolean("daily_dynamic", true) ? R.layout.list_item_general_activity_dd : R.layout.list_item_general_activity;

		// An empty favourites list is replaced by one message row in the plain layout, so the
		// preview is never blank.
		if(data.size() == 0)
		{
			String s1 = context.getResources().getString(R.string.title_favorites_list_is_empty);
			String s2 = context.getResources().getString(R.string.title_add_currency_to_favorites);
			data = MainActivity.addEmptyItemToList(s1, s2);
			sAdapter = new SimpleAdapter(context, data, R.layout.list_item_general_activity, from, to);
		}
		else sAdapter = new SimpleAdapter(context, data, layot, from, to);
		// The from and to arrays pair by index (eleven keys to eleven views), so a key added to
		// one needs its view added to the other.
		listView1.setAdapter(sAdapter);
	}

	void RefreshList()
	{
		// adapter is null until RefreshActivity assigns it; without this check, early slider
		// callbacks would throw.
		if(adapter != null) adapter.notifyDataSetChanged();
	}

	protected void SetWidgwt()
	{
		// Same preferences file as the field sp; each key gets the widget ID as a suffix so
		// several widgets keep separate settings.
		SharedPreferences sp = getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt("alpha" + widgetID, alpha);
		editor.putInt("background_color" + widgetID, background_color);
		editor.putInt("rate_font_size" + widgetID, rate_font_size);
		editor.putInt("rate_font_color" + widgetID, rate_font_color);
		editor.putInt("text_font_size" + widgetID, text_font_size);
		editor.putInt("text_font_color" + widgetID, text_font_color);

		boolean show_border = check_box.isChecked();
		editor.putBoolean("show_border" + widgetID, show_border);
		// commit() is synchronous, so UpdateWidget below reads the values just written.
		editor.commit();

		setResult(RESULT_OK, resultValue);

		// обновляем настройки
		UpdateWidget(sp);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 3 fills the screen; any other result, including a cancel, closes it.
		CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
		if(resultCode == 3)
			RefreshActivity();
		else finish();
	}

	/**
	 * Returning true from the item handler marks every selection as handled, so no superclass menu
	 * handling runs.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) { return true; }
	@Override public boolean onOptionsItemSelected(MenuItem item) { return true; }

	/**
	 * Returns false in every case, so SimpleAdapter still binds each value's text or image; this
	 * only styles the view or hides it first.
	 */
	public static class ListViewBinder implements SimpleAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			if(view.getId() == R.id.favoriteIcon || view.getId() == R.id.diagramIcon)
			{
				ImageView imageView = (ImageView) view;
				// Favourite and chart icons are hidden, because the widget rows do not show them.
				imageView.setVisibility(View.GONE);
			}
			else if(view.getId() == R.id.nameShown || view.getId() == R.id.currencyRate)
			{
				TextView textView = (TextView)view;
				// Rate size is in sp, the default unit of setTextSize(float).
				textView.setTextSize(rate_font_size);
				textView.setTextColor(rate_font_color);
			}
			else if(view.getId() == R.id.currencyName || view.getId() == R.id.dailyDynamic || view.getId() == R.id.realDate)
			{
				TextView textView = (TextView)view;
				textView.setTextSize(text_font_size);
				textView.setTextColor(text_font_color);
			}
			else return false;

			return false;
		}
	}

	public void UpdateWidget(SharedPreferences sp)
	{
		CurrencyWidget4x2FavList.updateWidget(this, AppWidgetManager.getInstance(this), sp, widgetID);
	}


	// show color picker
	public void onClickColorPickerDialog(int what)
	{
		int selected_color = text_font_color;
		if(what == 0) selected_color = rate_font_color;
		else if(what == 1) selected_color = text_font_color;
		else if(what == 2) selected_color = background_color;
		int style = R.style.Dialog;
		// "white" and "auto" themes get the light dialog style; every other theme gets the dark
		// one.
		if(app_theme.equals("white") || app_theme.equals("auto")) style = R.style.DialogLight;
		new CurrencyColorSelector(this, selected_color, app_theme, style, new CurrencyColorSelector.OnColorSelectedListener()
		{
			@Override
			public void onColorSelected(int color)
			{
				if(what == 0) // rate_font_color
				{
					rate_font_color = color;
					my_button2.setTextColor(rate_font_color);
				}
				else if(what == 1)
				{
					text_font_color = color;
					my_button3.setTextColor(text_font_color);
					TextView09.setTextColor(text_font_color);
					TextView10.setTextColor(text_font_color);
				}
				else if(what == 2) // background_color
				{
					// Progress is reset before the colour is stored, because the slider listener
					// can fire here and set the background to opaque black. Setting alpha to 255
					// afterwards makes RefreshActivity use the saved colour instead of rebuilding
					// a black one.
					my_SeekBar.setProgress(0);
					background_color = color;
					my_button1.setTextColor(background_color);
					background.setBackgroundColor(background_color);
					my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + 0);
					alpha = 255;
				}
				RefreshList();
			}
		}).show();
	}
}
