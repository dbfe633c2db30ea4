/*
 * A thin wrapper over SQLiteDatabase: every instance opens its database through one shared
 * DatabaseHelper and forwards queries, writes and transaction calls to it. openWtite or openRead
 * must be called first; until then database is null, and every other method throws
 * NullPointerException. A transaction runs BeginTransaction, then SetTransactionSuccessful, then
 * EndTransaction.
 */
package ru.telroria.currency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseAdapter {
    private Context context;

    private SQLiteDatabase database;

    /**
     * Static, so every adapter shares one helper; it is built from the first context passed in,
     * and later contexts are ignored when creating it.
     */
    private static DatabaseHelper dbHelper;

    /**
     * synchronized so that two threads opening at the same time cannot each create a helper.
     */
    private static synchronized DatabaseHelper getDatabaseHelper(Context context)
    {
        if (dbHelper == null)
        {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    public DatabaseAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Reassigning the static field stores the same shared helper again; only the database handle
     * differs per instance.
     */
    public DatabaseAdapter openWtite() throws SQLException
    {
        dbHelper = getDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public DatabaseAdapter openRead() throws SQLException
    {
        dbHelper = getDatabaseHelper(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) throws SQLException
    {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void close()
    {
        database.close();
    }

    public long insert(String table, String nullColumnHack, ContentValues values) throws SQLException
    {
        return database.insert(table, nullColumnHack, values);
    }

    public long update(String table, ContentValues values, String whereClause, String[] whereArgs) throws SQLException
    {
        return database.update(table, values, whereClause, whereArgs);
    }

    public DatabaseAdapter BeginTransaction() throws SQLException
    {
        database.beginTransaction();
        return  this;
    }

    /**
     * Ending without a prior SetTransactionSuccessful rolls back everything since
     * BeginTransaction.
     */
    public DatabaseAdapter EndTransaction() throws SQLException
    {
        database.endTransaction();
        return  this;
    }

    /**
     * Must be called after the writes and before EndTransaction, or the work is rolled back.
     */
    public DatabaseAdapter SetTransactionSuccessful() throws SQLException
    {
        database.setTransactionSuccessful();
        return  this;
    }

    public Cursor RawQuery(String sql, String[] args)
    {
        return database.rawQuery(sql, args);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return  database.delete(table, whereClause, whereArgs);
    }

    public DatabaseAdapter execSQL(String sql) throws SQLException
    {
        database.execSQL(sql);
        return  this;
    }
}
