/*
 * Imports one bundled XML list of bank currencies into the local database while a progress dialog
 * runs, then closes with a result code. onCreate reads mode flags and dates from the launching
 * Intent and picks one XML resource by priority. It walks that resource once to count parse events
 * for the progress maximum, then starts the background task on a fresh parser of the same
 * resource. The task inserts a reference row per Valute element, and in some modes a dated rate
 * row, inside one transaction. onPostExecute then numbers rate rows that have no sort order and
 * passes the task's code to setResult.
 */
package ru.telroria.currency;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

public class InitializeReferenceTaskActivity extends CurrencyActivity {
	Context context;
	ProgressDialog pd;
	DatabaseAdapter dbHelper;
	/**
	 * Mode flags read from the Intent: onCreate tests first_start and need_update_ref first, then
	 * the European, Belarusian and Ukrainian flags, and the task branches on the same flags while
	 * importing.
	 */
	boolean need_update_ref;
	boolean need_add_european_ref;
	boolean need_add_belorussian_ref;
	boolean need_add_ukrainian_ref;
	boolean first_start;
	/**
	 * sel_date is stored as the date of each inserted rate row, and yesterday_date is used only
	 * for the ruble daily dynamic after a first start; getStringExtra leaves either null when the
	 * Intent lacks it.
	 */
	String sel_date;
	String yesterday_date;
	InitializeReferenceTask initialize_ref_task;
	/**
	 * Number of parse events counted in onCreate; it becomes the dialog maximum and the task
	 * advances the bar once per event, so both passes must walk the same resource.
	 */
	int XMLlenght = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initialize_task);
		context = this;
		dbHelper = new DatabaseAdapter(this);
		pd = new ProgressDialog(this);
		Intent data = getIntent();
		first_start = data.getBooleanExtra("first_start", false);
		need_update_ref = data.getBooleanExtra("need_update_ref", false);
		need_add_european_ref = data.getBooleanExtra("need_add_european_ref", false);
		need_add_belorussian_ref = data.getBooleanExtra("need_add_belorussian_ref", false);
		need_add_ukrainian_ref = data.getBooleanExtra("need_add_ukrainian_ref", false);
		sel_date = data.getStringExtra("sel_date");
		yesterday_date = data.getStringExtra("yesterday_date");
		XmlResourceParser parser;
		// the XML is read twice: first to count events for the progress bar, then for the import
		if(first_start||need_update_ref) {
			// A first start or a reference update uses the Russian list; the other lists are
			// considered only when both are false, so at most one resource is imported per launch.
			parser = getResources().getXml(R.xml.russian_cb_ref);
			try{
				// Exceptions in the counting pass are only printed, so a malformed resource leaves
				// a partial count and the import still starts.
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
					XMLlenght++;
					parser.next();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// A new parser is needed because the counting pass left the first one at END_DOCUMENT;
			// reusing it would make the task's loop end at once.
			parser = getResources().getXml(R.xml.russian_cb_ref);
			// A task is started only when none exists or the previous one finished, because an
			// AsyncTask instance can be executed only once.
			if (initialize_ref_task == null
					|| initialize_ref_task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				initialize_ref_task = new InitializeReferenceTask();
				initialize_ref_task.execute(parser);
			}
		}
		else {
			if(need_add_european_ref) {
				parser = getResources().getXml(R.xml.european_cb_ref);
				try{
					while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
						XMLlenght++;
						parser.next();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				parser = getResources().getXml(R.xml.european_cb_ref);
				if (initialize_ref_task == null
						|| initialize_ref_task.getStatus().equals(AsyncTask.Status.FINISHED)) {
					initialize_ref_task = new InitializeReferenceTask();
					initialize_ref_task.execute(parser);
				}
			}
			else {
				if(need_add_belorussian_ref) {
					parser = getResources().getXml(R.xml.belorussian_nb_ref);
					try{
						while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
							XMLlenght++;
							parser.next();
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					parser = getResources().getXml(R.xml.belorussian_nb_ref);
					if (initialize_ref_task == null
							|| initialize_ref_task.getStatus().equals(AsyncTask.Status.FINISHED)) {
						initialize_ref_task = new InitializeReferenceTask();
						initialize_ref_task.execute(parser);
					}	
				}
				else {
					if(need_add_ukrainian_ref) {
						parser = getResources().getXml(R.xml.ukrainian_nb_ref);
						try{
							while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
								XMLlenght++;
								parser.next();
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
						parser = getResources().getXml(R.xml.ukrainian_nb_ref);
						if (initialize_ref_task == null
								|| initialize_ref_task.getStatus().equals(AsyncTask.Status.FINISHED)) {
							initialize_ref_task = new InitializeReferenceTask();
							initialize_ref_task.execute(parser);
						}
					}
					else {
						// With no flag set nothing is imported and the activity closes without
						// setting a result.
						finish();
					}
				}
			}	
		}
	}

	/**
	 * Runs the import on a worker thread with the parser as its parameter; the Integer result is 3
	 * on success and 2 when an exception stops the import, and onPostExecute passes it to
	 * setResult.
	 */
	class InitializeReferenceTask extends AsyncTask<XmlPullParser, String, Integer> {
		/**
		 * Date attribute of the root ValCurs element; it stays empty if the resource has none, and
		 * is written as real_date and passed to the ruble rate record.
		 */
		String ValutaDate = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The updating message with sel_date is shown only when no mode flag is set; any flag
			// shows the initializing message instead.
			if(!first_start&&!need_update_ref&&!need_add_european_ref&&!need_add_belorussian_ref&&!need_add_ukrainian_ref) {
				pd.setMessage(getResources().getString(R.string.title_updating_currency)+" ("+sel_date+")");
			}
			else {
				pd.setMessage(getResources().getString(R.string.title_reference_currency_initializing));
			}
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setIndeterminate(false);
			pd.setMax(XMLlenght);
			pd.setCanceledOnTouchOutside(false);
			pd.setCancelable(false);
			pd.show();
			// The listener stops the task, drops the reference so a new task could be started, and
			// ends the activity with RESULT_CANCELED.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					initialize_ref_task.cancel(true);
					initialize_ref_task=null;
					setResult(RESULT_CANCELED);
					finish();
				}
            });
		}
		@Override
		protected Integer doInBackground(XmlPullParser... params) {
			Integer ret = 0;
			XmlPullParser parser = params[0];
			// All inserts, including the ruble rows after the loop, run in one transaction that is
			// marked successful only when the loop finishes without an exception.
			dbHelper.openWtite();
			dbHelper.BeginTransaction();
			try {
				// Field values of the current Valute, reset after each Valute end tag so one
				// currency's values do not carry into the next; currency keeps "0" when no Value
				// element is seen, which suppresses the rate row.
				String currentName = "";
				String GUID = "";
				String numCode = "";
				String charCode = "";
				Integer nominal = 0;
				String name = "";
				String engName = "";
				String bankID = "";
				String currency = "0";
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					// One step per parse event, matching the count made in onCreate.
					pd.incrementProgressBy(1);			
					switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						// currentName holds the latest start tag and is not cleared at that tag's
						// end, so later TEXT events use it to tell which child field they belong
						// to.
						currentName = parser.getName();
						if (parser.getName().equals("Valute")) {
							for(int i=0;i<parser.getAttributeCount();i++) {
								if(parser.getAttributeName(i).equals("ID")) {
									GUID=parser.getAttributeValue(i);
								}
							}
						}
                        if (parser.getName().equals("ValCurs")) {
                            for(int i=0;i<parser.getAttributeCount();i++) {
                                if(parser.getAttributeName(i).equals("Date")) {
                                    ValutaDate = parser.getAttributeValue(i);
                                }
                            }
                        }
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("Valute")) {
							// Belarusian and Ukrainian entries get the char code appended to their
							// ID to form the GUID, e.g. ID 145 with CharCode USD gives 145USD.
							if((bankID.equals("belorussian_nb"))||(bankID.equals("ukrainian_nb"))) {
								GUID=GUID+charCode;
							}
							ContentValues cv = new ContentValues();
							cv.put("GUID",GUID);
							cv.put("num_code",numCode);
							cv.put("char_code",charCode);
							cv.put("nominal",nominal);
							cv.put("bank_id",bankID);
							cv.put("name",name);
							cv.put("eng_name",engName);
							dbHelper.insert("ref_currency",null,cv);
							// A date_currency row is added only for a first start or a newly added
							// bank, never during a reference update, and only when a Value was
							// read; its daily dynamic fields get fixed initial values.
							if(first_start||need_add_european_ref||need_add_belorussian_ref||need_add_ukrainian_ref) {
                                if(!need_update_ref&&!currency.equals("0")) {
                                    cv = new ContentValues();
                                    cv.put("GUID",GUID);
                                    cv.put("date",sel_date);
                                    cv.put("real_date", ValutaDate);
                                    cv.put("currency",currency);
                                    cv.put("daily_dynamic","0,0000");
                                    cv.put("daily_dynamic_date","01.01.1900");
                                    dbHelper.insert("date_currency",null,cv);
                                }
                            }
							currentName="";
							GUID = "";
							numCode = "";
							charCode = "";
							nominal = 0;
							name = "";
							engName = "";
							bankID = "";
							currency = "0";
						}
						break;
					case XmlPullParser.TEXT:
						// Depth 3 is text inside a child of Valute (ValCurs is depth 1, Valute
						// depth 2), so whitespace between the children of a Valute, at depth 2, is
						// ignored.
						if(parser.getDepth()==3) {
							if(currentName.equals("Name")) {
								name=parser.getText();
							}
							if(currentName.equals("EngName")) {
								engName=parser.getText();
							}
							if(currentName.equals("NumCode")) {
								numCode=parser.getText();
							}
							if(currentName.equals("CharCode")) {
								charCode=parser.getText();
							}
							if(currentName.equals("Nominal")) {
								// A Nominal that is not an integer throws NumberFormatException,
								// which ends the import with result 2.
								nominal=Integer.parseInt(parser.getText());
							}
							if(currentName.equals("Value")) {
								currency=parser.getText();
							}
							if(currentName.equals("BankID")) {
								bankID=parser.getText();
							}
						}
						break;
					}
					parser.next();
				}
				// After a first start, and not a reference update, ruble entries are written for
				// sel_date with the file's date, then their daily dynamic against yesterday_date.
				if (first_start&&!need_update_ref) {
                    UpdateCurrencyTaskAdapter.RecordRubleRate(sel_date, ValutaDate,dbHelper);
                    // рубли добавлены, добавим дневную динамику рублю
                    UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(yesterday_date,dbHelper,false);
                }
				dbHelper.SetTransactionSuccessful();
				pd.dismiss();
			} catch (Exception e) {
				pd.dismiss();
				ret = 2;
				return ret;
			}
			finally {
				dbHelper.EndTransaction();
			}

			ret = 3;
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pd.dismiss();
			ContentValues cv = new ContentValues();
			// валютам без порядка сортировки назначим его, начиная с текущего максимума
			dbHelper.openWtite();
			dbHelper.BeginTransaction();
			Cursor datecursor = dbHelper.RawQuery(""+
					"select MAX(DC.sort_order) as sort_order"
					+"		 from date_currency as DC ",null);
			// With no rows MAX is null and getInt yields 0. New rows start after the current
			// maximum: max 5 and three new currencies give 6, 7, 8, in name order.
			Integer maxsortorder=0;
			if(datecursor.moveToFirst()) {
				int sort_order_colIndex = datecursor.getColumnIndex("sort_order");
				maxsortorder=datecursor.getInt(sort_order_colIndex)+1;
			}
			datecursor.close();
			datecursor = dbHelper.RawQuery(""+
					"select "
					+"			DC.GUID as GUID"
					+"	  from ref_currency as RC"
					+"			inner join date_currency as DC on DC.GUID=RC.GUID  "
					+"	  where DC.sort_order is null "
					+"	  order by RC.name",null);
			// записываем в бд
			if (datecursor.moveToFirst()) {
				int guid_colIndex = datecursor.getColumnIndex("GUID");
				do {
					String valGUID = datecursor.getString(guid_colIndex);
					cv = new ContentValues();
					cv.put("sort_order", String.valueOf(maxsortorder));
					// Every date_currency row with this GUID gets the same number, because the
					// update matches on GUID alone.
					dbHelper.update("date_currency",cv,"GUID=?",new String[] {valGUID});
					maxsortorder+=1;
				} while (datecursor.moveToNext());
			}
			datecursor.close();
			dbHelper.SetTransactionSuccessful();
			dbHelper.EndTransaction();
			// Adding another bank's list refreshes the widgets and opens the banks help page
			// before the activity finishes.
			if(need_add_european_ref||need_add_belorussian_ref||need_add_ukrainian_ref) {
				MainActivity.RefreshWidgets(context);
				MainActivity.StartHelpActivity("banks_services.html",context);
			}
			setResult(result);
			finish();
		}
	}
}
