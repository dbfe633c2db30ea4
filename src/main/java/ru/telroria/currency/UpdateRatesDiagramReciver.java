/*
 * Handles a broadcast asking for a rate-history download, picks one of three download tasks from
 * the bank id and GUID extras, and stores the parsed rates through DatabaseAdapter. onReceive
 * saves the extras and calls UpdateRateDiagram, which computes the date window and starts the oil,
 * Russian/Belarusian or European task only when the static slot for that kind is empty or
 * finished. Each task flags the diagram widgets as updating in onPreExecute, then downloads and
 * parses on a background thread inside a database transaction. In onPostExecute each task clears
 * the flag and calls UpdateResultProcessing, which runs onFinished and shows a toast for the
 * numeric result code. The tasks are inner classes, so they read this receiver's context, nominal
 * and shared xmlLength counter.
 */
package ru.telroria.currency;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ParseException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateRatesDiagramReciver extends BroadcastReceiver 
{
	/**
	 * Pattern for day strings used across the tasks: day, month and four-digit year separated by
	 * dots.
	 */
	static String dateFormat = "dd.MM.yyyy";
	/**
	 * Set by the latest broadcast. Each task keeps its own copy from when it was created, so a
	 * later broadcast does not change the currency a running task writes.
	 */
	static String bankId;
	/**
	 * GUID of the currency from the latest broadcast; the value R00001 selects the oil download,
	 * and tasks copy it into their own field when created.
	 */
	static String guid;
	/**
	 * The three task slots are static, so a later broadcast, even one handled by a new receiver
	 * object, can see a task still running and skip starting a second one of the same kind.
	 */
	static RequestOilJsonTask requestOilTask;
	static RequestRateDynamicsTask requestRateDynamicsTask;
	static RequestEuroRateDynamicsTask requestEurobankRateDynamicsTask;
	/** Set by an open RatesDiagramActivity, so a finished download redraws it. */
	static Runnable onFinished;
	/**
	 * Context from the broadcast being handled; the inner tasks use it for the database, resources
	 * and widget refreshes after onReceive returns.
	 */
	Context context;
	String charCode;
	/**
	 * Number of days back from now, as a decimal string; it is parsed with Long.parseLong when the
	 * window is computed, so a missing or non-numeric extra throws there.
	 */
	String dayCount;
	/**
	 * Nominal chosen by the user, as a decimal string; read only when the
	 * rate_dynamic_in_current_nominal setting asks for Russian rates scaled to it.
	 */
	String nominal;
	/**
	 * Count of parser events in the latest reply, shared by every task started from this receiver;
	 * for the XML tasks a count of 4 or less means an empty reply, and onPostExecute sets it back
	 * to 0.
	 */
	int xmlLength = 0;
	SharedPreferences spDefault;
	/**
	 * Window bounds in epoch milliseconds, set by UpdateRateDiagram and read only when a request
	 * URL is built.
	 */
	long dateStartLong;
	long dateEndLong;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		spDefault = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		// Only the diagram-update action, compared without regard to case, starts a download; any
		// other action leaves every field except context and spDefault unchanged.
		if(intent.getAction().equalsIgnoreCase(CurrencyApplication.intent_action_prefix + ".update.rate.dynamics.diagram"))
		{
			// bankId and guid are static and overwritten by every matching broadcast; the other
			// extras stay on this receiver object.
			bankId = intent.getStringExtra("bank_id");
			guid = intent.getStringExtra("GUID");
			charCode = intent.getStringExtra("char_code");
			dayCount = intent.getStringExtra("day_count");
			nominal = intent.getStringExtra("nominal");
			UpdateRateDiagram();
		}
	}
	
	/**
	 * Sets the window, then dispatches on guid first and bankId second, so the oil GUID wins over
	 * any bank; an unknown bankId starts nothing and shows no toast. With tomorrow_rate on, the
	 * end of the window is moved through DateAdapter.GetDate with 1 day.
	 */
	@SuppressWarnings("deprecation")
	private void UpdateRateDiagram()
	{
		dateStartLong = DateAdapter.GetDate(System.currentTimeMillis(), Long.parseLong(dayCount));
		dateEndLong = System.currentTimeMillis();
		if(spDefault.getBoolean("tomorrow_rate", false))
			dateEndLong = DateAdapter.GetDate(dateEndLong, 1L);
		if(guid.equals("R00001"))
		{
			// A request arriving while a task of the same kind is pending or running is dropped
			// without notice; the running task keeps the settings it was created with.
			if(requestOilTask == null || requestOilTask.getStatus().equals(RequestOilJsonTask.Status.FINISHED))
			{
				requestOilTask = new RequestOilJsonTask();
				requestOilTask.execute(CurrencyApplication.Oil_URL);
			}
		}
    	else if(bankId.equals("russian_cb") || bankId.equals("belorussian_nb"))
    	{
    		RequestRussianRateDynamic();
    	}
    	else if (bankId.equals("european_cb"))
    	{
    		RequestEurobankRateDynamic();
    	}
    	else if (bankId.equals("russian_european_cb")) 
    	{
    		// For the combined bank, a guid equal to the char code goes to the European source and
    		// any other guid to the Russian one.
    		if(guid.equals(charCode))
    			RequestEurobankRateDynamic();
    		else
    			RequestRussianRateDynamic();
		}
	}
	
	/**
	 * Builds the history URL for the Russian or Belarusian source. Both share
	 * requestRateDynamicsTask, so one running download blocks the other bank too; the combined
	 * russian_european_cb bank uses the Russian query format.
	 */
	private void RequestRussianRateDynamic()
	{
		if(bankId.equals("russian_cb") || bankId.equals("russian_european_cb"))
		{
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
			if(requestRateDynamicsTask == null || requestRateDynamicsTask.getStatus().equals(RequestRateDynamicsTask.Status.FINISHED))
			{
				requestRateDynamicsTask = new RequestRateDynamicsTask(); 
				// Dates go in dateFormat and the GUID is cut to its first 6 characters, so a
				// 7-character GUID such as ABCDEFG is sent as ABCDEF.
				requestRateDynamicsTask.execute(CurrencyApplication.URL_dynamic_rus + sdf.format(dateStartLong) + "&date_req2=" + sdf.format(dateEndLong) +"&val_nm_rq="+ (guid.length()>6?guid.substring(0, 6):guid));
			}
		}
		else if(bankId.equals("belorussian_nb"))
		{
			// The Belarusian source takes month/day/year dates, and its id is the GUID with the
			// char code removed, so GUID 145USD with char code USD is sent as 145.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			if(requestRateDynamicsTask == null || requestRateDynamicsTask.getStatus().equals(RequestRateDynamicsTask.Status.FINISHED))
			{
				requestRateDynamicsTask = new RequestRateDynamicsTask();
				String guidbel = guid.replace(charCode, "");
				requestRateDynamicsTask.execute(CurrencyApplication.URL_dynamic_bel+guidbel+"&fromDate="+sdf.format(dateStartLong)+"&toDate="+sdf.format(dateEndLong));
			}
		}
	}
	
	private void RequestEurobankRateDynamic()
	{
		// The European source takes no date window; it is one fixed URL, and the parser keeps
		// every day the reply contains.
		if(requestEurobankRateDynamicsTask == null || requestEurobankRateDynamicsTask.getStatus().equals(RequestEuroRateDynamicsTask.Status.FINISHED))
		{
			requestEurobankRateDynamicsTask = new RequestEuroRateDynamicsTask();
			requestEurobankRateDynamicsTask.execute(CurrencyApplication.URL_dynamic_euro);
		}
	}
	
	/**
	 * Runs on the main thread from each onPostExecute. onFinished runs before the toast for every
	 * result code, so an open diagram is redrawn after failures too; codes 3, 7 and any value not
	 * listed show no toast.
	 */
	void UpdateResultProcessing(int result)
    {
		if (onFinished != null) onFinished.run();
    	switch (result) {
		case 0:
			Toast.makeText(context, context.getResources().getString(R.string.toast_request_cancel), Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(context, context.getResources().getString(R.string.toast_no_reply_from_server), Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(context, context.getResources().getString(R.string.toast_error_xml_poolparser), Toast.LENGTH_LONG).show();
			break;
		case 4:
			Toast.makeText(context, context.getResources().getString(R.string.toast_currency_rates_get_succesfull), Toast.LENGTH_LONG).show();
			break;
			case 5:
				Toast.makeText(context, context.getResources().getString(R.string.toast_parsing_error_response), Toast.LENGTH_LONG).show();
				break;
			case 6:
				Toast.makeText(context, context.getResources().getString(R.string.toast_response_from_server_empty), Toast.LENGTH_LONG).show();
				break;
		default:
			break;
		}
    }
	
	/**
	 * Downloads the European feed and turns each day's quote for guid into rubles per nominal
	 * units through the RUB quote of the same day, rescaling the stored nominal in ref_currency as
	 * it goes.
	 */
	private class RequestEuroRateDynamicsTask extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * Copied at construction, so the currency this task writes stays fixed while it runs.
		 */
		String guid = UpdateRatesDiagramReciver.guid;
		String dateCurrency;
		int result = 0;
		SimpleDateFormat sdf;
		DatabaseAdapter dbHelper;
		public RequestEuroRateDynamicsTask()
		{
			sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
			dbHelper = new DatabaseAdapter(context);
		}
		/**
		 * Marks the diagram widgets as updating before any network work starts; onPostExecute
		 * clears the flag.
		 */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			CurrencyWidget4x2Diagram.update = true;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(String... url) {
			// The reply is parsed twice: a first pass only counts events into xmlLength, then
			// setInput rewinds to the start for the real pass.
			String reply = UpdateCurrencyTaskAdapter.GetDatafromURL(url[0], context);
			int event; 
			XmlPullParser xml = null;
			try
			{				
				XmlPullParserFactory pullParserFactory;
		        pullParserFactory = XmlPullParserFactory.newInstance();
		        pullParserFactory.setNamespaceAware(true);
				xml = pullParserFactory.newPullParser();
				xml.setInput(new StringReader(reply));
				event = xml.getEventType();
				while(event != XmlPullParser.END_DOCUMENT)
				{
					xmlLength++;
					xml.next();
					event = xml.getEventType();
				}
				// Rewinding is required because the counting loop left the parser at END_DOCUMENT.
				xml.setInput(new StringReader(reply));
			}
			catch(Exception err)
			{
				xml = null;
				result = 1;
			}
			// An exception in the counting pass sets result 1 and nulls xml, so this branch
			// reports it as 2.
			if(xml == null)
			result = 2;
			else if(xmlLength <= 4){
				// Counting starts at START_DOCUMENT, so a reply holding one empty root element
				// gives 3 events and is reported as empty (6).
				result = 6;
			}
			else
			{
				publishProgress(0,0);
				Date dateStamp = new Date(System.currentTimeMillis());
				// One transaction covers the whole feed; it is committed only if the loop reaches
				// END_DOCUMENT without throwing, so a failure stores no day at all.
				dbHelper.openWtite();
				dbHelper.BeginTransaction();
				try {
				String currencyEn = "0";
				String currencyRu = "0";
				float rubRate = 0;
				int nominal = 1;
				boolean rateSaved = false;
				while(xml.getEventType() != XmlPullParser.END_DOCUMENT)
				{
					publishProgress(1,1);
					
					event = xml.getEventType();
					switch (event)
					{
					case XmlPullParser.START_TAG:
						// A Cube with a time attribute starts a new day and resets the collected
						// pair; a Cube with a currency attribute supplies either the RUB quote or
						// the quote for guid; a Cube without attributes is skipped.
						if (xml.getName().equals("Cube")) {
							if (xml.getAttributeCount() > 0) {
								dateCurrency = xml.getAttributeValue(null, "time");
								if (dateCurrency != null) {
									SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
									try
					            	{
					            		dateStamp = sdfTime.parse(dateCurrency);
									}
					            	catch (ParseException e) 
					    			{
					    				result = 2;
					    			}
					            	currencyEn = "0";
					            	currencyRu = "0";
					            	rateSaved = false;
								}
								else if(xml.getAttributeValue(null, "currency") != null)
								{
									
									if(xml.getAttributeValue(null, "currency").equals("RUB"))
									{
										currencyRu = xml.getAttributeValue(null, "rate");
										rubRate = Float.parseFloat(currencyRu.replace(",", "."));
									}
									if(xml.getAttributeValue(null, "currency").equals(guid))
									{
										// Kept with a comma decimal, the convention for every rate
										// string in this class, and turned back to a dot before
										// Float.parseFloat.
										currencyEn = xml.getAttributeValue(null, "rate").replace(".", ",");
									}
								}
							}
						}
						break;
					// Every closing Cube is checked, including those of single-currency entries,
					// so a day is saved at the end tag of whichever entry completes the RUB/guid
					// pair; rateSaved then stops later closings of that day from writing again.
					case XmlPullParser.END_TAG:
						if(xml.getName().equals("Cube"))
						{
							if (!currencyEn.equals("0") && !currencyRu.equals("0") && !rateSaved) 
						{
							// The stored nominal is re-read for every day because the rescaling
							// below may have changed it while saving the previous day.
							Cursor cursor = dbHelper.query("ref_currency", null, "GUID=?", new String[]{guid}, null, null, null);
							if (cursor.moveToFirst()) {
								nominal = cursor.getInt(cursor.getColumnIndex("nominal"));
							}
							cursor.close();
							ContentValues cv = new ContentValues();
							cv.put("GUID", guid);
							float value = 1;
							// Cross rate in rubles per nominal units: RUB quoted at 90, guid at
							// 1.08 and nominal 1 give 90 / 1.08 * 1 ≈ 83.33. The else branch,
							// taken for EUR or a zero RUB quote, uses guid's own quote.
							if(!guid.equals("EUR") && rubRate != 0)
							{
								if(rubRate != 0)
									value = rubRate/Float.parseFloat(currencyEn.replace(",", "."))*nominal;
							}
							else {
								value = Float.parseFloat(currencyEn.replace(",", "."));
							}
							// Rescale the nominal so that the rate falls between 10 and 100
							while (value/100 >= 1 && nominal >= 10) {
								// Example: value 1250 with nominal 100 becomes 125 with nominal
								// 10, then 12.5 with nominal 1; the loop stops at a nominal below
								// 10 even if value is still 100 or more. Each step is written to
								// ref_currency at once.
								nominal = nominal / 10;
								cv.put("GUID", guid);
								cv.put("nominal", nominal);
								dbHelper.update("ref_currency", cv, "GUID=?", new String[]{guid});
								value = value / 10;
							}
							if(!guid.equals("RUB"))
							{
								// Example: value 0.85 with nominal 1 becomes 8.5 with nominal 10,
								// then 85 with nominal 100, each step written to ref_currency.
								while (value < 10) {
									nominal = nominal * 10;
									cv.put("GUID", guid);
									cv.put("nominal", nominal);
									dbHelper.update("ref_currency", cv, "GUID=?", new String[]{guid});
									value = value * 10;
								}
							}
							else
							{
								// RUB itself is stored as 1 with nominal 1.
								cv.put("GUID", guid);
								cv.put("nominal", 1);
								dbHelper.update("ref_currency", cv, "GUID=?", new String[]{guid});
								value = 1;
							}
							// Rounded to 4 decimals, half-even, with a comma; the nominal key is
							// removed so the history row carries only GUID, date and currency.
							BigDecimal valueBD = new BigDecimal(value);
							currencyEn = String.valueOf(valueBD.setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");
							cv.remove("nominal");
							cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(dateStamp.getTime())));
							cv.put("currency", currencyEn);
							// A day is the range from GetBeginningOfTheDate to GetEndingOfTheDate,
							// so an existing row anywhere in that day is updated instead of a
							// second one being added.
							cursor = dbHelper.query("dynamic_currency", null, "GUID=? and date between ? and ?", new String[]{guid, String.valueOf(DateAdapter.GetBeginningOfTheDate(dateStamp.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(dateStamp.getTime()))}, null, null, null);
							if (cursor.moveToFirst()) {
								dbHelper.update("dynamic_currency", cv, "GUID=? and date between ? and ?", new String[]{guid, String.valueOf(DateAdapter.GetBeginningOfTheDate(dateStamp.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(dateStamp.getTime()))});
							} else {
								dbHelper.insert("dynamic_currency", null, cv);
							}
							cursor.close();
							rateSaved = true;
						}
						}
						break;
					default:
						break;
					}
					xml.next();
				}
				result = 4;
				dbHelper.SetTransactionSuccessful();
				}
				catch (Exception e) 
				{
					// Any exception in the loop, including a time attribute that does not parse,
					// ends here as 2, and EndTransaction then runs without
					// SetTransactionSuccessful, so nothing is kept.
					result = 2;
				}
				finally
				{
					dbHelper.EndTransaction();
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			CurrencyWidget4x2Diagram.update = false;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
			UpdateResultProcessing(result);
			// Reset after the toast so the next task counts from zero; the counter lives on the
			// receiver, not on the task.
			xmlLength = 0;
		}
	}
	
	/**
	 * Downloads a day-by-day history of Record elements for the Russian or Belarusian source. A
	 * URL holding R00000 is handled as a basket: two series are fetched into a temporary table,
	 * combined there, and copied into dynamic_currency in onPostExecute.
	 */
	private class RequestRateDynamicsTask extends AsyncTask<String, Integer, Integer>
	{
		String guid = UpdateRatesDiagramReciver.guid, bankId = UpdateRatesDiagramReciver.bankId;
		int result = 0;
		SimpleDateFormat sdf;
		DatabaseAdapter dbHelper;
		boolean isBeCurrencyBasket = false;
		/**
		 * When set, Russian rates are scaled to the user's nominal instead of being corrected by
		 * the ±50 jump rule.
		 */
		boolean leadToCurrentNominal;
		public RequestRateDynamicsTask()
		{
			sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
			dbHelper = new DatabaseAdapter(context);
			leadToCurrentNominal = spDefault.getBoolean("rate_dynamic_in_current_nominal", false);
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		    CurrencyWidget4x2Diagram.update = true;
		    CurrencyWidget4x2Diagram.RefreshWidgets(context);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(String... url) {
			// Target table; switched to dynamic_currency_temp for the basket so the first series
			// can be reweighted before it is copied.
			String tableName = "dynamic_currency";
			SimpleDateFormat belCurrencyRateSdt = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			int event;
			XmlPullParser xml = null;
			String reply;
			// Basket case: the temporary table is created in its own committed transaction before
			// downloading, and the request replaces R00000 with R01235 to fetch the first series.
			if(url[0].contains("R00000"))
			{
				isBeCurrencyBasket = true;
				dbHelper.openWtite();
				dbHelper.BeginTransaction();
				dbHelper.execSQL("create table if not exists dynamic_currency_temp (" +
						"id integer primary key autoincrement," +
						"GUID text,"+
						"date integer,"+
						"currency text"+
						");");
				dbHelper.SetTransactionSuccessful();
				dbHelper.EndTransaction();
				reply = UpdateCurrencyTaskAdapter.GetDatafromURL(url[0].replace("R00000", "R01235"), context);
				tableName = "dynamic_currency_temp";
			}
			else
				reply = UpdateCurrencyTaskAdapter.GetDatafromURL(url[0], context);
			// Cleared because an earlier task of this receiver may have left a count behind.
			xmlLength = 0;
			try
			{				
				XmlPullParserFactory pullParserFactory;
		        pullParserFactory = XmlPullParserFactory.newInstance();
		        pullParserFactory.setNamespaceAware(true);
				xml = pullParserFactory.newPullParser();
				xml.setInput(new StringReader(reply));
				event = xml.getEventType();
				while(event != XmlPullParser.END_DOCUMENT)
				{
					xmlLength++;
					xml.next();
					event = xml.getEventType();
				}
				xml.setInput(new StringReader(reply));
			}
			catch(Exception err)
			{
				xml = null;
				result = 1;
			}
			// A failure returns 1 before the second basket series is fetched; onPostExecute still
			// drops the temporary table.
			if(xml == null)
			return result;
			else 
			if(xmlLength <= 4){
				result = 6;
				return result;
			}
			else
			{
				publishProgress(1,1);
				dbHelper.openWtite();
				dbHelper.BeginTransaction();
				try {
				// currency holds the last corrected Russian rate and carries across Records as the
				// base for the next jump check; for other banks it stays 0,0000, which makes the
				// Record writer store rawCurrency.
				String currency = "0,0000";
				String rawCurrency = "0,0000";
				// Nominal of the current Record, reset to 1 at each Record end; it applies only to
				// a rate read after the Nominal element.
				int currentNominal = 1;
				// Counts Russian rates: only the first is compared with the database, later ones
				// with the previous rate in this reply.
				int recordIndex = 0;
				String currentTag = "";
				String date = "";
				Cursor cursor;
				ContentValues cv;
				while(xml.getEventType() != XmlPullParser.END_DOCUMENT)
				{
					publishProgress(0,1);
					event = xml.getEventType();
					switch (event)
					{
					case XmlPullParser.START_TAG:
						// currentTag remembers the last opened element so a TEXT event can be
						// matched to it; it is cleared only at the end of a Record.
						currentTag = xml.getName();
						if(xml.getName().equals("Record")){
							
							for(int i = 0; i < xml.getAttributeCount(); i++)
				            {
				            	if(xml.getAttributeName(i).equalsIgnoreCase("Date"))
				            	{
				            		date = xml.getAttributeValue(i);
				            		// Belarusian dates arrive as month/day/year and are rewritten
				            		// in dateFormat so the Record writer can parse every date the
				            		// same way.
				            		if(bankId.equals("belorussian_nb"))
				            			date = sdf.format(belCurrencyRateSdt.parse(date));
				            	}
				            }
						}
						break;
					case XmlPullParser.TEXT:
						// Depth 3 excludes text events at other nesting levels, such as whitespace
						// after a closing Value or Rate tag while currentTag still holds that
						// name.
						if(xml.getDepth() == 3 && (currentTag.equals("Value") || currentTag.equals("Rate")))
						{
							rawCurrency = UpdateCurrencyTaskAdapter.AddDecimalZeroIfNeeded(xml.getText().replace(".", ","));
							// Only russian_cb rates are corrected; other banks leave currency at
							// 0,0000 so the raw value is stored.
							if(bankId.equals("russian_cb"))
							{
								if(recordIndex == 0)
								{
									// The first rate is compared with the last stored rate before its date
									Date curDate = sdf.parse(date);
									cursor = dbHelper.RawQuery("select DC.GUID as GUID,DC.currency as currency from dynamic_currency as DC where DC.GUID = ? and DC.date <= ? order by DC.date desc limit 1", new String[]{guid, String.valueOf(DateAdapter.GetDate(curDate.getTime(), -1L))});
									// The found row's rate is the base for the first comparison;
									// with no stored row the first rate is kept raw and neither
									// nominal scaling nor jump correction applies to it.
									if (cursor.moveToFirst()) {
										float previousValue = Float.parseFloat(cursor.getString(cursor.getColumnIndex("currency")).replace(",", "."));
										float newValue = Float.parseFloat(rawCurrency.replace(",", "."));
										// Example: with current nominal 10 and selected 1 the rate
										// is divided by 10; with current 1 and selected 100 it is
										// multiplied by 100.
										if(leadToCurrentNominal)
										{
											int selectedNominal = Integer.parseInt(UpdateRatesDiagramReciver.this.nominal);
											if(selectedNominal < currentNominal)
												newValue /= currentNominal / selectedNominal;
											else if(selectedNominal > currentNominal)
												newValue *= selectedNominal / currentNominal;
										}
										else
										{
											// A jump of 50 or more is treated as a tenfold nominal change
											float difference = newValue - previousValue;
											// Example: previous 30.5 and new 305 differ by 274.5,
											// so 30.5 is stored; previous 305 and new 30.6 differ
											// by -274.4, so 306 is stored.
											if(difference >= 50.0F)
												newValue /= 10.0F;
											else if(difference <= -50.0F)
												newValue *= 10.0F;
										}
										currency = String.valueOf(new BigDecimal(newValue).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");
									}
									else
										currency = rawCurrency;
									cursor.close();
								}
								else
								{
									// Later Records compare with the previous corrected rate, so
									// one correction carries through the rest of the series.
									float previousValue = Float.parseFloat(currency.replace(",", "."));
									float newValue = Float.parseFloat(rawCurrency.replace(",", "."));
									if(leadToCurrentNominal)
									{
										int selectedNominal = Integer.parseInt(UpdateRatesDiagramReciver.this.nominal);
										if(selectedNominal < currentNominal)
											newValue /= currentNominal / selectedNominal;
										else if(selectedNominal > currentNominal)
											newValue *= selectedNominal / currentNominal;
									}
									else
									{
										float difference = newValue - previousValue;
										if(difference >= 50.0F)
											newValue /= 10.0F;
										else if(difference <= -50.0F)
											newValue *= 10.0F;
									}
									currency = String.valueOf(new BigDecimal(newValue).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ",");
								}
								recordIndex++;
							}
						}
						// The Nominal text is parsed as an integer; text that is not a number
						// throws and ends the loop with result 2.
						if(currentTag.equals("Nominal"))
		            		currentNominal = Integer.parseInt(xml.getText());
						break;
					case XmlPullParser.END_TAG:
						// Each Record end writes one row per day into tableName, keyed by GUID and
						// the day range.
						if (xml.getName().equals("Record")) {
							try
			            	{
			            		Date curDate = sdf.parse(date);
			            		cv = new ContentValues();
			            		cv.put("GUID", guid);
			            		cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(curDate.getTime())));
			            		if(!currency.equals("0,0000"))
			            			cv.put("currency", currency);
			            		else
			            			cv.put("currency", rawCurrency);
			            		cursor = dbHelper.query(tableName, null, "GUID=? and date between ? and ?", new String[]{guid, String.valueOf(DateAdapter.GetBeginningOfTheDate(curDate.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(curDate.getTime()))}, null, null, null);
			            		if (cursor.moveToFirst()) {
			            			dbHelper.update(tableName, cv, "GUID=? and date between ? and ?", new String[]{guid, String.valueOf(DateAdapter.GetBeginningOfTheDate(curDate.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(curDate.getTime()))});
								} else {
									dbHelper.insert(tableName, null, cv);
								}
			            		cursor.close();
			    			}
			            	catch (ParseException e) 
			    			{
			            		e.printStackTrace();
			    			}
		            		// Per-Record state is cleared so a Record without a Nominal uses 1 and
		            		// a stale date or tag is not reused.
		            		currentNominal = 1;
		            		date = "";
		            		currentTag = "";
						}
						break;
					default:
						
						break;
					}
					xml.next();
				}
				// 4 is set just before commit; an exception earlier leaves 2 from the catch below.
				result = 4;
				dbHelper.SetTransactionSuccessful();
				}
				catch (Exception e) 
				{
					result = 2;
				}
				finally
				{
					dbHelper.EndTransaction();
				}
			}
			// Second basket pass, reached whenever the first reply parsed, even if its loop ended
			// with 2; its own outcome then replaces that result code.
			if(isBeCurrencyBasket){
				// Weights come from settings as comma-decimal strings, defaulting to 0,55 and
				// 0,45.
				float usdBasket = Float.parseFloat(spDefault.getString("usd_basket_count", "0,55").replace(",", "."));
				float eurBasket = Float.parseFloat(spDefault.getString("eur_basket_count", "0,45").replace(",", "."));
				publishProgress(1,0);
				// The second series is fetched by replacing R00000 with R01239 and is never
				// written as rows of its own; it only reweights rows of the first series.
				reply = UpdateCurrencyTaskAdapter.GetDatafromURL(url[0].replace("R00000", "R01239"), context);
				xmlLength = 0;
				try
				{
					XmlPullParserFactory pullParserFactory;
			        pullParserFactory = XmlPullParserFactory.newInstance();
			        pullParserFactory.setNamespaceAware(true);
					xml = pullParserFactory.newPullParser();
					xml.setInput(new StringReader(reply));
					event = xml.getEventType();
					while(event != XmlPullParser.END_DOCUMENT)
					{
						xmlLength++;
						xml.next();
						event = xml.getEventType();
					}
					xml.setInput(new StringReader(reply));
				}
				catch(Exception err)
				{
					xml = null;
					result = 1;
				}
				// A parser failure here returns 1 at once, leaving the first-series rows for
				// onPostExecute to drop.
				if(xml == null)
				return result;
				else 
				if(xmlLength <= 4){
					// An empty second reply leaves the temporary table holding the first series
					// unweighted, which onPostExecute does not copy.
					result = 6;
				}
				else	{
				publishProgress(1,1);
					dbHelper.openWtite();
					dbHelper.BeginTransaction();
					try {
					String currency = "0,0000";
					String currentTag = "";
					String date = "";
					Cursor cursor;
					ContentValues cv;
					while(xml.getEventType() != XmlPullParser.END_DOCUMENT)
					{
						publishProgress(0,1);
						event = xml.getEventType();
						switch (event)
						{
						case XmlPullParser.START_TAG:
							currentTag = xml.getName();
							if(xml.getName().equals("Record")){
								
								for(int i = 0; i < xml.getAttributeCount(); i++)
					            {
					            	if(xml.getAttributeName(i).equalsIgnoreCase("Date"))
					            	{
					            		date = xml.getAttributeValue(i);
					            	}
					            }
							}
							break;
						case XmlPullParser.TEXT:
							// No depth check in this pass: currency is taken from any text while
							// currentTag is Value, and dates are used as they arrive, without the
							// Belarusian rewrite.
							if(currentTag.equals("Value"))
								currency = UpdateCurrencyTaskAdapter.AddDecimalZeroIfNeeded(xml.getText().replace(".", ","));
							break;
						case XmlPullParser.END_TAG:
							if (xml.getName().equals("Record")) {
								try
				            	{
				            		Date curDate = sdf.parse(date);
				            		cv = new ContentValues();
				            		cv.put("GUID", guid);
				            		cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(curDate.getTime())));
				            		// The day's row is looked up in the temporary table by date
				            		// alone, whatever its GUID; a day present only in the second
				            		// series is skipped.
				            		cursor = dbHelper.query(tableName, null, "date between ? and ?", new String[]{ String.valueOf(DateAdapter.GetBeginningOfTheDate(curDate.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(curDate.getTime()))}, null, null, null);
				            		if (cursor.moveToFirst()) {
										int guidColumnIndex = cursor.getColumnIndex("GUID");
										float usdCurrency = Float.parseFloat(cursor.getString(cursor.getColumnIndex("currency")).replace(",", "."));
										// Example: first-series 90 with weight 0.55 and
										// second-series 100 with weight 0.45 give 49.5 + 45 =
										// 94.5, stored as 94,5000.
										float currencyBasket = usdCurrency * usdBasket + eurBasket * Float.parseFloat(currency.replace(",", "."));
										cv.put("currency", String.valueOf(new BigDecimal(currencyBasket).setScale(4, BigDecimal.ROUND_HALF_EVEN)).replace(".", ","));
										dbHelper.update(tableName, cv, "GUID=? and date between ? and ?", new String[]{cursor.getString(guidColumnIndex), String.valueOf(DateAdapter.GetBeginningOfTheDate(curDate.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(curDate.getTime()))});
									}
				            		cursor.close();
				            		// Cleared between Records so one Record's value is not reused
				            		// by the next.
				            		currency = "0";
				            		date = "";
				            		currentTag = "";
				    			}
				            	catch (ParseException e) 
				    			{
				    				result = 5;
				    				dbHelper.EndTransaction();
				    				return result;
				    			}
							}
							break;
						default:
							
							break;
						}
						xml.next();
					}
					result = 4;
					dbHelper.SetTransactionSuccessful();
					}
					catch (Exception e) 
					{
						result = 2;
					}
					finally
					{
						dbHelper.EndTransaction();
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			// Runs on the main thread. When both series were merged (result 4) it copies every
			// temporary row under GUID R00000, updating rows with the same exact date; the table
			// is dropped in the same transaction either way.
			if(isBeCurrencyBasket){
				dbHelper.openWtite();
				dbHelper.BeginTransaction();
				Cursor cursor = dbHelper.query("dynamic_currency_temp", null, null, null, null, null, "date");
				if (result == 4 && cursor.moveToFirst()) {
					int indexDate = cursor.getColumnIndex("date");
					int indexCurrency = cursor.getColumnIndex("currency");
					ContentValues cv = new ContentValues();
					cv.put("GUID", "R00000");
					do {
						cv.put("date", cursor.getString(indexDate));
						cv.put("currency", cursor.getString(indexCurrency));
						Cursor cursor1 = dbHelper.query("dynamic_currency", null, "GUID = ? and date = ?", new String[]{"R00000", cursor.getString(indexDate)}, null, null, "date");
						if(cursor1.moveToFirst())
						{
	            			dbHelper.update("dynamic_currency", cv, "GUID = ? and date = ?", new String[]{"R00000", cursor.getString(indexDate)});
						}
						else
						{
	            			dbHelper.insert("dynamic_currency", null, cv);
						}
						cursor1.close();
					} while(cursor.moveToNext());
				}
				cursor.close();
				dbHelper.execSQL("drop table if exists dynamic_currency_temp;");
				dbHelper.SetTransactionSuccessful();
				dbHelper.EndTransaction();
			}
			// The temporary table is handled before this call, so onFinished redraws from the
			// final basket rows.
			UpdateResultProcessing(result);
			CurrencyWidget4x2Diagram.update = false;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
			xmlLength = 0;
		}
	}
	
	/**
	 * Downloads the oil price list as JSON and records each point under GUID R00001 through
	 * UpdateCurrencyTaskAdapter.RecordRateDynamic. The last25 array gives dates without a year,
	 * which are completed from the current year while walking the array.
	 */
	private class RequestOilJsonTask extends AsyncTask<String, Integer, Integer> 
	{
		DatabaseAdapter dbHelper;
		String selDate;
		/**
		 * Used first for the current month and year, then for the month of each parsed entry.
		 */
		Calendar caledar = Calendar.getInstance();
		
		public RequestOilJsonTask()
		{
			dbHelper = new DatabaseAdapter(context);
			selDate = DateAdapter.GetCurrentDateInFormat(dateFormat);
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();			    
			CurrencyWidget4x2Diagram.update = true;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
		}

		@Override
		protected Integer doInBackground(String... url) {
			caledar.setTimeInMillis(System.currentTimeMillis());
			int curMonth = caledar.get(Calendar.MONTH);
			int curYear = caledar.get(Calendar.YEAR);
			JSONObject response = new JSONObject();
			SimpleDateFormat sdfDay = new SimpleDateFormat("dd.MM", Locale.getDefault());
			String currencyValue = "0";
			String date;
			long selDateLong;
			int result = 0;
			HttpURLConnection urlConnection = null;
			try {
				// The transaction is opened before connecting so the finally block always has one
				// to end, even when the connection fails.
				dbHelper.openWtite();
				dbHelper.BeginTransaction();
				URL url_ = new URL(url[0]);
				urlConnection = (HttpURLConnection) url_
						.openConnection();
				// Connect and read timeouts are both 15 seconds; a timeout throws and ends with
				// result 2.
				urlConnection.setReadTimeout(15000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				// Устанавливаем заголовок для получения JSON ответа
	            urlConnection.setRequestProperty("Accept", "application/json");
	            // Устанавливаем заголовок для отправки JSON-класса
	            urlConnection.setRequestProperty("Content-Type", "application/json");
	            // The configuration's language is sent, for example "ru".
	            urlConnection.setRequestProperty("Accept-Language", new Locale(context.getResources().getConfiguration().locale.getLanguage()).toString());
	            // Подключаемся
	            urlConnection.connect();
	            InputStream inputStream;
	            try {
	            	// Возвращает входной поток, полученный от этого открытого соединения
	                inputStream = urlConnection.getInputStream();
	            } catch (IOException e) {
	            	// возвращает поток ошибки, чтобы получить содержимое ошибки, если он есть
	                inputStream = urlConnection.getErrorStream();
	            }
	            // Lines are joined with carriage returns, which the JSON parser treats as
	            // whitespace.
	            StringBuffer data = new StringBuffer();
            	String line;
            	// With neither stream available the result stays 0, which shows the cancel toast.
            	if (inputStream != null) {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	                while ((line = reader.readLine()) != null) {
	                	// Обрабатываем ответ
	                	data.append(line);
	                	data.append('\r');
	                }
	                reader.close();
	                JSONObject object = new JSONObject(data.toString());
					// xmlLength is reused as the entry count; onPostExecute resets it.
					JSONArray array = object.getJSONArray("last25");
					int monthForDat;
					xmlLength = array.length();
					for (int i = 0; i < array.length(); i++) {
						publishProgress(1,1);
						JSONObject jsonObject = array.getJSONObject(i);
						date = jsonObject.get("date").toString();
						currencyValue = jsonObject.get("price").toString().replace(".", ",");
						// sdfDay yields only day and month, so only the month of this parse is
						// read.
						caledar.setTime(sdfDay.parse(date));
						monthForDat = caledar.get(Calendar.MONTH);
						// The year goes down by one whenever an entry's month is later than the
						// previous entry's, which fits a list running from newest to oldest: in
						// January, a December entry after a January entry gets the previous year.
						if(monthForDat > curMonth)
							curYear--;
						date = date+"."+curYear;
						selDateLong = DateAdapter.ParsDateFromFormat(date, dateFormat);
						UpdateCurrencyTaskAdapter.RecordRateDynamic("R00001", currencyValue, selDateLong, dbHelper);
						curMonth = monthForDat;
					}
					// Committed only after every entry is recorded; one bad entry rolls back the
					// whole list.
					dbHelper.SetTransactionSuccessful();
					result = 4;
	            }
            	else
            		response.put("error", context.getResources().getString(R.string.toast_error_executing_query));
			} catch (Exception e) {
				// Exceptions are logged under MY_TAG with the error text and end as 2.
				Log.d("MY_TAG", context.getResources().getString(R.string.snack_error) + ": " + e.toString());
				result = 2;
			}
			finally
			{
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				dbHelper.EndTransaction();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			CurrencyWidget4x2Diagram.update = false;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
			UpdateResultProcessing(result);
			xmlLength = 0;
		}
	}
	
	/**
	 * XML variant of the oil download: each sdt element gives a date attribute in year-month-day
	 * form and a value child, recorded under R00001.
	 */
	private class RequestOilTask extends AsyncTask<String, Integer, Integer>
	{
		DatabaseAdapter dbHelper;
		String selDate;
		public RequestOilTask() 
		{
			dbHelper = new DatabaseAdapter(context);
			selDate = DateAdapter.GetCurrentDateInFormat(dateFormat);
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			CurrencyWidget4x2Diagram.update = true;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
		}
		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(String... url) 
			{
				// 7 is the starting code and shows no toast; it remains when the reply cannot be
				// parsed, while a null reply gives 1.
				int result = 7;
				int eventType;
				XmlPullParser xml = null;
				// switch(0) with only a default label acts as a block that break can leave,
				// jumping straight to the return.
				switch(0)
				{
				default:
					String reply = UpdateCurrencyTaskAdapter.GetDatafromURL(url[0], context);
					if(reply != null)
					{
						try
						{
							XmlPullParserFactory pullParserFactory;
					        pullParserFactory = XmlPullParserFactory.newInstance();
					        pullParserFactory.setNamespaceAware(true);
							xml = pullParserFactory.newPullParser();
							xml.setInput(new StringReader(reply));
							eventType = xml.getEventType();
							while(eventType != XmlPullParser.END_DOCUMENT)
							{
								xmlLength++;
								xml.next();
								eventType = xml.getEventType();
							}
							xml.setInput(new StringReader(reply));
							// After a successful count the result is 0 until the loop below
							// finishes with 4 or 2.
							result = 0;
						}
						catch(Exception err)
						{
							xml = null;
						}
					}
					else
						result = 1;
					if(xml == null)
						break;
					publishProgress(0,0);
					dbHelper.openWtite();
					dbHelper.BeginTransaction();
					try
					{
						String valueStr = "0,00";
						long dateCurrency = 0;
						String tag = "";
						while(xml.getEventType() != XmlPullParser.END_DOCUMENT)
						{
							publishProgress(1,1);
							eventType = xml.getEventType();
							switch(eventType)
							{
							case XmlPullParser.START_TAG:
								tag = xml.getName();
								// A sdt without a date attribute keeps dateCurrency at 0, the
								// value it is reset to after each record.
								if(tag.equals("sdt"))
								{
									for(int i = 0; i < xml.getAttributeCount(); i++)
							            {
							            	if(xml.getAttributeName(i).equals("date"))
							            	{
							            		dateCurrency = DateAdapter.ParsDateFromFormat(xml.getAttributeValue(i), "yyyy-MM-dd");
							            	}
							            }
								}
								break;
							case XmlPullParser.END_TAG:
								tag = xml.getName();
								// The point is recorded at the closing sdt with the last value
								// text seen; both fields then reset, so a sdt without a value
								// records 0,00.
								if(tag.equals("sdt"))
								{
									UpdateCurrencyTaskAdapter.RecordRateDynamic("R00001", valueStr, dateCurrency, dbHelper);
									dateCurrency = 0;
									valueStr = "0,00";
								}
								// tag is cleared at every closing tag so whitespace after the
								// value element is not taken as the value.
								tag = "";
								break;
							case XmlPullParser.TEXT:
								if(tag.equals("value"))
									valueStr = xml.getText().replace(".", ",");
								break;
							default:
								break;
							}
							xml.next();
						}
						result = 4;
						dbHelper.SetTransactionSuccessful();
					}
					catch(Exception err)
					{
						result = 2;
					}
					finally
					{
						dbHelper.EndTransaction();
					}
				}
				return result;
			}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			CurrencyWidget4x2Diagram.update = false;
			CurrencyWidget4x2Diagram.RefreshWidgets(context);
			UpdateResultProcessing(result);
			xmlLength = 0;
		}
	}
}
