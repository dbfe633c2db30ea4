/*
 * Lets the user configure one home-screen widget instance that shows two currency rates, with a
 * live preview and per-widget look settings. onCreate reads the widget ID and wires listeners,
 * then either runs a first-start task activity or fills the preview directly through
 * RefreshActivity. RefreshActivity loads every setting from the "widget_pref" file under keys
 * suffixed with the widget ID and mirrors them into the views. The spinner, seek bar, check box
 * and colour-dialog listeners edit the fields in place. The check button's SetWidgwt writes the
 * fields back under the same keys, redraws the widget and closes the screen.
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

public class Widget2x1SettingsActivity extends CurrencyActivity {
	Button my_button1,my_button2,my_button3;
	/**
	 * widgetID stays INVALID_APPWIDGET_ID until an intent extra replaces it. alpha is background
	 * opacity from 0 (clear) to 255 (opaque), and background_color is the preview and widget
	 * background colour as ARGB.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID, alpha, background_color;
	FrameLayout background;
	SeekBar my_SeekBar,my_SeekBar2,my_SeekBar3;
	CoordinatorLayout rootView;
	Context context;
	int rate_font_size, rate_font_color, text_font_size, text_font_color;
	Spinner my_spinner, my_spinner2;
	ImageView image_view, image_view2;
	TextView TextView01,TextView02,TextView03,my_textView;
	Intent resultValue;
	SharedPreferences sp;
	LinearLayout border;
	MaterialCheckBox check_box,check_box2,check_box3,check_box4;
	/**
	 * Drawable used for the border frame when the border check box is on; onCreate and
	 * RefreshActivity switch it from the corner-style preference.
	 */
	int widget_border=R.drawable.widget_square_border;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Same file that SetWidgwt reopens by name, so values read here are the ones it saved
		// earlier for this widget.
		sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// The field starts at INVALID_APPWIDGET_ID, so a launch with no extras also ends here.
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		setContentView(R.layout.activity_widget2x1_settings);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.setSubtitle(getString(R.string.widhet_settings_subtitle));
		// Only switches to the round drawable here; RefreshActivity switches back to square, so
		// both preference values are covered on every refresh.
		if (sp_default.getString("widget_corners", "round").equals("round")) {
			widget_border = R.drawable.widget_round_border;
		}
		// Kept so the anonymous listeners below can pass a Context to GetFlag.
		context = this;
		my_spinner = findViewById(R.id.spinner1);
		my_spinner2 = findViewById(R.id.spinner2);
		image_view = findViewById(R.id.imageView1);
		image_view2 = findViewById(R.id.imageView2);
		TextView01 = findViewById(R.id.TextView01);
		TextView02 = findViewById(R.id.TextView02);
		TextView03 = findViewById(R.id.TextView03);
		my_textView = findViewById(R.id.textView3);
		my_button1 = findViewById(R.id.button1);
		// Button 1 edits the background (mode 2), button 2 the rate colour (mode 0), button 3 the
		// text colour (mode 1); see onClickColorPickerDialog.
		my_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(2);
			}
		});
		my_button2 = findViewById(R.id.button2);
		my_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(0);
			}
		});
		my_button3 = findViewById(R.id.button3);
		my_button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickColorPickerDialog(1);
			}
		});
		my_spinner = findViewById(R.id.spinner1);
		my_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            	// Each spinner item is a Map read by key: char_code picks the flag, currency fills
            	// the rate line, date fills the shared date line.
            	image_view.setImageResource(MainActivity.GetFlag(((Map) my_spinner.getSelectedItem()).get("char_code").toString(), context));
            	TextView01.setText(((Map) my_spinner.getSelectedItem()).get("currency").toString());
            	TextView03.setText(((Map) my_spinner.getSelectedItem()).get("date").toString());

                // With both dynamic preferences on, the rate text is tinted by the sign of its
                // daily change instead of the chosen rate colour. Example: a daily_dynamic of
                // "-0.42" contains "-", so it gets color_down, red by default.
                if (sp_default.getBoolean("daily_dynamic", true) && sp_default.getBoolean("dynamic_paint_rate", false)) {

                    int color_top=Color.GREEN;
                    int color_down=Color.RED;
                    if (sp_default.getBoolean("invert_dynamic_color", false)) {
                        color_down=Color.GREEN;
                        color_top=Color.RED;
                    }
                    // This one GUID keeps the default green/red mapping even when the invert
                    // preference is set.
                    if (((Map) my_spinner.getSelectedItem()).get("GUID").toString().equals("R00001")) {
                        color_top=Color.GREEN;
                        color_down=Color.RED;
                    }
                    if (((Map) my_spinner.getSelectedItem()).get("daily_dynamic").toString().contains("-"))
                        TextView01.setTextColor(color_down);
                    else
                        TextView01.setTextColor(color_top);
                    // The rate colour comes from the dynamics here, so the rate colour button is
                    // switched off to match RefreshActivity.
                    my_button2.setEnabled(false);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
		my_spinner2 = findViewById(R.id.spinner2);
		my_spinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            	image_view2.setImageResource(MainActivity.GetFlag(((Map) my_spinner2.getSelectedItem()).get("char_code").toString(), context));
            	TextView02.setText(((Map) my_spinner2.getSelectedItem()).get("currency").toString());
            	// The date line is shared, so it shows the date of whichever spinner changed last.
            	TextView03.setText(((Map) my_spinner2.getSelectedItem()).get("date").toString());
                if (sp_default.getBoolean("daily_dynamic", true) && sp_default.getBoolean("dynamic_paint_rate", false)) {
                    int color_top=Color.GREEN;
                    int color_down=Color.RED;
                    if (sp_default.getBoolean("invert_dynamic_color", false)) {
                        color_down=Color.GREEN;
                        color_top=Color.RED;
                    }
                    if (((Map) my_spinner2.getSelectedItem()).get("GUID").toString().equals("R00001")) {
                        color_top=Color.GREEN;
                        color_down=Color.RED;
                    }
                    if (((Map) my_spinner2.getSelectedItem()).get("daily_dynamic").toString().contains("-"))
                        TextView02.setTextColor(color_down);
                    else
                        TextView02.setTextColor(color_top);
                    my_button2.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
		rootView = findViewById(R.id.rootLayout);
		border = findViewById(R.id.LinearLayout2);
		background = findViewById(R.id.FrameLayout3);
		my_textView = findViewById(R.id.textView3);
		my_SeekBar = findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Maps progress 0..100 (percent transparency) to alpha 255..0. Example: progress
            	// 40 gives 40/100*255 = 102, so alpha = 255-102 = 153.
            	alpha =255-Math.round(progress / 100.0F * 255.0F);
            	my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": "+progress);
            	// Any seek-bar move replaces the background with black at that opacity and drops a
            	// colour picked in the dialog; RefreshActivity relies on this when alpha is not
            	// 255.
            	background_color=Color.argb(alpha, 0, 0, 0);
                background.setBackgroundColor(background_color);
                // Button 1's text colour previews the current background colour.
                my_button1.setTextColor(background_color);
            }
        });

		my_SeekBar2 = findViewById(R.id.seekBar2);
		my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	TextView textView = findViewById(R.id.textView6);
                textView.setText(getResources().getString(R.string.widget_settings_rate_font_size)+": "+progress);
                // Progress is used directly as a text size in scaled pixels, and both rate lines
                // share one size.
                rate_font_size=progress;
                TextView01.setTextSize(rate_font_size);
                TextView02.setTextSize(rate_font_size);
            }
        });
		my_SeekBar3 = findViewById(R.id.seekBar3);
		my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	text_font_size=progress;
            	TextView textView = findViewById(R.id.textView9);
                textView.setText(getResources().getString(R.string.widget_settings_text_font_size)+": "+progress);
                TextView03.setTextSize(text_font_size);
            }

        });

		// On first start the preview is not filled here. A task activity runs with request code 1,
		// and onActivityResult then calls RefreshActivity or closes the screen.
		if(CurrencyApplication.isFirstStart(this)){
			Intent i = new Intent( CurrencyApplication.intent_action_prefix + ".task");
			i.putExtra("sel_date", "30.04.2013");
			i.putExtra("first_start",true);
			startActivityForResult(i, 1);
			getSharedPreferences("showcase_internal", Context.MODE_PRIVATE)
					.edit().putBoolean("hasShot1" , true).commit();
		}else RefreshActivity();
	}

	/**
	 * Fills both spinners, loads this widget's saved settings with orientation-dependent font
	 * defaults, and pushes them into the preview, seek bars and check boxes. It also sets the
	 * cancel result and attaches the remaining listeners. It can run from onCreate or from
	 * onActivityResult.
	 */
	protected void RefreshActivity() {
		MainActivity.RefreshSpinner(this, my_spinner, false);
		MainActivity.RefreshSpinner(this, my_spinner2, false);
		alpha = sp.getInt("alpha" + widgetID, 255);
		int rate_font_size_def,text_font_size_def;
		// Defaults apply only when nothing is saved for this widget yet: sizes 18/8 in landscape
		// and 20/10 otherwise.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rate_font_size_def=18;
			text_font_size_def=8;
		}else{
		    rate_font_size_def=20;
		    text_font_size_def=10;
        }
		background_color = sp.getInt("background_color"+ widgetID, Color.BLACK);
		// An alpha below 255 means the background came from the seek bar, so it is rebuilt as
		// black at that opacity. At 255 the stored colour, possibly picked in the dialog, is kept
		// as is.
		if (alpha != 255) background_color = Color.argb(alpha, 0, 0, 0);
		rate_font_size = sp.getInt("rate_font_size" + widgetID, rate_font_size_def);
		rate_font_color = sp.getInt("rate_font_color" + widgetID, Color.WHITE);
		text_font_size = sp.getInt("text_font_size" + widgetID, text_font_size_def);
		text_font_color = sp.getInt("text_font_color" + widgetID, Color.WHITE);

		TextView01.setTextSize(rate_font_size);
		TextView01.setTextColor(rate_font_color);

		TextView02.setTextSize(rate_font_size);
		TextView02.setTextColor(rate_font_color);

		TextView03.setTextSize(text_font_size);
		TextView03.setTextColor(text_font_color);

		// Selects the item whose GUID matches the saved one. If none matches, including a widget
		// with nothing saved (empty-string default), the spinner keeps the selection
		// RefreshSpinner left.
		for(int i=0; i<my_spinner.getAdapter().getCount(); i++){
			if (((Map) my_spinner.getAdapter().getItem(i)).get("GUID").toString().equals(sp.getString("GUID"+widgetID, ""))){
				my_spinner.setSelection(i);
				break;
			}
		}
		for(int i=0; i<my_spinner2.getAdapter().getCount(); i++){
			if (((Map) my_spinner2.getAdapter().getItem(i)).get("GUID").toString().equals(sp.getString("GUID_two"+widgetID, ""))){
				my_spinner2.setSelection(i);
				break;
			}
		}
		// Flags are set directly from the current selections so the preview shows them even if no
		// selection change is reported.
		image_view.setImageResource(MainActivity.GetFlag(((Map) my_spinner.getSelectedItem()).get("char_code").toString(), this));
		image_view2.setImageResource(MainActivity.GetFlag(((Map) my_spinner2.getSelectedItem()).get("char_code").toString(), this));

		// The float keeps the division from truncating. Example: alpha 130 gives 13000/255 =
		// 50.98, rounded to 51, so progress is 49. Integer division would give 50 and progress 50.
		// Alpha 153 round-trips to progress 40 (see the listener).
		float float_alpha=alpha;
		my_SeekBar.setProgress(100-Math.round(float_alpha * 100 / 255));
		my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": "+ my_SeekBar.getProgress());
		background.setBackgroundColor(background_color);

		my_SeekBar2.setProgress(rate_font_size);
		TextView names_text = findViewById(R.id.textView6);
		names_text.setText(getResources().getString(R.string.widget_settings_rate_font_size)+": "+ my_SeekBar2.getProgress());
		my_SeekBar3.setProgress(text_font_size);
		names_text = findViewById(R.id.textView9);
		names_text.setText(getResources().getString(R.string.widget_settings_text_font_size)+": "+ my_SeekBar3.getProgress());
		boolean is_checked = sp.getBoolean("show_border" + widgetID, true);
		check_box = findViewById(R.id.checkBox1);
		check_box.setChecked(is_checked);
		
		// Resets to square when that style is chosen, so a drawable set to round by onCreate is
		// corrected on every refresh.
		if (sp_default.getString("widget_corners", "round").equals("square")) widget_border = R.drawable.widget_square_border;
		if (is_checked) {
			border.setBackgroundResource(widget_border);
		} else {
			border.setBackgroundResource(0);
		}

		check_box2 = findViewById(R.id.checkBox2);
		// This box is never shown, but SetWidgwt still saves its checked state as show_dynamic.
		check_box2.setVisibility(View.GONE);

		check_box3 = findViewById(R.id.checkBox3);
		// The tomorrow-rate option is offered, and its saved value loaded, only when the app-wide
		// tomorrow_rate preference is on.
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			check_box3.setVisibility(View.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate" + widgetID, false));
		}
		else
			check_box3.setVisibility(View.GONE);

		check_box4= findViewById(R.id.checkBox4);
		// The today-rate box is shown only while the tomorrow-rate box is checked; the listener on
		// check_box3 keeps this in step.
		if (check_box3.isChecked())
			check_box4.setVisibility(View.VISIBLE);
		else
			check_box4.setVisibility(View.GONE);
		if (sp_default.getBoolean("tomorrow_rate", false)) check_box4.setChecked(sp.getBoolean("today_rate" + widgetID, false));

		// Per the app-widget configuration convention, RESULT_CANCELED with the widget ID tells
		// the host to drop the new widget if the user leaves without saving. SetWidgwt replaces it
		// with RESULT_OK.
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_CANCELED, resultValue);

		FloatingActionButton fab = findViewById(R.id.fabBtn);
		fab.setImageDrawable(new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SetWidgwt();
			}
		});

		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    border.setBackgroundResource(widget_border);
                } else {
                    border.setBackgroundResource(0);
                }
            }
        });
		
		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
		
		check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked){
            		check_box4.setVisibility(View.VISIBLE);
            	}
            	else {
            		check_box4.setVisibility(View.GONE);
            	}
             }
        });

		my_button1.setTextColor(background_color);
		my_button2.setTextColor(rate_font_color);
		my_button3.setTextColor(text_font_color);
		// When daily dynamics are on, the rate colour button is usable only if rate tinting is
		// off. When they are off, its enabled state is left unchanged.
		if (sp_default.getBoolean("daily_dynamic", true)) my_button2.setEnabled(!sp_default.getBoolean("dynamic_paint_rate", false));

		setButtonsBackground();
	}

	/**
	 * Gives the three colour buttons an accent-coloured fill with an 8-pixel corner radius. One
	 * drawable instance is shared, so a change to it shows on all three.
	 */
	private void setButtonsBackground(){
		int colorResource = getResources().getColor(R.color.accent_color);
		GradientDrawable buttonGradientDrawable = new GradientDrawable();
		buttonGradientDrawable.setColor(colorResource);
		buttonGradientDrawable.setCornerRadius(8);
		my_button1.setBackgroundDrawable(buttonGradientDrawable);
		my_button2.setBackgroundDrawable(buttonGradientDrawable);
		my_button3.setBackgroundDrawable(buttonGradientDrawable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every menu item as handled without acting on it.
		return true;
	}

	/**
	 * Saves both spinner selections and all look settings under keys suffixed with widgetID, so
	 * several widget instances keep separate settings. It then sets RESULT_OK, redraws the widget
	 * and finishes. The spinners must have selected items, because each lookup casts the selection
	 * to Map.
	 */
	protected void SetWidgwt() {
		final String bank_id = ((Map) my_spinner.getSelectedItem()).get("bank_id").toString();
		final String GUID = ((Map) my_spinner.getSelectedItem()).get("GUID").toString();
		final String char_code = ((Map) my_spinner.getSelectedItem()).get("char_code").toString();
		final String nominal = ((Map) my_spinner.getSelectedItem()).get("nominal").toString();
		final String name = ((Map) my_spinner.getSelectedItem()).get("name").toString();
		final String bank_id_two = ((Map) my_spinner2.getSelectedItem()).get("bank_id").toString();
		final String GUID_two = ((Map) my_spinner2.getSelectedItem()).get("GUID").toString();
		final String char_code_two = ((Map) my_spinner2.getSelectedItem()).get("char_code").toString();
		final String nominal_two = ((Map) my_spinner2.getSelectedItem()).get("nominal").toString();
		final String name_two = ((Map) my_spinner2.getSelectedItem()).get("name").toString();
		// Opens the same "widget_pref" file as the sp field, and is passed on to the widget
		// update.
		SharedPreferences sp = getSharedPreferences("widget_pref",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(  "bank_id" + widgetID, bank_id);
		editor.putString("GUID" + widgetID, GUID);

		editor.putString("bank_id_two" + widgetID, bank_id_two);
		editor.putString("GUID_two" + widgetID, GUID_two);

		editor.putString("nominal" + widgetID, nominal);
		editor.putString("char_code" + widgetID, char_code);
		editor.putString("name" + widgetID, name);
		// The spinner positions are stored alongside the GUIDs, although RefreshActivity restores
		// selections only by GUID.
		editor.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());
		editor.putString("nominal_two" + widgetID, nominal_two);
		editor.putString("char_code_two" + widgetID, char_code_two);
		editor.putString("name_two" + widgetID, name_two);
		editor.putInt("position_two" + widgetID, my_spinner2.getSelectedItemPosition());
		editor.putInt("alpha" + widgetID, alpha);
		editor.putInt("background_color" + widgetID, background_color);
		editor.putInt("rate_font_size" + widgetID, rate_font_size);
		editor.putInt("rate_font_color" + widgetID, rate_font_color);
		editor.putInt("text_font_size" + widgetID, text_font_size);
		editor.putInt("text_font_color" + widgetID, text_font_color);
		editor.putBoolean("show_border" + widgetID, check_box.isChecked());
		editor.putBoolean("show_dynamic" + widgetID, check_box2.isChecked());
		editor.putBoolean("tomorrow_rate" + widgetID, check_box3.isChecked());
		editor.putBoolean("today_rate" + widgetID, check_box4.isChecked());
		// commit() writes synchronously, so the values are on disk before UpdateWidget reads them
		// through sp.
		editor.commit();
		setResult(RESULT_OK, resultValue);
		UpdateWidget(sp);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Every result first goes through the shared handler. Only result code 3 fills the
		// preview; any other code, including a cancel, closes this screen.
		CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
		if (resultCode == 3)
			RefreshActivity();
		else finish();
	}

	/**
	 * Redraws only this widget instance from the saved preferences.
	 */
	public void UpdateWidget(SharedPreferences sp) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		CurrencyWidget2x1.updateWidget(this, appWidgetManager, sp, widgetID);
	}

	/**
	 * Opens the colour dialog for one target: 0 = rate colour, 1 = text colour, 2 = background.
	 * The dialog starts at that target's current colour; mode 1 and any other value start at
	 * text_font_color.
	 */
	public void onClickColorPickerDialog(final int what) {
	    int color=text_font_color;
        switch (what) {
            case 0:
                color=rate_font_color;
                break;
            case 1:
                break;
            case 2:
                color=background_color;
                break;
        }
        int theme=R.style.Dialog;
        // The light dialog style is used for the "white" and "auto" app themes, and the dark style
        // otherwise.
        if (app_theme.equals("white") || app_theme.equals("auto"))
            theme=R.style.DialogLight;
		new CurrencyColorSelector(Widget2x1SettingsActivity.this, color , app_theme, theme, new CurrencyColorSelector.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int selectedColor) {
				switch (what) {
					case 0:
						rate_font_color =selectedColor;
						my_button2.setTextColor(rate_font_color);
						TextView01.setTextColor(rate_font_color);
						TextView02.setTextColor(rate_font_color);
						break;
					case 1:
						text_font_color =selectedColor;
						my_button3.setTextColor(text_font_color);
						TextView03.setTextColor(text_font_color);
						break;
					case 2:
						// reset the seek bar first: its listener overwrites background_color
						my_SeekBar.setProgress(0);
						background_color =selectedColor;
						my_button1.setTextColor(background_color);
						background.setBackgroundColor(background_color);
						// Setting alpha to 255 marks the background as a picked colour, so
						// RefreshActivity keeps it instead of rebuilding black from alpha.
						alpha =255;
						my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": 0");
						break;
				}
			}
		}).show();
	}

}
