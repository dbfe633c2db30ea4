/*
 * Shows a dialog-style list of currencies for picking the one shown in the notification. onCreate
 * builds an SQL query from the saved language and bank. When that bank has no rated entries, it
 * falls back to every reference currency. It copies the cursor into per-column arrays and then
 * into maps for a SimpleAdapter. A tap stores the chosen currency's GUID, code, name and nominal
 * in the default preferences, then returns GUID, code and name to the caller with
 * RESULT_FIRST_USER.
 */
package ru.telroria.currency;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectCurrencyActivity extends AppCompatActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(this);

		// The window feature and theme must be set before super.onCreate and setContentView build
		// the window; the white and auto themes both use the light dialog style.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String app_theme = sp_default.getString("app_theme", "black");
		if (app_theme.equals("white") || app_theme.equals("auto"))
		{
			setTheme(R.style.DialogLight);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_list_item);
		// Cancelled is the default result, so leaving without a tap reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		ListView listView = (ListView) findViewById(R.id.listView1);

		DatabaseAdapter dba = new DatabaseAdapter(this);

		String name_column;

		String app_language = sp_default.getString("app_language", "default");

		if (app_language.equals("default"))
		{
			app_language = CurrencyApplication.default_lang;
		}

		// Only RU reads the Russian name column; every other language uses eng_name, and both are
		// aliased to name.
		if (app_language.equals("RU"))
		{
			name_column = "name";
		}
		else
		{
			name_column = "eng_name";
		}

		String current_bank = sp_default.getString("app_bank", "russian_cb");

		String sql_query = "select " +
				"\t\t\tRC.GUID as GUID, " +
				"\t\t\tRC.bank_id as bank_id, " +
				"\t\t\tRC." + name_column + " as name, " +
				"\t\t\tRC.char_code as char_code, " +
				"\t\t\tRC.num_code as num_code, " +
				"\t\t\tRC.nominal as nominal, " +
				"\t\t\tDC.currency as currency" +
				"\t\t  from ref_currency as RC " +
				"\t\t\tinner join date_currency as DC on DC.GUID=RC.GUID ";
		// The bank filter sits in the inner join condition, so only currencies of the selected
		// bank that have a row in date_currency are listed; russian_european_cb combines the two
		// banks named.
		if (current_bank.equals("russian_european_cb"))
		{
			sql_query += "and (RC.bank_id='russian_cb' or RC.bank_id='european_cb') ";
		}
		else
		{
			sql_query += "and RC.bank_id='" + current_bank + "' ";
		}

		sql_query += "order by DC.sort_order";

		// открываем соединение с бд (обычное)
		dba.openRead();
		dba.BeginTransaction();
		Cursor cursor = dba.RawQuery(sql_query, null);

		//если не нашли запись для дефолтного банка, то получим записи из общих прочих справочников
		if (cursor.getCount() == 0)
		{
			// The fallback lists every reference currency by name without joining date_currency,
			// so its rows carry no currency column.
			sql_query = "select " +
					"\t\t\tRC.GUID as GUID, " +
					"\t\t\tRC.bank_id as bank_id, " +
					"\t\t\tRC." + name_column + " as name, " +
					"\t\t\tRC.char_code as char_code, " +
					"\t\t\tRC.num_code as num_code, " +
					"\t\t\tRC.nominal as nominal " +
					"\t\t  from ref_currency as RC ";

			sql_query += "order by name";

			cursor.close();
			cursor = dba.RawQuery(sql_query, null);
		}

		// The arrays are sized from the cursor count, so the do-while loop fills indexes 0 to
		// count-1; an empty cursor makes moveToFirst return false and leaves them empty.
		int count = cursor.getCount();
		String[] GUID = new String[count];
		String[] bank_id = new String[count];
		String[] char_code = new String[count];
		String[] nominal = new String[count];
		String[] name = new String[count];

		if (cursor.moveToFirst())
		{
			// Column indexes are looked up once by alias; the currency column of the first query
			// is never read.
			int GUIDColIndex = cursor.getColumnIndex("GUID");
			int bank_idColIndex = cursor.getColumnIndex("bank_id");
			int char_code_colIndex = cursor.getColumnIndex("char_code");
			int nominalColIndex = cursor.getColumnIndex("nominal");
			int nameColIndex = cursor.getColumnIndex("name");

			int i = 0;
			do
			{
				GUID[i] = cursor.getString(GUIDColIndex);
				bank_id[i] = cursor.getString(bank_idColIndex);
				char_code[i] = cursor.getString(char_code_colIndex);
				nominal[i] = cursor.getString(nominalColIndex);
				name[i] = cursor.getString(nameColIndex);
				i++;
			}
			while (cursor.moveToNext());
		}

		cursor.close();

		// подтверждаем транзакцию
		dba.SetTransactionSuccessful();
		dba.EndTransaction();

		ArrayList<Map<String, Object>> data = new ArrayList<>(count);
		Map<String, Object> m;

		for (int i = 0; i < count; i++)
		{
			m = new HashMap<>();
			m.put("GUID", GUID[i]);
			m.put("bank_id", bank_id[i]);
			m.put("char_code", char_code[i]);
			m.put("nominal", nominal[i]);
			m.put("name", name[i]);

			// name_shown joins nominal and name with a space, so nominal 100 gives "100 " followed
			// by the name.
			m.put("name_shown", nominal[i] + " " + name[i]);
			m.put("image", MainActivity.GetFlag(char_code[i], this));

			// если выбранный банк - европа и россия, то выставляем иконку банка, т.к. валюты приходят из разных банков
			if (sp_default.getString("app_bank", "russian_cb").equals("russian_european_cb"))
			{
				m.put("image_cb", MainActivity.GetBankIcon(this, bank_id[i]));
			}
			else
			{
				// Outside the combined bank, the icon appears only when always_show_bank_icon is
				// on; otherwise image_cb is 0 and the image view shows no picture.
				if (sp_default.getBoolean("always_show_bank_icon", false))
				{
					m.put("image_cb", MainActivity.GetBankIcon(this, bank_id[i]));
				}
				else
				{
					m.put("image_cb", 0);
				}
			}
			data.add(m);
		}

		// Keys in from pair by index with views in to: char_code with textListView1, name_shown
		// with textListView2, image with Image1, and image_cb with imageView1.
		String[] from = {"char_code", "name_shown", "image", "image_cb"};
		int[] to = {R.id.textListView1, R.id.textListView2, R.id.Image1, R.id.imageView1};

		SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.list_item_select_dialog, from, to);
		sAdapter.setDropDownViewResource(R.layout.list_item_select_dialog);

		listView.setAdapter(sAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object currency_GUId = ((Map<String, Object>) parent.getItemAtPosition(position)).get("GUID");
				Object currency_chars = ((Map<String, Object>) parent.getItemAtPosition(position)).get("char_code");
				Object currency_name = ((Map<String, Object>) parent.getItemAtPosition(position)).get("name");
				Object currency_nominal = ((Map<String, Object>) parent.getItemAtPosition(position)).get("nominal");

				// Each setting is committed synchronously; currency_in_notification is the value
				// OnBootCompletedPackageReplace.StartService checks before starting the
				// notification.
				sp_default.edit().putString("currency_GUID_in_notification", currency_GUId.toString()).commit();
				sp_default.edit().putString("currency_in_notification", currency_chars.toString()).commit();
				sp_default.edit().putString("currency_name_in_notification", currency_name.toString()).commit();
				sp_default.edit().putString("currency_nominal_in_notification", currency_nominal.toString()).commit();

				Intent intent = new Intent();
				intent.putExtra("GUID", currency_GUId.toString());
				intent.putExtra("char_code", currency_chars.toString());
				intent.putExtra("name", currency_name.toString());
				// The nominal is saved to preferences but not put in the result intent.
				setResult(RESULT_FIRST_USER, intent);
				finish();
			}
		});
	}
}
