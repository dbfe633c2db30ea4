// Stand-in for the free edition's content provider (authority ru.telroria.currency.free.CurrencyDB),
// which lives in another app; written for this project from what SettingsHelper.ImportData reads.
// It serves /date, /favorites and /dynamics from its own SQLite database and takes rows by insert.
// Not in the app's manifest: a run or test installs it under its authority.
package ru.telroria.currency.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Each of query, insert, delete, update and getType maps the URI's last path segment through
 * table() to one of three tables. An unknown segment throws IllegalArgumentException. The first
 * three pass selection, arguments and sort order straight to SQLite. Insert returns null when the
 * insert fails.
 */
public class CurrencyDB extends ContentProvider {
    public static final String AUTHORITY = "ru.telroria.currency.free.CurrencyDB";

    SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "currency_free.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table date_currency (id integer primary key autoincrement, GUID text, date text,"
                        + " real_date text, currency text, daily_dynamic text, daily_dynamic_date text, sort_order integer);");
                db.execSQL("create table favorite_currency (id integer primary key autoincrement, GUID text, sort_order integer);");
                db.execSQL("create table dynamic_currency (id integer primary key autoincrement, GUID text, date integer, currency text);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    static String table(Uri uri) {
        switch (uri.getLastPathSegment()) {
            case "date": return "date_currency";
            case "favorites": return "favorite_currency";
            case "dynamics": return "dynamic_currency";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }
}
