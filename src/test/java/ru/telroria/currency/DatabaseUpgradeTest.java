/*
 * Checks that DatabaseHelper upgrades a currency.db left at an older schema version to version 10
 * and keeps the rows already in it. oldDatabase writes the old file through a throwaway
 * SQLiteOpenHelper whose onCreate runs the given SQL, then closes it. Each test then opens the
 * same file through DatabaseHelper, which sees the lower stored version and runs its upgrade, and
 * queries the result.
 */
package ru.telroria.currency;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Databases of earlier versions upgrade to 10 with their rows. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /** Writes currency.db as the app of that version left it. */
    static void oldDatabase(int version, String... sql) {
        // Opened at the old version on a new file, this helper runs onCreate and stamps that
        // version into the database, which is what later makes DatabaseHelper upgrade rather than
        // create.
        SQLiteOpenHelper old = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "currency.db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Statements run in the order passed, so each create table has to come before the
                // inserts into it.
                for (String statement : sql) db.execSQL(statement);
            }

            // Required by SQLiteOpenHelper; the old schema is built only through onCreate, so
            // nothing happens here.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Only opening the database triggers onCreate; closing both the database and the helper
        // releases the file before DatabaseHelper opens it.
        old.getWritableDatabase().close();
        old.close();
    }

    @Test
    public void upgradeFromVersion5KeepsTheUsersRows() {
        Context ctx = RuntimeEnvironment.getApplication();
        oldDatabase(5,
                "create table ref_currency (id integer primary key autoincrement, GUID text, num_code text, char_code text, nominal integer, name text, eng_name text);",
                "create table date_currency (id integer primary key autoincrement, GUID text, date text, real_date text, currency text, daily_dynamic text, daily_dynamic_date text);",
                "create table favorite_currency (id integer primary key autoincrement, GUID text);",
                "create table dynamic_currency (id integer primary key autoincrement, GUID text, date integer, currency text);",
                "insert into ref_currency (GUID, num_code, char_code, nominal, name, eng_name) values ('R01235', '840', 'USD', 1, 'Доллар США', 'My dollar');",
                "insert into date_currency (GUID, date, real_date, currency, daily_dynamic, daily_dynamic_date) values ('R01235', '01.02.2016', '01.02.2016', '77,1000', '0,0000', '31.01.2016');",
                "insert into favorite_currency (GUID) values ('R01235');");

        // Opening through DatabaseHelper on a file stamped 5 runs its upgrade up to the version
        // asserted next.
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        assertEquals(10, db.getVersion());
        // bank_id and both sort_order columns are absent from the version 5 tables, so reading
        // them shows the upgrade added them; the joins need the favorite, reference and rate rows
        // to share GUID R01235.
        Cursor c = db.rawQuery("select RC.eng_name, RC.bank_id, DC.currency, DC.sort_order, FC.sort_order from favorite_currency as FC"
                + " join ref_currency as RC on RC.GUID = FC.GUID join date_currency as DC on DC.GUID = FC.GUID", null);
        c.moveToFirst();
        // Traced for the one seeded dollar row: eng_name stays "My dollar", bank_id becomes
        // russian_cb, the rate stays 77,1000 and both new sort_order values are 0.
        assertEquals("My dollar russian_cb 77,1000 0 0", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getInt(4));
        c.close();
        // The upgrade must create alarm_currency empty; if the table were missing, rawQuery would
        // throw and fail the test.
        assertEquals(0, db.rawQuery("select * from alarm_currency", null).getCount());
        db.close();
    }

    @Test
    public void upgradeFromVersion1GivesEnglishNames() {
        // The version 1 reference table has no eng_name column, so the upgrade has to add and fill
        // it.
        oldDatabase(1,
                "create table ref_currency (id integer primary key autoincrement, GUID text, num_code text, char_code text, nominal integer, name text);",
                "create table date_currency (id integer primary key autoincrement, GUID text, date text, real_date text, currency text);",
                "create table favorite_currency (id integer primary key autoincrement, GUID text);",
                "insert into ref_currency (GUID, num_code, char_code, nominal, name) values ('R01235', '840', 'USD', 1, 'Доллар США');");
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Cursor c = db.rawQuery("select eng_name from ref_currency where GUID=?", new String[]{"R01235"});
        c.moveToFirst();
        // The upgraded eng_name holds the same text as the old name column, so rows from version 1
        // get a value instead of null.
        assertEquals("Доллар США", c.getString(0));
        c.close();
        db.close();
    }
}
