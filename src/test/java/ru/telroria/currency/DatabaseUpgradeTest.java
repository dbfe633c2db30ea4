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

/** A version 5 database (before sort orders, bank ids and rate alarms) upgrades to 10 with its rows. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void upgradeFromVersion5KeepsTheUsersRows() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteOpenHelper old = new SQLiteOpenHelper(ctx, "currency.db", null, 5) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table ref_currency (id integer primary key autoincrement, GUID text, num_code text, char_code text, nominal integer, name text, eng_name text);");
                db.execSQL("create table date_currency (id integer primary key autoincrement, GUID text, date text, real_date text, currency text, daily_dynamic text, daily_dynamic_date text);");
                db.execSQL("create table favorite_currency (id integer primary key autoincrement, GUID text);");
                db.execSQL("create table dynamic_currency (id integer primary key autoincrement, GUID text, date integer, currency text);");
                db.execSQL("insert into ref_currency (GUID, num_code, char_code, nominal, name, eng_name) values ('R01235', '840', 'USD', 1, 'Доллар США', 'My dollar');");
                db.execSQL("insert into date_currency (GUID, date, real_date, currency, daily_dynamic, daily_dynamic_date) values ('R01235', '01.02.2016', '01.02.2016', '77,1000', '0,0000', '31.01.2016');");
                db.execSQL("insert into favorite_currency (GUID) values ('R01235');");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        old.getWritableDatabase().close();
        old.close();

        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        assertEquals(10, db.getVersion());
        Cursor c = db.rawQuery("select RC.eng_name, RC.bank_id, DC.currency, DC.sort_order, FC.sort_order from favorite_currency as FC"
                + " join ref_currency as RC on RC.GUID = FC.GUID join date_currency as DC on DC.GUID = FC.GUID", null);
        c.moveToFirst();
        assertEquals("My dollar russian_cb 77,1000 0 0", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getInt(4));
        c.close();
        assertEquals(0, db.rawQuery("select * from alarm_currency", null).getCount());
        db.close();
    }
}
