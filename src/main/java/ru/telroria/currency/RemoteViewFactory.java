/*
 * Supplies the rows of a home-screen widget's list of favourite currencies. onCreate starts with
 * an empty list and onDataSetChanged reloads the favourites from the database. getViewAt builds
 * each row from that list, the per-widget font settings in "widget_pref" and the global settings
 * in the default preferences. When there are no favourites, onDataSetChanged puts a single
 * placeholder row in the list, which getViewAt recognises by its text and draws without rate
 * fields.
 */
package ru.telroria.currency;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class RemoteViewFactory implements RemoteViewsService.RemoteViewsFactory
{
	ArrayList<Map<String,Object>> data;
	Context context;
	SharedPreferences sp, sp_default;
	SimpleDateFormat sdf;
	/**
	 * Widget id taken from the launching intent; it suffixes the per-widget preference keys, so
	 * widget 7 reads "rate_font_size7".
	 */
	int widget_ID;

	RemoteViewFactory(Context context, Intent intent)
	{
		this.context = context;
		sp_default = PreferenceManager.getDefaultSharedPreferences(this.context);
		sp = this.context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		sdf = new SimpleDateFormat("HH:mm:ss");
		widget_ID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate()
	{
		// Starting empty keeps getCount at 0 until onDataSetChanged loads data.
		data = new ArrayList<>();
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		RemoteViews rv =  new RemoteViews(context.getPackageName(), R.layout.list_item_general_activity_dd);

		Map<String, Object> map = data.get(position);

		int rates_font_size = sp.getInt("rate_font_size" + widget_ID, 18);
		int rates_font_color = sp.getInt("rate_font_color" + widget_ID, Color.WHITE);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The dimension comes back in pixels; dividing by density turns it into the
		// scale-independent size that setTextSize takes, so 24 px at density 1.5 gives 16.
		int default_text_font_size = (int)(context.getResources().getDimension(R.dimen.font_size_name_currency)/dm.density);
		int text_font_size = sp.getInt("text_font_size" + widget_ID, default_text_font_size);
		int text_font_color = sp.getInt("text_font_color" + widget_ID, Color.WHITE);

		// Pictograms are always hidden in the widget, and the daily dynamic block stays hidden
		// unless the daily_dynamic branch below shows it.
		rv.setInt(R.id.pictograms_layout, "setVisibility", View.GONE);
		rv.setInt(R.id.daily_dynamic_layout, "setVisibility", View.GONE);

		Intent fillIntent = new Intent();
		// Only the flag is clickable; the fill-in intent carries the row position and is merged
		// with the widget's pending intent template.
		fillIntent.putExtra("item_position",position);
		rv.setOnClickFillInIntent(R.id.flag, fillIntent);

		// Matches the placeholder row that onDataSetChanged adds when there are no favourites.
		if (data.size() == 1 && map.get("name_shown_currency").toString().equals(context.getResources().getString(R.string.title_favorites_list_is_empty)))
		{
			rv.setTextViewText(R.id.nameShown, map.get("name_shown_currency").toString());
			rv.setTextViewText(R.id.currencyName, map.get("name").toString());
			rv.setImageViewResource(R.id.flag, R.drawable.ic_launcher);
			rv.setInt(R.id.daily_dynamic_layout, "setVisibility", View.GONE);
			rv.setInt(R.id.rate_layout, "setVisibility", View.GONE);
			rv.setImageViewResource(R.id.bankIcon, 0);

			rv.setInt(R.id.nameShown, "setTextColor", rates_font_color);
			rv.setFloat(R.id.nameShown, "setTextSize", rates_font_size);

			rv.setInt(R.id.currencyName, "setTextColor", text_font_color);
			rv.setFloat(R.id.currencyName, "setTextSize", text_font_size);
		}
		else
		{
			rv.setInt(R.id.rate_layout, "setVisibility", View.VISIBLE);

			// A normal row must hold char_code, nominal, name, currency and real_date, plus
			// daily_dynamic and GUID when daily_dynamic is on.
			rv.setImageViewResource(R.id.flag, MainActivity.GetFlag(map.get("char_code").toString(), context));

			if (map.get("image_cb") != null)
			{
				rv.setImageViewResource(R.id.bankIcon, (Integer) map.get("image_cb"));
			}
			else
			{
				rv.setImageViewResource(R.id.bankIcon, 0);
			}

            rv.setTextViewText(R.id.nameShown, map.get("nominal").toString() + " " + map.get("char_code").toString());//название валюты (например, 1 USD)
			rv.setTextViewText(R.id.currencyName, map.get("name").toString());//полное название валюты

			rv.setTextViewText(R.id.currencyRate, map.get("currency").toString());//курс валюты
			rv.setTextViewText(R.id.realDate, map.get("real_date").toString());//на дату

			// White is the neutral color, kept when daily dynamics are off or the change is zero.
			rv.setInt(R.id.nameShown, "setTextColor", Color.WHITE);
			rv.setInt(R.id.currencyRate, "setTextColor", Color.WHITE);

			if (sp_default.getBoolean("daily_dynamic",true))
			{
				rv.setInt(R.id.daily_dynamic_layout, "setVisibility", View.VISIBLE);

				rv.setImageViewResource(R.id.dailyDynamicIcon,R.drawable.arrow_blank);
				rv.setTextViewText(R.id.dailyDynamic, map.get("daily_dynamic").toString());

				// Zero is recognised in its four- and two-decimal forms with a decimal comma. Any
				// other value counts as falling when it contains a minus sign and as rising
				// otherwise.
				if (!map.get("daily_dynamic").toString().equals("0,0000") && !map.get("daily_dynamic").toString().equals("0,00"))
				{
					if (map.get("daily_dynamic").toString().contains("-"))
					{
						// Inverted colors apply to every currency except GUID R00001, which keeps
						// red for falling and green for rising.
						if (sp_default.getBoolean("invert_dynamic_color", false) && !map.get("GUID").equals("R00001"))
						{
							rv.setImageViewResource(R.id.dailyDynamicIcon,R.drawable.arrow_green_down);

							rv.setInt(R.id.nameShown, "setTextColor", Color.GREEN);
							rv.setInt(R.id.currencyRate, "setTextColor", Color.GREEN);
						}
						else
						{
							rv.setImageViewResource(R.id.dailyDynamicIcon,R.drawable.arrow_red);

							rv.setInt(R.id.nameShown, "setTextColor", Color.RED);
							rv.setInt(R.id.currencyRate, "setTextColor", Color.RED);
						}
					}
					else
					{
						if (sp_default.getBoolean("invert_dynamic_color", false) && !map.get("GUID").equals("R00001"))
						{
							rv.setImageViewResource(R.id.dailyDynamicIcon,R.drawable.arrow_red_up);

							rv.setInt(R.id.nameShown, "setTextColor", Color.RED);
							rv.setInt(R.id.currencyRate, "setTextColor", Color.RED);
						}
						else
						{
							rv.setImageViewResource(R.id.dailyDynamicIcon,R.drawable.arrow_green);

							rv.setInt(R.id.nameShown, "setTextColor", Color.GREEN);
							rv.setInt(R.id.currencyRate, "setTextColor", Color.GREEN);
						}
					}
				}
				else
				{
					rv.setImageViewResource(R.id.dailyDynamicIcon,R.drawable.arrow_blank);
					rv.setInt(R.id.nameShown, "setTextColor", Color.WHITE);
					rv.setInt(R.id.currencyRate, "setTextColor", Color.WHITE);
				}

				rv.setFloat(R.id.dailyDynamic, "setTextSize", text_font_size);
				rv.setInt(R.id.dailyDynamic, "setTextColor", text_font_color);
			}

			// textView5 gets a run of spaces chosen by bank and decimal count: 5 by default, none
			// with 2 decimals, 7 for belorussian_nb whatever the decimals, and for ukrainian_nb 9,
			// or 5 with 2 decimals.
			String current_bank = sp_default.getString("app_bank", "russian_cb");
			rv.setTextViewText(R.id.textView5,"     ");
			if (sp_default.getString("number_of_decimal", "4").equals("2"))
			{
				rv.setTextViewText(R.id.textView5,"");
			}

            switch (current_bank)
            {
            case "belorussian_nb":
                rv.setTextViewText(R.id.textView5,"       ");
                break;
            case "ukrainian_nb":
                rv.setTextViewText(R.id.textView5,"         ");
                if (sp_default.getString("number_of_decimal", "4").equals("2"))
                {
                    rv.setTextViewText(R.id.textView5,"     ");
                }
                break;
            }

			rv.setFloat(R.id.nameShown, "setTextSize", rates_font_size);
			rv.setFloat(R.id.currencyRate, "setTextSize", rates_font_size);

			// The per-widget rate color replaces the dynamic red or green unless both
			// daily_dynamic and dynamic_paint_rate are on. For example, daily_dynamic on with
			// dynamic_paint_rate off keeps the arrows but paints the text in rate_font_color.
			if (!sp_default.getBoolean("daily_dynamic", true))
			{
				rv.setInt(R.id.nameShown, "setTextColor", rates_font_color);
				rv.setInt(R.id.currencyRate, "setTextColor", rates_font_color);
			}
			else
			{
				if (!sp_default.getBoolean("dynamic_paint_rate", false))
				{
					rv.setInt(R.id.nameShown, "setTextColor", rates_font_color);
					rv.setInt(R.id.currencyRate, "setTextColor", rates_font_color);
				}
			}

			rv.setFloat(R.id.currencyName, "setTextSize", text_font_size);
			rv.setInt(R.id.currencyName, "setTextColor", text_font_color);
			rv.setFloat(R.id.realDate, "setTextSize", text_font_size);
			rv.setInt(R.id.realDate, "setTextColor", text_font_color);
		}

		return rv;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the item id.
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public void onDataSetChanged()
	{
		// The saved language, or CurrencyApplication.default_lang when it is "default", sets the
		// context locale and is passed to MainActivity.sqlQuery.
		String app_language = sp_default.getString("app_language", "default");
		String sql_query;
		if (app_language.equals("default"))
		{
			app_language = CurrencyApplication.default_lang;
		}
		Locale locale = new Locale(app_language);
		CurrencyApplication.SetLocale(context, locale);
		sql_query = MainActivity.sqlQuery(app_language, context, true);
		// The join keeps only currencies listed in favorite_currency and orders them by the user's
		// sort_order.
		sql_query += "inner join favorite_currency as FC on FC.GUID=DC.GUID order by FC.sort_order";

		DatabaseAdapter dba = new DatabaseAdapter(context);
		dba.openRead();
		// The read runs inside a transaction that is marked successful and ended right after the
		// cursor is converted and closed.
		dba.BeginTransaction();
		Cursor cursor = dba.RawQuery(sql_query,null);
		data = MainActivity.GetArrayForAdapter(cursor, context, false);
		cursor.close();
		dba.SetTransactionSuccessful();
		dba.EndTransaction();

		// если избранного нет, то выведем соответствующую информацию в виджет
		if (data.size() == 0)
		{
			data = MainActivity.addEmptyItemToList(context.getResources().getString(R.string.title_favorites_list_is_empty), context.getResources().getString(R.string.title_add_currency_to_favorites));
		}
	}

	@Override
	public void onDestroy()
	{

	}
}
