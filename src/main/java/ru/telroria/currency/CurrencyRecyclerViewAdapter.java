/*
 * Shows lists of currency rows in a RecyclerView and turns taps, swipes and drags on them into
 * edits of the local database. Each row is a Map of named values, and list_type picks the row
 * layout, the fields bound and the menu a tap opens: 1 for the main list, 2 for the calculator, 3
 * for favorites and 4 for the reference list. Menu choices and swipes call private actions that
 * change the tables through one shared DatabaseAdapter, update the row's map, and notify the
 * adapter. They then ask MainActivity.updateObserver to refresh other lists, and refresh widgets
 * and the notification service when the preferences ask for it. After a drag ends, the new row
 * order is saved in the background.
 */
package ru.telroria.currency;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every action takes an adapter position and indexes straight into data, so data must hold the
 * same rows, in the same order, that the RecyclerView shows. Moves, removals and inserts are
 * reported through the notify calls.
 */
public class CurrencyRecyclerViewAdapter extends RecyclerView.Adapter<CurrencyRecyclerViewAdapter.ViewHolder> implements ItemTouchHelperAdapter {
	/**
	 * Optional. When set, it is called on every row tap before the adapter opens its own menu, and
	 * it does not stop that menu from opening.
	 */
	private ClickListener clickListener;
	/**
	 * The row maps shown. Which keys must be present depends on list_type. The constructor's list
	 * replaces this one when it is not null. Emptying the favorites list assigns a new list here,
	 * so a caller that keeps the list it passed in no longer sees the rows shown from then on.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<>();
	/**
	 * Fixed for the adapter's life. It selects the layout in onCreateViewHolder, the views found
	 * in ViewHolder, the bind branch, the menu items, the swipe result and the table the drag
	 * order is written to.
	 */
	int list_type;
	/**
	 * One helper for all actions. Each action opens it for read or write and wraps its queries in
	 * Begin/EndTransaction calls.
	 */
	DatabaseAdapter dbHelper;
	Context context;
	SharedPreferences sp_default;
	View rootLayout;
	/**
	 * Worked out once in the constructor, so a theme change only shows up in a new adapter.
	 */
	int icon_color = Color.LTGRAY; //set initial icon color: LTGRAY - black theme as default
	/**
	 * Set when a drag starts and read when the gesture goes idle, so only a drag, not a swipe,
	 * leads to a sort_order write.
	 */
	boolean hasDragging;

	static final int REQUEST_CODE_UPDATE = 1;
	static final int REQUEST_CODE_SET_ORDER = 2;
	static final int REQUEST_CODE_SETTINGS = 3;

