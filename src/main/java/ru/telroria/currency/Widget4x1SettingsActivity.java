/*
 * Lets the user set up one home-screen widget instance that shows two currency rates, with a live
 * preview of each choice before it is saved. onCreate reads the widget id from the launching
 * intent and wires the views and listeners. It then either fills the form from saved settings
 * through RefreshActivity or, on first start, launches a task activity and waits for its result in
 * onActivityResult. The seek bars, colour picker and checkboxes update shared preview fields
 * (colours, alpha, font sizes). SetWidgwt writes those fields to the widget_pref file under keys
 * suffixed with the widget id, redraws the widget and returns RESULT_OK to the host.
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

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Uses sp_default and app_theme, which are not declared in this class, for the settings that apply
 * to all widgets and for the dialog theme.
 */
public class Widget4x1SettingsActivity extends CurrencyActivity {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id. Every per-widget
     * preference key is built by appending it, so widget 17 reads and writes alpha17, GUID17 and
     * so on.
     */
    int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
    SharedPreferences sp;
    Context context;
    /**
     * Working preview values. background_color is an ARGB int, alpha runs from 0 to 255 with 255
     * opaque, and the font sizes go straight to setTextSize. SetWidgwt saves all of them as they
     * stand.
     */
    int background_color, alpha, rate_font_size, rate_font_color, text_font_size, text_font_color;
    TextView my_textView, TextView01, TextView02, TextView03, TextView04, TextView05, TextView06, TextView07, TextView08, TextView09, TextView10;
    LinearLayout border;
    /**
     * Border drawable for the preview frame. onCreate swaps in the rounded variant when the
     * widget_corners setting is round, which is also that setting's default.
     */
    int widget_border = R.drawable.widget_square_border;
    Spinner my_spinner, my_spinner2;
    ImageView image_view, image_view2, image_view3, image_view4;
    MaterialCheckBox check_box, check_box2, check_box3, check_box4;
    /**
     * Result sent back to the widget host. RefreshActivity builds it with the widget id and first
     * sends it as RESULT_CANCELED; SetWidgwt sends it again as RESULT_OK.
     */
    Intent resultValue;
    SeekBar my_SeekBar, my_SeekBar2, my_SeekBar3;
    FrameLayout background;
    CoordinatorLayout rootView;
    Button my_button1, my_button2, my_button3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SetWidgwt reopens the same widget_pref file and hands it to
        // CurrencyWidget4x1.updateWidget, so the widget and this screen use the same keys.
        sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id there is no widget to configure, so the activity closes before any
        // layout is inflated.
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {finish(); return;}
        setContentView(R.layout.activity_widget4x1_settings);
        final Toolbar widget_toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(widget_toolbar);
        widget_toolbar.setSubtitle(getString(R.string.widhet_settings_subtitle));
        if (sp_default.getString("widget_corners", "round").equals("round")) widget_border = R.drawable.widget_round_border;
        context = this;
        my_spinner = findViewById(R.id.spinner1);
        my_spinner2 = findViewById(R.id.spinner2);
        image_view = findViewById(R.id.imageView1);
        image_view2 = findViewById(R.id.imageView2);
        image_view3 = findViewById(R.id.imageView3);
        image_view4 = findViewById(R.id.imageView4);
        TextView01 = findViewById(R.id.TextView01);
        TextView02 = findViewById(R.id.TextView02);
        TextView03 = findViewById(R.id.TextView03);
        TextView04 = findViewById(R.id.TextView04);
        TextView05 = findViewById(R.id.TextView05);
        TextView06 = findViewById(R.id.TextView06);
        TextView07 = findViewById(R.id.TextView07);
        TextView08 = findViewById(R.id.TextView08);
        TextView09 = findViewById(R.id.TextView09);
        TextView10 = findViewById(R.id.TextView10);
        my_textView = findViewById(R.id.textView3);
        // The three buttons map to picker modes: button1 opens mode 2 (background), button2 mode 0
        // (rate colour) and button3 mode 1 (text colour).
        my_button1 = findViewById(R.id.button1);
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
        // Starts at the current moment and is moved forward only when tomorrow's rate is shown, so
        // the weekday in the label matches the displayed date.
        Calendar mCalendar = Calendar.getInstance();
        // The global tomorrow_rate switch decides which pair of dates is prepared; the per-widget
        // tomorrow_rate key then picks between them.
        boolean next_date = sp_default.getBoolean("tomorrow_rate", false);
        boolean show_tomorrow = false;
        String set_text;
        String other_text;
        // With the switch on, set_text holds tomorrow and other_text today. With it off, set_text
        // holds today and other_text yesterday, and other_text is not used for the label.
        if (next_date) {
            show_tomorrow = sp.getBoolean("tomorrow_rate" + widgetID, false);
            set_text = DateAdapter.GetTomorrowDateInFormat("dd.MM.yyyy");
            other_text = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
        } else {
            set_text = DateAdapter.GetCurrentDateInFormat("dd.MM.yyyy");
            other_text = DateAdapter.GetYesterdayDateInFormat("dd.MM.yyyy");
        }
        TextView09.setText(getResources().getString(R.string.title_today));
        // Three outcomes. Feature off: today's title with today's date. Feature on and this widget
        // set to tomorrow: tomorrow's title, tomorrow's date, and the calendar shifted through
        // DateAdapter.GetDate. Feature on but this widget not set to tomorrow: today's title with
        // other_text, which is today's date.
        if (next_date && show_tomorrow) {
            TextView09.setText(getResources().getString(R.string.title_tomorrow));
            mCalendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1L));
        }
        // The weekday name uses the default locale in long form and is appended after a comma to
        // whichever date was chosen.
        String date_suffix = ", " + mCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        TextView10.setText(set_text + date_suffix);
        if (next_date && !show_tomorrow) TextView10.setText(other_text + date_suffix);
        my_spinner = findViewById(R.id.spinner1);
        // Each spinner item is a map with keys such as char_code, nominal, name, currency, date,
        // daily_dynamic and GUID. On every selection change this listener redraws the first
        // currency's flag, caption, rate and date in the preview.
        my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                image_view.setImageResource(MainActivity.GetFlag(((Map<String, Object>)my_spinner.getSelectedItem()).get("char_code").toString(), context));
                TextView07.setText(getResources().getString(R.string.widget_caption) + " " + ((Map<String, Object>)my_spinner.getSelectedItem()).get("nominal").toString() + " " + ((Map<String, Object>)my_spinner.getSelectedItem()).get("name").toString() + ":");
                TextView01.setText(((Map<String, Object>)my_spinner.getSelectedItem()).get("currency").toString());
                TextView08.setText(((Map<String, Object>)my_spinner.getSelectedItem()).get("date").toString());
                // With daily dynamics enabled, the change is appended to the date in brackets and
                // its sign picks the arrow. A daily_dynamic string containing a minus counts as a
                // fall; anything else, zero included, counts as a rise.
                if (sp_default.getBoolean("daily_dynamic", true)) {
                    TextView08.setText(TextView08.getText() + " (" + ((Map<String, Object>)my_spinner.getSelectedItem()).get("daily_dynamic").toString() + ")");
                    int image_up = R.drawable.arrow_green;// up
                    int image_down = R.drawable.arrow_red;
                    int green_color = 0xFF00FF00;
                    int red_color = 0xFFFF0000;
                    // Inverting swaps both the arrow images and the green and red colours. It is
                    // skipped for the item whose GUID is R00001, which keeps the normal scheme.
                    if (sp_default.getBoolean("invert_dynamic_color", false) && !((Map<String, Object>)my_spinner.getSelectedItem()).get("GUID").toString().equals("R00001")) {
                        image_up = R.drawable.arrow_red_up;
                        image_down = R.drawable.arrow_green_down;
                        green_color = 0xFFFF0000;
                        red_color = 0xFF00FF00;
                        
                    }
                    if (((Map<String, Object>)my_spinner.getSelectedItem()).get("daily_dynamic").toString().contains("-")) {
                        image_view3.setImageResource(image_down);// down
                        // With dynamic_paint_rate on, the rate text takes the rise or fall colour,
                        // and my_button2, the rate colour button, is disabled while the colour
                        // comes from the dynamic.
                        if (sp_default.getBoolean("dynamic_paint_rate", false)) {
                            TextView01.setTextColor(red_color);
                            my_button2.setEnabled(false);
                        }
                    } else {
                        image_view3.setImageResource(image_up);// up
                        if (sp_default.getBoolean("dynamic_paint_rate", false)) {
                            TextView01.setTextColor(green_color);
                            my_button2.setEnabled(false);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> p1) {}
        });
        my_spinner2 = findViewById(R.id.spinner2);
        // Mirrors the first spinner's listener for the second currency, writing to image_view2,
        // TextView05, TextView04, TextView03 and the arrow image_view4. When rates are painted it
        // disables the same shared rate colour button, my_button2.
        my_spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                image_view2.setImageResource(MainActivity.GetFlag(((Map<String, Object>)my_spinner2.getSelectedItem()).get("char_code").toString(), context));
                TextView05.setText(getResources().getString(R.string.widget_caption) + " " + ((Map<String, Object>)my_spinner2.getSelectedItem()).get("nominal").toString() + " " + ((Map<String, Object>)my_spinner2.getSelectedItem()).get("name").toString() + ":");
                TextView04.setText(((Map<String, Object>)my_spinner2.getSelectedItem()).get("currency").toString());
                TextView03.setText(((Map<String, Object>)my_spinner2.getSelectedItem()).get("date").toString());
                if (sp_default.getBoolean("daily_dynamic", true)) {
                    TextView03.setText(TextView03.getText() + " (" + ((Map<String, Object>)my_spinner2.getSelectedItem()).get("daily_dynamic").toString() + ")");
                    int image_up = R.drawable.arrow_green;// up
                    int image_down = R.drawable.arrow_red;
                    int green_color = 0xFF00FF00;
                    int red_color = 0xFFFF0000;
                    if (sp_default.getBoolean("invert_dynamic_color", false) && !((Map<String, Object>)my_spinner2.getSelectedItem()).get("GUID").toString().equals("R00001")) {
                        image_up = R.drawable.arrow_red_up;
                        image_down = R.drawable.arrow_green_down;
                        green_color = 0xFFFF0000;
                        red_color = 0xFF00FF00;
                    }
                    if (((Map<String, Object>)my_spinner2.getSelectedItem()).get("daily_dynamic").toString().contains("-")) {
                        image_view4.setImageResource(image_down);// down
                        if (sp_default.getBoolean("dynamic_paint_rate", false)) {
                            TextView04.setTextColor(red_color);
                            my_button2.setEnabled(false);
                        }
                    } else {
                        image_view4.setImageResource(image_up);// up
                        if (sp_default.getBoolean("dynamic_paint_rate", false)) {
                            TextView04.setTextColor(green_color);
                            my_button2.setEnabled(false);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> p1) {}
        });
        rootView = (CoordinatorLayout) findViewById(R.id.rootLayout);
        border = (LinearLayout) findViewById(R.id.LinearLayout2);
        background = (FrameLayout) findViewById(R.id.FrameLayout3);
        my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);
        my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is a transparency percentage turned into an alpha byte. Progress 40
                // gives 40 / 100 * 255 = 102, so alpha = 255 - 102 = 153. The preview background
                // then becomes black at that alpha, which drops the colour channels of any picked
                // background colour.
                alpha = 255 - Math.round((float)progress / 100 * 255);
                my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + progress);
                background_color = Color.argb(alpha, 0, 0, 0);
                background.setBackgroundColor(background_color);
                // The background button's label is tinted with the current background colour, just
                // as the other two buttons show their own colours.
                my_button1.setTextColor(background_color);
            }
            @Override
            public void onStartTrackingTouch(SeekBar p1) {}
            @Override
            public void onStopTrackingTouch(SeekBar p1) {}
        });
        my_SeekBar2 = (SeekBar) findViewById(R.id.seekBar2);
        my_SeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView t_view = (TextView) findViewById(R.id.textView6);
                t_view.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + progress);
                // The size applies to both rate texts, TextView01 and TextView04, so the two
                // currencies share one rate size throughout this class.
                rate_font_size = progress;
                TextView01.setTextSize(rate_font_size);
                TextView04.setTextSize(rate_font_size);
            }
            @Override
            public void onStartTrackingTouch(SeekBar p1) {}
            @Override
            public void onStopTrackingTouch(SeekBar p1) {}
        });
        my_SeekBar3 = (SeekBar) findViewById(R.id.seekBar3);
        my_SeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Text size covers the date lines TextView03 and TextView08 and the captions
                // TextView05 and TextView07. The title and weekday labels TextView09 and
                // TextView10 keep their layout size.
                text_font_size = progress;
                TextView t_view = (TextView) findViewById(R.id.textView9);
                t_view.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + progress);
                TextView03.setTextSize(text_font_size);
                TextView08.setTextSize(text_font_size);
                TextView05.setTextSize(text_font_size);
                TextView07.setTextSize(text_font_size);
            }
            @Override
            public void onStartTrackingTouch(SeekBar p1) {}
            @Override
            public void onStopTrackingTouch(SeekBar p1) {}
        });
        // On first start, a task activity is started with request code 1 to prepare the data, and
        // the form is not filled yet; onActivityResult then either fills it or closes the
        // activity. The hasShot1 flag in showcase_internal is committed at once.
        if (CurrencyApplication.isFirstStart(this)) {
            Intent task_intent = new Intent(CurrencyApplication.intent_action_prefix + ".task");
            task_intent.putExtra("sel_date", "30.04.2013");
            task_intent.putExtra("first_start", true);
            startActivityForResult(task_intent, 1);
            SharedPreferences prefs = getSharedPreferences("showcase_internal", MODE_PRIVATE);
            prefs.edit().putBoolean("hasShot1", true).commit();
        } else RefreshActivity();
    }

    /**
     * Fills every control from this widget's saved settings, with defaults where nothing is saved,
     * then attaches the remaining listeners. It relies on the views and listeners that onCreate
     * already set up.
     */
    protected void RefreshActivity(){
        MainActivity.RefreshSpinner(this, my_spinner, false);
        MainActivity.RefreshSpinner(this, my_spinner2, false);
        // A default alpha of 255 keeps the background opaque until another value is saved.
        alpha = sp.getInt("alpha" + widgetID, 255);
        int rate_def_font_size = 20;// currency
        int text_def_font_size = 10;// text
        // Landscape defaults are 18/8 instead of 20/10, and apply only when nothing is saved
        // yet.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// land 
            rate_def_font_size = 18;
            text_def_font_size = 8;
        }
        background_color = sp.getInt("background_color" + widgetID, 0xFF000000);
        // Any saved transparency rebuilds the colour as black with that alpha, so only a fully
        // opaque background keeps a picked colour. For the same reason, picking a background
        // colour resets alpha to 255.
        if (alpha != 255) background_color = Color.argb(alpha, 0, 0, 0);
        rate_font_size = sp.getInt("rate_font_size" + widgetID, rate_def_font_size);
        rate_font_color = sp.getInt("rate_font_color" + widgetID, 0xFFFFFFFF);
        text_font_size = sp.getInt("text_font_size" + widgetID, text_def_font_size);
        text_font_color = sp.getInt("text_font_color" +widgetID, 0xFFFFFFFF);
        TextView01.setTextSize(rate_font_size);
        TextView01.setTextColor(rate_font_color);
        TextView04.setTextSize(rate_font_size);
        TextView04.setTextColor(rate_font_color);
        TextView03.setTextSize(text_font_size);
        TextView03.setTextColor(text_font_color);
        TextView08.setTextSize(text_font_size);
        TextView08.setTextColor(text_font_color);
        TextView02.setTextColor(text_font_color);
        TextView06.setTextColor(text_font_color);
        TextView07.setTextColor(text_font_color);
        TextView05.setTextColor(text_font_color);
        TextView09.setTextColor(text_font_color);
        TextView10.setTextColor(text_font_color);
        // Restores the saved currency by GUID rather than by the stored position, so a reordered
        // list still selects the same currency. With no saved GUID or no match, the selection left
        // by RefreshSpinner stays.
        for(int i = 0; i < my_spinner.getAdapter().getCount(); i++){
            Map<String,Object> data = (Map<String,Object>) my_spinner.getAdapter().getItem(i);
            if (data.get("GUID").toString().equals(sp.getString("GUID" + widgetID, ""))){
                my_spinner.setSelection(i);
                break;
            }
        }
        for(int i = 0; i < my_spinner2.getAdapter().getCount(); i++){
            Map<String,Object> data = (Map<String,Object>) my_spinner2.getAdapter().getItem(i);
            if (data.get("GUID").toString().equals(sp.getString("GUID_two" + widgetID, ""))){
                my_spinner2.setSelection(i);
                break;
            }
        }
        // Flags are also set directly here so they show without waiting for the selection
        // listeners. Both adapters must be non-empty, since getSelectedItem is dereferenced.
        image_view.setImageResource(MainActivity.GetFlag(((Map<String, Object>)my_spinner.getSelectedItem()).get("char_code").toString(), this));
        image_view2.setImageResource(MainActivity.GetFlag(((Map<String, Object>)my_spinner2.getSelectedItem()).get("char_code").toString(), this));
        // Inverse of the seek bar formula: alpha 153 gives round(153 * 100 / 255) = 60, so
        // progress = 100 - 60 = 40, the value that produced it.
        my_SeekBar.setProgress(100 - Math.round((float)alpha * 100 / 255));
        my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + my_SeekBar.getProgress());
        background.setBackgroundColor(background_color);
        // If the progress changes, the size listener runs and reapplies the same size; the label
        // is then set explicitly as well.
        my_SeekBar2.setProgress(rate_font_size);
        TextView t_view = (TextView) findViewById(R.id.textView6);
        t_view.setText(getResources().getString(R.string.widget_settings_rate_font_size) + ": " + my_SeekBar2.getProgress());
        my_SeekBar3.setProgress(text_font_size);
        t_view = (TextView) findViewById(R.id.textView9);
        t_view.setText(getResources().getString(R.string.widget_settings_text_font_size) + ": " + my_SeekBar3.getProgress());
        // The border is shown by default. Resource id 0 clears the frame's background instead of
        // drawing a border.
        boolean show_border = sp.getBoolean("show_border" + widgetID, true);
        check_box = (MaterialCheckBox) findViewById(R.id.checkBox1);
        check_box.setChecked(show_border);
        if (show_border) border.setBackgroundResource(widget_border);
        else border.setBackgroundResource(0x00000000);
        check_box2 = (MaterialCheckBox) findViewById(R.id.checkBox2);
        // Hidden here, though SetWidgwt still saves its checked state as show_dynamic.
        check_box2.setVisibility(View.GONE);
        check_box3 = (MaterialCheckBox) findViewById(R.id.checkBox3);
        // The tomorrow option appears only when the tomorrow_rate switch is on. check_box4 is
        // shown only while check_box3 is checked, and the check_box3 listener keeps that link when
        // the user toggles it.
        if (sp_default.getBoolean("tomorrow_rate", false)) {
            check_box3.setVisibility(View.VISIBLE);
            check_box3.setChecked(sp.getBoolean("tomorrow_rate" + widgetID, false));
        } else check_box3.setVisibility(View.GONE);
        check_box4 = (MaterialCheckBox) findViewById(R.id.checkBox4);
        if (check_box3.isChecked()) check_box4.setVisibility(View.VISIBLE);
        else check_box4.setVisibility(View.GONE);
        if (sp_default.getBoolean("tomorrow_rate", false)) check_box4.setChecked(sp.getBoolean("today_rate" + widgetID, false));
        // bring up the answer
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        setResult(RESULT_CANCELED, resultValue);
        // set OK fab btn
        FloatingActionButton fab_btn = (FloatingActionButton) findViewById(R.id.fabBtn);
        fab_btn.setImageDrawable(new IconicsDrawable(this, FontAwesome.Icon.faw_check).color(Color.WHITE));
        // Saving happens only through this button. SetWidgwt reads the preview fields and the
        // selected spinner items, not the seek bars.
        fab_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    SetWidgwt();
                }
        });
        // set on changed CheckBox listener
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if (isChecked) border.setBackgroundResource(widget_border);
                    else border.setBackgroundResource(0x00000000);
                }
        });
        check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                }
            });
        // Attached after the saved state is restored, so on this pass only user toggles show or
        // hide check_box4.
        check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if (isChecked) check_box4.setVisibility(View.VISIBLE);
                    else check_box4.setVisibility(View.GONE);
                }
            });
        my_button1.setTextColor(background_color);
        my_button2.setTextColor(rate_font_color);
        my_button3.setTextColor(text_font_color);
        // When dynamics paint the rate, the rate colour button is disabled, matching the spinner
        // listeners. With dynamics off, the button is left as it is.
        if (sp_default.getBoolean("daily_dynamic", true)) my_button2.setEnabled(!sp_default.getBoolean("dynamic_paint_rate", false));
        setButtonsBackground();
    }

    /**
     * Builds one accent-coloured drawable with an 8 pixel corner radius and assigns it to all
     * three colour buttons.
     */
    private void setButtonsBackground() {
        int backgroundColor = getResources().getColor(R.color.accent_color);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(backgroundColor);
        shape.setCornerRadius(8);
        my_button1.setBackgroundDrawable(shape);
        my_button2.setBackgroundDrawable(shape);
        my_button3.setBackgroundDrawable(shape);
    }

    /**
     * Needs a selected item in both spinners, because every value is read from the selected map.
     * Stores each currency's bank_id, GUID, nominal, char_code, name and list position, then the
     * look settings and checkbox states, all keyed by widget id.
     */
    protected void SetWidgwt() {// save widget settings
        String new_bank_id_value = ((Map<String, Object>) my_spinner.getSelectedItem()).get("bank_id").toString();
        String new_GUID_value = ((Map<String, Object>) my_spinner.getSelectedItem()).get("GUID").toString();
        String new_char_code_value = ((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString();
        String new_nominal_value = ((Map<String, Object>) my_spinner.getSelectedItem()).get("nominal").toString();
        String new_name_value = ((Map<String, Object>) my_spinner.getSelectedItem()).get("name").toString();
        String new_two_bank_id_value = ((Map<String, Object>)my_spinner2.getSelectedItem()).get("bank_id").toString();
        String new_two_GUID_value = ((Map<String, Object>)my_spinner2.getSelectedItem()).get("GUID").toString();
        String new_two_char_code_value = ((Map<String, Object>)my_spinner2.getSelectedItem()).get("char_code").toString();
        String new_two_nominal_value = ((Map<String, Object>)my_spinner2.getSelectedItem()).get("nominal").toString();
        String new_two_name_value = ((Map<String, Object>)my_spinner2.getSelectedItem()).get("name").toString();
        // This local sp shadows the field but opens the same widget_pref file.
        SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("bank_id" + widgetID, new_bank_id_value);
        editor.putString("GUID" + widgetID, new_GUID_value);
        editor.putString("bank_id_two" + widgetID, new_two_bank_id_value);
        editor.putString("GUID_two" + widgetID, new_two_GUID_value);
        editor.putString("nominal" + widgetID, new_nominal_value);
        editor.putString("char_code" + widgetID, new_char_code_value);
        editor.putString("name" + widgetID, new_name_value);
        editor.putInt("position" + widgetID, my_spinner.getSelectedItemPosition());
        editor.putString("nominal_two" + widgetID, new_two_nominal_value);
        editor.putString("char_code_two" + widgetID, new_two_char_code_value);
        editor.putString("name_two" + widgetID, new_two_name_value);
        editor.putInt("position_two" + widgetID, my_spinner2.getSelectedItemPosition());
        editor.putInt("background_color" + widgetID, background_color);
        editor.putInt("alpha" + widgetID, alpha);
        editor.putInt("rate_font_size" + widgetID, rate_font_size);
        editor.putInt("rate_font_color" + widgetID, rate_font_color);
        editor.putInt("text_font_size" + widgetID, text_font_size);
        editor.putInt("text_font_color" + widgetID, text_font_color);
        editor.putBoolean("show_border" + widgetID, check_box.isChecked());
        editor.putBoolean("show_dynamic" + widgetID, check_box2.isChecked());
        editor.putBoolean("tomorrow_rate" + widgetID, check_box3.isChecked());
        editor.putBoolean("today_rate" + widgetID, check_box4.isChecked());
        // commit writes synchronously, so UpdateWidget already reads the new values. setResult
        // comes before finish so that the host receives RESULT_OK.
        editor.commit();
        setResult(RESULT_OK, resultValue);
        UpdateWidget(sp);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        CurrencyApplication.UpdateResultProcessing(requestCode, resultCode, this, rootView);
        // Only result code 3 from the task leads to filling the form. Any other code closes the
        // activity without saving anything.
        if (resultCode == 3) RefreshActivity();
        else finish();
    }

    /**
     * Redraws this widget at once from the given preferences through
     * CurrencyWidget4x1.updateWidget.
     */
    public void UpdateWidget(SharedPreferences sp) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        CurrencyWidget4x1.updateWidget(this, appWidgetManager, sp, widgetID);
    }

    /**
     * The what argument chooses the target: 0 is the rate colour, 1 the text colour, 2 the
     * background. Any other value opens the picker with the text colour and changes nothing when a
     * colour is picked.
     */
    public void onClickColorPickerDialog(final int what) {
        int color = text_font_color;
        switch (what) {
            case 0:
                color = rate_font_color; 
                break;
            case 1:
                color = text_font_color;
                break;
              case 2: 
                color = background_color;  
                break;  
        }
        int style;
        // Uses the light dialog style for the white and auto themes and the dark style otherwise.
        if (app_theme.equals("white") || app_theme.equals("auto")) style = R.style.DialogLight;
        else style = R.style.Dialog;  
        new CurrencyColorSelector(this, color, app_theme, style, new CurrencyColorSelector.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    switch (what) {
                        case 0: 
                            rate_font_color = color;  
                            my_button2.setTextColor(rate_font_color);
                            TextView01.setTextColor(rate_font_color);
                            TextView04.setTextColor(rate_font_color);
                            break;    
                        case 1: 
                            text_font_color = color;  
                            my_button3.setTextColor(text_font_color);
                            TextView02.setTextColor(text_font_color);
                            TextView06.setTextColor(text_font_color);
                            TextView03.setTextColor(text_font_color);
                            TextView08.setTextColor(text_font_color);
                            TextView07.setTextColor(text_font_color);
                            TextView05.setTextColor(text_font_color);
                            TextView09.setTextColor(text_font_color);
                            TextView10.setTextColor(text_font_color);
                            break;   
                        case 2: 
                            // The seek bar is reset first because setProgress can run its
                            // listener, which sets background_color to opaque black; assigning the
                            // picked colour afterwards keeps it. Setting alpha to 255 marks the
                            // colour as opaque, so RefreshActivity keeps the saved colour instead
                            // of rebuilding it as black.
                            my_SeekBar.setProgress(0);
                            background_color = color;  
                            my_button1.setTextColor(background_color);
                            background.setBackgroundColor(background_color);
                            my_textView.setText(getResources().getString(R.string.widget_settings_transparency) + ": " + 0);
                            alpha = 255;
                            break;                
                    }
                }
            }).show();
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Reports every menu item as handled and does nothing with it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }  
}
