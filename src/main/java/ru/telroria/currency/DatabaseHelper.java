/*
 * Creates and migrates the app's SQLite database, currency.db, which holds five tables keyed by
 * currency GUID: a currency reference list, dated rates, favorites, stored rate history and alarm
 * bounds. A fresh install gets the version-10 layout straight from onCreate. An older file is
 * brought forward by onUpgrade, which runs the UpgradeVn steps in ascending order from the stored
 * version up to 10. Each step expects the table layout the step before it left, so steps must not
 * be skipped or reordered. Several steps rebuild a table by adding a column, copying the rows to a
 * temporary table, dropping and recreating the table, and copying the rows back, all inside one
 * transaction.
 */
package ru.telroria.currency;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	XmlResourceParser daily_res;
	
    /**
     * Opens currency.db with no cursor factory at schema version 10. SQLiteOpenHelper calls
     * onCreate when the database has no version yet, and onUpgrade(db, stored, 10) when the stored
     * version is lower. Raising this number therefore needs a matching newVersion branch in
     * onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, "currency.db", null, 10);
    }

    /**
     * Adds an English-name column to ref_currency and fills it from the existing name, so every
     * row already present gets a non-null eng_name, then rebuilds the table.
     */
    public void UpgradeV2(SQLiteDatabase db) {
    	db.beginTransaction();
		try{
	    	db.execSQL("alter table ref_currency add column eng_name text;");
	    	db.execSQL("update ref_currency set eng_name=name;");
	    	// Rebuild sequence: the temporary table receives every row with its id, and the table
	    	// is recreated with id as an autoincrement primary key and eng_name in place. The rows
	    	// are then copied back, so each currency keeps its id. The select lists must follow
	    	// the create statement's column order, because an insert without a column list fills
	    	// columns by position.
	    	db.execSQL("create temporary table ref_currency_tmp (id integer,"
		    			+"GUID text,"
		    			+"num_code text,"
		    			+"char_code text,"
		    			+"nominal integer,"
		    			+"name text,"
		    			+"eng_name text);");
	    	db.execSQL("insert into ref_currency_tmp select "
	        		+"id, "
	        		+"GUID, "
	        		+"num_code, "
	        		+"char_code, "
	        		+"nominal, "
	        		+"name, "
	        		+"eng_name from ref_currency;");
	    	db.execSQL("drop table ref_currency;");
	    	db.execSQL("create table ref_currency (id integer primary key autoincrement,"
	    			+"GUID text,"
	    			+"num_code text,"
	    			+"char_code text,"
	    			+"nominal integer,"
	    			+"name text,"
	    			+"eng_name text);");
		    db.execSQL("insert into ref_currency select "
		    		+"id, "
		    		+"GUID, "
		    		+"num_code, "
		    		+"char_code, "
		    		+"nominal, "
		    		+"name, "
		    		+"eng_name from ref_currency_tmp;");
		    db.execSQL("drop table ref_currency_tmp;");
		    // Marks the work to commit. If any statement above throws, this line is skipped and
		    // endTransaction in finally rolls all of them back, leaving ref_currency as it was
		    // before the step.
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
    
    /**
     * Adds the daily change value and its date to date_currency, then rebuilds the table with the
     * same temporary-copy sequence as UpgradeV2, so the stored rows and their ids carry over.
     */
    public void UpgradeV3(SQLiteDatabase db) {
    	db.beginTransaction();
		try{
	    	db.execSQL("alter table date_currency add column daily_dynamic text;");
	    	db.execSQL("alter table date_currency add column daily_dynamic_date text;");
	    	db.execSQL("create temporary table date_currency_tmp (id integer,"
	    			+"GUID text,"
	    			+"date text,"
	    			+"real_date text,"
	    			+"currency text,"
	    			+"daily_dynamic text,"
	    			+"daily_dynamic_date text);");
	    	db.execSQL("insert into date_currency_tmp select "
	        		+"id, "
	        		+"GUID, "
	        		+"date, "
	        		+"real_date, "
	        		+"currency, "
	        		+"daily_dynamic, "
	        		+"daily_dynamic_date from date_currency;");
	    	db.execSQL("drop table date_currency;");
	    	db.execSQL("create table date_currency (id integer primary key autoincrement,"
	    			+"GUID text,"
	    			+"date text,"
	    			+"real_date text,"
	    			+"currency integer,"
	    			+"daily_dynamic text,"
	    			+"daily_dynamic_date text);");
		    db.execSQL("insert into date_currency select "
		    		+"id, "
		    		+"GUID, "
		    		+"date, "
		    		+"real_date, "
		    		+"currency, "
		    		+"daily_dynamic, "
		    		+"daily_dynamic_date from date_currency_tmp;");
		    db.execSQL("drop table date_currency_tmp;");
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}
    
    /**
     * Creates the rate-history table; it copies nothing and opens no transaction, since there are
     * no rows to move.
     */
    public void UpgradeV4(SQLiteDatabase db) {
    	db.execSQL("create table dynamic_currency (id integer primary key autoincrement,"
    			+"GUID text,"
    			+"date integer,"
    			+"currency text);");
    }
    
    /**
     * Rounds every stored history date down to local midnight, so rows recorded at different times
     * of one day share one date value. For example, a row taken at 14:30:15.250 local time is
     * rewritten with the same day's 00:00:00.000 in milliseconds.
     */
    public void UpgradeV5(SQLiteDatabase db) {
    	Cursor dynamic_currency_cursor = db.query("dynamic_currency", null, null, null, null, null, null);
		// An empty table makes moveToFirst return false, so no transaction is opened and only the
		// cursor is closed.
		if (dynamic_currency_cursor.moveToFirst()){
			db.beginTransaction();
			try{
				do{
					int guid_colIndex = dynamic_currency_cursor.getColumnIndex("GUID");
					int date_colIndex = dynamic_currency_cursor.getColumnIndex("date");
					int currency_colIndex = dynamic_currency_cursor.getColumnIndex("currency");
					// The date is read as text and parsed as epoch milliseconds. A value that is
					// not a whole number throws NumberFormatException, which skips
					// setTransactionSuccessful, so none of the row updates is kept.
					long date = Long.parseLong(dynamic_currency_cursor.getString(date_colIndex));
					long new_date = DateAdapter.GetBeginningOfTheDate(date);
					String currency_guid = dynamic_currency_cursor.getString(guid_colIndex);
					String currency_val = dynamic_currency_cursor.getString(currency_colIndex);
	
					ContentValues cv = new ContentValues();
	 		    	cv.put("GUID", currency_guid);
		    		cv.put("date", String.valueOf(new_date));
		    		cv.put("currency", currency_val);
		 	    	// Targets rows with this GUID and the original date string, so duplicates of
		 	    	// that pair all receive the same rounded date. GUID and currency are written
		 	    	// back unchanged.
		 	    	db.update("dynamic_currency", cv, "GUID=? and date = ?",
		 	    			new String[] { currency_guid, String.valueOf(date)});
				} while (dynamic_currency_cursor.moveToNext());
		    	db.setTransactionSuccessful();
			} finally {
			    db.endTransaction();
			}
		}
    	dynamic_currency_cursor.close();
    }
    
    /**
     * Gives favorites a sort_order column in two phases. The first transaction rebuilds
     * favorite_currency with the column. The second, committed separately, numbers the favorites
     * 0, 1, 2 and so on in alphabetical order of their ref_currency name.
     */
    public void UpgradeV6(SQLiteDatabase db) {
    	db.beginTransaction();
		try{
	    	db.execSQL("alter table favorite_currency add column sort_order integer;");
	    	db.execSQL("create temporary table favorite_currency_tmp (id integer,"
	    			+"GUID text,"
	    			+"sort_order integer);");
	    	db.execSQL("insert into favorite_currency_tmp select "
	        		+"id, "
	        		+"GUID, "
	        		+"sort_order from favorite_currency;");
	    	db.execSQL("drop table favorite_currency;");
			db.execSQL("create table favorite_currency (id integer primary key autoincrement,"
					+"GUID text,"
					+"sort_order integer);");
		    db.execSQL("insert into favorite_currency select "
		    		+"id, "
		    		+"GUID, "
		    		+"sort_order from favorite_currency_tmp;");
		    db.execSQL("drop table favorite_currency_tmp;");
	    	db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
    	// Runs only after the rebuild has been committed, so a failure here leaves the new column
    	// in place holding null values.
    	db.beginTransaction();
		try{
	    	// The inner join drops favorites whose GUID has no ref_currency row, so those keep a
	    	// null sort_order. The tabs in the string are only whitespace.
	    	String query_string = "select \t\t\t"
					+"RC.name as name, \t\t\t"
					+"RC.GUID as GUID\t\t "
					+"from ref_currency as RC \t\t\t"
					+"inner join favorite_currency as FC on FC.GUID=RC.GUID \t\t "
					+"order by RC.name";
	    	Cursor query = db.rawQuery(query_string, null);
	    	ContentValues cv = new ContentValues();
	    	// The counter follows cursor order: favorites whose names sort as A, B and C get 0, 1
	    	// and 2.
	    	int sort_order = 0;
	    	if (query.moveToFirst()) {
	    		do {
			    	int guid_colIndex = query.getColumnIndex("GUID");
			    	String guid = query.getString(guid_colIndex);
			    	// The same ContentValues is reused and holds only sort_order. SQLite's integer
			    	// affinity stores the text value as a number, and the update by GUID sets
			    	// every favorite row carrying that GUID.
			    	cv.put("sort_order", String.valueOf(sort_order));
			    	db.update("favorite_currency", cv, "GUID=?", new String[] {guid});
			    	sort_order++;
		    	} while (query.moveToNext());
	    	}
	        db.setTransactionSuccessful();
	        query.close();
		} finally {
		    db.endTransaction();
		}
	}
    
    /**
     * Rebuilds favorite_currency by creating favorite_currency_new, copying the rows with their
     * ids, dropping the old table and renaming the new one into its place. It then adds sort_order
     * to date_currency with the temporary-copy rebuild, and finally numbers date_currency by
     * currency name as UpgradeV6 does for favorites. Each of the three phases commits on its own.
     */
    public void UpgradeV7(SQLiteDatabase db) {
    	db.beginTransaction();
		try{
			db.execSQL("create table favorite_currency_new (id integer primary key autoincrement,"
					+"GUID text,"
					+"sort_order integer);");
		    db.execSQL("insert into favorite_currency_new select "
		    		+"id, "
		    		+"GUID, "
		    		+"sort_order from favorite_currency;");
		    db.execSQL("drop table favorite_currency;");
		    db.execSQL("alter table favorite_currency_new rename to favorite_currency;");
	    	db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
		db.beginTransaction();
		try{
	    	db.execSQL("alter table date_currency add column sort_order integer;");
	    	db.execSQL("create temporary table date_currency_tmp (id integer,"
	    			+"GUID text,"
	    			+"date text,"
	    			+"real_date text,"
	    			+"currency text,"
	    			+"daily_dynamic text,"
	    			+"daily_dynamic_date text,"
	    			+"sort_order integer);");
	    	db.execSQL("insert into date_currency_tmp select "
	        		+"id, "
	        		+"GUID, "
	        		+"date, "
	        		+"real_date, "
	        		+"currency, "
	        		+"daily_dynamic, "
	        		+"daily_dynamic_date, "
	        		+"sort_order from date_currency;");
	    	db.execSQL("drop table date_currency;");
	    	db.execSQL("create table date_currency (id integer primary key autoincrement,"
	    			+"GUID text,"
	    			+"date text,"
	    			+"real_date text,"
	    			+"currency text,"
	    			+"daily_dynamic text,"
	    			+"daily_dynamic_date text,"
	    			+"sort_order integer);");
		    db.execSQL("insert into date_currency select "
		    		+"id, "
		    		+"GUID, "
		    		+"date, "
		    		+"real_date, "
		    		+"currency, "
		    		+"daily_dynamic, "
		    		+"daily_dynamic_date, "
		    		+"sort_order from date_currency_tmp;");
		    db.execSQL("drop table date_currency_tmp;");
	    	db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
		// The join with ref_currency serves only for ordering, and date_currency rows with no
		// matching reference GUID keep a null sort_order. Updating by GUID means that if one GUID
		// has two rows, both end with the later number, e.g. 1, and the next currency gets 2.
		db.beginTransaction();
		try{
	    	String query_string = "select \t\t\t"
					+"DC.GUID as GUID\t\t "
					+"from ref_currency as RC \t\t\t"
					+"inner join date_currency as DC on DC.GUID=RC.GUID \t\t "
					+"order by RC.name";
	    	Cursor query = db.rawQuery(query_string, null);
	    	ContentValues cv = new ContentValues();
	    	int sort_order = 0;
	    	if (query.moveToFirst()) {
	    		do {
			    	int guid_colIndex = query.getColumnIndex("GUID");
			    	String guid = query.getString(guid_colIndex);
			    	cv.put("sort_order", String.valueOf(sort_order));
			    	db.update("date_currency", cv, "GUID=?", new String[] {guid});
			    	sort_order++;
		    	} while (query.moveToNext());
	    	}
	        db.setTransactionSuccessful();
	        query.close();
		} finally {
		    db.endTransaction();
		}
    }
    
    /**
     * Tags currencies with their bank in one transaction: adds bank_id to ref_currency, rebuilds
     * the table so bank_id sits right after GUID, then sets bank_id to russian_cb on every
     * existing row.
     */
    public void UpgradeV8(SQLiteDatabase db) {
    	db.beginTransaction();
		try{
	    	db.execSQL("alter table ref_currency add column bank_id text;");
	    	// Unlike the earlier temporary tables, this one declares its own autoincrement key,
	    	// but the explicit id in the copy keeps the original values.
	    	db.execSQL("create temporary table ref_currency_tmp (id integer primary key autoincrement,"
	    			+"GUID text,"
	    			+"bank_id text,"
	    			+"num_code text,"
	    			+"char_code text,"
	    			+"nominal integer,"
	    			+"name text,"
	    			+"eng_name text);");
	    	// Alter table appended bank_id as the last column. The named select list moves it to
	    	// second position, which the positional inserts below rely on.
	    	db.execSQL("insert into ref_currency_tmp select "
	    			+"id, "
	    			+"GUID, "
	    			+"bank_id, "
	        		+"num_code, "
	        		+"char_code, "
	        		+"nominal, "
	        		+"name, "
	        		+"eng_name from ref_currency;");
	    	db.execSQL("drop table ref_currency;");
	    	db.execSQL("create table ref_currency (id integer primary key autoincrement,"
	    			+"GUID text,"
	    			+"bank_id text,"
	    			+"num_code text,"
	    			+"char_code text,"
	    			+"nominal integer,"
	    			+"name text,"
	    			+"eng_name text);");
		    db.execSQL("insert into ref_currency select "
		    		+"id, "
		    		+"GUID, "
	    			+"bank_id, "
		    		+"num_code, "
		    		+"char_code, "
		    		+"nominal, "
		    		+"name, "
		    		+"eng_name from ref_currency_tmp;");
		    db.execSQL("drop table ref_currency_tmp;");
		    // The ContentValues is shared across rows. bank_id stays fixed, while GUID is
		    // overwritten each time with the row's own value, so the GUID column is left
		    // unchanged.
		    ContentValues cv = new ContentValues();
		    cv.put("bank_id", "russian_cb");
		    Cursor query = db.query("ref_currency", null, null, null, null, null, null);
			if (query.moveToFirst()){
				int guid_colIndex = query.getColumnIndex("GUID");
				do{
		    		String guid = query.getString(guid_colIndex);
		    	    cv.put("GUID", guid);
		    	    db.update("ref_currency", cv, "GUID=?", new String[]{guid});
				} while(query.moveToNext());
			}
			// The cursor is closed before committing. An empty table skips the loop and commits
			// the rebuild alone.
			query.close();
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
    }
    
    /**
     * Creates the alarm table, keyed by currency GUID and bank, with the lower and upper bounds
     * stored as text.
     */
    public void UpgradeV9(SQLiteDatabase db) {
    	db.execSQL("create table alarm_currency (id integer primary key autoincrement,"
    			+"GUID text,"
    			+"bank_id text,"
    			+"min_value text,"
    			+"max_value text);");
	}
    
    /**
     * Adds one reference row for the Belarusian ruble under bank id belorussian_nb, outside any
     * explicit transaction of its own.
     */
    void UpgradeV10(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("GUID", "0BYN");
		// num_code is put as an integer into a column declared text, so SQLite's text affinity
		// stores it as the string 974.
		cv.put("num_code", 974);
		cv.put("char_code", "BYN");
		cv.put("nominal", 1);
		cv.put("bank_id", "belorussian_nb");
		cv.put("name", "Белорусский рубль");
		cv.put("eng_name", "Belarussian Ruble");
		db.insert("ref_currency", null, cv);
	}
    
	/**
	 * Creates all five tables directly in the layout the upgrade chain reaches at version 10, with
	 * the same column order, so fresh and migrated databases share one structure.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table ref_currency (id integer primary key autoincrement,"
				+"GUID text,"
				+"bank_id text,"
				+"num_code text,"
				+"char_code text,"
				+"nominal integer,"
				+"name text,"
				+"eng_name text);");
		db.execSQL("create table date_currency (id integer primary key autoincrement,"
    			+"GUID text,"
    			+"date text,"
    			+"real_date text,"
    			+"currency text,"
    			+"daily_dynamic text,"
    			+"daily_dynamic_date text,"
    			+"sort_order integer);");
    	db.execSQL("create table favorite_currency (id integer primary key autoincrement,"
    			+"GUID text,"
    			+"sort_order integer);");
    	db.execSQL("create table dynamic_currency (id integer primary key autoincrement,"
    			+"GUID text,"
    			+"date integer,"
    			+"currency text);");
    	db.execSQL("create table alarm_currency (id integer primary key autoincrement,"
    			+"GUID text,"
    			+"bank_id text,"
    			+"min_value text,"
    			+"max_value text);");
    }
    
    /**
     * Dispatches on the exact target version and, inside each branch, on the stored version,
     * running every step from oldVersion + 1 up to the target in order. For example, oldVersion 3
     * with newVersion 10 runs UpgradeV4 through UpgradeV9 and then UpgradeV10, while oldVersion 9
     * runs only UpgradeV10. A newVersion outside 2 to 10 matches no branch and changes nothing.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// With newVersion 2 the only possible stored version is 1, so no inner check is needed.
		if (newVersion == 2) {
			UpgradeV2(db);
			}
		if (newVersion == 3) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				}
			UpgradeV3(db);
			}
		if (newVersion == 4) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				}
			UpgradeV4(db);
			}
		if (newVersion == 5) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
				}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
				}
			else if (oldVersion == 3) {
				UpgradeV4(db);
				}
			UpgradeV5(db);
			}
		if (newVersion == 6) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				}
			else if (oldVersion == 3) {
				UpgradeV4(db);
				UpgradeV5(db);
				}
			else if (oldVersion == 4) {
				UpgradeV5(db);
				}
			UpgradeV6(db);
			}
		if (newVersion == 7) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				}
			else if (oldVersion == 3) {
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				}
			else if (oldVersion == 4) {
				UpgradeV5(db);
				UpgradeV6(db);
				}
			else if (oldVersion == 5) {
				UpgradeV6(db);
				}
			UpgradeV7(db);
			}
		if (newVersion == 8) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				}
			else if (oldVersion == 3) {
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				}
			else if (oldVersion == 4) {
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				}
			else if (oldVersion == 5) {
				UpgradeV6(db);
				UpgradeV7(db);
				}
			else if (oldVersion == 6) {
				UpgradeV7(db);
				}
			UpgradeV8(db);
			}
		if (newVersion == 9) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				}
			else if (oldVersion == 3) {
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				}
			else if (oldVersion == 4) {
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				}
			else if (oldVersion == 5) {
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				}
			else if (oldVersion == 6) {
				UpgradeV7(db);
				UpgradeV8(db);
				}
			else if (oldVersion == 7) {
				UpgradeV8(db);
				}
			UpgradeV9(db);
		}
		// This is the branch taken at the current version 10. The else-if chain lists the catch-up
		// steps for each stored version, and the final step is shared by all of them.
		if (newVersion == 10) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 3) {
				UpgradeV4(db);
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 4) {
				UpgradeV5(db);
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 5) {
				UpgradeV6(db);
				UpgradeV7(db);
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 6) {
				UpgradeV7(db);
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 7) {
				UpgradeV8(db);
				UpgradeV9(db);
			}
			else if (oldVersion == 8) {
				UpgradeV9(db);
			}
			// Runs last for every stored version from 1 to 9, after earlier steps have added the
			// bank_id and eng_name columns that the inserted row fills.
			UpgradeV10(db);
		}
    }

}