	/**
	 * The icon colour comes from the "app_theme" preference. "white" gives GRAY. "auto" gives GRAY
	 * only when the system's night-mode bits say NO. Anything else, including "black", "auto" in
	 * night mode, or an undefined night mode, keeps LTGRAY.
	 */
	@SuppressLint("WrongConstant")
	public CurrencyRecyclerViewAdapter(Context context, View rootLayout, ArrayList<Map<String, Object>> data, int list_type) {
		// A null list keeps the empty list made by the field initializer, so getItemCount returns
		// 0 instead of throwing.
		if (data!=null) this.data = data;
		this.context = context;
		this.list_type = list_type;
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		dbHelper = new DatabaseAdapter(context);
		this.rootLayout = rootLayout;
		String app_theme = sp_default.getString("app_theme", "black");
		//Если тема "черная" - то вставляем светло-серые иконки
		if (app_theme.equals("white")) icon_color = Color.GRAY;
		//Если тема выбрана "как в системе" - то узнаем, какая стоит системная тема и выставляем иконки соответствующего цвета
		else if(app_theme.equals("auto") && ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO))
			icon_color = Color.GRAY;
	}

	/**
	 * Lets an outside owner hear about row taps, with the adapter position at the moment of the
	 * tap.
	 */
	public interface ClickListener{
		void itemClicked(View view, int position);
	}

	/**
	 * Replaces any earlier listener. Passing null stops the outside calls.
	 */
	public void SetClickListener(ClickListener clickListener){
		this.clickListener=clickListener;
	}

	/**
	 * Lists 1 and 3 share one layout. The ViewHolder constructor then finds different child views
	 * in it depending on list_type.
	 */
	@Override
	public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		View view = null;
		if (list_type == 1 || list_type == 3) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_general_activity_dd, parent, false);
		}
		else if(list_type == 2)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_calculator, parent, false);
		else if(list_type == 4)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_currency_ref, parent, false);
		return new ViewHolder(view);
	}


	/**
	 * image, image_favorite, image_diagram and image_alarm are read before the switch, so every
	 * list type's maps need them. A missing boolean throws a NullPointerException when it is
	 * unboxed.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final Map<String, Object> map = data.get(position);
		holder.flag.setImageResource((int) map.get("image"));
		boolean image_favorite = (boolean) map.get("image_favorite");
		boolean image_diagram = (boolean) map.get("image_diagram");
		boolean image_alarm = (boolean) map.get("image_alarm");
		boolean not_update = false;
		// A row is treated as a placeholder when its shown name equals either the "rates not
		// updated" text or the "favorites empty" text. Placeholders get no bank icon and, in lists
		// 1 and 3, their sections are hidden.
		if(map.get("name_shown_currency").toString().equals(context.getResources().getString(R.string.title_currency_rates_not_update))
				|| map.get("name_shown_currency").toString().equals(context.getResources().getString(R.string.title_favorites_list_is_empty)))
			not_update = true;
		if(map.get("image_cb")!=null && !not_update){
			holder.bank_icon.setImageResource((int) map.get("image_cb"));
		}
		else holder.bank_icon.setImageResource(0);
		// Each pair of icons gives the "on" state in yellow, green or red and the "off" state in
		// icon_color. A new set is built on each bind.
		IconicsDrawable icon_favorite = new IconicsDrawable(context, FontAwesome.Icon.faw_star).actionBar().color(icon_color);
		IconicsDrawable icon_favorite_y = new IconicsDrawable(context, FontAwesome.Icon.faw_star1).actionBar().color(context.getResources().getColor(R.color.yellow));
		IconicsDrawable icon_diagram = new IconicsDrawable(context, FontAwesome.Icon.faw_chart_area).actionBar().color(icon_color);
		IconicsDrawable icon_diagram_g = new IconicsDrawable(context, FontAwesome.Icon.faw_chart_area).actionBar().color(Color.GREEN);
		IconicsDrawable icon_alarm = new IconicsDrawable(context, FontAwesome.Icon.faw_bell).actionBar().color(icon_color);
		IconicsDrawable icon_alarm_r = new IconicsDrawable(context, FontAwesome.Icon.faw_bell1).actionBar().color(Color.RED);
		switch (list_type){
			case 1: //основной список
				holder.name_shown.setText(map.get("name_shown_currency").toString());
				holder.currency_name.setText(map.get("name").toString());
				holder.currency_rate.setText(map.get("currency").toString());
				holder.real_date.setText(map.get("real_date").toString());
				// Even when hidden, image_dd and daily_dynamic are still read below, so
				// placeholder maps must carry those keys too.
				if(not_update) {
					holder.daily_dynamic_layout.setVisibility(View.GONE);
					holder.pictograms_layout.setVisibility(View.GONE);
					holder.rate_layout.setVisibility(View.GONE);
					holder.real_date_layout.setVisibility(View.GONE);
				}
				else{
					holder.daily_dynamic_layout.setVisibility(View.VISIBLE);
					holder.pictograms_layout.setVisibility(View.VISIBLE);
					holder.rate_layout.setVisibility(View.VISIBLE);
					holder.real_date_layout.setVisibility(View.VISIBLE);
					//set favorite icon
					if(image_favorite) holder.favorite_icon.setImageDrawable(icon_favorite_y);
					else holder.favorite_icon.setImageDrawable(icon_favorite);
					if(image_diagram) holder.diagram_icon.setImageDrawable(icon_diagram_g);
					else holder.diagram_icon.setImageDrawable(icon_diagram);
				}
				holder.daily_dynamic_icon.setImageResource((int) map.get("image_dd"));
				// A change of exactly "0,0000" or "0,00" is shown as empty text. Any other string,
				// such as "-0,1250", is shown as it is. The check is on the comma-decimal text,
				// not on a parsed number.
				if(!map.get("daily_dynamic").toString().equals("0,0000") && !map.get("daily_dynamic").toString().equals("0,00")) holder.daily_dynamic.setText(map.get("daily_dynamic").toString());
				else holder.daily_dynamic.setText("");
				//set rate alarm icon
				if(image_alarm) holder.rate_alarm_icon.setImageDrawable(icon_alarm_r);
				else holder.rate_alarm_icon.setImageDrawable(icon_alarm);

				// The handlers read holder.getAdapterPosition() when clicked instead of the bound
				// position, so they still point at the right row after moves or removals that did
				// not rebind it.
				holder.diagram_icon.setOnClickListener(v -> ShowDynamicDiagram(holder.getAdapterPosition()));
				holder.flag.setOnClickListener(v -> ShowInDetail(holder.getAdapterPosition()));
				// The captured map is read at click time. After AddToFavorites sets image_favorite
				// to true, the next tap on the star goes to DeleteFromFavorites.
				holder.favorite_icon.setOnClickListener(v -> {
					if((boolean) map.get("image_favorite")) DeleteFromFavorites(holder.getAdapterPosition(), false);
					else AddToFavorites(holder.getAdapterPosition(), map.get("GUID").toString(), map.get("name").toString(), false);
				});
				holder.rate_alarm_icon.setOnClickListener(v -> AddRateAlarm(holder.getAdapterPosition()));
				holder.currency_rate.setOnClickListener(v -> ShareRate(holder.getAdapterPosition()));
				break;

			// Same binding as the main list. The favorite icon is hidden for this list in the
			// ViewHolder, so its handler is set but cannot be tapped.
			case 3: //Список Избранное
				holder.name_shown.setText(map.get("name_shown_currency").toString());
				holder.currency_name.setText(map.get("name").toString());
				holder.currency_rate.setText(map.get("currency").toString());
				holder.real_date.setText(map.get("real_date").toString());
				if(not_update) {
					holder.daily_dynamic_layout.setVisibility(View.GONE);
					holder.pictograms_layout.setVisibility(View.GONE);
					holder.rate_layout.setVisibility(View.GONE);
					holder.real_date_layout.setVisibility(View.GONE);
				}
				else {
					holder.daily_dynamic_layout.setVisibility(View.VISIBLE);
					holder.pictograms_layout.setVisibility(View.VISIBLE);
					holder.rate_layout.setVisibility(View.VISIBLE);
					holder.real_date_layout.setVisibility(View.VISIBLE);
					//set favorite icon
					if(image_favorite) holder.favorite_icon.setImageDrawable(icon_favorite_y);
					else holder.favorite_icon.setImageDrawable(icon_favorite);
					if(image_diagram) holder.diagram_icon.setImageDrawable(icon_diagram_g);
					else holder.diagram_icon.setImageDrawable(icon_diagram);
				}
				holder.daily_dynamic_icon.setImageResource((int) map.get("image_dd"));
				if(!map.get("daily_dynamic").toString().equals("0,0000") && !map.get("daily_dynamic").toString().equals("0,00")) holder.daily_dynamic.setText(map.get("daily_dynamic").toString());
				else holder.daily_dynamic.setText("");
				//set rate alarm icon
				if(image_alarm) holder.rate_alarm_icon.setImageDrawable(icon_alarm_r);
				else holder.rate_alarm_icon.setImageDrawable(icon_alarm);

				holder.diagram_icon.setOnClickListener(v -> ShowDynamicDiagram(holder.getAdapterPosition()));
				holder.flag.setOnClickListener(v -> ShowInDetail(holder.getAdapterPosition()));
				holder.favorite_icon.setOnClickListener(v -> {
					if((boolean) map.get("image_favorite")) DeleteFromFavorites(holder.getAdapterPosition(), false);
					else AddToFavorites(holder.getAdapterPosition(), map.get("GUID").toString(), map.get("name").toString(), false);
				});
				holder.rate_alarm_icon.setOnClickListener(v -> AddRateAlarm(holder.getAdapterPosition()));
				holder.currency_rate.setOnClickListener(v -> ShareRate(holder.getAdapterPosition()));
				break;

			// The "to" side uses the row's own image, symbol and char_code. The char code gets the
			// symbol in front unless the symbol is empty or equal to the code. For example, symbol
			// "$" and code "USD" show "$USD", and an empty symbol shows "USD".
			case 2: //calculator
				holder.flag_to.setImageResource((int) map.get("image"));
				String symbol_to = map.get("symbol").toString();
				if(!symbol_to.equals(map.get("char_code")) && !symbol_to.isEmpty())
					holder.char_code_to.setText(symbol_to + map.get("char_code").toString());
				else holder.char_code_to.setText(map.get("char_code").toString());

				//set icon of bank
				if(map.get("image_cb_from")!=null && !not_update){
					holder.bank_icon.setImageResource((int) map.get("image_cb_from"));
				}
				else holder.bank_icon.setImageResource(0);
				if(map.get("image_cb_to")!=null && !not_update){
					holder.bank_icon_to.setImageResource((int) map.get("image_cb_to"));
				}
				else holder.bank_icon_to.setImageResource(0);
				// The "from" side is optional. A missing key throws inside this try, the error is
				// only logged, and the fields after it keep whatever the recycled holder showed
				// before.
				try {
					holder.flag.setImageResource((int) map.get("image_from"));
					String symbol = map.get("symbol_from").toString();
					if (symbol.equals(map.get("char_code_from")) || symbol.isEmpty())
						holder.char_code.setText(map.get("char_code_from").toString());
					else holder.char_code.setText(symbol + map.get("char_code_from").toString());
					holder.count.setText(map.get("count").toString());
					holder.calc_result.setText(map.get("calc_result").toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// The three icons only show state here. Only the flag gets a click handler, so other
			// taps reach ViewHolder.onClick and its menu.
			case 4: //ref
				holder.currency_name.setText(map.get("name_shown_ref").toString());
				holder.currency_info.setText(map.get("info").toString());

				//set favorite icon
				if(image_favorite) holder.favorite_icon.setImageDrawable(icon_favorite_y);
				else holder.favorite_icon.setImageDrawable(icon_favorite);
				//set diagram icon
				if(image_diagram) holder.diagram_icon.setImageDrawable(icon_diagram_g);
				else holder.diagram_icon.setImageDrawable(icon_diagram);
				//set rate alarm icon
				if(image_alarm) holder.rate_alarm_icon.setImageDrawable(icon_alarm_r);
				else holder.rate_alarm_icon.setImageDrawable(icon_alarm);

				holder.flag.setOnClickListener(v -> ShowInDetail(holder.getAdapterPosition()));
				break;

		}
	}


	@Override
	public int getItemCount() {
		return data.size();
	}


	/**
	 * Builds a text summary of the row and shows it in a dialog, with a rate chart when one can be
	 * drawn.
	 */
	private void ShowInDetail(int position){
		final Map<String, Object> map = data.get(position);
		if(data.size()!=0){
			String GUID = map.get("GUID").toString();
			String name = map.get("name").toString();
			String char_code = map.get("char_code").toString();
			String num_code = map.get("num_code").toString();
			String symbol = map.get("symbol").toString();
			String nominal = map.get("nominal").toString();
			String real_date = map.get("real_date").toString();
			String currency = map.get("currency").toString();
			Object image = map.get("image");
			String info_message = "" + context.getResources().getString(R.string.title_code);
			info_message += " " + GUID + ", " + context.getResources().getString(R.string.title_num_code) + " " + num_code + "\n";
			info_message += context.getResources().getString(R.string.title_nominal) + " " + nominal + " " + symbol.trim() + ", ";
			info_message += context.getResources().getString(R.string.title_char_code)+ " " + char_code + "\n";
			info_message += context.getResources().getString(R.string.title_name) + " " + name;
			// The rate line is added only when both real_date and currency differ from "0". The
			// daily change is added in parentheses when the daily_dynamic preference is on and the
			// change is not "0,0000".
			if(!real_date.equals("0") && !currency.equals("0")) {
				info_message += "\n" + context.getResources().getString(R.string.title_currency) + " " + real_date + ": " + currency;
				if(sp_default.getBoolean("daily_dynamic", true)){
					String daily_dynamic = data.get(position).get("daily_dynamic").toString();
					if(!daily_dynamic.equals("0,0000")) info_message += " ("+ daily_dynamic +")";
				}
			}

			// The cast needs context to be an Activity, because the dialog layout is inflated from
			// its inflater.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			@SuppressLint("InflateParams") View dialog_diagram = inflater.inflate(R.layout.dialog_in_detail_diagram, null);
			TextView text_dialog = dialog_diagram.findViewById(R.id.textView1);
			TextView dynamic_text = dialog_diagram.findViewById(R.id.textView);
			text_dialog.setText(info_message);

			LineChart dynamic_diagram = dialog_diagram.findViewById(R.id.diagramInDetail); //diagram in dialog

			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			// The preference holds a day count as a string, "-30" by default. A value that is not
			// a number makes Long.parseLong throw.
			long diagram_def_period = Long.parseLong(sp_default.getString("diagram_default_period", "-30"));

			RatesDiagramAdapter.InitializeDiagram(dynamic_diagram, context);
			// When the chart call returns true, the dialog shows the inflated layout with text and
			// chart. When it returns false, it shows the plain message with an OK button.
			if(RatesDiagramAdapter.GetDynamicRateDiagramNew(dynamic_diagram, dynamic_text, GUID, name, char_code,
					diagram_def_period, context)) ad.setView(dialog_diagram);
			else{ //if diagram not view
				ad.setMessage(info_message);
				ad.setPositiveButton(context.getResources().getString(R.string.action_OK), (dialog, which) -> { });
			}
			// The row's "image" must be an Integer drawable resource, because it is unboxed for
			// the dialog icon.
			ad.setIcon((int) image);
			ad.setTitle(context.getResources().getString(R.string.title_in_detail));
			ad.show();
		}
	}

	/**
	 * For the "ukrainian_nb" bank, a snackbar with a help action is shown instead of the chart
	 * screen. The ViewHolder hides the diagram icon for that bank, but the menu entry still comes
	 * here. Otherwise an implicit intent opens the chart screen with the row's identity and
	 * nominal as extras.
	 */
	private void ShowDynamicDiagram(int position){
		final Map<String, Object> map = data.get(position);
		String GUID = map.get("GUID").toString();
		String name = map.get("name").toString();
		String char_code = map.get("char_code").toString();
		String nominal = map.get("nominal").toString();
		if(sp_default.getString("app_bank", "russian_cb").equals("ukrainian_nb")){
			Snackbar.make(rootLayout, context.getResources().getString(R.string.text_not_supported), Snackbar.LENGTH_SHORT)
					.setAction(context.getResources().getString(R.string.snack_help), new View.OnClickListener() {
						@Override
						public void onClick(View v) { MainActivity.StartHelpActivity("banks_services.html", context); }
					}).setActionTextColor(Color.GREEN).show();
		}
		else{
			Intent intent = new Intent(CurrencyApplication.intent_action_prefix+".rate.dynamics.diagram");
			intent.putExtra("GUID", GUID);
			intent.putExtra("name", name);
			intent.putExtra("char_code", char_code);
			intent.putExtra("nominal", nominal);
			intent.putExtra("open_from_widget", false);
			context.startActivity(intent);
		}
	}

	@SuppressLint("StringFormatInvalid")
	private void ShareRate(int position){
		final Map<String, Object> map = data.get(position);
		String name = map.get("name").toString();
		String nominal = map.get("nominal").toString();
		String currency = map.get("currency").toString();
		String date = map.get("date").toString();
		String bank = sp_default.getString("app_bank", "russian_cb");
		String[] array_banks = context.getResources().getStringArray(R.array.pref_banks);
		String[] array_banks_values = context.getResources().getStringArray(R.array.pref_banks_values);
		String bank_name = "";
		// pref_banks_values and pref_banks are read as parallel arrays: the entry whose value
		// equals app_bank gives the display name at the same index. With no match, the message
		// starts with an empty line.
		for (int i = 0; i < array_banks_values.length; i++) {
			if(bank.equals(array_banks_values[i])) bank_name = array_banks[i];
		}
		// For example, nominal "1", currency "92,50" and date "01.02" give "<bank>\n<rate title> 1
		// <name> (01.02): 92,50 <base currency name>".
		String rate_message = bank_name+"\n"+context.getResources().getString(R.string.title_currency) + " " + nominal + " " + name + " (" + date + "): " + currency;
		rate_message += " " + CurrencyApplication.GetCurrencyBaseName(context);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, rate_message);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.text_app_to_share_rate));
		context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.text_choise_app_to_share_rate)));
	}

	@SuppressLint("StringFormatInvalid")
	private void RenameCurrency(int position){
		final Map<String, Object> map = data.get(position);
		final String GUID = map.get("GUID").toString();
		String name = map.get("name").toString();
		String char_cod = map.get("char_code").toString();
		String nominal = map.get("nominal").toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.context_menu_rename));
		builder.setIcon(MainActivity.GetFlag(char_cod, context));
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		@SuppressLint("InflateParams") View add_name_view = inflater.inflate(R.layout.dialog_input_value, null);
		final EditText entred_name = add_name_view.findViewById(R.id.editText1);
		entred_name.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		entred_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		TextInputLayout input_name_layout = add_name_view.findViewById(R.id.textInputLayout1);
		input_name_layout.setHint(context.getResources().getString(R.string.text_input_new_currency_name));
		entred_name.setText(name);
		entred_name.setSelection(entred_name.length());
		builder.setView(add_name_view);

		//hides the soft keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The column depends on the language. "default" resolves to
		// CurrencyApplication.default_lang, "RU" writes "name", and any other language writes
		// "eng_name".
		builder.setPositiveButton(context.getResources().getString(R.string.action_OK), (dialogInterface, i) -> {
			String app_language = sp_default.getString("app_language", "default");
			if (app_language.equals("default")) app_language = CurrencyApplication.default_lang;
			String name_lang = "name";
			if (!app_language.equals("RU")) name_lang = "eng_name";
			ContentValues newValues = new ContentValues();
			newValues.put(name_lang, entred_name.getText().toString());
			dbHelper.openWtite();
			boolean success = false;
			Cursor cursor = dbHelper.query("ref_currency", null, "GUID=?", new String[]{GUID},null,null,null);
			// The update runs only when ref_currency already has a row with this GUID. Otherwise
			// success stays false, and nothing changes and no message is shown.
			if(cursor.moveToFirst()){ //if exists in base
				dbHelper.BeginTransaction();
				try{
					dbHelper.update("ref_currency", newValues, "GUID=?", new String[]{GUID});
					dbHelper.SetTransactionSuccessful();
					success = true;
				}
				catch (Exception e){
					Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_SHORT)
							.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).setActionTextColor(Color.RED)
							.show();
				}
				finally {
					dbHelper.EndTransaction();
				}
			}
			cursor.close();
			if(success){
				data.get(position).put("name_shown_ref", entred_name.getText().toString());
				// The shown name is rebuilt from nominal and char code, so nominal "1" and code
				// "USD" give "1 USD". The typed name goes into "name" and "name_shown_ref".
				data.get(position).put("name_shown_currency", nominal+" "+char_cod);
				data.get(position).put("name", entred_name.getText().toString());
				notifyItemChanged(position);
				MainActivity.updateObserver.UpdateLists(list_type);
				MainActivity.RefreshWidgets(context);
				Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_renamed)+": "+entred_name.getText().toString(), Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						})
						.setActionTextColor(Color.GREEN)
						.show();
				// Unlike the favorites actions, this refresh does not also need the
				// expanded_notification preference.
				boolean rate_in_notification = sp_default.getBoolean("rate_in_notification", false);
				if (rate_in_notification) {
					String notification_currency = sp_default.getString("currency_in_notification", "");
					if (!notification_currency.equals(""))
						MainActivity.ActionOnService("update_Notification", context);
				}
			}
			// The keyboard opens with the dialog's window and closes with it, however the dialog
			// is closed; the OK and Cancel buttons hide it at once.
			inputMethodManager.hideSoftInputFromWindow(entred_name.getWindowToken(), 0);
		});
		builder.setNegativeButton(R.string.action_cancel, (dialogInterface, i) -> inputMethodManager.hideSoftInputFromWindow(entred_name.getWindowToken(), 0));

		AlertDialog alertDialog = builder.create();
		// The keyboard is forced open with the dialog so the name can be edited at once.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}

	@SuppressLint("StringFormatInvalid")
	private void AddToFavorites(int articleFrom, String articleID, String ArticleName, boolean cancel){
		String successStorage;
		ContentValues contVal = new ContentValues();
		contVal.put("GUID", articleID);
		//check if article exists in favorite list
		dbHelper.openRead();
		dbHelper.BeginTransaction();
		Cursor cursor = dbHelper.query("favorite_currency", null, "GUID=?",
				new String[]{articleID},null, null, null);
		if(cursor.moveToFirst()){ //if exist
			successStorage = ArticleName+" - "+context.getResources().getString(R.string.toast_currency_already_in_favorites);
			cursor.close();
			dbHelper.SetTransactionSuccessful();
			dbHelper.EndTransaction();
			Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT)
					.setAction(context.getResources().getString(R.string.snack_error), null).show();
			notifyItemChanged(articleFrom);
			return;
		}
		cursor.close();
		//check if article exists in curse list
		Cursor cursorRate = dbHelper.query("date_currency", null,
				"GUID=?", new String[]{articleID},null, null, null);
		// With no date_currency row for this GUID, a message is shown and the method returns
		// without inserting.
		if(!cursorRate.moveToFirst()){ //if not exist - cancel adding
			successStorage = ArticleName+" - "+context.getResources().getString(R.string.toast_added_to_favorites_wo_curse);
			cursorRate.close();
			dbHelper.SetTransactionSuccessful();
			dbHelper.EndTransaction();
			Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT)
					.setAction(context.getResources().getString(R.string.snack_error), null).show();
			notifyItemChanged(articleFrom);
			return;
		}
		cursorRate.close();
		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();

		dbHelper.openRead(); //get sort order
		dbHelper.BeginTransaction();
		int order = 0;
		// The next sort_order is the highest stored one plus 1, or 0 when favorite_currency is
		// empty. For example, a highest of "4" gives 5, so the new favorite sorts last.
		Cursor cursorOrder = dbHelper.RawQuery("select sort_order from favorite_currency order by sort_order desc limit 1",null);
		if(cursorOrder.moveToFirst()){
			int sortIndex = cursorOrder.getColumnIndex("sort_order");
			order = Integer.parseInt(cursorOrder.getString(sortIndex)) + 1;
		}
		cursorOrder.close();
		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();

		contVal.put("sort_order", String.valueOf(order));
		//article not found in the favorites list, adding to favorites
		dbHelper.openWtite();
		dbHelper.BeginTransaction();
		try{
			dbHelper.insert("favorite_currency", null, contVal);
			dbHelper.SetTransactionSuccessful();
		}
		catch(Exception e){
			successStorage = ArticleName+" - "+context.getResources().getString(R.string.toast_error_executing_query);
			Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT)
					.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).setActionTextColor(Color.RED)
					.show();
			// Returning here still runs the finally block, so the transaction is ended and nothing
			// below runs: no flags, widgets or list refresh.
			return;
		}finally {
			dbHelper.EndTransaction();
		}
		successStorage = ArticleName+" - "+context.getResources().getString(R.string.toast_added_to_favorites);

		// The in-memory flags are refreshed after the insert has been committed. A failure here is
		// only logged and does not undo the insert. On undo the row at articleFrom is another
		// currency's, so it is left alone; the row appended below carries its own flags.
		if (!cancel) try {
			data.get(articleFrom).put("image_favorite", true);
			dbHelper.openRead();
			dbHelper.BeginTransaction();
			Cursor cursorDynamic = dbHelper.RawQuery("select GUID from dynamic_currency where GUID = ? limit 1",
					new String[]{articleID});
			if (cursorDynamic.moveToFirst())
				data.get(articleFrom).put("image_diagram", true);
			else data.get(articleFrom).put("image_diagram", false);
			cursorDynamic.close();
			dbHelper.SetTransactionSuccessful();
			dbHelper.EndTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT)
				.setAction(context.getResources().getString(R.string.snack_success), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).setActionTextColor(Color.GREEN)
				.show();
		// On undo, the currency's row is read again and appended, and list 5 is asked to
		// refresh. Otherwise the current row and list are refreshed.
		if(cancel){
			HashMap<String, Object> item = new HashMap<>();
			item.put("GUID", articleID);
			item.put("name", ArticleName);
			// Reads the currency back with the shared list query, filtered by GUID. Each row's
			// keys are merged over the GUID and name already put in the map. With no rows, the
			// item keeps only those two keys.
			Cursor cursorItem = dbHelper.RawQuery(MainActivity.sqlQuery(MainActivity.lang, context, true) + "where RC.GUID=?", new String[]{articleID});
			for (Map<String, Object> row : MainActivity.GetArrayForAdapter(cursorItem, context, true)) item.putAll(row);
			cursorItem.close();
			data.add(item);
			notifyItemInserted(data.size() - 1);
			MainActivity.updateObserver.UpdateLists(5);
		}
		else {
			notifyItemChanged(articleFrom);
			MainActivity.updateObserver.UpdateLists(list_type);
		}
		// Widgets are refreshed in both paths. The notification is refreshed only when it is on,
		// names a currency, and is expanded.
		CurrencyWidget4x2FavList.RefreshWidgets(context);
		boolean rate_in_notification = sp_default.getBoolean("rate_in_notification", false);
		String notification_currency = sp_default.getString("currency_in_notification", "");
		boolean isExpanded = sp_default.getBoolean("expanded_notification", false);
		if (rate_in_notification && !notification_currency.equals("") && isExpanded)
			MainActivity.ActionOnService("update_Notification", context);
	}

	@SuppressLint("StringFormatInvalid")
	private void DeleteFromFavorites(int articleFrom, boolean ItemRemove){
		final Map<String, Object> map = data.get(articleFrom);
		final String article_guid = map.get("GUID").toString();
		final String article_name = map.get("name").toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.title_attention));
		builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(Color.LTGRAY).paddingRes(R.dimen.font_icon_padding));
		builder.setMessage(context.getResources().getString(R.string.text_delete_from_favorites) +" "+article_name+ "?");
		builder.setPositiveButton(context.getResources().getString(R.string.action_yes), (dialog, which) -> {
			String successStorage = article_name+" - "+context.getResources().getString(R.string.toast_deleted_from_favorites);
			dbHelper.openWtite();
			boolean success = false;
			dbHelper.BeginTransaction();
			try{
				// When this preference is on, the currency's rate history in dynamic_currency is
				// deleted in the same transaction, so both deletes commit or neither does.
				boolean delDynamic = sp_default.getBoolean("delete_rate_dynamic_on_delete_favotite", false);
				if (delDynamic) {
					dbHelper.delete("dynamic_currency", "GUID=?", new String[]{article_guid});
					successStorage += ",\n" + context.getResources().getString(R.string.toast_all_dynamic_deleted);
				}
				dbHelper.delete("favorite_currency", "GUID=?", new String[]{article_guid});
				success = true;
				dbHelper.SetTransactionSuccessful();
			}
			catch(Exception e){
				Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_error), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).setActionTextColor(Color.RED)
						.show();
			}
			finally {
				dbHelper.EndTransaction();
			}
			if(success) {
				if(ItemRemove){
					data.remove(articleFrom);
					notifyItemRemoved(articleFrom);
					// An emptied favorites list (type 3) is replaced by a one-item placeholder
					// list, which is then reported as an insert at 0.
					if(list_type == 3 && data.size() == 0){
						data = MainActivity.addEmptyItemToList(context.getResources()
								.getString(R.string.title_favorites_list_is_empty),	context.getResources()
								.getString(R.string.title_add_currency_to_favorites));
						notifyItemInserted(0);
					}
				}
				else{
					map.put("image_favorite", false);
					notifyItemChanged(articleFrom);
				}
				final Snackbar snackbar = Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT);
				// Undo is offered only while the list has rows. A list 3 that was just emptied
				// still has its placeholder, so undo stays. An emptied list 2 gets a plain success
				// action. Undo appends the currency at the end, not at its old position.
				if(data.size()!=0){
					snackbar.setAction(context.getResources().getString(R.string.snack_cancel), v ->
							AddToFavorites(articleFrom, article_guid, article_name, true));
					snackbar.setActionTextColor(Color.YELLOW);
				}
				else {
					snackbar.setAction(context.getResources().getString(R.string.snack_success), v -> {
					});
					snackbar.setActionTextColor(Color.GREEN);
				}
				snackbar.show();
				MainActivity.updateObserver.UpdateLists(list_type);
				CurrencyWidget4x2FavList.RefreshWidgets(context);
				boolean rate_in_notification = sp_default.getBoolean("rate_in_notification", false);
				String notification_currency = sp_default.getString("currency_in_notification", "");
				boolean isExpanded = sp_default.getBoolean("expanded_notification", false);
				if (rate_in_notification && !notification_currency.equals("") && isExpanded)
					MainActivity.ActionOnService("update_Notification", context);
			}
		});
		// Refreshing every row on No or on cancel brings back a row that a swipe moved aside
		// before the dialog opened.
		builder.setNegativeButton(context.getResources().getString(R.string.action_no), (dialog, which) -> notifyDataSetChanged());
		builder.setOnCancelListener(dialog -> notifyDataSetChanged());
		builder.show();
	} //end delete

	@SuppressLint("StringFormatInvalid")
	private void ClearFavorites(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.title_attention));
		builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(Color.LTGRAY).paddingRes(R.dimen.font_icon_padding));
		builder.setMessage(context.getResources().getString(R.string.text_clear_favorites));
		builder.setPositiveButton(context.getResources().getString(R.string.action_yes), (dialog, which) -> {
			String successStorage = context.getResources().getString(R.string.toast_favorites_clear);
			dbHelper.openWtite();
			boolean success = true;
			dbHelper.BeginTransaction();
			try{
				boolean delDyn = sp_default.getBoolean("delete_rate_dynamic_on_delete_favotite", false);
				if (delDyn) {
					Cursor cursor = dbHelper.query("favorite_currency", null, null, null, null, null, null);
					// GUIDs are read from favorite_currency before its rows are deleted below, so
					// each dynamic_currency delete can still find its key.
					if (cursor.moveToFirst()) {
						int keyIndex = cursor.getColumnIndex("GUID");
						do {
							dbHelper.delete("dynamic_currency", "GUID = ?", new String[]{cursor.getString(keyIndex)});
						} while (cursor.moveToNext());
					}
					cursor.close();
					successStorage += ",\n" + context.getResources().getString(R.string.toast_all_dynamic_deleted);
				}
				dbHelper.delete("favorite_currency", null, null);
				dbHelper.SetTransactionSuccessful();
			}
			catch(Exception e){
				success = false;
				Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_error), view -> { }).setActionTextColor(Color.RED)
						.show();
			}
			finally {
				dbHelper.EndTransaction();
			}
			if(success){
				data.clear();
				// Only the favorites list gets the placeholder row. Other list types are left
				// empty.
				if(list_type == 3){
					data = MainActivity.addEmptyItemToList(context.getResources()
							.getString(R.string.title_favorites_list_is_empty),	context.getResources()
							.getString(R.string.title_add_currency_to_favorites));
				}
				notifyDataSetChanged();
				MainActivity.updateObserver.UpdateLists(list_type);
				CurrencyWidget4x2FavList.RefreshWidgets(context);
				boolean rate_in_notification = sp_default.getBoolean("rate_in_notification", false);
				String notification_currency = sp_default.getString("currency_in_notification", "");
				boolean isExpanded = sp_default.getBoolean("expanded_notification", false);
				if (rate_in_notification && !notification_currency.equals("") && isExpanded)
					MainActivity.ActionOnService("update_Notification", context);
				Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_success), view -> { })
						.setActionTextColor(Color.GREEN).show();
			}
			else Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_SHORT)
					.setAction(context.getResources().getString(R.string.snack_error), view -> { })
					.setActionTextColor(Color.RED).show();
		});
		builder.setNegativeButton(context.getResources().getString(R.string.action_no), (dialog, which) -> { });
		builder.show();
	}

	@SuppressLint("StringFormatInvalid")
	private void AddRateAlarm(final int position){
		final Map<String, Object> map = data.get(position);
		final String bankID = map.get("bank_id").toString();
		final String GUID = map.get("GUID").toString();
		final String name = map.get("name").toString();
		String char_code = map.get("char_code").toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.context_menu_alarm_rate));
		builder.setIcon(MainActivity.GetFlag(char_code, context));
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		@SuppressLint("InflateParams") View add_value_view = inflater.inflate(R.layout.dialog_rate_alarm_settings, null);
		final EditText entred_min_value = add_value_view.findViewById(R.id.editText1);
		entred_min_value.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final EditText entred_max_value = add_value_view.findViewById(R.id.editText2);
		entred_max_value.setImeOptions(EditorInfo.IME_ACTION_DONE);

		TextInputLayout input_min_value_layout = add_value_view.findViewById(R.id.textInputLayout1);
		input_min_value_layout.setHint(context.getResources().getString(R.string.min_value));
		TextInputLayout input_max_value_layout = add_value_view.findViewById(R.id.textInputLayout2);
		input_max_value_layout.setHint(context.getResources().getString(R.string.max_value));

		entred_min_value.selectAll();
		entred_max_value.selectAll();
		dbHelper.openRead();
		dbHelper.BeginTransaction();
		String table = "alarm_currency";
		Cursor cursor = dbHelper.query(table, null, "GUID=?", new String[]{GUID},null,null,null);
		// exist is fixed when the dialog opens and decides, when OK is pressed, between update and
		// insert.
		final boolean exist = cursor.moveToFirst();
		if(exist){ //if exists in base
			int minIndex = cursor.getColumnIndex("min_value");
			int maxIndex = cursor.getColumnIndex("max_value");
			entred_min_value.setText(cursor.getString(minIndex));
			entred_max_value.setText(cursor.getString(maxIndex));
		}
		cursor.close();
		dbHelper.EndTransaction();
		//hides the soft keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		builder.setView(add_value_view);

		builder.setPositiveButton(R.string.action_OK, (dialog, which) -> {
			String min = entred_min_value.getText().toString();
			String max = entred_max_value.getText().toString();
			// An empty field is written back as "0" before saving, so min "" and max "80" store
			// "0" and "80". The values are stored as the typed text.
			if (TextUtils.isEmpty(min)) {
				entred_min_value.setText("0");
			}
			if (TextUtils.isEmpty(max)) {
				entred_max_value.setText("0");
			}
			inputMethodManager.hideSoftInputFromWindow(entred_min_value.getWindowToken(), 0);
			String success_storage;
			dbHelper.openWtite();
			dbHelper.BeginTransaction();
			try{
				ContentValues alarm_value = new ContentValues();
				alarm_value.put("bank_id", bankID);
				alarm_value.put("GUID", GUID);
				alarm_value.put("min_value", entred_min_value.getText().toString());
				alarm_value.put("max_value", entred_max_value.getText().toString());
				// map.put and notifyItemChanged run only when insert or update throws no
				// exception, because they come after those calls in the try.
				if(exist){
					dbHelper.update(table, alarm_value, "GUID=?", new String[]{GUID});
				}
				else dbHelper.insert(table, null, alarm_value);
				dbHelper.SetTransactionSuccessful();
				success_storage = name+" - "+context.getResources().getString(R.string.toast_rate_alarm_added);
				map.put("image_alarm", true);
				notifyItemChanged(position);
				Snackbar.make(rootLayout, success_storage, Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_success), view -> {
						})
						.setActionTextColor(Color.GREEN).show();
			}
			catch (Exception e){
				success_storage = name+" - "+context.getResources().getString(R.string.toast_error_executing_query);
				Snackbar.make(rootLayout, success_storage, Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_error), view -> {
						})
						.setActionTextColor(Color.RED).show();
				e.printStackTrace();
			}
			finally {
				dbHelper.EndTransaction();
			}
		});
		builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> inputMethodManager.hideSoftInputFromWindow(entred_min_value.getWindowToken(), 0));
		// The neutral button deletes the alarm row for this GUID and turns the bell icon off. It
		// does not check that a row existed.
		builder.setNeutralButton(R.string.action_delete, (dialog, which) -> {
			inputMethodManager.hideSoftInputFromWindow(entred_min_value.getWindowToken(), 0);
			String success_storage;
			dbHelper.openWtite();
			dbHelper.BeginTransaction();
			try{
				dbHelper.delete("alarm_currency", "GUID=?", new String[]{GUID});
				dbHelper.SetTransactionSuccessful();
				success_storage = name+" - "+context.getResources().getString(R.string.toast_rate_alarm_deleted);
				map.put("image_alarm", false);
				notifyItemChanged(position);
				Snackbar.make(rootLayout, success_storage, Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_success), view -> {
						})
						.setActionTextColor(Color.GREEN).show();
			}
			catch (Exception e){
				success_storage = name+" - "+context.getResources().getString(R.string.toast_error_executing_query);
				Snackbar.make(rootLayout, success_storage, Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_error), view -> {
						})
						.setActionTextColor(Color.RED).show();
				e.printStackTrace();
			}
			finally {
				dbHelper.EndTransaction();
			}
		});
		// show() returns the created dialog, and the keyboard mode is set on it afterwards so the
		// fields open with the keyboard up.
		builder.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}


	/**
	 * Confirms, then deletes the currency's ref_currency row. Undo reinserts it from the kept map,
	 * with the same name in both name and eng_name, and puts the map back at its old position.
	 */
	private void DeleteFromReference(int position){
		final Map<String, Object> map = data.get(position);
		final String GUID = map.get("GUID").toString();
		final String name = map.get("name").toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.title_attention));
		builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(Color.LTGRAY).paddingRes(R.dimen.font_icon_padding));
		builder.setMessage(context.getResources().getString(R.string.text_delete_from_favorites)+ " "+ name + "?");
		builder.setPositiveButton(context.getResources().getString(R.string.action_yes), (dialog, which) -> {
			String successStorage = name+" - " + context.getResources().getString(R.string.toast_deleted_from_favorites);
			boolean success = false;
			dbHelper.openWtite();
			dbHelper.BeginTransaction();
			try{
				dbHelper.delete("ref_currency", "GUID=?", new String[]{GUID});
				success = true;
				dbHelper.SetTransactionSuccessful();
			}
			catch(Exception e){
				Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_SHORT)
						.setAction(context.getResources().getString(R.string.snack_error), view -> {
						})
						.setActionTextColor(Color.RED).show();
			}
			finally {
				dbHelper.EndTransaction();
			}
			if(success){
				// The map is kept by the undo lambda, so undo can restore it at the same index.
				data.remove(position);
				notifyItemRemoved(position);
				Snackbar snackbar = Snackbar.make(rootLayout, successStorage, Snackbar.LENGTH_SHORT);
				snackbar.setAction(context.getResources().getString(R.string.snack_cancel), view -> {
					dbHelper.openWtite();
					dbHelper.BeginTransaction();
					try{
						ContentValues cv = new ContentValues();
						cv.put("GUID", GUID);
						cv.put("name", name);
						cv.put("bank_id", map.get("bank_id").toString());
						cv.put("eng_name", name);
						cv.put("num_code", map.get("num_code").toString());
						cv.put("char_code", map.get("char_code").toString());
						cv.put("nominal", map.get("nominal").toString());
						dbHelper.insert("ref_currency", null, cv);
						dbHelper.SetTransactionSuccessful();
						data.add(position, map);
						notifyItemInserted(position);
						Snackbar snackbar1 = Snackbar.make(rootLayout, context.getResources().getString(R.string.snack_success), Snackbar.LENGTH_SHORT);
						snackbar1.setAction(context.getResources().getString(R.string.action_OK), view1 -> {
						});
						snackbar1.setActionTextColor(Color.GREEN);
						snackbar1.show();
					} catch (Exception e) {
						Snackbar snackbar1 = Snackbar.make(rootLayout, context.getResources().getString(R.string.toast_error_executing_query), Snackbar.LENGTH_SHORT);
						snackbar1.setAction(context.getResources().getString(R.string.snack_error), view1 -> {
						});
						snackbar1.setActionTextColor(Color.RED);
						snackbar1.show();
					}
					finally {
						dbHelper.EndTransaction();
					}
				});
				snackbar.setActionTextColor(Color.YELLOW);
				snackbar.show();
				MainActivity.updateObserver.UpdateLists(list_type);
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.action_no), (dialog, which) -> notifyDataSetChanged());
		builder.setOnCancelListener(dialog -> notifyDataSetChanged());
		builder.show();
	}

	/**
	 * Exchanges the two entries in memory and animates the move. The database is written only when
	 * the drag ends, in onActionStateChanged.
	 */
	@Override
	public boolean onItemMove(int fromPosition, int toPosition){
		Collections.swap(data, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	/**
	 * A swipe on the main list adds the currency to favorites. A swipe on list 2 or 3 asks to
	 * delete and remove the row. List 4 does nothing.
	 */
	@Override
	public void onItemDismiss(int position){
		// depending on view_layout add/delete favorites
		if (list_type == 1) {
			AddToFavorites(position, data.get(position).get("GUID").toString(), data.get(position).get("name").toString(), false);
		}
		if (list_type == 2 || list_type == 3) {
			DeleteFromFavorites(position, true);
		}
	}


	@Override
	public void onActionStateChanged(RecyclerView.ViewHolder holder, int actionState) {
		// The flag keeps the idle state after a swipe from rewriting the order.
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG){
			hasDragging = true;
		}
		// After a drag on list 1, 2 or 3, each row's index becomes its sort_order. For example,
		// rows EUR, USD, GBP are saved as 0, 1, 2 in date_currency for list 1, or in
		// favorite_currency for lists 2 and 3.
		if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && hasDragging){
			if (list_type == 1 || list_type == 2 || list_type == 3){
				// doInBackground runs off the main thread, so it must not touch views. It only
				// reads data and writes the database, and the UI refresh waits for onPostExecute.
				new AsyncTask<String, Void, Void>(){
					boolean error;
					@Override
					protected Void doInBackground(String... strings) {
						dbHelper.openRead();
						dbHelper.BeginTransaction();
						try{
							for (int i = 0; i < data.size(); i++) {
								String guid = data.get(i).get("GUID").toString();
								ContentValues newValues = new ContentValues();
								newValues.put("sort_order", String.valueOf(i));
								if (list_type == 2 || list_type == 3){
									dbHelper.update("favorite_currency", newValues,
											"GUID=?", new String[]{guid});
								}
								if (list_type == 1){
									dbHelper.update("date_currency", newValues,
											"GUID=?", new String[]{guid});
								}
							}
							dbHelper.SetTransactionSuccessful();
						}
						catch(Exception e){
							error = true;
						}
						finally {
							dbHelper.EndTransaction();
						}
						// Only for the favorites list are the widgets and the expanded
						// notification refreshed after the reorder.
						if(list_type == 3){
							boolean rate_in_notification = sp_default.getBoolean("rate_in_notification", false);
							String notification_currency = sp_default.getString("currency_in_notification", "");
							boolean isExpanded = sp_default.getBoolean("expanded_notification", false);
							if (rate_in_notification && !notification_currency.equals("") && isExpanded)
								MainActivity.ActionOnService("update_Notification", context);

							CurrencyWidget4x2FavList.RefreshWidgets(context);
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void v){
						super.onPostExecute(v);
						if (error) {
							Toast.makeText(context,
									context.getResources().getString(R.string.toast_error_executing_query), Toast.LENGTH_LONG).show();
						}
						MainActivity.updateObserver.UpdateLists(list_type);
					}
				}.execute();
				// Cleared as soon as the task is scheduled, so the next idle without a drag writes
				// nothing.
				hasDragging = false;
			}

		}

	}


	//allows to click individual items
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView flag, bank_icon, favorite_icon, diagram_icon, daily_dynamic_icon,
				rate_alarm_icon, bank_icon_to, flag_to;
		private TextView currency_name, currency_rate, real_date, daily_dynamic, char_code, name_shown,
				currency_info, count, calc_result, char_code_to;

		private LinearLayout  real_date_layout, daily_dynamic_layout, pictograms_layout, rate_layout;

		public ViewHolder(View view){
			super(view);
			currency_name = view.findViewById(R.id.currencyName);
			daily_dynamic = view.findViewById(R.id.dailyDynamic);
			char_code = view.findViewById(R.id.charCode);
			name_shown = view.findViewById(R.id.nameShown);
			flag = view.findViewById(R.id.flag);
			bank_icon = view.findViewById(R.id.bankIcon);
			favorite_icon = view.findViewById(R.id.favoriteIcon);
			diagram_icon = view.findViewById(R.id.diagramIcon);
			daily_dynamic_icon = view.findViewById(R.id.dailyDynamicIcon);
			rate_alarm_icon = view.findViewById(R.id.alarmIcon);

			real_date_layout = view.findViewById(R.id.real_date_layout);
			daily_dynamic_layout = view.findViewById(R.id.daily_dynamic_layout);
			pictograms_layout = view.findViewById(R.id.pictograms_layout);
			rate_layout = view.findViewById(R.id.rate_layout);

			// The daily_dynamic and app_bank preferences are read when a holder is created, so a
			// change reaches only holders made after it.
			if(list_type == 1 || list_type == 3) {
				currency_rate = view.findViewById(R.id.currencyRate);
				real_date = view.findViewById(R.id.realDate);
				if (list_type == 3) favorite_icon.setVisibility(View.GONE);
				if(!sp_default.getBoolean("daily_dynamic", true)) {
					daily_dynamic.setVisibility(View.GONE);
					daily_dynamic_icon.setVisibility(View.GONE);
				}
				if (sp_default.getString("app_bank", "russian_cb").equals("ukrainian_nb")) diagram_icon.setVisibility(View.GONE);
			}
			if (list_type == 2) {
				flag_to = view.findViewById(R.id.flagTo);
				bank_icon_to = view.findViewById(R.id.bankIconTo);
				char_code_to = view.findViewById(R.id.charCodeTo);
				count = view.findViewById(R.id.count);
				calc_result = view.findViewById(R.id.calcResult);
			}
			if (list_type == 4) {
				// The reference layout uses its own name view, which replaces the one found above.
				currency_name = view.findViewById(R.id.currencyNameRef);
				currency_info = view.findViewById(R.id.currencyInfo);
				if (sp_default.getString("app_bank", "russian_cb").equals("ukrainian_nb")) diagram_icon.setVisibility(View.GONE);
			}
			view.setOnClickListener(this);
		}



		@Override
		public void onClick(View view) {
			if(clickListener != null) clickListener.itemClicked(view, getAdapterPosition());
			final int position = getAdapterPosition();
			// Placeholders are recognised only when they are the list's single row. A real single
			// currency falls through to the normal menu.
			if(data.size() == 1){
				String nameShown = data.get(position).get("name_shown_currency").toString();
				if(nameShown.equals(context.getResources().getString(R.string.title_currency_rates_not_update))) {
					MainActivity.UpdateCurrency();
					return;
				}
				if(nameShown.equals(context.getResources().getString(R.string.title_favorites_list_is_empty))){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setIcon(new IconicsDrawable(context, FontAwesome.Icon.faw_exclamation_triangle).color(Color.GRAY).paddingRes(R.dimen.font_icon_padding));
					builder.setTitle(context.getResources().getString(R.string.title_add_currency_to_favorites));
					builder.setMessage(context.getResources().getString(R.string.toast_how_to_add_to_favorites));
					builder.setPositiveButton(context.getResources().getString(R.string.action_OK), (dialog, which) -> { });
					builder.show();
					return;
				}
			}
			// Each menu item's index in arrayList is the "which" number in the switch below.
			// Changing the order of one means changing the other to match.
			if(list_type == 1) {
				String[] arrayList = {
						context.getResources().getString(R.string.context_menu_rates_dynamic),
						context.getResources().getString(R.string.context_menu_rename),
						context.getResources().getString(R.string.context_menu_alarm_rate),
						context.getResources().getString(R.string.context_menu_share),
						context.getResources().getString(R.string.context_menu_add_to_favorites)};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayList);
				builder.setAdapter(adapter, (dialog, which) -> {
					switch (which) {
						case 0:
							 ShowDynamicDiagram(position);
							break;
						case 1:
							 RenameCurrency(position);
							break;
						case 2:
							AddRateAlarm(position);
							break;
						case 3:
							ShareRate(position);
							break;
						case 4:
							String guid = data.get(position).get("GUID").toString();
							String name = data.get(position).get("name").toString();
							AddToFavorites(position, guid, name, false);
							break;
					}
				}).create().show();
			}
			// The calculator and favorites lists share this menu. It removes the favorite from the
			// list or clears all favorites.
			if(list_type == 2 || list_type == 3) {
				String[] arrayList = {
						context.getResources().getString(R.string.context_menu_rates_dynamic),
						context.getResources().getString(R.string.context_menu_rename),
						context.getResources().getString(R.string.context_menu_alarm_rate),
						context.getResources().getString(R.string.context_menu_share),
						context.getResources().getString(R.string.context_menu_delete_from_favorites),
						context.getResources().getString(R.string.context_menu_clear_favorites_list)};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayList);
				builder.setAdapter(adapter, (dialog, which) -> {
					switch (which) {
						case 0:
							ShowDynamicDiagram(position);
							break;
						case 1:
							RenameCurrency(position);
							break;
						case 2:
							AddRateAlarm(position);
							break;
						case 3:
							ShareRate(position);
							break;
						case 4:
							DeleteFromFavorites(position, true);
							break;
						case 5:
							ClearFavorites();
							break;
					}
				}).create().show();
			}
			// The reference menu's order differs from the main list's: "add to favorites" is at
			// index 2 and the alarm at index 3.
			if(list_type == 4) {
				String[] arrayList = {
						context.getResources().getString(R.string.context_menu_rates_dynamic),
						context.getResources().getString(R.string.context_menu_rename),
						context.getResources().getString(R.string.context_menu_add_to_favorites),
						context.getResources().getString(R.string.context_menu_alarm_rate),
						context.getResources().getString(R.string.context_menu_delete_from_ref)};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayList);
				builder.setAdapter(adapter, (dialog, which) -> {
					switch (which) {
						case 0:
							ShowDynamicDiagram(position);
							break;
						case 1:
							RenameCurrency(position);
							break;
						case 2:
							String guid = data.get(position).get("GUID").toString();
							String name = data.get(position).get("name").toString();
							AddToFavorites(position, guid, name, false);
							break;
						case 3:
							AddRateAlarm(position);
							break;
						case 4:
							DeleteFromReference(position);
							break;
					}
				}).create().show();
			}
		}

	}
}
